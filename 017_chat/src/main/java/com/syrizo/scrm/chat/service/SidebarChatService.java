/*
 * Declares two read operations for the chat sidebar: a transfer-user list for one contact and a
 * message list built from a MessageReqDto.
 */
package com.syrizo.scrm.chat.service;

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
import org.apache.commons.lang3.StringUtils;

public interface SidebarChatService {

    /**
     * The input is a ContactIdDto, so the returned TransferUserDto list is scoped to one contact
     * identifier.
     */
    List<TransferUserDto> getTransferList(ContactIdDto params);

    /**
     * Uses the same request and response types as WeworkMessageService.messageList, so a request
     * built for one can be passed to the other unchanged.
     */
    MessageListRespDto getMessageList(MessageReqDto params);
}
