/*
 * Maps a back-office user row for the tk.mybatis generic mapper. It holds the user's own identity
 * (num, identifier, mobile, email), the linked enterprise member (weworkUserId, weworkUserNum),
 * the org node and account flags. It also holds the bizId and corpId scope and the audit columns.
 * UserMapper reads and writes it by many of these keys.
 */
package com.syrizo.scrm.dal.permission.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.Setter;

/**
 * 后台用户(员工)
 */
@Table(name = "user")
@Getter
@Setter
public class User {
    /**
     * The database assigns the id through an identity column, so leave it null on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    private String name;

    private String avatar;

    private String mobile;

    private String email;

    private String identifier;

    /**
     * This field is the key that UserMapper uses to look up users together with corpId or bizId,
     * and to soft-delete them.
     */
    private String weworkUserId;

    private String weworkUserNum;

    private String weworkUserName;

    private Long nodeId;

    private String directLeader;

    private String scrmToken;

    private Integer netSchoolUserId;

    private Integer licenseStatus;

    private Integer enabled;

    /**
     * Flags an opened account. updateAccountOpen and updateAccountClose change it, and
     * queryOpenCount counts these accounts.
     */
    private Integer isOpen;

    private Integer isSystem;

    /**
     * Not a column. selectUserByMobile fills it with the name of the user's merchant.
     */
    @Transient
    private String bizName;

    private Date lastLoginDate;

    /**
     * Soft-delete flag. Several lookups return deleted rows as well, with non-deleted rows ordered
     * first.
     */
    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
