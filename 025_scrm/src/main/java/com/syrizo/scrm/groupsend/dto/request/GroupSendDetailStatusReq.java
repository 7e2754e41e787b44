/*
 * Holds paged filters for the send details of one group-send task. Its only check is that the task
 * number is present.
 */
package com.syrizo.scrm.groupsend.dto.request;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class GroupSendDetailStatusReq {
    /**
     * 任务编号
     */
    String taskNum;
    /**
     * 发送状态
     */
    Integer detailStatus;
    /**
     * 人员编号
     */
    String weworkUserNum;
    /**
     * 是否导出
     */
    Integer isExport;
    /**
     * 翻页对象
     */
    PageDto pageDto;

    /**
     * A null, empty or whitespace-only taskNum throws IllegalArgumentException. Every other filter
     * may stay null.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(taskNum), "taskNum is null or empty");
    }
}
