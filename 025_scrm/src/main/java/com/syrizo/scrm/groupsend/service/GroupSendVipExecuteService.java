/*
 * Declares VIP send execution: sends triggered by time, sends gated on a chatroom condition, and
 * retrying failed sends from a SendRetryReqDto.
 */
package com.syrizo.scrm.groupsend.service;

import com.syrizo.scrm.groupsend.dto.SendRetryReqDto;

public interface GroupSendVipExecuteService {
    /**
     * The two execute methods take no arguments and return nothing.
     */
    void executeSendTaskWithTime();

    void executeSendTaskWithChatRoomCondition();

    /**
     * 发送失败重试
     *
     * @param sendRetryReqDto sendRetryReqDto
     */
    void sendRetryMessage(SendRetryReqDto sendRetryReqDto);
}
