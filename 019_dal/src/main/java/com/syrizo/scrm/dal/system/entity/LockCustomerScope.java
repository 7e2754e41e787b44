/*
 * Maps one row of lock_customer_scope: one department or one member that a lock-customer setting
 * (lockCustomerId) applies to.
 */
package com.syrizo.scrm.dal.system.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 锁客范围：type 1 部门，type 2 成员
 */
@Table(name = "lock_customer_scope")
@Getter
@Setter
public class LockCustomerScope {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    private Long lockCustomerId;

    /**
     * With type 1 the row names a department through weworkDepartmentId, and with type 2 a member
     * through weworkUserNum.
     */
    private Integer type;

    private Integer weworkDepartmentId;

    private String weworkUserNum;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
