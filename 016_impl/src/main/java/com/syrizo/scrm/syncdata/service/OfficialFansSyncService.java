/*
 * Declares how local official-account fan records follow subscribe and unsubscribe notifications.
 */
package com.syrizo.scrm.syncdata.service;

import cn.mirevo.scrm.weixin.sdk.entity.message.event.UnsubscribeEvent;

/**
 * 公众号粉丝的同步: 关注/取关时更新本地粉丝
 */
public interface OfficialFansSyncService {

    /**
     * 粉丝关注(或首次发消息)时保存粉丝, 成功返回true
     */
    boolean onSubscribe(String appId, String openId, Long timestamp, String eventKey);

    /**
     * Takes the raw SDK event rather than extracted ids.
     */
    void onUnsubscribe(UnsubscribeEvent event);
}
