/*
 * Start and end times for data big-screen queries; validateParams checks them, and
 * convert2ChannelDataReq copies them into a channel data request along with the given channel ids
 * and merchant id.
 */
package com.syrizo.scrm.databigscreen.dto.req;

import cn.mirevo.crm.common.service.dto.req.ChannelDataReq;

import com.google.common.base.Preconditions;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import lombok.Data;

/**
 * 数据大屏按时间段查询的请求
 */
@Data
public class TimeBaseReq {

    private Date startTime;

    private Date endTime;

    public void validateParams() {
        Preconditions.checkArgument(Objects.nonNull(startTime), "开始时间不能为空");
        Preconditions.checkArgument(Objects.nonNull(endTime), "结束时间不能为空");
        // Equal start and end pass, since only a start strictly after the end is rejected.
        Preconditions.checkArgument(!startTime.after(endTime), "开始时间不能晚于结束时间");
    }

    /**
     * Copies the times as they are with no checks, so call validateParams first if null times must
     * be rejected.
     */
    public ChannelDataReq convert2ChannelDataReq(List<Long> channelIds, Long bizId) {
        ChannelDataReq req = new ChannelDataReq();
        req.setBizId(bizId);
        req.setChannelIds(channelIds);
        req.setStartTime(startTime);
        req.setEndTime(endTime);
        return req;
    }
}
