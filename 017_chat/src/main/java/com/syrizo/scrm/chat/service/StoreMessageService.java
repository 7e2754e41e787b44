package com.syrizo.scrm.chat.service;

import cn.mirevo.wework.sdk.entity.chat.ChatMsg;

import java.util.List;

/**
 * 会话存档消息的存储（Elasticsearch 中按月的消息索引）
 */
public interface StoreMessageService {

    /** 企业已存消息中最大的 seq，没有时为 0 */
    long findLastMsg(String corpId);

    /** 在后台把消息写入索引，文档 id 为消息 id */
    void batchWriteMsgAsync(List<ChatMsg> chatMsgList);
}
