/*
 * Contract for keeping members' new-friend QR code configs in sync: building a default config,
 * queueing every member or one member, running one sync, and retrying failed members of one
 * business.
 */
package com.syrizo.scrm.addfriend.service;

import com.syrizo.scrm.addfriend.dto.SyncQrcodeDto;
import com.syrizo.scrm.dal.addFriend.entity.AddFriendConfig;

public interface AddFriendCfgSyncService {

    /**
     * 默认的新好友配置
     */
    AddFriendConfig defaultConfig(Long bizId, String corpId, String weworkUserNum, Long operatorId);

    /**
     * 同步所有成员的新好友配置。
     */
    void startAll();

    /**
     * 加入同步队列。
     */
    void enqueue(SyncQrcodeDto params);

    /**
     * 同步新好友配置。
     */
    void sync(SyncQrcodeDto params);

    /**
     * 同步失败的成员
     */
    void syncRetryContactWay(Long bizId);
}
