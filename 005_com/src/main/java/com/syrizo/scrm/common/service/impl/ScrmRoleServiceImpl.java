/*
 * Turns role requests into Role entities, resolves which wework user ids hold a role, and looks up
 * role ids, org types and single-role details for a corp or biz. These methods keep no state of
 * their own and rely only on the injected mappers, so calls need no order. The user lookup chains
 * three queries (role id, then internal user ids, then wework user ids) and stops early with an
 * empty set when a step finds nothing.
 */
package com.syrizo.scrm.common.service.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.scrm.common.service.ScrmRoleService;
import com.syrizo.scrm.common.service.dto.req.RoleAddReqDto;
import com.syrizo.scrm.common.service.dto.resp.ScrmRoleResp;
import com.syrizo.scrm.dal.permission.entity.Role;
import com.syrizo.scrm.dal.permission.mapper.RoleMapper;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.permission.mapper.UserRoleMapper;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ScrmRoleServiceImpl implements ScrmRoleService {
    private static final Logger log = LoggerFactory.getLogger(ScrmRoleServiceImpl.class);

    @Autowired
    private RoleMapper roleMapper;
    @Autowired
    private UserRoleMapper userRoleMapper;
    @Autowired
    private UserMapper userMapper;

    @Override
    public void initSystemRoles(List<RoleAddReqDto> roleAddReqDtos) {
        log.info("initSystemRoles, params:{}", roleAddReqDtos);
        List<Role> roles = Lists.newArrayList();
        Date date = new Date();
        // A null list throws NullPointerException here. Every role in one call gets the same
        // create and update timestamp, taken once above.
        for (RoleAddReqDto roleAddReqDto : roleAddReqDtos) {
            Role role = new Role();
            roles.add(role);
            role.setBizId(roleAddReqDto.getBizId());
            role.setName(roleAddReqDto.getName());
            // Remark is always stored as an empty string, whatever the request holds.
            role.setRemark("");
            role.setIsSystem(roleAddReqDto.getIsSystem());
            role.setCreateTime(date);
            role.setUpdateTime(date);
            role.setCorpId(roleAddReqDto.getCorpId());
            role.setType(roleAddReqDto.getType());
            role.setOrgType(roleAddReqDto.getOrgType());
        }
        // All roles are written in one batch call after the loop, not one insert per request.
        roleMapper.batchInsert(roles);
    }

    @Override
    public Set<String> getWeworkUserIdsByRoleName(String corpId, String roleName) {
        log.info("getWeworkUserIdsByRoleName, corpId:{}, roleName:{}", corpId, roleName);
        Long roleId = roleMapper.getSystemRoleIdByCorpIdAndRoleName(corpId, roleName);
        // A missing role yields a new empty mutable set, so the user query below never runs with a
        // null role id.
        if (Objects.isNull(roleId)) {
            log.warn("根据corpId:{}, roleName:{}未查询到角色", corpId, roleName);
            return Sets.newHashSet();
        }
        Set<Long> userIds = userRoleMapper.selectUserIdsByCorpIdAndRoleId(corpId, roleId);
        // Stopping on an empty id set keeps the last query from running with no user ids to match.
        if (CollectionUtils.isEmpty(userIds)) {
            log.warn("根据corpId:{},roleId:{}未查询到用户id", corpId, roleId);
            return Sets.newHashSet();
        }
        return userMapper.queryWeworkUserIdByCorpIdAndUserIds(corpId, userIds);
    }

    @Override
    public Map<String, Long> getRoleIdByRoleNames(String corpId, Set<String> roleNames) {
        // Both guards return a new empty map without calling the mapper. A blank but non-empty
        // corpId such as " " still reaches the query.
        if (StringUtils.isEmpty(corpId)) {
            return Maps.newHashMap();
        }
        if (CollectionUtils.isEmpty(roleNames)) {
            return Maps.newHashMap();
        }
        return roleMapper.getSystemRoleIdByRoleNames(corpId, roleNames);
    }

    @Override
    public Integer getRoleOrgTypeByRoleName(String corpId, String roleName) {
        return roleMapper.getOrgTypeByCorpIdAndRoleName(corpId, roleName);
    }

    @Override
    public ScrmRoleResp getRoleInfoByRoleId(Long bizId, Long roleId) {
        // Null arguments fail fast with IllegalArgumentException carrying the given message.
        Preconditions.checkArgument(Objects.nonNull(bizId), "bizId is null");
        Preconditions.checkArgument(Objects.nonNull(roleId), "roleId is null");
        // The mapper takes roleId first and bizId second, the reverse of this method's parameters.
        Role role = roleMapper.selectRoleById(roleId, bizId);
        ScrmRoleResp resp = new ScrmRoleResp();
        // When no role matches, the response is still returned non-null with every field left
        // null. Callers should test a field such as id rather than the response itself.
        if (Objects.nonNull(role)) {
            resp.setBizId(role.getBizId());
            resp.setName(role.getName());
            resp.setIsSystem(role.getIsSystem());
            resp.setCorpId(role.getCorpId());
            resp.setType(role.getType());
            resp.setOrgType(role.getOrgType());
            resp.setId(role.getId());
        }
        return resp;
    }
}
