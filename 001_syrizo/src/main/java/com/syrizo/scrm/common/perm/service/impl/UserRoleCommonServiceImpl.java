/*
 * Computes which organisation nodes and which user accounts a user manages. Node sets come from
 * NodeService.getPosterityIds applied to the managed node ids. withNodeUsers turns a node set into
 * user ids through UserMapper and always includes the user themselves. getManageNodeIds and
 * getManageUserIds look only at the logged-in user's current role. getManageUserIdsByUserId uses
 * every non-deleted role of the given user, and queryManagerUserIds also merges in the accounts
 * linked through user relations.
 */
package com.syrizo.scrm.common.perm.service.impl;

import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.perm.service.UserRoleCommonService;
import com.syrizo.scrm.common.service.NodeService;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.permission.entity.UserRelation;
import com.syrizo.scrm.dal.permission.entity.UserRole;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.permission.mapper.UserRelationMapper;
import com.syrizo.scrm.dal.permission.mapper.UserRoleMapper;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 用户角色常用服务：管理范围为角色负责的组织节点及其后代，下属账号为这些节点中未删除的账号
 */
@Service
public class UserRoleCommonServiceImpl implements UserRoleCommonService {

    @Autowired
    private NodeService nodeService;

    @Autowired
    private UserMapper userMapper;

    @Autowired
    private UserRoleMapper userRoleMapper;

    @Autowired
    private UserRelationMapper userRelationMapper;

    /** 当前登录用户当前角色负责的结点及子结点 */
    @Override
    public Set<Long> getManageNodeIds() {
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        // With no login or no current role the result is an empty mutable set, never null.
        if (user == null || user.getCurRole() == null) {
            return new HashSet<>();
        }
        // The result is copied into a new HashSet so callers can modify it.
        return new HashSet<>(nodeService.getPosterityIds(user.getCurRole().getManageNodeIds(), user.getBizId()));
    }

    @Override
    public Set<Long> getManageUserIds() {
        Long userId = LoginUtils.getCurrentUserId();
        // The logged-in user is counted even when the role manages no nodes; without a login the
        // set is empty.
        return userId == null ? new HashSet<>() : withNodeUsers(userId, getManageNodeIds());
    }

    /** 按该用户全部角色负责的结点 */
    @Override
    public Set<Long> getManageUserIdsByUserId(Long userId) {
        UserRole query = new UserRole();
        query.setUserId(userId);
        // Only role rows whose isDeleted is 0 are used.
        query.setIsDeleted(0);
        List<UserRole> userRoles = userRoleMapper.select(query);
        Set<Long> nodeIds = new HashSet<>();
        for (UserRole userRole : userRoles) {
            // A role without a managed node contributes nothing; every other role is expanded
            // using its own bizId.
            if (userRole.getManageNodeId() != null) {
                nodeIds.addAll(nodeService.getPosterityIds(userRole.getManageNodeId(), userRole.getBizId()));
            }
        }
        return withNodeUsers(userId, nodeIds);
    }

    /** 本账号及其关联账号(user_relation)各自的下属 */
    @Override
    public Set<Long> queryManagerUserIds(Long userId) {
        Set<Long> result = getManageUserIdsByUserId(userId);
        UserRelation query = new UserRelation();
        query.setPrimaryUserId(userId);
        // Relations are found by primary user id, and each related account's managed users are
        // merged into the same set, so overlapping ids appear once.
        for (UserRelation relation : userRelationMapper.select(query)) {
            result.addAll(getManageUserIdsByUserId(relation.getUserId()));
        }
        return result;
    }

    @Override
    public List<Long> getMenuRoleUserIds(Long userId, String menuCode, String roleCode, String accountType) {
        // 菜单编码、角色编码、账号activity在本程序的数据中都没有，程序里也没有调用
        throw new UnsupportedOperationException("getMenuRoleUserIds");
    }

    @Override
    public Set<Long> getZombieIds() {
        // 僵尸账号在本程序的数据中没有定义，程序里也没有调用
        throw new UnsupportedOperationException("getZombieIds");
    }

    private Set<Long> withNodeUsers(Long userId, Collection<Long> nodeIds) {
        Set<Long> userIds = new HashSet<>();
        userIds.add(userId);
        // For an empty node collection the mapper is not called, and the result is just the given
        // user id.
        if (!nodeIds.isEmpty()) {
            userIds.addAll(userMapper.queryUserIdsByNodeIds(nodeIds, false));
        }
        return userIds;
    }
}
