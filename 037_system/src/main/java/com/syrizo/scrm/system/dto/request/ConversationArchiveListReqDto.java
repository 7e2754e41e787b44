/*
 * Paged list query for conversation archives. It filters by corp name, mobile, status and creation
 * time range, and validate guards paging and range order.
 */
package com.syrizo.scrm.system.dto.request;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.util.Date;
import java.util.Objects;

import lombok.Data;

@Data
public class ConversationArchiveListReqDto {

    /**
     * 企业名称
     */
    private String corpName;

    private String mobile;

    /**
     * 会话存档状态
     */
    private Integer status;

    /**
     * 创建时间范围
     */
    private Date startTime;

    private Date endTime;

    private PageDto pageDto;

    public void validate() {
        Preconditions.checkArgument(Objects.nonNull(pageDto), "分页参数不能为空");
        // Either end may be missing; an open range is accepted without checks.
        if (Objects.nonNull(startTime) && Objects.nonNull(endTime)) {
            // Equal times pass and only start strictly after end fails, e.g. start 10:00 and end
            // 09:00.
            Preconditions.checkArgument(!startTime.after(endTime), "开始时间不能晚于结束时间");
        }
    }
}
