/*
 * Carries one member-customer relation row joined with the customer's profile, so one object
 * serves a relation list without a second lookup for name, avatar or corp name.
 */
package com.syrizo.scrm.dal.wework.dto;

import java.util.Date;

import lombok.Data;

/**
 * 员工-客户关系及客户的基本信息
 */
@Data
public class ContactRelationDto {
    /** 关系编号 */
    private String num;
    private String weworkUserId;
    private String contactId;
    private String remark;
    private Integer addWay;
    private Date addTime;
    /**
     * The zombie-fan and deleted markers are nullable Integer flags rather than booleans, matching
     * the entity columns they are read from.
     */
    private Integer isZombieFans;
    private Integer isDeleted;
    /** 客户昵称、头像、企业简称 */
    private String name;
    private String avatar;
    private String corpName;
}
