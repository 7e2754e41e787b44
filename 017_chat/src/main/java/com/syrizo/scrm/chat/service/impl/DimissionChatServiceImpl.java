/*
 * Lists the users recorded against a customer in the dimission allocation records whose chats with
 * that customer the current member may take over. getTransferUserList passes through several
 * checks: an allocation record, a live contact relation and a non-empty user list. If any check
 * fails it returns an empty list. It then loads the users and reads the corp's agent flag through
 * queryNewDKF. Depending on that flag, it either maps ids through the agent tables or uses them as
 * stored, and finally keeps only users that have a stored conversation.
 */
package com.syrizo.scrm.chat.service.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.syrizo.scrm.chat.dto.TransferUserDto;
import com.syrizo.scrm.chat.service.DimissionChatService;
import com.syrizo.scrm.common.dto.ContactIdDto;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.YnEnum;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.agent.mapper.AgentDecryptWeworkContactIdMapper;
import com.syrizo.scrm.dal.agent.mapper.AgentDecryptWeworkUserIdMapper;
import com.syrizo.scrm.dal.chat.entity.WeworkConversation;
import com.syrizo.scrm.dal.chat.mapper.WeworkConversationMapper;
import com.syrizo.scrm.dal.transfer.entity.DimissionAllocateRecord;
import com.syrizo.scrm.dal.transfer.mapper.DimissionAllocateRecordMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkCorp;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkCorpMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.wework.corp.service.WeworkCorpService;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class DimissionChatServiceImpl implements DimissionChatService {

    private static final Logger log = LoggerFactory.getLogger(DimissionChatServiceImpl.class);

    @Resource
    private DimissionAllocateRecordMapper dimissionAllocateRecordMapper;
    @Resource
    private WeworkContactRelationMapper weworkContactRelationMapper;
    @Resource
    private WeworkUserMapper weworkUserMapper;
    @Resource
    private WeworkCorpMapper weworkCorpMapper;
    @Resource
    private WeworkConversationMapper weworkConversationMapper;
    @Resource
    private AgentDecryptWeworkUserIdMapper agentDecryptWeworkUserIdMapper;
    @Resource
    private AgentDecryptWeworkContactIdMapper agentDecryptWeworkContactIdMapper;
    @Resource
    private WeworkCorpService weworkCorpService;

    /**
     * Every early exit returns a new empty list rather than null, so callers can iterate the
     * result directly. A blank contact id is rejected first with IllegalArgumentException from
     * Preconditions.
     */
    @Override
    public List<TransferUserDto> getTransferUserList(ContactIdDto params) {
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getContactId()), "客户id不能为空");
        // 查询离职的用户id
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        // The member number is part of the allocation record lookup, so without it no record can
        // match and the method stops here.
        String weworkUserNum = userInfo.getWeworkUserNum();
        if (StringUtils.isBlank(weworkUserNum)) {
            return Lists.newArrayList();
        }
        // Only an allocation record with status 1 for this business, customer and member lets the
        // lookup go on; a missing record or any other status yields an empty list.
        DimissionAllocateRecord allocateRecord = dimissionAllocateRecordMapper.queryAllocateRecord(userInfo.getBizId(), params.getContactId(), weworkUserNum);
        if (allocateRecord == null || allocateRecord.getStatus() != 1) {
            return Lists.newArrayList();
        }
        // 判断是否为最新联系人
        WeworkContactRelation contactRelation = weworkContactRelationMapper.get(userInfo.getCorpId(), userInfo.getWeworkUserId(), params.getContactId());
        // The current member must still hold a relation to the customer that is not flagged
        // deleted, looked up by corp id and the member's wework user id rather than the member
        // number.
        if (contactRelation == null || contactRelation.getIsDeleted() == 1) {
            return Lists.newArrayList();
        }
        // These are user numbers, not wework user ids; queryInfoListByNums resolves them to user
        // rows, and each row's num later becomes the DTO's weworkUserId.
        List<String> dimissionUserNums = dimissionAllocateRecordMapper.queryDimissionUserIds(userInfo.getBizId(), params.getContactId());
        if (CollectionUtils.isEmpty(dimissionUserNums)) {
            return Lists.newArrayList();
        }
        List<TransferUserDto> result = Lists.newArrayList();
        List<WeworkUser> weworkUserList = weworkUserMapper.queryInfoListByNums(dimissionUserNums);
        // 是否对接了私域agent(1:新对接了，0：未对接)
        Integer userAgent = queryNewDKF(userInfo.getBizId());
        // These holders are filled by only one branch below; in the branch without the agent,
        // weworkUserIdMap and agentContactId stay empty and null.
        Map<String, String> weworkUserIdMap = Maps.newHashMap();
        String agentContactId = null;
        Map<String, List<WeworkConversation>> conversationMap = Maps.newHashMap();
        List<String> weworkUserIds = weworkUserList.stream().map(it -> it.getWeworkUserId()).collect(Collectors.toList());
        // With the agent flag set, user and contact ids are translated through the agent tables,
        // and conversations are searched under the corp id from getDecryptCorpId. If no user id
        // maps, conversationMap stays empty and no user is returned.
        if (userAgent == 1) {
            weworkUserIdMap = agentDecryptWeworkUserIdMapper.queryMapByEncryptUserIds(userInfo.getBizId(), weworkUserIds);
            agentContactId = agentDecryptWeworkContactIdMapper.queryByEncryptContactId(userInfo.getBizId(), params.getContactId());
            String decryptCorpId = weworkCorpService.getDecryptCorpId(userInfo.getCorpId(), YnEnum.YES.getValue(), userInfo.getBizId());
            if (MapUtils.isNotEmpty(weworkUserIdMap)) {
                List<WeworkConversation> weworkConversations = weworkConversationMapper.queryConversionList(decryptCorpId, weworkUserIdMap.values());
                // Grouping conversations by their user id lets the loop test each user with one
                // map lookup.
                conversationMap = weworkConversations.stream().collect(Collectors.groupingBy(WeworkConversation::getWeworkUserId));
            }
        } else {
            // Without the agent, the stored user ids are used directly with the member's own corp
            // id.
            List<WeworkConversation> weworkConversations = weworkConversationMapper.queryConversionList(userInfo.getCorpId(), weworkUserIds);
            conversationMap = weworkConversations.stream().collect(Collectors.groupingBy(WeworkConversation::getWeworkUserId));
        }
        for (WeworkUser weworkUser : weworkUserList) {
            TransferUserDto userDto = new TransferUserDto();
            userDto.setWeworkUserId(weworkUser.getNum());
            userDto.setAvatar(weworkUser.getAvatar());
            userDto.setName(weworkUser.getName());
            // Every entry is flagged as dimission, since the list only holds users taken from the
            // dimission records.
            userDto.setIsDimission(1);
            String weworkUserId = null;
            String contactId = null;
            // A user whose id has no entry in weworkUserIdMap gets null here and is skipped by the
            // blank check below.
            if (userAgent == 1) {
                weworkUserId = weworkUserIdMap.get(weworkUser.getWeworkUserId());
                contactId = agentContactId;
            } else {
                weworkUserId = weworkUser.getWeworkUserId();
                contactId = params.getContactId();
            }
            if(StringUtils.isNoneBlank(weworkUserId, contactId)) {
                // The two ids are sorted as strings and joined with $$, so the id is the same
                // whichever side is listed first; user zhang and contact wm01 give wm01$$zhang.
                String conversationId = Lists.newArrayList(weworkUserId, contactId).stream().sorted().collect(Collectors.joining("$$"));
                userDto.setConversationId(conversationId);
                // A user is returned only if a stored conversation exists for that user id.
                if(MapUtils.isNotEmpty(conversationMap) && CollectionUtils.isNotEmpty(conversationMap.get(weworkUserId))) {
                    result.add(userDto);
                }
            }
        }
        return result;
    }

    /**
     * Reduces the corp's isNewDkf to 1 when it equals 1 and to 0 for any other value, null
     * included.
     */
    private Integer queryNewDKF(Long bizId) {
        WeworkCorp weworkCorp = weworkCorpMapper.getByBizId(bizId);
        return Objects.equals(weworkCorp.getIsNewDkf(), 1) ? 1 : 0;
    }
}
