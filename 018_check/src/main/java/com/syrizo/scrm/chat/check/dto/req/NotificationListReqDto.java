/*
 * A request body carrying the sender-type filter and a PageDto that gives the requested page.
 */
package com.syrizo.scrm.chat.check.dto.req;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.io.Serializable;

import lombok.Data;

/**
 * 按发送人类型分页查询质检通知
 */
@Data
public class NotificationListReqDto implements Serializable {
    /**
     * 发送人类型
     */
    private Integer senderType;

    private PageDto pageDto;
}
