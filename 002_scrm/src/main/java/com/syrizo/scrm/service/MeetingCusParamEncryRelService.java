package com.syrizo.scrm.service;

import com.syrizo.scrm.common.service.dto.resp.MeetingEncryRespDto;

import java.util.List;

/**
 * Writes the links between customers and encrypted meeting link parameters.
 */
public interface MeetingCusParamEncryRelService {

    /**
     * 新增会议客户参数加密关联关系
     * @param corpId
     * @param customerParam
     * @param channelId
     * @param encryParam
     * @param customerId
     */
    void insertWhenInsertParamEncry(Long corpId, String customerParam, Long channelId, String encryParam, Long customerId);

    /**
     * 根据加密参数填充变量表
     * @param encryRespDtos
     */
    void batchInsertWhenGroupTaskFillExtField(Long corpId, List<MeetingEncryRespDto> encryRespDtos);
}
