package com.syrizo.scrm.wework.contact.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads and saves the mobile numbers recorded in contact remarks.
 */
public interface ContactMobileService {

    /**
     * 批量要备注手机号
     * @param bizId
     * @param wxUserId
     * @param contactIds
     * @param mobiles
     * @return
     */
    Map<String, List<String>> getRemarkMobile(Long bizId, String wxUserId, List<String> contactIds,
            List<String> mobiles);


    /**
     * 使用要备注手机号
     * @param wxUserId
     * @param contactId
     * @param mobile
     * @param delFlag
     * @return
     */
    List<String> getRemarkMobile(String wxUserId, String contactId, String mobile, Integer delFlag);

    /**
     * Saves remark mobiles as a Set, so duplicate numbers are dropped before they reach the
     * implementation.
     */
    void saveRemarkMobiles(Long bizId, String wxUserId, Long corpId, String contactId,String remark, Set<String> remarkMobiles);

}
