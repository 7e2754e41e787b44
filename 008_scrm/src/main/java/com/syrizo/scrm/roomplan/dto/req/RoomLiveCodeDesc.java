/*
 * Settings for one live code entry: the platform live code, a remark, a scan cap, a group name and
 * a status flag, with accessors from Lombok.
 */
package com.syrizo.scrm.roomplan.dto.req;

import lombok.Data;

/**
 * 群活码设置
 */
@Data
public class RoomLiveCodeDesc {

    /**
     * 码编号，新增时为空
     */
    private String id;

    /**
     * 企微群活码
     */
    private String weworkLiveCode;

    private String remark;

    /**
     * 访问人数上限
     */
    private Long maxScanCount;

    private String groupName;

    /**
     * 0 可用 1 已满
     */
    private Integer status;
}
