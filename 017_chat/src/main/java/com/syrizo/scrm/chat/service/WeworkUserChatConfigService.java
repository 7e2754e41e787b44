/*
 * Declares two operations on the users permitted for chat archiving: reading the permitted set for
 * a bizId, and a pull of the permitted-user list that takes no arguments. The pull returns
 * nothing, so its effect shows only through later reads.
 */
package com.syrizo.scrm.chat.service;

import cn.mirevo.wework.sdk.api.AccessTokenApi;
import cn.mirevo.wework.sdk.api.FinanceApi;
import cn.mirevo.wework.sdk.entity.AccessToken;
import cn.mirevo.wework.sdk.entity.chat.PermitUserDto;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.syrizo.scrm.chat.dto.OpenChatConfigDto;
import com.syrizo.scrm.chat.service.ChatConfigService;
import com.syrizo.scrm.chat.service.WeworkUserChatConfigService;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.IsDelete;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.chat.dto.ChatConfigDto;
import com.syrizo.scrm.dal.chat.entity.WeworkChatSecret;
import com.syrizo.scrm.dal.chat.entity.WeworkUserChatConfig;
import com.syrizo.scrm.dal.chat.entity.WeworkUserChatConfigCriteria;
import com.syrizo.scrm.dal.chat.mapper.WeworkUserChatConfigMapper;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public interface WeworkUserChatConfigService {

    /**
     * Returns a Set, so each user id appears at most once whatever the source returns.
     */
    Set<String> getPermitUserList(Long bizId);

    /**
     * Takes no arguments and returns void, so it works on whichever corps the implementation
     * selects, and results are visible only through later calls.
     */
    void pullChatStorePermitUserList();
}
