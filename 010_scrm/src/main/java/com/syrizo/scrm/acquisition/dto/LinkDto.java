/*
 * View of one link as returned to callers: its settings (type, verification flag, remark, welcome
 * message, tags), covered members and departments as id-name pairs, click and added-customer
 * counts, URL and last update time.
 */
package com.syrizo.scrm.acquisition.dto;

import com.syrizo.scrm.addfriend.dto.WelcomeDto;
import com.syrizo.scrm.common.dto.IdName;
import com.syrizo.scrm.common.dto.StrIdAndNameDto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * Lombok generates accessors, equals, hashCode and toString for every field; no field is
 * initialised, so each may be null.
 */
@Data
public class LinkDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 链接id */
    private String id;

    /** 名称 */
    private String name;

    /** 成员 */
    private List<IdName<String>> memberList;

    /** 部门 */
    private List<IdName<String>> deptList;

    /** 点击量 */
    private Long clickCount;

    /** 添加客户数 */
    private Integer addFriendCount;

    /** 链接类型 */
    private Integer linkType;

    /** 最近修改时间 */
    private Date updateTime;

    /** 链接地址 */
    private String linkUrl;

    /** 添加好友是否免验证：1-是；0-否 */
    private Integer skipVerify;

    /** 成员id */
    private String weworkUserId;

    /** 成员名字 */
    private String weworkUserName;

    /** 员工列表 */
    private List<IdName<String>> weworkUsers;

    /** 创建人 */
    private String createBy;

    /** 添加后备注 */
    private String addFriendRemark;

    /** 设置添加后欢迎语 */
    private WelcomeDto addFriendWelcome;

    /** 设置添加后用户打标 */
    private List<StrIdAndNameDto> tags;

}
