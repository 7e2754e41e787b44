/*
 * Reads chat-archive configuration and secrets through two mappers. The full configuration list is
 * also available through a copy memoized for one minute.
 */
package com.syrizo.scrm.chat.service.impl;

import com.syrizo.scrm.chat.service.ChatConfigService;
import com.syrizo.scrm.dal.chat.dto.ChatConfigDto;
import com.syrizo.scrm.dal.chat.entity.WeworkChatSecret;
import com.syrizo.scrm.dal.chat.mapper.WeworkChatPrivateKeyMapper;
import com.syrizo.scrm.dal.chat.mapper.WeworkChatSecretMapper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

@Service
public class ChatConfigServiceImpl implements ChatConfigService {

    @Autowired
    private WeworkChatPrivateKeyMapper weworkChatPrivateKeyMapper;

    @Autowired
    private WeworkChatSecretMapper weworkChatSecretMapper;

    /**
     * memoizeWithExpiration runs selectAllChatConfig on the first get and again only once a minute
     * has passed since the last load. Every caller in that window gets the same list instance, so
     * a table change can take up to a minute to show.
     */
    private final Supplier<List<ChatConfigDto>> configCache =
            Suppliers.memoizeWithExpiration(this::selectAllChatConfig, 1, TimeUnit.MINUTES);

    @Override
    public List<ChatConfigDto> selectAllChatConfig() {
        // Calls the same mapper query as selectChatConfigDtoByCorpId with both filters null. It
        // always goes to the database and bypasses the cache.
        return weworkChatPrivateKeyMapper.queryChatConfig(null, null);
    }

    @Override
    public List<ChatConfigDto> getConfigCache() {
        // Served from the memoized supplier; the first call after startup or expiry pays for the
        // query.
        return configCache.get();
    }

    @Override
    public List<ChatConfigDto> selectChatConfigDtoByCorpId(Long bizId, String corpId) {
        return weworkChatPrivateKeyMapper.queryChatConfig(bizId, corpId);
    }

    @Override
    public WeworkChatSecret selectSecretByBizId(Long bizId) {
        return weworkChatSecretMapper.queryByBizId(bizId);
    }
}
