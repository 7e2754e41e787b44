/*
 * Resolves the logged-in user and that user's merchant from the ids LoginUtils exposes, copying
 * the database rows into small DTOs. Rows whose isDeleted equals 1 are treated as absent, so
 * callers get null for them. checkPermission reads the permission table by exact path and compares
 * the codes found there with the current user's menu codes. A path with no permission rows is open
 * to any caller.
 */
package com.syrizo.scrm.common.perm.service.impl;

import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.perm.dto.AccessBizInfo;
import com.syrizo.scrm.common.perm.dto.AccessUserInfo;
import com.syrizo.scrm.common.perm.service.AccessPermitService;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.permission.entity.Permission;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.PermissionMapper;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 权限控制常用服务：当前登录用户、所属商户，及接口权限(权限表中登记的路径须在当前角色的菜单权限内)
 */
@Service
public class AccessPermitServiceImpl implements AccessPermitService {

    @Autowired
    private UserMapper userMapper;

    @Autowired
    private WeworkUserMapper weworkUserMapper;

    @Autowired
    private BusinessCustomerMapper businessCustomerMapper;

    @Autowired
    private PermissionMapper permissionMapper;

    @Override
    public AccessUserInfo getAccessUser() {
        Long userId = LoginUtils.getCurrentUserId();
        // The short-circuit avoids querying with a null key when nobody is logged in.
        User user = userId == null ? null : userMapper.selectByPrimaryKey(userId);
        if (user == null || NumberUtils.INTEGER_ONE.equals(user.getIsDeleted())) {
            return null;
        }
        AccessUserInfo info = new AccessUserInfo();
        info.setId(user.getId());
        info.setBizId(user.getBizId());
        info.setCorpId(user.getCorpId());
        info.setEnabled(user.getEnabled());
        info.setWeworkUserId(user.getWeworkUserId());
        // The suite and agent flags are looked up only when a WeWork user id is bound; otherwise
        // they stay unset on the DTO.
        if (StringUtils.isNotBlank(user.getWeworkUserId())) {
            WeworkUser query = new WeworkUser();
            query.setCorpId(user.getCorpId());
            query.setWeworkUserId(user.getWeworkUserId());
            List<WeworkUser> weworkUsers = weworkUserMapper.select(query);
            // If several rows match the corp and WeWork id, the first returned row supplies the
            // flags; if none match, the flags stay unset.
            if (!weworkUsers.isEmpty()) {
                info.setIsSuiteAuth(weworkUsers.get(0).getIsSuiteAuth());
                info.setIsAgentAuth(weworkUsers.get(0).getIsAgentAuth());
            }
        }
        return info;
    }

    @Override
    public AccessBizInfo getAccessBiz() {
        Long bizId = LoginUtils.getCurrentUserBizId();
        BusinessCustomer biz = bizId == null ? null : businessCustomerMapper.selectByPrimaryKey(bizId);
        if (biz == null || NumberUtils.INTEGER_ONE.equals(biz.getIsDeleted())) {
            return null;
        }
        AccessBizInfo info = new AccessBizInfo();
        info.setId(biz.getId());
        info.setCorpId(biz.getCorpId());
        info.setName(biz.getName());
        info.setStatus(biz.getStatus());
        return info;
    }

    /**
     * @param perm 接口路径(含权限前缀)；未登记在权限表中的路径无需鉴权
     */
    @Override
    public boolean checkPermission(String perm) {
        Permission query = new Permission();
        query.setPath(perm);
        List<Permission> permissions = permissionMapper.select(query);
        // A path that is not registered in the permission table needs no further check.
        if (permissions.isEmpty()) {
            return true;
        }
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        Set<String> menuCodes = user == null ? null : user.getMenuCodes();
        // Access is granted if any registered row's code is among the menu codes; a missing user
        // or a null menu-code set denies it. Example: rows with codes A and B and menu codes {B}
        // give true, while menu codes {C} give false.
        return menuCodes != null && permissions.stream().anyMatch(p -> menuCodes.contains(p.getCode()));
    }
}
