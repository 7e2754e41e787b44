package com.syrizo.scrm.common.service;

import com.syrizo.scrm.common.service.dto.NotificationConfigDto;

import java.util.List;

/**
 * @desc 消息通知设置
 **/
public interface NotificationSettingService {

    /**
     * 用户消息通知配置
     * @param notificationConfigParams 通知配置列表
     */
    void setConfig(List<NotificationConfigDto> notificationConfigParams);

    /**
     * 用户消息通知获取
     * @param bizId 商户id
     * @return {@link NotificationConfigDto}
     */
    List<NotificationConfigDto> getConfig(Long bizId);

    /**
     * 通知配置列表
     * @return 返回已开启的未支付通知配置列表
     */
    List<NotificationConfigDto> notifyConfigList();
}
