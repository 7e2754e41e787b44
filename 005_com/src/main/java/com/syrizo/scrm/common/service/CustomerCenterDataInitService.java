/*
 * Declares customer-center data initialization operations, one per data category, each scoped to a
 * single corpId.
 */
package com.syrizo.scrm.common.service;

/**
 * @Description 客户中心初始化数据接口
 *
 */
public interface CustomerCenterDataInitService {

    void initWeworkContactByCorpId(String corpId);

    void initOfficialFansByCorpId(String corpId);

    void initChannelReportByCorpId(String corpId);

    void initRadarByCorpId(String corpId);

    void initFormByCorpId(String corpId);

    void initMeetingByCorpId(String corpId);

    void initFollowRecordByCorpId(String corpId);

    /**
     * Same follow-record initialization as the corp-wide method above, but also takes one record
     * id.
     */
    void initFollowRecordByCorpIdAndId(String corpId, Long id);

    /**
     * 热修复企业微信联系人的手机号数据。
     */
    void hotfixWeworkContactMobileData(String corpId);

}
