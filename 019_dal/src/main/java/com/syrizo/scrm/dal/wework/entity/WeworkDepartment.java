/*
 * Maps one row of wework_department: one department per merchant and corp, with its department id,
 * parent id, names, sort order, soft-delete flag and audit fields.
 */
package com.syrizo.scrm.dal.wework.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 企业微信部门
 */
@Table(name = "wework_department")
@Getter
@Setter
public class WeworkDepartment {
    /**
     * Identity column; departments link to each other through departmentId and parentId, not this
     * id.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    private Integer departmentId;

    /**
     * parentId holds another department's departmentId, forming the tree inside one corp.
     */
    private Integer parentId;

    private String name;

    private String nameEn;

    /**
     * order is an SQL keyword, so the column name is backquoted for the generated SQL to run.
     */
    @Column(name = "`order`")
    private Integer order;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
