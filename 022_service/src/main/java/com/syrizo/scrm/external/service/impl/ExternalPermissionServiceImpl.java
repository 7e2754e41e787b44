/*
 * Implements the external permission contract on top of the permission mapper and the
 * access-permit service. Submitting a list first rejects codes repeated within the list. It then
 * looks up which codes already exist and splits the entries into updates, which reuse the stored
 * id, and inserts. Every entry is stamped with the logged-in account id, and updates are written
 * before inserts. A permission check validates the request and hands only its URL to the
 * access-permit service.
 */
package com.syrizo.scrm.external.service.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.perm.service.AccessPermitService;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.permission.entity.Permission;
import com.syrizo.scrm.dal.permission.mapper.PermissionMapper;
import com.syrizo.scrm.external.dto.permission.CheckPermissionReqDto;
import com.syrizo.scrm.external.service.ExternalPermissionService;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description SCRM外部权限接口实现类
 */
@Service
public class ExternalPermissionServiceImpl implements ExternalPermissionService {

    private static final Logger log = LoggerFactory.getLogger(ExternalPermissionServiceImpl.class);

    @Autowired
    private AccessPermitService accessPermitService;

    @Autowired
    private PermissionMapper permissionMapper;

    @Override
    public void submitPermissionList(List<Permission> permissions) {
        // A null or empty list is logged and ignored, so nothing is read or written.
        if (CollectionUtils.isEmpty(permissions)) {
            log.warn("No permission found");
            return;
        }
        // Read once, so every row in this batch carries the same account id.
        Long userId = LoginUtils.getLoginAccountId();
        Set<String> codes = Sets.newHashSet();
        Set<String> duplicated = Sets.newHashSet();
        for (Permission permission : permissions) {
            String code = permission.getCode();
            // A repeated code is collected instead of failing at once, so the error names every
            // repeat; for example, codes A, B, A, B give duplicated={A, B}.
            if (codes.contains(code)) {
                duplicated.add(code);
                continue;
            }
            codes.add(permission.getCode());
        }
        // Any repetition aborts the whole submission before the database is read or written.
        if (CollectionUtils.isNotEmpty(duplicated)) {
            log.warn("权限编码重复！请检查权限配置。codes={}", duplicated);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "权限编码重复！请检查权限配置。codes=" + duplicated);
        }

        List<Permission> exists = permissionMapper.selectByCodes(codes);
        // Maps each stored code to its id; toMap throws if the lookup returns two rows with the
        // same code.
        Map<String, Long> map = exists.stream().collect(Collectors.toMap(Permission::getCode, Permission::getId));
        // 需要更新、需要新增的数据
        List<Permission> add = Lists.newArrayList();
        List<Permission> update = Lists.newArrayList();
        permissions.forEach(p -> {
            // A code with no stored id is a new row and gets both creator and updater; a known
            // code takes the stored id so the batch update targets the existing row.
            Long id = map.get(p.getCode());
            if (Objects.isNull(id)) {
                p.setCreateBy(userId);
                p.setUpdateBy(userId);
                add.add(p);
            } else {
                p.setId(id);
                p.setUpdateBy(userId);
                update.add(p);
            }
        });
        if (CollectionUtils.isNotEmpty(update)) {
            permissionMapper.batchUpdate(update);
        }
        if (CollectionUtils.isNotEmpty(add)) {
            permissionMapper.batchInsert(add);
        }
    }

    @Override
    public Boolean checkPermission(CheckPermissionReqDto reqDto) {
        // Validation runs before delegation, and only the URL of the request is passed on.
        reqDto.validateParams();
        return accessPermitService.checkPermission(reqDto.getUrl());
    }
}
