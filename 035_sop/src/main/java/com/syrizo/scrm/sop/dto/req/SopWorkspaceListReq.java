/*
 * Serializable request for workspace task lists, filtering by node ids, user ids, status, task
 * type and a task time window, with paging.
 */
package com.syrizo.scrm.sop.dto.req;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import lombok.Data;

@Data
public class SopWorkspaceListReq implements Serializable {

    private static final long serialVersionUID = 4318597188298950587L;

    private List<String> nodeIds;

    private List<String> userIds;

    private Integer status;

    private Integer taskType;

    private Date taskStartTime;

    private Date taskEndTime;

    private PageDto pageDto;

    /**
     * Only status is required: a null status throws IllegalArgumentException, while lists, dates
     * and paging may all be null.
     */
    public void check() {
        Preconditions.checkArgument(Objects.nonNull(status), "任务状态不能为空");
    }
}
