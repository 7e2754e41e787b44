/*
 * Maps one row of the role table for the tk.mybatis generic mapper, scoped to a merchant by bizId
 * and to an enterprise by corpId. Every field except userId maps to a column of the same meaning.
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
 * 角色
 */
@Table(name = "role")
@Getter
@Setter
public class Role {
    /**
     * The database assigns the id through an identity column, so leave it null on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private String name;

    private String remark;

    private Integer type;

    private Integer orgType;

    private Integer isSystem;

    private Integer netSchoolRoleId;

    @Transient
    private Long userId;

    private Integer isDeleted;

    private Date createTime;

    private Date updateTime;
}
