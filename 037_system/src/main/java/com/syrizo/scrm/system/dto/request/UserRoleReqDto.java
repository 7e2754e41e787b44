/*
 * Assigns roles to a user, where each role may be limited to the departments it manages. validate
 * requires a user id, a non-null role list and a role id on every entry. to expands the request
 * into UserRole rows stamped with the current user's biz, corp and id.
 */
package com.syrizo.scrm.system.dto.request;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.dal.permission.entity.UserRole;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 为用户设置角色
 */
@Data
public class UserRoleReqDto {

    private Long userId;

    private List<RoleNodeReqDto> roles;

    /**
     * An empty roles list passes. Roles are checked for null before the stream so that allMatch
     * never runs on null.
     */
    public void validate() {
        Preconditions.checkArgument(Objects.nonNull(userId), "用户id不能为空");
        Preconditions.checkArgument(Objects.nonNull(roles), "角色不能为空");
        Preconditions.checkArgument(roles.stream().allMatch(a -> Objects.nonNull(a.getRoleId())), "角色id不能为空");
    }

    /**
     * 每个角色的每个管辖部门一条关联; 没有管辖部门的角色一条, 部门为空
     */
    public List<UserRole> to(CurrentUserInfo currentUserInfo) {
        List<UserRole> list = Lists.newArrayList();
        // One shared Date gives every row in the batch the same create and update times.
        Date now = new Date();
        // roles must be non-null here, which validate checks, because the loop dereferences it
        // directly.
        for (RoleNodeReqDto role : roles) {
            Set<Long> nodeIds = role.getManageNodeIds();
            // A null or empty set is replaced by a one-element set holding null, so a role with no
            // departments still gets one row with a null manageNodeId. For example, role A with
            // nodes {1,2} and role B with none give three rows.
            for (Long nodeId : CollectionUtils.isEmpty(nodeIds) ? Collections.<Long>singleton(null) : nodeIds) {
                UserRole userRole = new UserRole();
                userRole.setBizId(currentUserInfo.getBizId());
                userRole.setCorpId(currentUserInfo.getCorpId());
                userRole.setUserId(userId);
                userRole.setRoleId(role.getRoleId());
                userRole.setManageNodeId(nodeId);
                userRole.setIsDeleted(NumberUtils.INTEGER_ZERO);
                userRole.setCreateBy(currentUserInfo.getId());
                userRole.setCreateTime(now);
                userRole.setUpdateBy(currentUserInfo.getId());
                userRole.setUpdateTime(now);
                list.add(userRole);
            }
        }
        return list;
    }
}
