/*
 * Names the enterprise by corpId, plus the page and page size, for pulling its Baijiacloud rooms
 * into local storage.
 */
package com.syrizo.scrm.meeting.dto.request;

import lombok.Data;

/**
 * 从百家云拉取企业账号下的直播间，存入本地
 */
@Data
public class PullRoomListReqDto {

    private String corpId;

    /**
     * 页码，为空时用百家云的默认值
     */
    private Integer page;

    /**
     * 每页条数，为空时为 800
     */
    private Integer limit;
}
