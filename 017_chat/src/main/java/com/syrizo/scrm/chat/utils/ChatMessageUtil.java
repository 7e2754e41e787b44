package com.syrizo.scrm.chat.utils;

import cn.mirevo.wework.sdk.api.chat.ChatApi;
import cn.mirevo.wework.sdk.api.chat.ChatApiBuilder;
import cn.mirevo.wework.sdk.api.chat.ChatApiFactory;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.dal.chat.dto.ChatConfigDto;

import java.io.IOException;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ChatMessageUtil {
    private static final Logger log = LoggerFactory.getLogger(ChatMessageUtil.class);

    public static final String MSG_ACTION_RECALL = "recall";
    public static final String MSG_ACTION_SEND = "send";

    /**
     * One lock shared by every getChatApi call, so the cache check and the build-and-put happen as
     * one step and two threads cannot each build a client for the same corp.
     */
    private static final Object LOCK = new Object();

    private ChatMessageUtil() {
    }

    public static ChatApi getChatApi(List<ChatConfigDto> chatConfigDtos) throws IOException {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(chatConfigDtos), "chatConfigDtos not empty");
        synchronized (LOCK) {
            // Only the first config supplies corpId, secret and proxy. On a cache hit no private
            // keys are added, so keys from later configs reach the client only when it is first
            // built.
            ChatConfigDto configDto = chatConfigDtos.get(0);
            ChatApi api = ChatApiFactory.get(configDto.getCorpId());
            if (api != null) {
                api.setProxy(getProxy(configDto));
                return api;
            }
            ChatApiBuilder apiBuilder = ChatApi.builder()
                    .corpId(configDto.getCorpId())
                    .secret(configDto.getSecret())
                    .proxy(getProxy(configDto));

            // 设置密钥对,有一个版本一个
            for (ChatConfigDto chatConfigDto : chatConfigDtos) {
                // Each private key is registered under its version rendered as a string, one per
                // config.
                apiBuilder.addPrikey(chatConfigDto.getVersion().toString(), chatConfigDto.getPrivateKey());
            }
            api = apiBuilder.build();
            ChatApiFactory.put(api);

            return api;
        }
    }

    private static String getProxy(ChatConfigDto configDto) {
        // A proxy string is produced only for a non-blank address and a port above zero; otherwise
        // the result is null.
        if (StringUtils.isNotBlank(configDto.getProxyAddress()) && configDto.getProxyPort() != null && configDto.getProxyPort() > 0) {
            log.info("corpId:{}, proxyType:{}, proxyAddress:{}, proxyPort:{}", configDto.getCorpId(), configDto.getProxyType(),
                    configDto.getProxyAddress(), configDto.getProxyPort());
            String proxyType;
            if (StringUtils.isNotBlank(configDto.getProxyType())) {
                String type = configDto.getProxyType().trim();
                if ("HTTP".equalsIgnoreCase(type)) {
                    proxyType = "http";
                } else if ("SOCKS5".equalsIgnoreCase(type)) {
                    proxyType = "socks5";
                } else {
                    log.error("corpId:{}, proxyType:{} is illegal, support: http/sock5", configDto.getCorpId(), configDto.getProxyType());
                    return null;
                }
            } else {
                proxyType = "http";
            }
            return String.format("%s://%s:%d", proxyType, configDto.getProxyAddress().trim(), configDto.getProxyPort());
        }
        return null;
    }
}
