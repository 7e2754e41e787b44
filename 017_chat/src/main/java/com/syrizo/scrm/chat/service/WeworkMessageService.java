/*
 * Declares message handling for the chat archive: one write path for revoke messages and three
 * read paths that each return MessageListRespDto. messageList and getMessageListRespDto take the
 * same MessageReqDto. messageAroundList is the only one that takes a MessageDetailReqDto.
 */
package com.syrizo.scrm.chat.service;

import cn.mirevo.wework.sdk.entity.chat.ChatMsg;
import cn.mirevo.wework.sdk.entity.chat.msg.Revoke;
import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.chat.dto.message.MessageDetailReqDto;
import com.syrizo.scrm.chat.dto.message.MessageReqDto;
import com.syrizo.scrm.chat.service.WeworkMessageService;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.dto.MessageListRespDto;
import com.syrizo.scrm.common.dto.StopWatchDto;
import com.syrizo.scrm.common.dto.TalkerMessageRespDto;
import com.syrizo.scrm.common.service.MessageCommonService;
import com.syrizo.scrm.common.service.dto.req.ChatEsReq;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.wework.dto.UserContactInfo;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoomRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkCorp;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkCorpMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.wework.contact.dto.ContactQueryDto;
import com.syrizo.scrm.wework.contact.service.ContactRelationService;
import com.syrizo.scrm.wework.contact.service.ContactService;
import com.syrizo.scrm.wework.corp.service.WeworkCorpService;
import com.syrizo.scrm.wework.weworkuser.service.AgentWeworkUserService;
import com.syrizo.scrm.wework.weworkuser.service.WeworkUserService;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public interface WeworkMessageService {

    /**
     * Takes the raw ChatMsg, the same type the consumers receive, so a revoke message can be
     * routed here without conversion.
     */
    void handleRevokeMessage(ChatMsg chatMsg);

    /**
     * Has the same parameter and result types as getMessageListRespDto. At the interface level the
     * two differ only by name, so check the implementation before swapping one call for the other.
     */
    MessageListRespDto messageList(MessageReqDto req);

    MessageListRespDto getMessageListRespDto(MessageReqDto reqDto);

    /**
     * The only read method keyed by MessageDetailReqDto, so it cannot be called with the request
     * type the other two list methods take.
     */
    MessageListRespDto messageAroundList(MessageDetailReqDto req);
}
