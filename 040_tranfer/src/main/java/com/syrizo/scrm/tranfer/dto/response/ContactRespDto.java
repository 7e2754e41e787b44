package com.syrizo.scrm.tranfer.dto.response;

import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * 在职分配的客户
 */
@Data
public class ContactRespDto {
    /**原跟进成员唯一标识*/
    private String weworkUserId;
    /**原跟进成员名称*/
    private String weworkUserName;
    /**外部联系人ID*/
    private String contactId;
    /**外部联系人头像*/
    private String avatar;
    /**外部联系人名称*/
    private String name;
    /**外部联系人企业*/
    private String corpName;
    /**标签名称*/
    private List<String> tagNames;
    /**备注名称*/
    private String remark;
    /**添加时间*/
    private Date addTime;
}
