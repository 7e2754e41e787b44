/*
 * Maps one row of the app table for the tk.mybatis AppMapper: @Table and @Id tell the generic
 * mapper which table and key to use, and Lombok supplies the accessors it reads and writes.
 */
package com.syrizo.scrm.dal.app.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 应用中心的应用
 */
@Table(name = "app")
@Getter
@Setter
public class App {
    /**
     * Leave this null on insert; the identity strategy lets the database assign the key.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private String name;

    /** 应用编码，对应各安装服务的 appCode */
    private String code;

    /** 应用分类的编号（app_type.num） */
    private String appTypeId;

    private Integer mode;

    private String icon;

    private String description;

    /** 是否上架：1 上架，0 下架 */
    private Integer isRelease;

    /** 关联的套餐 id */
    private Long pkgId;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
