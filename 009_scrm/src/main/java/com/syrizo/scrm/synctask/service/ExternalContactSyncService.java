package com.syrizo.scrm.synctask.service;

import cn.mirevo.wework.sdk.entity.external.contact.ExternalContactResp;

/**
 * @desc 企业外部联系人同步服务接口
 */
public interface ExternalContactSyncService {

    /**
     * 同步全部
     */
    Long sync();

    /**
     * 拉取指定
     * @param corpId 客户id
     */
    void fetch(String corpId);

    /**
     * 获取联系人详情
     * @param corpId 客户id
     * @param externalUserId 外部联系人id
     * @return 外部联系人详情
     */
    ExternalContactResp fetchContactDetail(String corpId, String externalUserId);

    /**
     * 新增员工
     * @param corpId corp
     * @param userId 员工id
     * @param externalUserId 外部联系人id
     * @param state 传入state，标记渠道id
     * @param bizId 业务id
     * @param isRedisLock 是否加redis锁
     * @param tagIds 添加外部联系人传的标签
     */
    void modifyExternalContact(String corpId, String userId, String externalUserId, String state, Long bizId, boolean isRedisLock, String tagIds);

    /**
     * 删除员工
     * @param corpId corp
     * @param userId 员工id
     * @param externalUserId 外部联系人id
     * @param bizId 业务id
     */
    void delExternalContact(String corpId, String userId, String externalUserId, Long bizId);

    /**
     * 编辑员工
     * @param corpId corp
     * @param userId 员工id
     * @param externalUserId 外部联系人id
     * @param bizId 业务id
     */
    void delFollowUser(String corpId, String userId, String externalUserId, Long bizId);

}
