/*
 * Reads chat-archive configuration either fresh, from a short-lived cache or scoped to one
 * merchant and corp, and loads a merchant's archive secret separately.
 */
package com.syrizo.scrm.chat.service;

import com.syrizo.scrm.dal.chat.dto.ChatConfigDto;
import com.syrizo.scrm.dal.chat.entity.WeworkChatSecret;

import java.util.List;

/**
 * 会话存档配置：每个商户的存档 secret 与各版本的私钥，一个版本一条
 */
public interface ChatConfigService {

    List<ChatConfigDto> selectAllChatConfig();

    /** selectAllChatConfig 的结果，缓存一分钟 */
    List<ChatConfigDto> getConfigCache();

    List<ChatConfigDto> selectChatConfigDtoByCorpId(Long bizId, String corpId);

    WeworkChatSecret selectSecretByBizId(Long bizId);
}
