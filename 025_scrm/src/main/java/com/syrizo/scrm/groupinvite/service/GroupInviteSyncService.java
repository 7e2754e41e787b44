package com.syrizo.scrm.groupinvite.service;

/**
 * 拉取邀群状态
 *
 */
public interface GroupInviteSyncService {

    /**
     * 执行批量同步
     */
    void startAll();
}
