/*
 * Maps one row of organization: a node of a merchant's organization, tied to a WeWork department
 * and optionally to a net school and a pay group key.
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
 * 组织节点; weworkDepartmentId 对应企业微信部门
 */
@Table(name = "organization")
@Getter
@Setter
public class Organization {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    private Long pid;

    private String name;

    private Integer orgType;

    private Integer origin;

    private Integer weworkDepartmentId;

    private Long regionInfoId;

    private Long netSchoolId;

    /**
     * OrganizationMapper.selectPayGroupKeyByBizIdAndSchoolId reads this value back using the
     * node's netSchoolId.
     */
    private String payGroupKey;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
