package com.syrizo.scrm.synctask.service;

/**
 * @desc 联系人标签同步
 */
public interface ExternalTagSyncService {

    /**
     * 同步所有企业标签
     * @return 返回用户id
     */
    Long sync();

    /**
     * 同步指定企业corpId
     * @param corpId corp
     */
    void fetch(String corpId);

    /**
     * 变更标签
     *
     * @param corpId       企业id
     * @param tagId        标签id
     * @param tagName      标签名称
     * @param groupId      标签组id
     * @param groupName    标签组名称
     * @param bizId        业务id
     */
    void modify(String corpId, String tagId, String tagName, String groupId, String groupName, Long bizId);

    /**
     * 删除标签
     *
     * @param corpId   企业id
     * @param tagId    标签id
     * @param userId   用户id
     * @param bizId    业务id
     */
    void delete(String corpId, String tagId, String userId, Long bizId);

}
