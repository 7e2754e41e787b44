/*
 * Outcome of sending one group-send detail. Both build methods fill all four fields through the
 * setters, so no field keeps a stale value.
 */
package com.syrizo.scrm.groupsend.dto.response;

import cn.mirevo.link.common_dto.dto.BaseResponse;

import lombok.Data;

/**
 * 会员号发出一条群发明细的结果：明细应置的发送状态、说明，以及发送服务的回应与请求 id
 */
@Data
public class GroupSendRequestDto {
    /** SendStatus */
    private Integer status;

    /**
     * Explains the status, for example why the detail was not sent.
     */
    private String msg;

    /** 发送服务的回应；没发出时为 null */
    private BaseResponse response;

    /** 发送请求的 id，回执按它找到明细 */
    private String requestId;

    /**
     * For results where nothing went out: response and requestId stay null.
     */
    public static GroupSendRequestDto build(Integer status, String msg) {
        return build(status, msg, null, null);
    }

    /**
     * This is the only place where the four values are set together; the shorter overload
     * delegates here.
     */
    public static GroupSendRequestDto build(Integer status, String msg, BaseResponse response, String requestId) {
        GroupSendRequestDto dto = new GroupSendRequestDto();
        dto.setStatus(status);
        dto.setMsg(msg);
        dto.setResponse(response);
        dto.setRequestId(requestId);
        return dto;
    }
}
