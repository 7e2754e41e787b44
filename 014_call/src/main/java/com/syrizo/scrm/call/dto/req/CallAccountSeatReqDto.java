/*
 * Input for assigning seats to the outbound call account identified by num, reusing the seat
 * response type for list entries, plus paging settings.
 */
package com.syrizo.scrm.call.dto.req;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.call.dto.resp.CallAccountSeatRespDto;

import java.util.List;

import lombok.Data;

/**
 * 外呼账号座席分配入参
 */
@Data
public class CallAccountSeatReqDto {
    /**
     * 账号编号
     */
    private String num;
    /**
     * 座席列表
     */
    private List<CallAccountSeatRespDto> seats;

    private PageDto pageDto;
}
