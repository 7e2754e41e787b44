/*
 * Records one customer-acquisition event: a customer added as a contact, the share record and
 * channel behind it, and customer and employee profile details.
 */
package com.syrizo.scrm.common.dto;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * No serialVersionUID is declared, so Java derives one from the class structure and field changes
 * alter it.
 */
@Data
public class WeworkCustomerAcquisitionEvent implements Serializable {
    // 事件类型
    private Integer eventType;

    //裂变ID
    private String shareRecordNum;

    //分享渠道
    private Integer fkType;

    //关联ID
    private String fkId;

    //客户增加时间
    private Date addFriendTime;

    //企业微信联系客户id
    private String contactId;

    //客户性别
    private Integer gender;

    //企业微信昵称
    private String nickName;

    //企业微信账号num
    private String weworkUserNum;

    //员工名称
    private String weworkUserName;

    //头像
    private String avatar;

    // 微信客户unionId
    private String unionId;
}
