package com.syrizo.scrm.synctask.service;

/**
 * @desc 大客户群信息同步服务接口
 */
public interface VipWeworkChatRoomSyncService {

    /**
     * 同步全部
     */
    Long sync();

    /**
     * 拉取指定公司
     * @param corpId 客户id
     */
    void fetch(String corpId);

}
