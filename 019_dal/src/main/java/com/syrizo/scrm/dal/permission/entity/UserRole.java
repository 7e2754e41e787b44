/*
 * Maps one assignment of a role to a user, with the org node that the assignment manages. The row
 * is scoped by bizId and corpId, soft-deleted through isDeleted and audited through the create and
 * update fields.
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
 * 用户的角色及其管理的节点
 */
@Table(name = "user_role")
@Getter
@Setter
public class UserRole {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private Long userId;

    private Long roleId;

    /**
     * This is the node the user manages under this role. selectWeworkUserIdByRoleNamesAndNodeId
     * filters on the management scope.
     */
    private Long manageNodeId;

    /**
     * updateLatestUseTime sets this value. The call passes only user, role and bizId, so the SQL
     * supplies the time itself.
     */
    private Date latestUseTime;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
