/*
 * Carries an activity id and the channel ids to link to it. checkParams throws
 * IllegalArgumentException when the id is null or empty, or the channel list is null or empty.
 */
package com.syrizo.scrm.friendfission.dto;

import com.google.common.base.Preconditions;

import java.util.List;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 关联渠道的参数
 **/
@Data
public class RelateChannelRes {
    //活动id
    private String id;
    //渠道id
    private List<String> channelIds;

    /**
     * 校验参数
     */
    public void checkParams() {
        Preconditions.checkArgument(StringUtils.isNotEmpty(id) , "活动id不能为空");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(channelIds) , "选择的渠道列表不能为空");
    }
}
