/*
 * Picks which enterprise WeChat member a contact should be routed to under a corp's lock-customer
 * setting, and returns that member's profile or null. It loads the corp's LockCustomer config and
 * gathers the member ids it covers: type 2 scope rows name members by number, and type 1 rows name
 * departments whose members are looked up. If order-based locking is on, queryOrderSelectId lists
 * the internal user ids from the contact's orders that are in scope, and one is chosen by
 * orderRule. Otherwise, or when that step chooses no one, the contact's existing relations are
 * filtered to in-scope members and one is chosen by addRule. Both rules use the same scheme: 0
 * takes the first, 1 takes the last and any other value picks at random.
 */
package com.syrizo.scrm.lockcustomer.service;

import cn.mirevo.customer.center.dto.resp.CustomerOrderWeworkInfoResp;
import cn.mirevo.customer.center.service.CcCustomerOrderService;

import com.google.common.collect.Lists;
import com.syrizo.scrm.common.service.ScrmLockCustomerService;
import com.syrizo.scrm.common.service.dto.resp.WeworkUserResp;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.system.entity.LockCustomer;
import com.syrizo.scrm.dal.system.entity.LockCustomerScope;
import com.syrizo.scrm.dal.system.mapper.LockCustomerMapper;
import com.syrizo.scrm.dal.system.mapper.LockCustomerScopeMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkDepartmentUserMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.wework.department.service.DepartmentService;

import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ScrmLockCustomerServiceImpl implements ScrmLockCustomerService {

    private static final Logger log = LoggerFactory.getLogger(ScrmLockCustomerServiceImpl.class);

    @Autowired
    private LockCustomerMapper lockCustomerMapper;

    @Autowired
    private LockCustomerScopeMapper lockCustomerScopeMapper;

    @Autowired
    private WeworkUserMapper weworkUserMapper;

    @Autowired
    private UserMapper userMapper;

    @Autowired
    private WeworkContactMapper weworkContactMapper;

    @Autowired
    private WeworkDepartmentUserMapper departmentUserMapper;

    @Autowired
    private CcCustomerOrderService ccCustomerOrderService;

    @Autowired
    private WeworkContactRelationMapper contactRelationMapper;

    @Autowired
    private DepartmentService departmentService;

    @Override
    public WeworkUserResp queryWeworkUserCodeByContactId(String contactId, String corpId) {
        log.info("queryWeworkUserCodeByContactId corpId: {}, contactId: {}", corpId, contactId);
        // Blank input returns null before any query runs.
        if (StringUtils.isBlank(contactId) || StringUtils.isBlank(corpId)) {
            log.warn("queryWeworkUserCodeByContactId get param is null");
            return null;
        }
        LockCustomer lc = lockCustomerMapper.queryLockCustomer(corpId);
        // A missing config and a config with state 0 are both treated as locking being off, so the
        // caller gets null.
        if (lc == null || lc.getState() ==  0) {
            log.warn("queryWeworkUserCodeByContactId get lc is null or state is 0");
            return null;
        }
        Long bizId = lc.getBizId();
        // Scope rows are fetched by the config's bizId and its own id, so they belong to this
        // corp's lock config only.
        List<LockCustomerScope> scopeList = lockCustomerScopeMapper.queryScopeList(bizId, lc.getId());
        List<String> weworkUserIds = Lists.newArrayList();
        if(CollectionUtils.isNotEmpty(scopeList)) {
            // Type 2 rows carry member numbers. They are turned into weworkUserIds through the
            // member table, and numbers with no member row drop out.
            List<String> userNums = scopeList.stream().filter(a -> a.getType() == 2).map(LockCustomerScope::getWeworkUserNum).collect(Collectors.toList());
            log.info("queryWeworkUserCodeByContactId userNums: {}", userNums);
            if(CollectionUtils.isNotEmpty(userNums)) {
                List<WeworkUser> userList = weworkUserMapper.queryWeworkUsersByNums(corpId, userNums);
                if(CollectionUtils.isNotEmpty(userList)) {
                    userList.forEach(a -> weworkUserIds.add(a.getWeworkUserId()));
                }
            }
            // Type 1 rows carry department ids. These are flattened by departmentService, and the
            // members of the resulting departments are appended. The list may then hold repeats,
            // which does no harm because it is only used for contains checks.
            Set<Integer> depIds = scopeList.stream().filter(a -> a.getType() == 1)
                    .map(LockCustomerScope::getWeworkDepartmentId).collect(Collectors.toSet());
            Set<Integer> departments = departmentService.getAllFlatDepartment(corpId, depIds, true);
            log.info("queryWeworkUserCodeByContactId depIds: {}, departments: {}", depIds, departments);
            if(CollectionUtils.isNotEmpty(depIds)) {
                Set<String> depWeworkUserIds = departmentUserMapper.selectWeworkUserId(corpId, departments);
                weworkUserIds.addAll(depWeworkUserIds);
            }
        }

        log.info("queryWeworkUserCodeByContactId get weworkUserIds: {}", weworkUserIds);
        // An empty string means no member has been chosen yet. Both selection stages and the final
        // return test it with isBlank.
        String selectWeworkUserId = "";
        // orderState 1 turns on order-based selection, which runs before the relation fallback.
        if(lc.getOrderState() == 1) {
            List<Long> orderUserIds = queryOrderSelectId(weworkUserIds, corpId, bizId, contactId);
            if (orderUserIds == null || orderUserIds.isEmpty()) {
            } else {
                Long selectId;
                // Example with orderUserIds [7, 3, 9]: rule 0 gives 7 and rule 1 gives 9. Any
                // other value gives one of the three at random, using a new Random each call.
                if (lc.getOrderRule() == 0) {
                    // 取第一个
                    selectId = orderUserIds.get(0);
                } else if (lc.getOrderRule() == 1) {
                    int i = orderUserIds.size() - 1;
                    selectId = orderUserIds.get(i);
                } else {
                    int index = new Random().nextInt(orderUserIds.size());
                    selectId = orderUserIds.get(index);
                }
                log.info("queryWeworkUserCodeByContactId selectId: {}", selectId);
                if (selectId != null) {
                    // selectId is an internal user id, so it is mapped to that user's
                    // weworkUserId.
                    User user = userMapper.getUserInfoById(selectId);
                    selectWeworkUserId = user.getWeworkUserId();
                }
            }
        }
        log.info("queryWeworkUserCodeByContactId selectWeworkUserId: {}", selectWeworkUserId);
        // The relation-based pick runs when order selection is off or left nothing chosen.
        if(StringUtils.isBlank(selectWeworkUserId)) {
            List<WeworkContactRelation> contactRelations = contactRelationMapper.queryListByContactId(corpId, contactId);
            if (CollectionUtils.isEmpty(contactRelations)) {
                selectWeworkUserId = "";
            }
            // Only relations to members inside the lock scope are kept. With an empty scope none
            // survive, and the method returns null.
            contactRelations = contactRelations.stream().filter(a -> weworkUserIds.contains(a.getWeworkUserId()))
                    .collect(Collectors.toList());
            log.info("queryWeworkUserCodeByContactId get contactId: {}， contactRelations: {}", contactId, contactRelations);
            if (contactRelations.size() > 0) {
                WeworkContactRelation relation;
                if (lc.getAddRule() == 0) {
                    // 取第一个
                    relation = contactRelations.get(0);
                } else if (lc.getAddRule() == 1) {
                    relation = contactRelations.get(contactRelations.size() - 1);
                } else {
                    int index = new Random().nextInt(contactRelations.size());
                    relation = contactRelations.get(index);
                }
                selectWeworkUserId = relation.getWeworkUserId();
            }
        }
        log.info("queryWeworkUserCodeByContactId corpId: {} selectWeworkUserId : {}",corpId, selectWeworkUserId);
        // If neither stage chose a member, the caller gets null.
        if(StringUtils.isBlank(selectWeworkUserId)) {
            return null;
        }
        WeworkUser weworkUser = weworkUserMapper.queryWeworkUserInfo(corpId, selectWeworkUserId);
        WeworkUserResp respDto = new WeworkUserResp();
        // When no profile row exists for the chosen id, an empty response object is returned
        // rather than null.
        if(weworkUser != null) {
            respDto.setName(weworkUser.getName());
            respDto.setWeworkUserId(weworkUser.getWeworkUserId());
            respDto.setAvatar(weworkUser.getAvatar());
            respDto.setQrCode(weworkUser.getQrCode());
            respDto.setMobile(weworkUser.getMobile());
        }
        return respDto;
    }

    /**
     * The chain runs contact, then customerNum, then that customer's orders under bizId, then
     * their user ids, then user rows, then the users whose weworkUserId is in scope. Each missing
     * link returns an empty list, which makes the caller fall back to contact relations.
     */
    private List<Long> queryOrderSelectId(List<String> weworkUserIds, String corpId, Long bizId, String contactId) {
        WeworkContact contact = weworkContactMapper.queryContactByContactId(corpId, contactId);
        if(contact == null) {
            log.info("queryWeworkUserCodeByContactId query contact is null");
            return Collections.emptyList();
        }
        String customerNum = contact.getCustomerNum();
        List<CustomerOrderWeworkInfoResp> orderUserIdList = ccCustomerOrderService.queryCustomerOrderList(bizId, customerNum);
        log.info("queryWeworkUserCodeByContactId customerNum: {}, orderUserIdList: {}",
                customerNum, orderUserIdList);
        if(CollectionUtils.isEmpty(orderUserIdList)) {
            log.info("queryWeworkUserCodeByContactId query orderUserIds is empty");
            return Collections.emptyList();
        }
        List<Long> orderUserIds = orderUserIdList.stream().map(CustomerOrderWeworkInfoResp::getUserId)
                .collect(Collectors.toList());
        List<User> userList = userMapper.getUserInfoByIds(orderUserIds);
        if(CollectionUtils.isEmpty(userList)) {
            log.info("queryWeworkUserCodeByContactId query userList is empty");
            return Collections.emptyList();
        }
        userList = userList.stream()
                .filter(a -> weworkUserIds.contains(a.getWeworkUserId()))
                .collect(Collectors.toList());
        List<Long> selectUserIds = userList.stream().map(User::getId).collect(Collectors.toList());
        log.info("queryWeworkUserCodeByContactId selectUserIds : {}", selectUserIds);
        if(selectUserIds.isEmpty()) {
            log.info("queryWeworkUserCodeByContactId query selectUserIds is empty");
            return Collections.emptyList();
        }
        // The order list is filtered instead of returning selectUserIds. This keeps the order
        // list's sequence and its repeats, so the first and last rules follow it. Example: order
        // user ids [5, 8, 5] with only 5 in scope give [5, 5].
        orderUserIds = orderUserIds.stream().filter(selectUserIds::contains)
                .collect(Collectors.toList());
        log.info("queryWeworkUserCodeByContactId orderUserIds: {}", orderUserIds);
        return orderUserIds;
    }

}
