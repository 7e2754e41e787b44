/*
 * Maps one row of common_group_rel, which places a business object's fkKey in a group within one
 * bizId. The group is referenced by groupNum rather than by the group's id. Lombok supplies the
 * accessors and the database assigns id.
 */
package com.syrizo.scrm.dal.group.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 分组与业务对象(fkKey)的关系
 */
@Table(name = "common_group_rel")
@Getter
@Setter
public class CommonGroupRel {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String groupNum;

    private String fkKey;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
