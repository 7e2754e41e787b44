/*
 * Declares channel operations for a fission plan: relating channels, listing and deleting them,
 * fetching a spread URL and listing remaining channels.
 */
package com.syrizo.scrm.friendfission.service;

import com.syrizo.scrm.common.dto.BaseDto;
import com.syrizo.scrm.common.dto.ChannelDto;
import com.syrizo.scrm.dal.marketing.dto.ChannelListItemDto;
import com.syrizo.scrm.friendfission.dto.RelateChannelRes;
import com.syrizo.scrm.friendfission.dto.SpreadUrlDto;

import java.util.List;

public interface FissionChannelService {

    void addRelate(RelateChannelRes req);

    List<ChannelListItemDto> list(BaseDto baseDto);

    SpreadUrlDto getSpreadUrl(BaseDto baseDto);

    void del(BaseDto baseDto);

    List<ChannelDto> remainChannelList(BaseDto baseDto);

    /**
     * The only method here taking plan, corp, user and operator ids directly instead of a request
     * DTO.
     */
    void addFissionChannels(Long planId, String corpId, Long userId, Long operator, List<Long> channelIdList);

}
