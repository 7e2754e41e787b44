/*
 * Serializable filter for a user's notices by type, handling state, follow-up date and time range,
 * with optional paging.
 */
package com.syrizo.scrm.common.service.dto.req;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 通知查询
 */
@Data
public class NoticeQueryReq implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 接收用户id */
    private Long userId;

    private Integer type;

    /** 是否已处理 */
    private Integer haveDeal;

    /** 跟进预约日期 */
    private Date date;

    private Date startTime;

    private Date endTime;

    private PageDto pageDto;

    /**
     * Only userId is required; type, haveDeal, the dates and pageDto may all be null.
     */
    public void validate() {
        Preconditions.checkArgument(userId != null, "userId不能为空");
    }
}
