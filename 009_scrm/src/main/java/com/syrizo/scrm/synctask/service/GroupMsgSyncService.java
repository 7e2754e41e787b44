package com.syrizo.scrm.synctask.service;

/**
 * @desc 企业群发同步服务接口
 */
public interface GroupMsgSyncService {

    /**
     * 启动所有的服务商
     */
    void startAll();

    /**
     * 同步全部
     */
    Long sync();

    /**
     * 拉取指定客户
     * @param corpId 客户id
     */
    void fetch(String corpId);

}
