/*
 * One page of selectable relay rooms plus the total.
 */
package com.syrizo.scrm.meeting.dto.reponse;

import java.util.List;

import lombok.Data;

/**
 * 可选的转播直播间（一页）和总数
 */
@Data
public class BaijiacloudRelaySelectListResp {

    private List<BaijiacloudRelayListDto> list;

    private Integer total;
}
