package com.syrizo.scrm.synctask.service;

/**
 * sync() returns a task id covering all corps; fetch() handles a single corp.
 */
public interface VipWeworkContactSyncService {

    /**
     * 同步全部公司联系人个微号列表
     */
    Long sync();

    /**
     * 拉取指定公司
     * @param corpId 客户id
     */
    void fetch(String corpId);

}
