package com.syrizo.scrm.dal.applet.mapper;

import com.syrizo.scrm.dal.applet.entity.AppletSpreadChannel;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface AppletSpreadChannelMapper extends Mapper<AppletSpreadChannel> {
    /** 资料的渠道推广码；channelIds 为空时不按渠道过滤 */
    List<AppletSpreadChannel> selectByMaterialIdAndChannelIds(@Param("bizId") Long bizId, @Param("materialId") Long materialId,
                                                              @Param("channelIds") Collection<String> channelIds);
}
