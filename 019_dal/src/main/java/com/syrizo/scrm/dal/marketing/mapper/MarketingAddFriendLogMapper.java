/*
 * Mapper for fission add-friend help records, queried by corpId, planId and contact.
 */
package com.syrizo.scrm.dal.marketing.mapper;

import java.util.Date;
import com.syrizo.scrm.dal.marketing.dto.BasicStatisticDto;
import com.syrizo.scrm.dal.marketing.entity.MarketingAddFriendLog;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * 裂变活动的加好友（助力）记录：p_contact_id 为被助力的客户
 */
public interface MarketingAddFriendLogMapper extends Mapper<MarketingAddFriendLog> {

    /** 有效分享人数：时间段内有好友助力成功（未失效）的客户数，contactIds 不为空时限这些客户 */
    int getValidShareCount(BasicStatisticDto params);

    /**
     * Returns Integer rather than int, so handle a null result before unboxing; before is a cutoff
     * date bound into the query.
     */
    Integer queryHelpSuccessCount(@Param("corpId") String corpId, @Param("planId") Long planId, @Param("contactId") String contactId, @Param("before") Date before);

    int querySuccessShareCount(@Param("corpId") String corpId, @Param("planId") Long planId, @Param("pContactId") String pContactId);

    MarketingAddFriendLog queryFissionAddLog(@Param("corpId") String corpId, @Param("planId") Long planId, @Param("contactId") String contactId, @Param("weworkUserNum") String weworkUserNum);

    /**
     * Takes the same four keys as queryFissionAddLog, so the record that call finds is addressed
     * here with the same arguments. Returns the updated row count.
     */
    int markHelpFailed(@Param("corpId") String corpId, @Param("planId") Long planId, @Param("contactId") String contactId, @Param("weworkUserNum") String weworkUserNum);
}
