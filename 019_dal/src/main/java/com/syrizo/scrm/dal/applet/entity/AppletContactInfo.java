/*
 * Maps a row of applet_contact_info for one merchant. It links an applet user's openId and unionId
 * to a contact id, phone, customer num, nickname, avatar and group-join status.
 */
package com.syrizo.scrm.dal.applet.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Table(name = "applet_contact_info")
public class AppletContactInfo {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String appId;
    private Long bizId;
    private String contactId;
    private Long createBy;
    private Date createTime;
    private Integer intoGroupStatus;
    private Integer isDeleted;
    private String num;
    /**
     * AppletContactInfoMapper looks rows up by either openId or unionId.
     */
    private String openId;
    private String unionId;
    private Long updateBy;
    private Date updateTime;
    private String avatar;
    private String customerNum;
    private String nickName;
    private String phone;
}
