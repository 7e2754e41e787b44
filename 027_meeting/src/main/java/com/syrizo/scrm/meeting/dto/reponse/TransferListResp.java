/*
 * Transfer-list entry: a name, join and quit times, and a duration.
 */
package com.syrizo.scrm.meeting.dto.reponse;

import lombok.Data;

import java.util.Date;

/**
 * @description: 转接列表
 */
@Data
public class TransferListResp {
    private String bjyName;

    private Date joinTime;

    private Date quitTime;

    private Integer duration;
}
