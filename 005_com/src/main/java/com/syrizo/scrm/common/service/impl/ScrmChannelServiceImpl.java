/*
 * Reads channel rows through ChannelMapper and turns them into ChannelDto objects, and finds
 * channel groups by type and name through CommonGroupMapper. Single lookups by id, num or name
 * return null when nothing matches. Most batch lookups return an immutable empty list or map for
 * empty input without calling the mapper. Inner channels are the ones stored under the template
 * bizId 0.
 */
package com.syrizo.scrm.common.service.impl;

import com.google.common.collect.Lists;
import com.syrizo.scrm.common.enums.GroupTypeEnum;
import com.syrizo.scrm.common.service.ScrmChannelService;
import com.syrizo.scrm.common.service.dto.resp.ChannelDto;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.channel.entity.Channel;
import com.syrizo.scrm.dal.channel.mapper.ChannelMapper;
import com.syrizo.scrm.dal.group.entity.CommonGroup;
import com.syrizo.scrm.dal.group.mapper.CommonGroupMapper;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class ScrmChannelServiceImpl implements ScrmChannelService {

    private static final Logger log = LoggerFactory.getLogger(ScrmChannelServiceImpl.class);

    /**
     * The bizId under which the shared inner channels are stored. queryInnerChannels passes it in
     * place of a caller's bizId.
     */
    private static final Long TEMPLATE_BIZ_ID = 0L;

    @Autowired
    private ChannelMapper channelMapper;

    @Resource
    private CommonGroupMapper commonGroupMapper;

    @Override
    public ChannelDto getById(Long bizId, Long id) {
        // Loads by primary key alone. The null check below turns a missing row into a null result.
        Channel channel = channelMapper.selectByPrimaryKey(id);
        if(channel == null) {
            return null;
        }
        return new ChannelDto(channel.getId(), channel.getNum(), channel.getName(), channel.getDescription(),
                channel.getIsEnabled(), channel.getLevel(), channel.getPayGroupKey());
    }

    @Override
    public ChannelDto getByNum(Long bizId, String num) {
        // Works in two steps: the num is first resolved to an id within bizId, then the full row
        // is loaded by that id. If either step finds nothing, the result is null.
        Long id = channelMapper.getIdByNum(bizId, num);
        if(id == null) {
            return null;
        }
        Channel channel = channelMapper.selectByPrimaryKey(id);
        if(channel == null) {
            return null;
        }
        return new ChannelDto(channel.getId(), channel.getNum(), channel.getName(), channel.getDescription(),
                channel.getIsEnabled(), channel.getLevel(), channel.getPayGroupKey());
    }

    @Override
    public List<ChannelDto> getByIds(Long bizId, Collection<Long> ids) {
        // Logs the current login user's id together with the requested ids, for tracing who asked.
        log.info("get channel by ids, operatorId:{}, ids:{}", LoginUtils.getCurrentUserId(), ids);
        // Null or empty ids return Collections.emptyList without a query. Adding to that list
        // throws UnsupportedOperationException.
        if(CollectionUtils.isEmpty(ids)) {
            log.warn("ids is empty");
            return Collections.emptyList();
        }
        List<Channel> list = channelMapper.queryChannels(bizId, ids);
        // A null or empty mapper result is also normalised to the same immutable empty list.
        if(CollectionUtils.isEmpty(list)) {
            return Collections.emptyList();
        }
        return list.stream()
                .map(it -> new ChannelDto(it.getId(), it.getNum(), it.getName(), it.getDescription(), it.getIsEnabled(),
                        it.getLevel(), it.getPayGroupKey()))
                .collect(Collectors.toList());
    }

    @Override
    public Map<Long, String> getNameByIds(Long bizId, Collection<Long> ids) {
        log.info("get channel name by ids, operatorId:{}, ids:{}", LoginUtils.getCurrentUserId(), ids);
        if(CollectionUtils.isEmpty(ids)) {
            log.warn("ids is empty");
            return Collections.emptyMap();
        }
        // The id-to-name map is returned exactly as the mapper builds it.
        return channelMapper.selectIdAndNameByIds(bizId, ids);
    }

    @Override
    public Map<String, Long> getIdByNums(Long bizId, Collection<String> nums) {
        log.info("get channel id by nums, operatorId:{}, nums:{}", LoginUtils.getCurrentUserId(), nums);
        if(CollectionUtils.isEmpty(nums)) {
            log.warn("nums is empty");
            return Collections.emptyMap();
        }
        return channelMapper.getIdByNums(bizId, nums);
    }

    @Override
    public Map<Long, String> getNumByIds(Long bizId, Collection<Long> ids) {
        log.info("get channel num by ids, operatorId:{}, ids:{}", LoginUtils.getCurrentUserId(), ids);
        if(CollectionUtils.isEmpty(ids)) {
            log.warn("ids is empty");
            return Collections.emptyMap();
        }
        return channelMapper.getNumByIds(bizId, ids);
    }

    @Override
    public ChannelDto getByName(Long bizId, String name) {
        // A null, zero or negative bizId, or a blank name, is rejected before the database is
        // touched; each case gives null.
        if(bizId == null || bizId <=0 ) {
            return null;
        }
        if(StringUtils.isBlank(name)) {
            return null;
        }
        Channel channel = channelMapper.getByName(bizId, name);
        if(channel == null) {
            return null;
        }
        return new ChannelDto(channel.getId(), channel.getNum(), channel.getName(), channel.getDescription(),
                channel.getIsEnabled(), channel.getLevel(), channel.getPayGroupKey());
    }

    @Override
    public List<ChannelDto> queryInnerChannels() {
        // The two further filter arguments are left null, and the template bizId selects the inner
        // channels.
        List<Channel> channels = channelMapper.queryList(TEMPLATE_BIZ_ID, null, null);
        return channels.stream()
            .map(channel -> new ChannelDto(channel.getId(), channel.getNum(), channel.getName(), channel.getDescription(),
            channel.getIsEnabled(), channel.getLevel(), channel.getPayGroupKey()))
            .collect(Collectors.toList());
    }

    @Override
    public List<ChannelDto> queryHighSchoolChannels(Long bizId) {
        log.info("queryHighSchoolChannels,bizId:{}", bizId);
        // 根据组名【高校】获取"渠道管理"当前bizId下的组
        CommonGroup commonGroup = commonGroupMapper.selectByTypeAndName(bizId,
            GroupTypeEnum.CAHNNEL_MANAGER.getCode(), "高校");
        // The group is looked up by the channel-manager group type and the fixed name "高校". If
        // this bizId has no such group, the result is an empty list.
        if (Objects.isNull(commonGroup)) {
            log.info("根据组名【高校】未查询到渠道组");
            return Collections.emptyList();
        }

        // Channels are matched by the group's num, not its id.
        List<Channel> channels = channelMapper.selectByGroupNum(bizId, commonGroup.getNum());
        if (CollectionUtils.isEmpty(channels)) {
            log.info("渠道组:{}下未设置渠道", commonGroup.getNum());
            return Collections.emptyList();
        }

        // Only num and name are copied. Every other ChannelDto field keeps what the no-argument
        // constructor gives it.
        List<ChannelDto> channelsDtos = Lists.newArrayList();
        for (Channel channel : channels) {
            ChannelDto channelDto = new ChannelDto();
            // Adding before filling works because the list holds the same object that the setters
            // below modify.
            channelsDtos.add(channelDto);

            channelDto.setNum(channel.getNum());
            channelDto.setName(channel.getName());
        }

        return channelsDtos;
    }

	@Override
	public Map<String, String> getNameByNums(Long bizId, Collection<String> nums) {
    	// Unlike the other batch methods, there is no empty check here; nums go straight to the
    	// mapper.
    	return channelMapper.selectNameByNums(bizId, nums);
	}

    @Override
    public Map<String, String> queryChannelNamesByNums(Collection<String> nums) {
        // Resolves names by num with no bizId filter at all.
        return channelMapper.queryNamesByNums(nums);
    }
}
