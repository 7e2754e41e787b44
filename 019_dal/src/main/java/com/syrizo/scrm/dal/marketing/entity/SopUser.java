/*
 * Maps sop_user, which pairs an SOP (sopId) with a staff user (userId) within a bizId and uses
 * isDeleted as the deletion flag. id comes from the database IDENTITY column on insert.
 */
package com.syrizo.scrm.dal.marketing.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * SOP 执行员工
 */
@Table(name = "sop_user")
@Getter
@Setter
@ToString
public class SopUser {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private Long sopId;

    private Long userId;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;

    private Integer isDeleted;
}
