/*
 * External service for WeChat Work customers: search by mobile, association and friendship
 * queries, tagging and remark sync, and mappings between customer numbers and WeChat digit ids.
 * The identity key varies by method: searches and unionId lookups take a corpId, while the
 * conversions and time-range queries take a bizId, so a caller holding only one needs
 * ScrmBizService to get the other.
 */
package com.syrizo.scrm.common.service;

import com.syrizo.scrm.common.service.dto.req.ModMobileSyncReq;
import com.syrizo.scrm.common.service.dto.req.ScrmMarkWeworkTagReqDto;
import com.syrizo.scrm.common.service.dto.resp.AppletResp;
import com.syrizo.scrm.common.service.dto.resp.ContactAssociateResp;
import com.syrizo.scrm.common.service.dto.resp.DeletedWeworkContactResp;
import com.syrizo.scrm.common.service.dto.resp.OfficialResp;
import com.syrizo.scrm.common.service.dto.resp.WeworkContactResp;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 企业微信客户对外服务
 */
public interface ScrmContactService {

    /** 按手机号查企业的微信客户 */
    WeworkContactResp search(String corpId, String mobile);

    /**
     * Batch form of the single-mobile search above. It is also keyed by corpId.
     */
    List<WeworkContactResp> search(String corpId, Collection<String> mobiles);

    /** 客户的关联信息（客户、群、成员） */
    List<ContactAssociateResp> queryContactAssociate(String corpId, String customerNum, List<String> mobiles);

    /**
     * Looks up by app id alone, with no corp or merchant scope. miniProgram below follows the same
     * pattern.
     */
    OfficialResp official(String appId);

    AppletResp miniProgram(String appId);

    /** 给成员的客户打企业标签 */
    void markWeworkTag(ScrmMarkWeworkTagReqDto reqDto);

    /** 成员仍是好友的客户 */
    List<String> filterContactIdByWeworkUserNum(String weworkUserNum, List<String> contactIds);

    /** 把手机号同步到客户所有成员的备注 */
    void modMobileByAllWeworkUserIds(ModMobileSyncReq req);

    /** 企业微信数字id -> 客户编号 */
    Map<String, String> getCustomerNumByWeworkDigitIds(Long bizId, Collection<String> weworkDigitIds);

    /** 客户编号 -> 企业微信数字id */
    Map<String, String> getWeworkDigitIdsByCustomerNum(Long bizId, Collection<String> customerNums);

    /**
     * Keyed by corpId, while the neighbouring contact-id queries take bizId.
     */
    String getContactIdByUnionId(String corpId, String unionId);

    /**
     * Batch lookup by contact ids within one merchant. It is the bizId-scoped counterpart of
     * queryContactAssociate, which takes corpId.
     */
    List<ContactAssociateResp> queryContactInfoByContactIds(Long bizId, Collection<String> contactIds);

    /**
     * Returns member ids for a single contact within one merchant.
     */
    List<String> queryWeworkUserIdsByContactId(Long bizId, String contactId);

    /** contactId -> 时间范围内添加了该客户的成员id */
    Map<String, Set<String>> queryIsAddedFriendByContactIdsAndAddTime(Long bizId, Collection<String> contactIds, Date startTime, Date endTime);

    /** 时间范围内删除了客户的成员与客户 */
    List<DeletedWeworkContactResp> queryDeletedByTimeRange(Long bizId, Date startTime, Date endTime, Collection<String> weworkUserNums);
}
