/*
 * Backs the sidebar. It lists the members a contact's conversations can be transferred to, adds
 * the logged-in member with a conversationId for that contact, and forwards message-list queries
 * pinned to the logged-in user's corp and biz. When the corp's isNewDkf flag is 1, the member and
 * contact ids are first mapped through the agent decrypt-id tables.
 */
package com.syrizo.scrm.chat.service.impl;

import com.google.common.collect.Lists;
import com.syrizo.scrm.chat.dto.TransferUserDto;
import com.syrizo.scrm.chat.dto.message.MessageReqDto;
import com.syrizo.scrm.chat.service.DimissionChatService;
import com.syrizo.scrm.chat.service.SidebarChatService;
import com.syrizo.scrm.chat.service.WeworkMessageService;
import com.syrizo.scrm.common.dto.ContactIdDto;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.dto.MessageListRespDto;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.agent.mapper.AgentDecryptWeworkContactIdMapper;
import com.syrizo.scrm.dal.agent.mapper.AgentDecryptWeworkUserIdMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkCorp;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkCorpMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SidebarChatServiceImpl implements SidebarChatService {
    private static final Logger log = LoggerFactory.getLogger(SidebarChatServiceImpl.class);

    @Resource
    private WeworkUserMapper weworkUserMapper;

    @Autowired
    private DimissionChatService dimissionChatService;

    @Autowired
    private WeworkMessageService weworkMessageService;

    @Resource
    private WeworkCorpMapper weworkCorpMapper;

    @Resource
    private AgentDecryptWeworkUserIdMapper agentDecryptWeworkUserIdMapper;

    @Resource
    private AgentDecryptWeworkContactIdMapper agentDecryptWeworkContactIdMapper;

    /**
     * The current member is appended last with isDimission 0, and only when both ids resolve to
     * non-blank values. A mapper lookup that finds nothing leaves an id blank, so the member is
     * left out. The list from getTransferUserList must be modifiable, since an entry may be added
     * to it.
     */
    @Override
    public List<TransferUserDto> getTransferList(ContactIdDto params) {
        // 查询可接替的成员
        List<TransferUserDto> result = dimissionChatService.getTransferUserList(params);
        // 当前登录成员与该联系人的会话
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();

        WeworkUser weworkUser = weworkUserMapper.queryWeworkUserByNum(userInfo.getWeworkUserNum());
        TransferUserDto userDto = new TransferUserDto();
        userDto.setWeworkUserId(weworkUser.getNum());
        userDto.setAvatar(weworkUser.getAvatar());
        userDto.setName(weworkUser.getName());
        userDto.setIsDimission(0);
        int useAgent = queryNewDKF(bizId);
        String weworkUserId = weworkUser.getWeworkUserId();
        String contactId = params.getContactId();
        // Both ids are replaced by lookups scoped to the bizId.
        if (useAgent == 1) {
            weworkUserId = agentDecryptWeworkUserIdMapper.queryByEncryptUserId(bizId, weworkUserId);
            contactId = agentDecryptWeworkContactIdMapper.queryByEncryptContactId(bizId, contactId);
        }
        if (StringUtils.isNotBlank(weworkUserId) && StringUtils.isNotBlank(contactId)) {
            // Sorting makes the id independent of which side is the member. Example: "zhang" and
            // "wmABC" give "wmABC$$zhang".
            String conversationId = Lists.newArrayList(weworkUserId, contactId)
                    .stream()
                    .sorted()
                    .collect(Collectors.joining("$$"));

            userDto.setConversationId(conversationId);
            result.add(userDto);
        }
        return result;
    }

    /**
     * fillDefaultValue runs first, then corpId and bizId are overwritten from the login, so
     * caller-supplied values for them have no effect.
     */
    @Override
    public MessageListRespDto getMessageList(MessageReqDto params) {
        params.fillDefaultValue();
        params.setCorpId(LoginUtils.getCurrentUserCorpId());
        params.setBizId(LoginUtils.getCurrentUserBizId());
        return weworkMessageService.messageList(params);
    }

    /**
     * Returns 1 only when isNewDkf equals 1. A null flag gives 0 through Objects.equals.
     */
    private Integer queryNewDKF(Long bizId) {
        WeworkCorp weworkCorp = weworkCorpMapper.getByBizId(bizId);
        return Objects.equals(weworkCorp.getIsNewDkf(), 1) ? 1 : 0;
    }
}
