package com.syrizo.scrm.synctask.service;

import com.syrizo.scrm.dal.wework.entity.WeworkUser;

/**
 * 同步企业用户信息接口
 */
public interface ContactSyncService {

    /**
     * 同步全部
     */
    Long sync();

    /**
     * 拉取指定客户
     * @param corpId 客户id
     */
    void fetch(String corpId);

    /**
     * 新增部门通知
     * @param corpId corp
     * @param partyId 部门id
     * @param partyName 部门名称
     * @param parentId 部门父id
     * @param order 部门排序id
     * @param bizId 业务id
     */
    void createParty(String corpId, Integer partyId, String partyName, Integer parentId, Integer order, Long bizId);

    /**
     * 同步第三方应用通讯录
     * @param corpId corp
     * @param bizId 业务id
     */
    @Deprecated
    void syncSuiteParty(String corpId, Long bizId);
    /**
     * 更新部门通知
     * @param corpId corp
     * @param partyId 部门id
     * @param partyName 部门名称
     * @param parentId 部门父id
     * @param bizId 业务id
     */
    void updateParty(String corpId, Integer partyId, String partyName, Integer parentId, Long bizId);

    /**
     * 删除部门通知
     * @param corpId corp
     * @param partyId 部门id
     * @param bizId 业务id
     */
    void deleteParty(String corpId, Integer partyId, Long bizId);

    /**
     * 更新成员通知
     * @param corpId corp
     * @param oldUserId 老用户名称
     * @param newUserId 新用户名称
     * @param bizId 业务id
     */
    void updateUserId(String corpId, String oldUserId, String newUserId, Long bizId);
    /**
     * 修改成员通知
     * @param corpId corp
     * @param userId 用户名称
     * @param bizId 业务id
     */
    void updateUser(String corpId, String userId, Long bizId);


    /**
     * 删除成员通知
     * @param corpId corp
     * @param userId user
     * @param bizId 业务id
     */
    void deleteUser(String corpId, String userId, Long bizId);

    /**
     * 删除第三方应用通讯录通知
     * @param corpId corp
     * @param userId user
     * @param bizId 业务id
     */
    @Deprecated
    void deleteSuiteUser(String corpId, String userId, Long bizId);

    /**
     * 订阅用户
     * @param bizId 业务id
     * @param corpId corpId
     * @param userId userId
     * @param name name
     */
    WeworkUser subscribe(Long bizId, String corpId, String userId,String name);

}
