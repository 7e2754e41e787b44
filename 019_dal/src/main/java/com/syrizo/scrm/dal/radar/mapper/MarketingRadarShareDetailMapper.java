/*
 * MyBatis mapper for radar share records. Lookups go by share num within bizId, by radar and
 * sharer within corpId, or in bulk as a map from share num to sharer name; getShareWeworkUserNums
 * takes a time window and sharer filter shaped like those of the access-log share queries.
 */
package com.syrizo.scrm.dal.radar.mapper;

import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.radar.entity.MarketingRadarShareDetail;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface MarketingRadarShareDetailMapper extends Mapper<MarketingRadarShareDetail> {
    /**
     * Returns the single share with this num under bizId, or null when none matches.
     */
    MarketingRadarShareDetail queryShareByNum(@Param("bizId") Long bizId, @Param("num") String num);

    /** 雷达的分享人成员编号（去重） */
    List<String> getShareWeworkUserNums(@Param("corpId") String corpId, @Param("radarNum") String radarNum,
                                        @Param("startTime") Date startTime, @Param("endTime") Date endTime,
                                        @Param("shareUserNum") String shareUserNum);

    /** 该用户（及成员）对雷达的分享，新的在前 */
    List<MarketingRadarShareDetail> queryExistShare(@Param("corpId") String corpId, @Param("radarNum") String radarNum,
                                                    @Param("shareUserId") Long shareUserId, @Param("shareWeworkUserNum") String shareWeworkUserNum);

    /** 分享编号 -> 分享人姓名 */
    @MapF2F
    Map<String, String> queryShareNames(@Param("corpId") String corpId, @Param("shareNums") Collection<String> shareNums);
}
