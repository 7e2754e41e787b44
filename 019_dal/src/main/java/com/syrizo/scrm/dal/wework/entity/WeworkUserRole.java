/*
 * Maps one row of wework_user_role. It links a member to one weworkRoleType within a corpId and
 * bizId, and refers to the member by weworkUserNum rather than by a user id. Rows are flagged
 * through isDeleted and record who created and last updated them.
 */
package com.syrizo.scrm.dal.wework.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 成员的企微角色（见 WeworkRoleTypeEnum）
 */
@Table(name = "wework_user_role")
@Getter
@Setter
public class WeworkUserRole {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private String weworkUserNum;

    private Integer weworkRoleType;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
