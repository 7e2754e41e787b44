package com.syrizo.scrm.wework.weworkuser.service;

import com.syrizo.scrm.wework.weworkuser.dto.WeworkNotifyDto;

import java.util.List;

/**
 * <p>
 *  服务类
 * </p>
 */
public interface WeworkNotifyService {
    /**
     * Returns matching notify settings for the given filter.
     */
    List<WeworkNotifyDto> queryList(WeworkNotifyDto dto);

    void edit(WeworkNotifyDto dto);

    /**
     * Starts the scheduled notify work; init sets up initial data.
     */
    void startTask();

    void init();

    /**
     * Creates the default notify settings of one biz, once.
     */
    void init(Long bizId, String corpId);
}
