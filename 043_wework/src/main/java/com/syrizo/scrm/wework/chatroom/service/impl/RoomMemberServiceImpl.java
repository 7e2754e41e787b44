/*
 * Lists the members of one group chat for the logged-in user's business and corp, and marks each
 * member as a customer or an employee with a display name, corp name and a visibility flag.
 * queryMemberList loads the member relation rows that match the request, stores the total and page
 * counts on the request's page object, then batch-loads contacts, employees and employee numbers
 * for the member ids, keyed by member id. It also works out which employees the current user
 * manages and which members those employees hold live contact relations with. buildMemberList
 * merges all of this into one response row per relation row. Both methods read the current user
 * from LoginUtils, so they need a login context.
 */
package com.syrizo.scrm.wework.chatroom.service.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.perm.service.UserRoleCommonService;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.wework.dto.RoomMemberQueryParams;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoomRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkCorpMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.wework.chatroom.dto.request.RoomMemberReqDto;
import com.syrizo.scrm.wework.chatroom.dto.response.RoomMemberRespDto;
import com.syrizo.scrm.wework.chatroom.service.RoomMemberService;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 群成员接口实现
 */
@Service
@Slf4j
public class RoomMemberServiceImpl implements RoomMemberService {
    /**
     * Values written to isCustomer: 1 when the member id matches a contact, 0 for employees and
     * for members found in neither lookup.
     */
    public static final int IS_CUSTOMER_YES = 1;
    public static final int IS_CUSTOMER_NO = 0;

    @Autowired
    private WeworkChatRoomRelationMapper weworkChatRoomRelationMapper;
    @Autowired
    private WeworkContactMapper weworkContactMapper;
    @Autowired
    private WeworkUserMapper weworkUserMapper;
    @Resource
    private WeworkCorpMapper weworkCorpMapper;
    @Autowired
    private UserRoleCommonService userRoleCommonService;
    @Autowired
    private UserMapper userMapper;
    @Autowired
    private WeworkContactRelationMapper weworkContactRelationMapper;

    @Override
    public List<RoomMemberRespDto> queryMemberList(RoomMemberReqDto reqDto) {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        // The request is checked against the current user before its fields are turned into query
        // parameters.
        reqDto.validateListParams(currentUserInfo);
        log.info("queryMemberList: reqDto:{}, bizId:{}, corpId:{}", reqDto, currentUserInfo.getBizId(), currentUserInfo.getCorpId());
        //1.根据查询条件获取群成员记录
        RoomMemberQueryParams params = reqDto.convertToQueryCondition(currentUserInfo.getBizId(), currentUserInfo.getCorpId(), reqDto.getWeworkRoomId());
        List<WeworkChatRoomRelation> roomRelations = weworkChatRoomRelationMapper.getListByCondition(params);
        // An empty result returns before the count query runs, so the page object is left
        // untouched in that case.
        if (CollectionUtils.isEmpty(roomRelations)) {
            log.warn("queryMemberList: 根据查询条件:{}未获取到记录", params);
            return Collections.emptyList();
        }
        //2.数据库进行分页  累计总条目
        int count = weworkChatRoomRelationMapper.getCountByCondition(params);
        if (Objects.nonNull(reqDto.getPageDto())) {
            reqDto.getPageDto().setCount(count);
            reqDto.getPageDto().setCurPageCount(roomRelations.size());
        }
        //3.查询成员是客户还是员工的，给出具体的客户/员工昵称
        Set<String> memberIds = roomRelations.stream().map(WeworkChatRoomRelation::getMemberId).collect(Collectors.toSet());
        //查询客户的map
        Map<String, WeworkContact> weworkContactMap = weworkContactMapper
                .queryWeworkContactList(currentUserInfo.getCorpId(), memberIds)
                .stream()
                .collect(Collectors.toMap(WeworkContact::getContactId, o -> o, (oldValue, newValue) -> newValue));
        //查询成员的map  以weworkUserId为key
        Map<String, WeworkUser> weworkUserMap = weworkUserMapper
                .queryWeworkUserInfoList(currentUserInfo.getCorpId(), memberIds)
                .stream()
                .collect(Collectors.toMap(WeworkUser::getWeworkUserId, o -> o, (oldValue, newValue) -> newValue));

        // Maps a weworkUserId to its employee number; buildMemberList shows this number as the
        // memberId of employee rows.
        Map<String, String> weworkUserId2NumMap = weworkUserMapper.selectWeworkUserIdAndNumByWeworkUserIds(currentUserInfo.getCorpId(), memberIds);
        log.info("queryMemberList: weworkUserId2NumMap:{}", weworkUserId2NumMap);

        //4.查询当前登录用户管理的成员
        Set<Long> managerUserIds = userRoleCommonService.getManageUserIds();
        // Starts empty rather than null, so the contains() check in buildMemberList works when the
        // user manages nobody.
        Set<String> managerWeworkUserIds = Sets.newHashSet();
        if (CollectionUtils.isNotEmpty(managerUserIds)) {
            List<User> users = userMapper.getUserInfoByIds(managerUserIds);
            // Only the managed users' wework ids are kept, because member ids are compared against
            // wework ids and not against internal user ids.
            managerWeworkUserIds = users.stream().map(User::getWeworkUserId).collect(Collectors.toSet());

        }
        log.info("queryMemberList: 管理的成员id:{}", managerUserIds);
        //5.查询群成员中被当前用户管理的成员添加的客户关系（未删除）
        Map<String, WeworkContactRelation> contactRelationMap = Maps.newHashMap();
        // Relations are only loaded when some users are managed. A null isDeleted is dropped along
        // with deleted rows. The map is keyed by contact id, so one live relation with any managed
        // employee makes that customer visible.
        if (CollectionUtils.isNotEmpty(managerUserIds)) {
            List<WeworkContactRelation> contactRelations = weworkContactRelationMapper.selectByCorpIdAndContactIdsAndWeworkUserIds(currentUserInfo.getCorpId(), memberIds, managerWeworkUserIds);
            contactRelationMap = contactRelations.
                    stream()
                    .filter(contactRelation -> Objects.nonNull(contactRelation.getIsDeleted()) && contactRelation.getIsDeleted().intValue() == 0)
                    .collect(Collectors.toMap(WeworkContactRelation::getContactId, o -> o, (oldValue, newValue) -> newValue));
        }
        //6.组装数据
        return buildMemberList(roomRelations, weworkContactMap, weworkUserMap, weworkUserId2NumMap, managerWeworkUserIds, contactRelationMap);
    }

    /**
     * Builds one response row per relation row, in the same order. The contact lookup is checked
     * before the employee lookup, so an id found in both is shown as a customer.
     */
    private List<RoomMemberRespDto> buildMemberList(List<WeworkChatRoomRelation> roomRelations,
                                                    Map<String, WeworkContact> contactMap,
                                                    Map<String, WeworkUser> weworkUserMap,
                                                    Map<String, String> weworkUserId2NumMap,
                                                    Set<String> managerWeworkUserIds, Map<String, WeworkContactRelation> contactRelationMap) {
        List<RoomMemberRespDto> channelRespDtos = Lists.newArrayList();

        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        // The corp name is read once per call and reused for every employee row; the lookup result
        // is dereferenced directly.
        String curCorpName = weworkCorpMapper.getByCorpId(currentUserInfo.getCorpId()).getCorpName();

        for (WeworkChatRoomRelation relation : roomRelations) {
            RoomMemberRespDto dto = new RoomMemberRespDto();
            dto.setIsAdmin(relation.getIsAdmin());
            dto.setIsOwner(relation.getIsOwner());
            dto.setType(relation.getType());
            dto.setJoinTime(relation.getJoinTime());
            dto.setJoinScene(relation.getJoinScene());
            // Visibility defaults to 0 and is raised to 1 only for a customer with a live relation
            // to a managed employee, or for an employee who is managed.
            dto.setHasPermissionSee(NumberUtils.INTEGER_ZERO);
            dto.setGroupNickname(relation.getGroupNickname());
            // Customer rows take the name, corp name, number and avatar from the contact and keep
            // the raw member id.
            if (MapUtils.isNotEmpty(contactMap) && contactMap.containsKey(relation.getMemberId())) {
                WeworkContact weworkContact = contactMap.get(relation.getMemberId());
                dto.setIsCustomer(IS_CUSTOMER_YES);
                dto.setCorpName(weworkContact.getCorpName());
                dto.setNickname(weworkContact.getName());
                dto.setMemberId(relation.getMemberId());
                dto.setCustomerNum(weworkContact.getCustomerNum());
                dto.setAvatar(weworkContact.getAvatar());
                if (contactRelationMap.containsKey(relation.getMemberId())) {
                    dto.setHasPermissionSee(NumberUtils.INTEGER_ONE);
                }
            } else if (MapUtils.isNotEmpty(weworkUserMap) && weworkUserMap.containsKey(relation.getMemberId())) {
                WeworkUser weworkUser = weworkUserMap.get(relation.getMemberId());
                dto.setIsCustomer(IS_CUSTOMER_NO);
                dto.setAvatar(weworkUser.getAvatar());
                dto.setCorpName(curCorpName);
                dto.setNickname(weworkUser.getName());
                dto.setIsDimission(weworkUser.getIsDeleted());
                // The employee number replaces the raw id as memberId; if no number is found, only
                // an error is logged.
                if (MapUtils.isNotEmpty(weworkUserId2NumMap) && weworkUserId2NumMap.containsKey(relation.getMemberId())) {
                    dto.setMemberId(weworkUserId2NumMap.get(relation.getMemberId()));
                } else {
                    log.error("buildMemberList: 成员weworkUserId不能查询到weworkUserNum!!!");
                }
                // An employee is visible only if the current user manages that employee.
                if (managerWeworkUserIds.contains(relation.getMemberId())) {
                    dto.setHasPermissionSee(NumberUtils.INTEGER_ONE);
                }
            } else {
                dto.setIsCustomer(IS_CUSTOMER_NO);
                dto.setMemberId(relation.getMemberId());
                dto.setNickname(relation.getName());
            }
            // This is reached only when the id is in none of the three maps. Such rows already got
            // the raw id in the fallback branch above, so the value does not change.
            if (!contactMap.containsKey(relation.getMemberId())
                    && !weworkUserMap.containsKey(relation.getMemberId())
                    && !weworkUserId2NumMap.containsKey(relation.getMemberId())) {
                dto.setMemberId(relation.getMemberId());
            }
            channelRespDtos.add(dto);
        }
        return channelRespDtos;
    }
}
