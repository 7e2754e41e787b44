/*
 * MyBatis mapper for the detail rows of a radar, keyed by marketingRadarNum; reads and deletes are
 * scoped by bizId, while the tag and member number lists are scoped by corpId.
 */
package com.syrizo.scrm.dal.radar.mapper;

import com.syrizo.scrm.dal.annotations.MapF2L;
import com.syrizo.scrm.dal.radar.entity.MarketingRadarDetail;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface MarketingRadarDetailMapper extends Mapper<MarketingRadarDetail> {
    /**
     * Inserts every row of the list in one statement and returns the affected row count.
     */
    int batchInsert(@Param("list") List<MarketingRadarDetail> list);

    /**
     * Removes every detail row of one radar within bizId, so a radar's details can be replaced by
     * deleting them and then calling batchInsert.
     */
    int deleteByMarketingRadarNum(@Param("marketingRadarNum") String marketingRadarNum, @Param("bizId") Long bizId);

    List<MarketingRadarDetail> queryByMarketingRadarNum(@Param("marketingRadarNum") String marketingRadarNum, @Param("bizId") Long bizId);

    /** 雷达编号 -> 点击打的标签 id */
    @MapF2L
    Map<String, List<String>> queryNumsByFKnums(@Param("radarNums") Collection<String> radarNums, @Param("bizId") Long bizId);

    List<String> queryRadarWeworkTagNums(@Param("corpId") String corpId, @Param("marketingRadarNum") String marketingRadarNum);

    List<String> queryRadarWeworkUserNums(@Param("corpId") String corpId, @Param("marketingRadarNum") String marketingRadarNum);
}
