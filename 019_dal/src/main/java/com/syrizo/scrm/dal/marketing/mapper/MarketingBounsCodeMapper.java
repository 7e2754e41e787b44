/*
 * Mapper for bonus code sets. Every query declared here takes corpId, and the list, count and
 * usable-list queries also take userIds.
 */
package com.syrizo.scrm.dal.marketing.mapper;

import com.syrizo.scrm.dal.marketing.entity.MarketingBounsCode;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * 奖励码集；userIds 为这些人创建的（null 不限）
 */
public interface MarketingBounsCodeMapper extends Mapper<MarketingBounsCode> {

    MarketingBounsCode getBounsByNum(@Param("num") String num, @Param("corpId") String corpId);

    List<MarketingBounsCode> getBounsList(@Param("corpId") String corpId, @Param("userIds") Collection<Long> userIds,
                                          @Param("offset") Integer offset, @Param("limit") Integer limit);

    /**
     * Takes the same corpId and userIds as getBounsList, giving the total behind its offset and
     * limit pages.
     */
    int getBounsCount(@Param("corpId") String corpId, @Param("userIds") Collection<Long> userIds);

    /** 还有未发放的码的码集 */
    List<MarketingBounsCode> getUseBounsList(@Param("corpId") String corpId, @Param("userIds") Collection<Long> userIds);
}
