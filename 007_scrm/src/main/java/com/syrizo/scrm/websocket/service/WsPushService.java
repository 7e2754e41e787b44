package com.syrizo.scrm.websocket.service;

import com.syrizo.scrm.websocket.service.dto.WsPushReq;
import com.syrizo.scrm.websocket.service.dto.WsRestResponse;

/**
 * ws 消息推送相关的服务
 **/
public interface WsPushService {

    /**
     * 发送 ws 消息
     * @param wsPushReqList 参数
     * @return 响应结果
     */
    WsRestResponse<String> push(WsPushReq wsPushReqList);
}
