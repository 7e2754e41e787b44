/*
 * Holds one channel's pv and uv counts; Lombok's @Data generates accessors, equals, hashCode and
 * toString.
 */
package com.syrizo.scrm.roomplan.dto;

import com.syrizo.common.annotation.FieldDesc;
import lombok.Data;

@Data
public class ChannelStatisticDto {

    private String channelId;

    @FieldDesc(desc = "渠道")
    private String channelName;

    @FieldDesc(desc = "pv")
    private Integer pv;

    @FieldDesc(desc = "uv")
    private Integer uv;
}
