/*
 * Declares the lookup of members who have talked with a customer, for the sidebar transfer view.
 * Given a customer identifier DTO, it returns TransferUserDto rows, each carrying the member's
 * display data, the shared conversation id and a dimission flag, so departed members can be told
 * apart.
 */
package com.syrizo.scrm.chat.service;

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
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public interface DimissionChatService {

    /**
     * Rows may include members who have left; callers read isDimission to separate them.
     */
    List<TransferUserDto> getTransferUserList(ContactIdDto params);
}
