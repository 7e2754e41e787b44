/*
 * Input for generating share links for one meeting across several channels for a given user
 * number, checked by validate.
 */
package com.syrizo.scrm.meeting.dto.request;

import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Data
public class BatchGenerateShareLinkReqDto {

    /**
     * 会议id
     */
    private Long meetingId;

    /**
     * 渠道id集合
     */
    private Collection<String> channelIds;

    /**
     * 企微用户编号
     */
    private String weworkUserNum;


    /**
     * Checks run in order, and the first failing one throws IllegalArgumentException with its
     * message; a null or empty channelIds fails, and a blank weworkUserNum is reported as a
     * no-permission error.
     */
    public void validate() {
        Preconditions.checkArgument(Objects.nonNull(meetingId), "会议Id不能为空");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(channelIds), "渠道id集合不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(weworkUserNum), "参数非法，无权查询");

    }

}
