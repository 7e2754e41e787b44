/*
 * Writes and reads the add-friend config for a material and channel, alongside the tk.mybatis
 * generic CRUD.
 */
package com.syrizo.scrm.dal.applet.mapper;

import com.syrizo.scrm.dal.applet.entity.AppletMarketingAddFriendConfig;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface AppletMarketingAddFriendConfigMapper extends Mapper<AppletMarketingAddFriendConfig> {
    /** 新增；资料和渠道已有配置时改写备注、欢迎语和标签，保留原 num */
    int insertOrUpdate(AppletMarketingAddFriendConfig config);

    /**
     * Returns a single row, which matches the one-config-per-material-and-channel rule that
     * insertOrUpdate keeps.
     */
    AppletMarketingAddFriendConfig selectByMaterialIdAndChannelId(@Param("bizId") Long bizId, @Param("materialId") Long materialId,
                                                                  @Param("channelId") String channelId);
}
