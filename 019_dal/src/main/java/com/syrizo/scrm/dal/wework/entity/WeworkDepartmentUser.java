/*
 * Maps one row of wework_department_user: one member's place in one department, with sort order, a
 * leader flag, a soft-delete flag and times.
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
 * 成员所在部门
 */
@Table(name = "wework_department_user")
@Getter
@Setter
public class WeworkDepartmentUser {
    /**
     * Identity column filled by the database on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private String weworkUserId;

    /**
     * Integer department id, the same type as WeworkDepartment.departmentId rather than its Long
     * row id.
     */
    private Integer departmentId;

    /**
     * order is an SQL keyword, so the column name is backquoted, as in WeworkDepartment.
     */
    @Column(name = "`order`")
    private Integer order;

    /**
     * isLeaderInDept is an Integer flag per department, so one member can lead in one department
     * and not another.
     */
    private Integer isLeaderInDept;

    private Integer isDeleted;

    private Date createTime;

    private Date updateTime;
}
