/*
 * Identifies one relay room by room id and title.
 */
package com.syrizo.scrm.meeting.dto.request;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 一个转播直播间
 */
@Data
public class RelayListDto {

    /**
     * 转播直播间的房间号
     */
    private String relayRoomId;

    /**
     * 转播直播间的标题
     */
    private String title;

    /**
     * A null or blank relayRoomId fails with IllegalArgumentException; title is not checked.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(relayRoomId), "转播房间Id不能为空");
    }
}
