package com.syrizo.scrm.common.service;

import cn.mirevo.link.common_dto.dto.OpBaseResponse;

/**
 * Contract for storing on/off-line messages in Elasticsearch and applying them to account online
 * state.
 */
public interface OnOffLineMsgService {
    /**
     * 保存到es
     * @param resp {@link OpBaseResponse}
     */
    void insertIntoEs(OpBaseResponse resp);

    /**
     * 处理上下线消息
     * @param body
     * 消息体
     */
    void handleOnline(String body);
}
