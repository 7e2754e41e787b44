/*
 * Describes one group QR code entry: the group it points to, its owner, the code, when it expires,
 * how many scans it allows, a group name and whether it is still usable. Lombok @Data supplies
 * accessors, equals and toString.
 */
package com.syrizo.scrm.roomplan.dto.req;

import java.util.Date;

import lombok.Data;

/**
 * 群二维码设置
 */
@Data
public class RoomCodeDesc {

    /**
     * 码编号，新增时为空
     */
    private String id;

    private String roomId;

    private String roomName;

    private String ownerName;

    /**
     * 群二维码
     */
    private String roomCode;

    /**
     * Time after which the code counts as expired under status.
     */
    private Date expireTime;

    /**
     * 访问人数上限
     */
    private Long maxScanCount;

    private String groupName;

    /**
     * 0 可用 1 已过期或已满
     */
    private Integer status;
}
