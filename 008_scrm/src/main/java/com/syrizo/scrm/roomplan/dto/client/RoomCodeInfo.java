/*
 * Code handed to the room page, with its id and status.
 */
package com.syrizo.scrm.roomplan.dto.client;

import lombok.Data;

/**
 * 拉群页拿到的码：码编号、群二维码或群活码、状态
 */
@Data
public class RoomCodeInfo {

    private String id;

    private String roomCode;

    private Integer status;
}
