/*
 * Declares the conversation side of chat archiving: recording archived messages into
 * conversations, listing a member's conversations, searching them, and opening the message detail
 * behind a search hit. The first works from a raw SDK chat message, while the others take request
 * objects or plain parameters and return response DTOs for display. No state is declared, so any
 * ordering between recording and reading depends on the implementation.
 */
package com.syrizo.scrm.chat.service;

import cn.mirevo.wework.sdk.entity.chat.ChatMsg;
import cn.mirevo.wework.sdk.enums.ChatMsgType;
import cn.mirevo.wework.sdk.enums.TalkerType;
import com.alibaba.fastjson.JSON;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.chat.dto.QueryChatroomReq;
import com.syrizo.scrm.chat.dto.conversation.ContactSearchRespDto;
import com.syrizo.scrm.chat.dto.conversation.ConversationRespDto;
import com.syrizo.scrm.chat.dto.conversation.ConversationSearchRespDto;
import com.syrizo.scrm.chat.dto.conversation.MessageSearchRespDto;
import com.syrizo.scrm.chat.dto.conversation.WeworkRoomSearchRespDto;
import com.syrizo.scrm.chat.dto.message.MessageDetailReqDto;
import com.syrizo.scrm.chat.dto.message.MessageReqDto;
import com.syrizo.scrm.chat.service.ConversationService;
import com.syrizo.scrm.chat.service.WeworkMessageService;
import com.syrizo.scrm.chat.service.WeworkUserChatConfigService;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.dto.MessageListRespDto;
import com.syrizo.scrm.common.dto.StopWatchDto;
import com.syrizo.scrm.common.dto.TalkerMsgCountDto;
import com.syrizo.scrm.common.enums.IsDelete;
import com.syrizo.scrm.common.enums.YnEnum;
import com.syrizo.scrm.common.service.MessageCommonService;
import com.syrizo.scrm.common.utils.ChatCommonUtil;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.agent.mapper.AgentDecryptWeworkContactIdMapper;
import com.syrizo.scrm.dal.chat.dto.ConversationDto;
import com.syrizo.scrm.dal.chat.dto.ConversationListQueryParam;
import com.syrizo.scrm.dal.chat.entity.WeworkConversation;
import com.syrizo.scrm.dal.chat.mapper.WeworkConversationMapper;
import com.syrizo.scrm.dal.system.entity.CustomerStage;
import com.syrizo.scrm.dal.system.mapper.CustomerStageMapper;
import com.syrizo.scrm.dal.wework.dto.UserContactInfo;
import com.syrizo.scrm.dal.wework.dto.WeworkChatroomDto;
import com.syrizo.scrm.dal.wework.dto.conversation.ConversionQueryParams;
import com.syrizo.scrm.dal.wework.dto.conversation.SelectedTagsDto;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoom;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkCorp;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkCorpMapper;
import com.syrizo.scrm.dal.weworkTag.dto.TagGroupPair;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkContactTagMapper;
import com.syrizo.scrm.wework.chatroom.dto.request.UserChatroomQuery;
import com.syrizo.scrm.wework.chatroom.service.AgentChatRoomService;
import com.syrizo.scrm.wework.chatroom.service.ChatRoomService;
import com.syrizo.scrm.wework.contact.dto.ContactQueryDto;
import com.syrizo.scrm.wework.contact.service.ContactRelationService;
import com.syrizo.scrm.wework.contact.service.ContactService;
import com.syrizo.scrm.wework.corp.service.WeworkCorpService;
import com.syrizo.scrm.wework.weworkuser.service.AgentWeworkUserService;
import com.syrizo.scrm.wework.weworkuser.service.WeworkUserService;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public interface ConversationService {

    /**
     * Takes one archived SDK message and returns nothing, so any conversation change happens as a
     * side effect of the implementation.
     */
    void handleConversation(ChatMsg chatMsg);

    /**
     * Lists conversations matching the query params, with the current user passed alongside as
     * context.
     */
    List<ConversationRespDto> getConversationList(ConversionQueryParams req, CurrentUserInfo currentUserInfo);

    /**
     * The search is keyed by one WeWork member and a query string, with an integer type and size,
     * and all hits come back bundled in one response DTO.
     */
    ConversationSearchRespDto conversationSearch(String weworkUserId, String query, Integer type, Integer querySize);

    /**
     * Returns the message list behind a detail request, the step that follows a search hit.
     */
    MessageListRespDto conversationSearchMessageDetail(MessageDetailReqDto req);
}
