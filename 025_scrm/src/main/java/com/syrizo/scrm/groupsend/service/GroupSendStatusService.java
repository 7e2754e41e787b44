/*
 * Declares status upkeep for group-send tasks: refreshing by task ids, optionally limited to given
 * status codes, updating from send-detail DTOs, and handling an OpBaseResponse from an operation.
 */
package com.syrizo.scrm.groupsend.service;

import cn.mirevo.link.common_dto.dto.OpBaseResponse;

import com.syrizo.scrm.dal.wework.dto.SendDetailDto;

import java.util.Collection;
import java.util.List;

public interface GroupSendStatusService {
    /**
     * 刷新群发任务状态
     */
    void freshTaskStatus(Collection<Long> taskIds, Collection<Integer> status);


    /**
     * 更新任务状态
     */
    void updateTaskStatus(List<SendDetailDto> ids);

    /**
     * 处理企微操作响应
     * @param opBaseResponse
     */
    void handleWeworkOpResponse(OpBaseResponse opBaseResponse);

    /**
     * 刷新群發消息
     * @param taskIds
     */
    void refreshStatus(Collection<Long> taskIds);
}
