/*
 * Stores and reads one lock-customer setting per corporation, found by the logged-in user's
 * corpId, along with its scope rows. Each scope row marks either a department (type 1) or a member
 * (type 2). The first save inserts the setting and every requested scope row. Later saves update
 * the setting's rules and reconcile the scope rows: they insert rows not yet stored and delete
 * stored rows no longer requested, all in one transaction. Reading turns scope rows back into id
 * and name pairs through the department and user mappers. The external lookup parses the request's
 * authorization info and passes its contact id and corpId to a shared service.
 */
package com.syrizo.scrm.lockcustomer.service;

import cn.mirevo.scrm.page.auth.dto.WoauthUserDto;
import cn.mirevo.scrm.page.auth.utils.WoauthParseUtil;

import com.google.common.collect.Lists;
import com.syrizo.common.dto.resp.IdAndNameDto;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.dto.StrIdAndNameDto;
import com.syrizo.scrm.common.service.ScrmLockCustomerService;
import com.syrizo.scrm.common.service.dto.resp.WeworkUserResp;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.system.entity.LockCustomer;
import com.syrizo.scrm.dal.system.entity.LockCustomerScope;
import com.syrizo.scrm.dal.system.mapper.LockCustomerMapper;
import com.syrizo.scrm.dal.system.mapper.LockCustomerScopeMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkDepartment;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkDepartmentMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.lockcustomer.dto.LockCustomerReqDto;
import com.syrizo.scrm.lockcustomer.dto.LockCustomerRespDto;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class LockCustomerServiceImpl implements LockCustomerService {

    private static final Logger log = LoggerFactory.getLogger(LockCustomerServiceImpl.class);
    @Autowired
    private LockCustomerMapper lockCustomerMapper;
    @Autowired
    private LockCustomerScopeMapper lockCustomerScopeMapper;
    @Autowired
    private WeworkDepartmentMapper departmentMapper;
    @Autowired
    private WeworkUserMapper weworkUserMapper;

    /**
     * Extracts the corpId and external user id from an incoming request for queryWeworkUserCode.
     */
    @Autowired
    private WoauthParseUtil woauthParseUtil;

    @Autowired
    private ScrmLockCustomerService scrmLockCustomerService;
    /**
     * Supplies the num values for new setting and scope rows; scope deletion later matches rows by
     * these nums.
     */
    @Autowired
    private IdGen idGen;

    /**
     * Runs in one transaction that rolls back on any Exception, so a failed scope insert or delete
     * also undoes the setting insert or update. The corporation and biz ids come from the current
     * login, not from the request DTO.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void lockCustomerSetting(LockCustomerReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        String corpId = userInfo.getCorpId();
        Long bizId = userInfo.getBizId();
        log.info("lockCustomerSetting corpId: {}, bizId: {}, reqDto: {}", corpId, bizId, reqDto);

        // Any exception from validate stops the method before a single write happens.
        reqDto.validate();

        // A null result means this corporation has no setting yet, so the insert branch runs;
        // otherwise the existing row is updated in place.
        LockCustomer lc = lockCustomerMapper.queryLockCustomer(corpId);
        if (lc == null) {
            lc = buildLockCustomer(reqDto, corpId, bizId, userInfo.getId());
            lockCustomerMapper.insertSelective(lc);
            // This id is the key assigned by the insert above, and every scope row built below
            // stores it as its lockCustomerId.
            Long lcId = lc.getId();
            List<LockCustomerScope> scopeList = Lists.newArrayList();
            if (CollectionUtils.isNotEmpty(reqDto.getWeworkDepIds())) {
                reqDto.getWeworkDepIds().forEach(a -> {
                    LockCustomerScope scope1 = buildLockCustomerScope(corpId, bizId, userInfo.getId(), lcId);
                    // Department rows clear the member number and carry the department id; the
                    // type value 1 is what the filters elsewhere use to pick department rows.
                    scope1.setWeworkUserNum(null);
                    scope1.setWeworkDepartmentId(a);
                    scope1.setType(1); // 部门
                    scopeList.add(scope1);
                });

            }
            if (CollectionUtils.isNotEmpty(reqDto.getWeworkUserIds())) {
                reqDto.getWeworkUserIds().forEach(a -> {
                    LockCustomerScope scope1 = buildLockCustomerScope(corpId, bizId, userInfo.getId(), lcId);
                    // Member rows carry the member number with no department id, marked with type
                    // 2.
                    scope1.setWeworkUserNum(a);
                    scope1.setWeworkDepartmentId(null);
                    scope1.setType(2); // 员工
                    scopeList.add(scope1);
                });

            }
            // The insert is skipped when both id lists are empty, so a setting can exist with no
            // scope rows.
            if (scopeList.size() > 0) {
                lockCustomerScopeMapper.insertScopeList(scopeList);
            }
        } else {
            // Only the state and the rule fields change; num, corpId, bizId and the creation
            // fields keep their first-save values.
            lc.setState(reqDto.getState());
            lc.setAddRule(reqDto.getAddRule());
            lc.setOrderRule(reqDto.getOrderRule());
            lc.setOrderState(reqDto.getOrderState());
            lc.setUpdateBy(userInfo.getId());
            lc.setUpdateTime(new Date());
            lockCustomerMapper.updateByPrimaryKeySelective(lc);

            // lc处理
            Long lcId = lc.getId();
            // Stored scope rows for this setting are split by type and checked against the
            // request. A stored row whose department id or member number is missing from the new
            // list has its num queued for deletion. Example: stored departments 3 and 5 with
            // requested 5 and 7 queue only the row for 3.
            List<LockCustomerScope> scopeList = lockCustomerScopeMapper.queryScopeList(bizId, lcId);
            List<String> delScopeIdList = Lists.newArrayList();
            if (CollectionUtils.isNotEmpty(scopeList)) {
                // 处理部门
                List<LockCustomerScope> depScopes = scopeList.stream().filter(a -> a.getType() == 1).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(depScopes)) {
                    depScopes.forEach(a -> {
                        if (!reqDto.getWeworkDepIds().contains(a.getWeworkDepartmentId())) {
                            delScopeIdList.add(a.getNum());
                        }
                    });
                }
                // 处理用户
                List<LockCustomerScope> weworkUserScopes = scopeList.stream().filter(a -> a.getType() == 2).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(weworkUserScopes)) {
                    weworkUserScopes.forEach(a -> {
                        if (!reqDto.getWeworkUserIds().contains(a.getWeworkUserNum())) {
                            delScopeIdList.add(a.getNum());
                        }
                    });
                }
            }


            // Each requested id is looked up by bizId, type and value, and only ids with no
            // matching row get a new one, so saving the same request twice adds no duplicates.
            // Continuing the example, department 7 is added while 5 is kept as it is.
            List<LockCustomerScope> addScopeList = Lists.newArrayList();
            // 部门
            if (CollectionUtils.isNotEmpty(reqDto.getWeworkDepIds())) {
                for (Integer depId : reqDto.getWeworkDepIds()) {
                    LockCustomerScope scope = lockCustomerScopeMapper.queryScope(bizId, 1, depId, null);
                    if (scope == null) {
                        scope = buildLockCustomerScope(corpId, bizId, userInfo.getId(), lcId);
                        scope.setWeworkDepartmentId(depId);
                        scope.setType(1); // 部门
                        addScopeList.add(scope);
                    }
                }
            }

            // 员工
            if (CollectionUtils.isNotEmpty(reqDto.getWeworkUserIds())) {
                for (String userNum : reqDto.getWeworkUserIds()) {
                    // Member lookups pass a null department id and the member number, the reverse
                    // of the department lookup above.
                    LockCustomerScope scope = lockCustomerScopeMapper.queryScope(bizId, 2, null, userNum);
                    if (scope == null) {
                        scope = buildLockCustomerScope(corpId, bizId, userInfo.getId(), lcId);
                        scope.setWeworkUserNum(userNum);
                        scope.setType(2); // 员工
                        addScopeList.add(scope);
                    }
                }
            }

            log.info("lockCustomerSetting addScope: {}, delScope: {}", addScopeList, delScopeIdList);
            // New rows are inserted before stale ones are deleted; both steps share the
            // transaction, so either both persist or neither does.
            if (addScopeList.size() > 0) {
                lockCustomerScopeMapper.insertScopeList(addScopeList);
            }

            if (delScopeIdList.size() > 0) {
                // Rows are removed by the num values gathered above, limited to this bizId.
                lockCustomerScopeMapper.delScopeList(bizId, delScopeIdList);
            }

        }
    }


    /**
     * Builds a new setting with a fresh num, the caller as both creator and updater, and the
     * request's state and rules; the primary key is left for the insert to assign.
     */
    LockCustomer buildLockCustomer(LockCustomerReqDto reqDto, String corpId, Long bizId, Long userId) {
        LockCustomer lockCustomer = new LockCustomer();
        lockCustomer.setNum(idGen.getNum());
        lockCustomer.setBizId(bizId);
        lockCustomer.setCorpId(corpId);
        lockCustomer.setCreateBy(userId);
        lockCustomer.setCreateTime(new Date());
        lockCustomer.setUpdateBy(userId);
        lockCustomer.setUpdateTime(new Date());
        lockCustomer.setState(reqDto.getState());
        lockCustomer.setAddRule(reqDto.getAddRule());
        lockCustomer.setOrderRule(reqDto.getOrderRule());
        lockCustomer.setOrderState(reqDto.getOrderState());
        return lockCustomer;
    }

    /**
     * Fills the fields common to both scope types: a fresh num, the owner ids, audit fields, the
     * not-deleted flag and the parent setting id. Callers then set the type and either the
     * department id or the member number.
     */
    LockCustomerScope buildLockCustomerScope(String corpId, Long bizId, Long userId, Long lcId) {
        LockCustomerScope scope = new LockCustomerScope();
        scope.setNum(idGen.getNum());
        scope.setBizId(bizId);
        scope.setCorpId(corpId);
        scope.setCreateBy(userId);
        scope.setCreateTime(new Date());
        scope.setUpdateBy(userId);
        scope.setUpdateTime(new Date());
        scope.setIsDeleted(0);
        scope.setLockCustomerId(lcId);
        return scope;
    }


    @Override
    public LockCustomerRespDto lockCustomerDetail() {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        String corpId = userInfo.getCorpId();
        Long bizId = userInfo.getBizId();
        log.info("lockCustomerDetail corpId: {}, bizId: {}", corpId, bizId);
        LockCustomer lc = lockCustomerMapper.queryLockCustomer(corpId);
        if (lc == null) {
            return null;
        }
        LockCustomerRespDto respDto = new LockCustomerRespDto();
        respDto.setState(lc.getState());
        respDto.setAddRule(lc.getAddRule());
        respDto.setOrderRule(lc.getOrderRule());
        respDto.setOrderState(lc.getOrderState());

        List<IdAndNameDto> weworkDepDtos = Lists.newArrayList();
        respDto.setWeworkDepDtos(weworkDepDtos);

        List<StrIdAndNameDto> weworkUserDtos = Lists.newArrayList();
        respDto.setWeworkUserDtos(weworkUserDtos);

        // Scope rows are read by bizId and setting id, the same query the save path uses for
        // reconciliation.
        List<LockCustomerScope> scopeList = lockCustomerScopeMapper.queryScopeList(bizId, lc.getId());
        if (CollectionUtils.isNotEmpty(scopeList)) {
            // 部门
            List<Integer> depIds = scopeList.stream().filter(a -> a.getType() == 1)
                    .map(LockCustomerScope::getWeworkDepartmentId).collect(Collectors.toList());
            log.info("lockCustomerDetail depIds: {}", depIds);
            if (CollectionUtils.isNotEmpty(depIds)) {
                // Names for all department ids are fetched in one query, and the returned rows
                // build the output, so an id the mapper does not return gets no entry. Department
                // ids are widened to long to fit IdAndNameDto.
                List<WeworkDepartment> departments = departmentMapper.queryDeptNames(corpId, depIds);
                departments.forEach(a -> {
                    IdAndNameDto dto = new IdAndNameDto();
                    dto.setId(a.getDepartmentId().longValue());
                    dto.setName(a.getName());
                    weworkDepDtos.add(dto);
                });
            }

            // 员工
            List<String> weworkUserNums = scopeList.stream().filter(a -> a.getType() == 2)
                    .map(LockCustomerScope::getWeworkUserNum).collect(Collectors.toList());
            log.info("lockCustomerDetail weworkUserNums: {}", weworkUserNums);
            if (CollectionUtils.isNotEmpty(weworkUserNums)) {
                // Members are matched by num within corpId, and each member's num becomes the
                // string id in the response.
                List<WeworkUser> userList = weworkUserMapper.queryWeworkUsersByNums(corpId, weworkUserNums);
                userList.forEach(a -> {
                    StrIdAndNameDto dto = new StrIdAndNameDto();
                    dto.setId(a.getNum());
                    dto.setName(a.getName());
                    weworkUserDtos.add(dto);
                });
            }

        }
        return respDto;
    }

    /**
     * 查询锁定客户 成员信息
     */
    @Override
    public WeworkUserResp queryWeworkUserCode(HttpServletRequest request) {
        // When parsing gives no user info, the method returns null without calling the shared
        // service.
        WoauthUserDto userDto = woauthParseUtil.getWoauthInfo(request);
        log.info("queryWeworkUserCode userDto: {}", userDto);
        if (userDto != null) {
            String contactId = userDto.getExternalUserId();
            String corpId = userDto.getCorpId();
            // Only the external contact id and the corpId from the parsed info reach the shared
            // service.
            return scrmLockCustomerService.queryWeworkUserCodeByContactId(contactId, corpId);
        }
        return null;
    }


}
