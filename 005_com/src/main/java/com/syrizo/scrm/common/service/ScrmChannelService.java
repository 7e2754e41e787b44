/*
 * Channel lookups that move between channel id, number and name. Every method is scoped by
 * merchant id except queryInnerChannels and queryChannelNamesByNums, which take none.
 */
package com.syrizo.scrm.common.service;

import com.syrizo.scrm.common.service.dto.resp.ChannelDto;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 渠道查询
 */
public interface ScrmChannelService {

    ChannelDto getById(Long bizId, Long id);

    ChannelDto getByNum(Long bizId, String num);

    List<ChannelDto> getByIds(Long bizId, Collection<Long> ids);

    Map<Long, String> getNameByIds(Long bizId, Collection<Long> ids);

    Map<String, Long> getIdByNums(Long bizId, Collection<String> nums);

    Map<Long, String> getNumByIds(Long bizId, Collection<Long> ids);

    ChannelDto getByName(Long bizId, String name);

    List<ChannelDto> queryInnerChannels();

    List<ChannelDto> queryHighSchoolChannels(Long bizId);

    Map<String, String> getNameByNums(Long bizId, Collection<String> nums);

    /**
     * Unlike getNameByNums above, this takes no merchant id, so numbers are matched without
     * merchant scoping.
     */
    Map<String, String> queryChannelNamesByNums(Collection<String> nums);
}
