/*
 * MyBatis mapper for channel master configuration that inherits generic CRUD from the tk.mybatis
 * Mapper and adds lookups scoped by a business id, either for one channel or as Long-to-String
 * maps over many channel ids.
 */
package com.syrizo.scrm.dal.channel.mapper;

import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.channel.entity.ChannelMasterConfig;

import java.util.Collection;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface ChannelMasterConfigMapper extends Mapper<ChannelMasterConfig> {

    ChannelMasterConfig queryConfigByChannelId(@Param("bizId") Long bizId, @Param("channelId") Long channelId);

    @MapF2F
    Map<Long, String> queryConfigByChannelIds(@Param("bizId") Long bizId, @Param("channelIds") Collection<Long> channelIds);

    @MapF2F
    Map<Long, String> queryQrcodeByChannelIds(@Param("bizId") Long bizId, @Param("channelIds") Collection<Long> channelIds);
}
