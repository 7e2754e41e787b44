/*
 * Data access for the channel promotion codes of a marketing material. The reads differ in how
 * they treat several rows for one channel: one statement keeps a single row per channel, another
 * returns every row, and others filter by channel ids or code nums. Writes update the QR code
 * image by num and, for an id set, either remove rows or clear their allocation rule, each stamped
 * with the caller's updateBy and updateTime.
 */
package com.syrizo.scrm.dal.applet.mapper;

import com.syrizo.scrm.dal.applet.entity.AppletSpreadChannel;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface AppletSpreadChannelMapper extends Mapper<AppletSpreadChannel> {
    /** 资料的渠道推广码；channelIds 为空时不按渠道过滤 */
    List<AppletSpreadChannel> selectByMaterialIdAndChannelIds(@Param("bizId") Long bizId, @Param("materialId") Long materialId,
                                                              @Param("channelIds") Collection<String> channelIds);

    /** 资料的渠道推广码，每个渠道一条（最早的那条） */
    List<AppletSpreadChannel> selectByBizIdAndMaterialId(@Param("bizId") Long bizId, @Param("materialId") Long materialId);

    /** 资料的全部渠道推广码（同一渠道可有多条） */
    List<AppletSpreadChannel> selectNotDistinctRecordByBizIdAndMaterialId(@Param("bizId") Long bizId, @Param("materialId") Long materialId);

    /**
     * Takes a single channelId and can return several rows, since one channel may hold more than
     * one code.
     */
    List<AppletSpreadChannel> queryByBizIdMaterialIdAndChannelId(@Param("bizId") Long bizId, @Param("materialId") Long materialId,
                                                                 @Param("channelId") String channelId);

    /** 资料下 num 在 nums 中的渠道推广码 */
    List<AppletSpreadChannel> selectByParams(@Param("bizId") Long bizId, @Param("materialId") Long materialId,
                                             @Param("nums") Collection<String> nums);

    /**
     * Returns only ids, as a Set, in the form that logicDelByIds and clearAllocRuleByIds accept.
     */
    Set<Long> selectIdsByMaterialIdAndChannelId(@Param("bizId") Long bizId, @Param("materialId") Long materialId,
                                                @Param("channelId") String channelId);

    AppletSpreadChannel queryByNum(@Param("num") String num);

    /** 推广码所属的渠道num */
    String queryChannelIdByNum(@Param("num") String num);

    /**
     * Keyed by the code's num rather than its id; the int is the affected row count.
     */
    int updateQrcodeUrlByNum(@Param("qrcodeUrl") String qrcodeUrl, @Param("num") String num);

    int logicDelByIds(@Param("updateBy") Long updateBy, @Param("updateTime") Date updateTime, @Param("ids") Collection<Long> ids);

    /** 清空分配规则及其缓存id */
    int clearAllocRuleByIds(@Param("updateBy") Long updateBy, @Param("updateTime") Date updateTime, @Param("ids") Collection<Long> ids);
}
