/*
 * Maps a row that grants one role a single menu code, scoped by bizId and corpId. RoleMenuMapper
 * gathers these rows into a role's set of menu codes.
 */
package com.syrizo.scrm.dal.permission.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 角色可见的菜单
 */
@Table(name = "role_menu")
@Getter
@Setter
public class RoleMenu {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    /**
     * This is the role's id, and a role with several visible menus has one row per menu code.
     */
    private Long roleId;

    private String menuCode;

    private Long createBy;

    private Long updateBy;

    private Date createTime;

    private Date updateTime;
}
