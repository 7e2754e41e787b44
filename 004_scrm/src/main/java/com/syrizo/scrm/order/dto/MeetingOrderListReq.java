/*
 * Query for one live room's orders, with optional status, customer and product filters, an export
 * flag and paging; validate only requires meetingId.
 */
package com.syrizo.scrm.order.dto;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.util.Objects;

import lombok.Data;

/**
 * 直播订单列表查询
 */
@Data
public class MeetingOrderListReq {
    private Long meetingId;
    /** 订单状态, 见 OrderStatus */
    private Integer status;
    /** 客户名称或手机号 */
    private String name;
    private String skuName;
    /** 1-导出, 见 YnEnum */
    private Integer isExport;
    private PageDto pageDto;

    public void validate() {
        Preconditions.checkArgument(Objects.nonNull(meetingId), "meetingId不能为空");
    }
}
