/*
 * Maps one row of wework_contact_mobile: one mobile number that a member noted for a contact,
 * keyed by merchant, corp, member userid and contact id, with soft-delete and audit fields.
 */
package com.syrizo.scrm.dal.wework.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.Setter;

/**
 * 员工给客户备注的手机号
 */
@Table(name = "wework_contact_mobile")
@Getter
@Setter
public class WeworkContactMobile {
    /**
     * Identity column filled by the database on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    private String weworkUserId;

    private String contactId;

    /**
     * One number per row, so a member with several numbers for a contact gives several rows.
     */
    private String remarkMobile;

    @Transient
    private String weworkUserAndContactId;

    /**
     * Soft-delete flag stored as a nullable Integer.
     */
    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
