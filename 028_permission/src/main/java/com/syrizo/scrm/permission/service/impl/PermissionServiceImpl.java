/*
 * Synchronises the permission table with permission definitions scanned from the local PermScanner
 * and from remote CRM, trade, ad and pay scanners, and serves the stored permissions grouped by
 * module. update checks the token and calls scan. It then turns each definition into a Permission
 * entity, with a default request method and a system id taken from the code prefix. Duplicate
 * codes are rejected, and the rest is split into batch updates and inserts inside one transaction.
 * scanPermission wraps each remote call, so a system that fails adds an empty list instead of
 * aborting the scan.
 */
package com.syrizo.scrm.permission.service.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.enums.SystemTypeEnum;
import com.syrizo.scrm.common.perm.dto.PermissionDto;
import com.syrizo.scrm.common.perm.service.PermScanner;
import com.syrizo.scrm.dal.permission.entity.Permission;
import com.syrizo.scrm.dal.permission.mapper.PermissionMapper;
import com.syrizo.scrm.permission.dto.response.PermissionGroupRespDto;
import com.syrizo.scrm.permission.dto.response.PermissionRespDto;
import com.syrizo.scrm.permission.feign.AdPermScanner;
import com.syrizo.scrm.permission.feign.CrmPermScanner;
import com.syrizo.scrm.permission.feign.IPermScanner;
import com.syrizo.scrm.permission.feign.PayPermScanner;
import com.syrizo.scrm.permission.feign.RestResult;
import com.syrizo.scrm.permission.feign.TradePermScanner;
import com.syrizo.scrm.permission.service.PermissionService;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PermissionServiceImpl implements PermissionService {

    private static final Logger log = LoggerFactory.getLogger(PermissionServiceImpl.class);

    @Autowired
    private PermissionMapper permissionMapper;

    @Autowired
    private PermScanner permScanner;

    @Autowired
    private CrmPermScanner crmPermScanner;

    @Autowired
    private TradePermScanner tradePermScanner;

    @Autowired
    private AdPermScanner adPermScanner;

    @Autowired
    private PayPermScanner payPermScanner;


    @Override
    @Transactional(rollbackFor = Exception.class)
    public void update(String token, SystemTypeEnum systemTypeEnum) {
        // A fixed -1 is written as createBy and updateBy on every row; no user is looked up here.
        Long userId =  -1L;
        log.info("update permission table...");
        // The token must equal permScanner's own token; on a mismatch the method throws before
        // anything is scanned or written.
        if (!Objects.equals(permScanner.getToken(), token)) {
            log.warn("invalid token:{}", token);
            throw new IllegalArgumentException("Invalid token");
        }
        List<PermissionDto> perms = scan(token,systemTypeEnum);
        // When every scanner fails or returns nothing, the method returns without touching the
        // table, so existing rows stay as they are.
        if (CollectionUtils.isEmpty(perms)) {
            log.warn("no permission found.");
            return;
        }


        List<Permission> permissions = Lists.newArrayList();
        for (PermissionDto perm : perms) {

            Permission permission = new Permission();
            permission.setCode(perm.getCode());
            permission.setName(perm.getName());
            permission.setModuleName(perm.getModuleName());
            permission.setPath(perm.getPath());

            if (StringUtils.isBlank(perm.getRequestMethod())) {
                permission.setRequestMethod("POST");
            } else {
                permission.setRequestMethod(perm.getRequestMethod());
            }

            // The system id comes from the code prefix: a code starting with CRM's name is stored
            // with CRM's value, and a code matching no known prefix falls back to SCRM.
            Long systemId = Long.valueOf(getSystemType(perm.getCode()));
            permission.setSystemId(systemId);
            permissions.add(permission);
        }
        if (CollectionUtils.isEmpty(permissions)) {
            log.warn("No permission found");
            return;
        }
        // Each code seen a second time goes into duplicated. Example: codes a, b, a, a give codes
        // {a, b} and duplicated {a}. Any duplicate rejects the whole batch before a single
        // database write.
        Set<String> codes = Sets.newHashSet();
        Set<String> duplicated = Sets.newHashSet();
        for (Permission permission : permissions){
            String code = permission.getCode();
            if(codes.contains(code)) {
                duplicated.add(code);
                continue;
            }
            codes.add(permission.getCode());
        }
        if(CollectionUtils.isNotEmpty(duplicated)) {
            log.warn("权限编码重复！请检查权限配置。codes={}", duplicated);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"权限编码重复！请检查权限配置。codes=" + duplicated);
        }
        // Existing rows are matched by code to get their ids. Collectors.toMap would throw
        // IllegalStateException if two stored rows shared a code.
        List<Permission> exists = permissionMapper.selectByCodes(codes);
        Map<String, Long> map = exists.stream().collect(Collectors.toMap(Permission::getCode, Permission::getId));
        List<Permission> add = Lists.newArrayList();
        List<Permission> update = Lists.newArrayList();
        // Rows whose code is already stored take its id and are updated; the others are inserted
        // with createBy set as well. Stored codes missing from this scan are neither updated nor
        // deleted.
        permissions.forEach(p -> {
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
        // Updates run before inserts, and both fall inside the @Transactional method, so a failure
        // in either rolls back both.
        if (CollectionUtils.isNotEmpty(update)) {
            permissionMapper.batchUpdate(update);
        }
        if (CollectionUtils.isNotEmpty(add)) {

            permissionMapper.batchInsert(add);
        }
    }


    /**
     * The prefixes are checked in the order CRM, TRADE, PAY, AD, and the first match wins, so if
     * one name were a prefix of another, the earlier check would take it. code must be non-null.
     */
    private Integer getSystemType(String code) {
        if (code.startsWith(SystemTypeEnum.CRM.getName())) {
            return SystemTypeEnum.CRM.getValue();
        }
        if(code.startsWith(SystemTypeEnum.TRADE.getName())) {
            return SystemTypeEnum.TRADE.getValue();
        }
        if(code.startsWith(SystemTypeEnum.PAY.getName())) {
            return SystemTypeEnum.PAY.getValue();
        }
        if(code.startsWith(SystemTypeEnum.AD.getName())) {
            return SystemTypeEnum.AD.getValue();
        }
        return SystemTypeEnum.SCRM.getValue();
    }


    @Override
    public List<PermissionGroupRespDto> getAllPermissions() {
        log.info("get all permissions");
        List<Permission> allPermission = permissionMapper.getAllPermissions();
        // An empty table fails with an IllegalArgumentException from Guava's Preconditions,
        // carrying the given message, instead of returning an empty list.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(allPermission), "系统权限还未初始化");

        // groupingBy throws on a null moduleName. Groups come out in HashMap order, so the order
        // of modules in the response is not fixed.
        Map<String, List<Permission>> moduleName2PermissionsMap = allPermission.stream().collect(Collectors.groupingBy(Permission::getModuleName));
        List<PermissionGroupRespDto> groupRespDtos = Lists.newArrayListWithExpectedSize(moduleName2PermissionsMap.size());
        for (Map.Entry<String, List<Permission>> entry : moduleName2PermissionsMap.entrySet()) {
            PermissionGroupRespDto permissionGroupRespDto = new PermissionGroupRespDto();
            groupRespDtos.add(permissionGroupRespDto);
            permissionGroupRespDto.setModuleName(entry.getKey());
            List<Permission> modulePermission = entry.getValue();
            List<PermissionRespDto> permissionRespDtos = Lists.newArrayListWithExpectedSize(modulePermission.size());
            permissionGroupRespDto.setPermissions(permissionRespDtos);
            for(Permission permission : modulePermission) {
                PermissionRespDto permissionRespDto = new PermissionRespDto();
                permissionRespDtos.add(permissionRespDto);
                permissionRespDto.setId(permission.getId());
                permissionRespDto.setCode(permission.getCode());
                permissionRespDto.setName(permission.getName());
                permissionRespDto.setPath(permission.getPath());
                permissionRespDto.setSystemId(permission.getSystemId());
                // systemId is unboxed here, so every stored permission needs one.
                int sid = permission.getSystemId().intValue();
                permissionRespDto.setSystemName(SystemTypeEnum.get(sid).getDesc());
            }
        }

        return groupRespDtos;

    }

    @Override
    public List<PermissionDto> scan(String token,SystemTypeEnum systemTypeEnum) {
        List<PermissionDto> result;
        if(Objects.nonNull(systemTypeEnum)){
            if(systemTypeEnum.getValue()==SystemTypeEnum.PAY.getValue()){
                return scanPermission(systemTypeEnum.getName(), payPermScanner, token);
            }
            if(systemTypeEnum.getValue()==SystemTypeEnum.CRM.getValue()){
                return scanPermission(systemTypeEnum.getName(), crmPermScanner, token);
            }
            if(systemTypeEnum.getValue()==SystemTypeEnum.SCRM.getValue()){
                return permScanner.scanAllPerms(token);
            }
            if(systemTypeEnum.getValue()==SystemTypeEnum.AD.getValue()){
                return scanPermission(systemTypeEnum.getName(), adPermScanner, token);
            }
            if(systemTypeEnum.getValue()==SystemTypeEnum.TRADE.getValue()){
                return scanPermission(systemTypeEnum.getName(), tradePermScanner, token);
            }
        }
        // The remote lists are appended onto the list returned by scanAllPerms; empty ones are
        // skipped.
        result = permScanner.scanAllPerms(token);
        List<PermissionDto> list = scanPermission(SystemTypeEnum.CRM.getName(),crmPermScanner, token);
        if (CollectionUtils.isNotEmpty(list)) {
            result.addAll(list);
        }

        list = scanPermission(SystemTypeEnum.TRADE.getName(),tradePermScanner, token);
        if (CollectionUtils.isNotEmpty(list)) {
            result.addAll(list);
        }

        list = scanPermission(SystemTypeEnum.AD.getName(),adPermScanner, token);
        if (CollectionUtils.isNotEmpty(list)) {
            result.addAll(list);
        }

        list = scanPermission(SystemTypeEnum.PAY.getName(),payPermScanner, token);
        if (CollectionUtils.isNotEmpty(list)) {
            result.addAll(list);
        }

        return result;
    }

    /**
     * Succeeds only when the result code is 0, and then returns its data. A null result, any other
     * code or a thrown exception is logged with the system name and yields an immutable empty
     * list, so one unreachable system does not stop the combined scan.
     */
    private List<PermissionDto> scanPermission(String name,IPermScanner scanner, String token) {
        try {
            RestResult<List<PermissionDto>> result = scanner.scan(token);
            if(result == null) {
                log.error("扫描{}接口权限失败，没有返回结果。", name);
                return Collections.emptyList();
            }
            if(result.getCode() == 0L) {
                return result.getData();
            } else {
                log.error("扫描{}权限失败, code={}, msg={}", name, result.getCode(), result.getMsg());
            }
        } catch (Exception e) {
            log.error("扫描{}接口失败", name, e);
        }
        return Collections.emptyList();
    }

}
