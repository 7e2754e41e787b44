/*
 * Resolves channel numbers to channel ids through ChannelMapper and returns a new ArrayList.
 */
package com.syrizo.scrm.system.service.impl;

import com.google.common.collect.Lists;
import com.syrizo.scrm.dal.channel.mapper.ChannelMapper;
import com.syrizo.scrm.system.service.ChannelService;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class ChannelServiceImpl implements ChannelService {

    @Resource
    private ChannelMapper channelMapper;

    @Override
    public List<Long> getChannelIdByNum(List<String> channelNums) {
        // A null or empty input skips the query and returns a new empty list.
        if (CollectionUtils.isEmpty(channelNums)) {
            return Lists.newArrayList();
        }
        // Copying the mapper's result into a new ArrayList gives callers a list they can modify.
        return Lists.newArrayList(channelMapper.queryChannelIdByNum(channelNums));
    }
}
