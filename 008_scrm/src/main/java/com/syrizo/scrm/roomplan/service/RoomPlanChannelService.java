/*
 * Declares operations on the channels tied to a group-join plan: linking channels, listing those
 * already selected, and listing those still available for selection.
 */
package com.syrizo.scrm.roomplan.service;

import com.syrizo.scrm.common.dto.BaseDto;
import com.syrizo.scrm.common.dto.ChannelDto;
import com.syrizo.scrm.friendfission.dto.RelateChannelRes;
import com.syrizo.scrm.roomplan.dto.RoomPlanChannelDto;

import java.util.List;

public interface RoomPlanChannelService {
    /**
     * 添加入群渠道
     * @param relateChannelRes
     */
    void addRelate(RelateChannelRes relateChannelRes);

    /**
     * 已选择渠道列表
     * @param baseDto
     * @return
     */
    List<RoomPlanChannelDto> list(BaseDto baseDto);

    /**
     * 可选择渠道列表
     * @param baseDto
     * @return
     */
    List<ChannelDto> remainChannelList(BaseDto baseDto);

    /**
     * Links the given channel ids to one plan, scoped by bizId, corpId and userId, with a
     * statisticType value passed along.
     */
    void addRoomPlanChannels(Long bizId, String corpId, Long userId,
                             Long planId, List<Long> channelIds,
                             Integer statisticType);

}
