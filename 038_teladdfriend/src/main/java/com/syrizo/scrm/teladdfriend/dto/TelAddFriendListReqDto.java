/*
 * Holds the filters and paging for a task list query; only the paging part is checked.
 */
package com.syrizo.scrm.teladdfriend.dto;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import lombok.Data;

import java.util.Date;
import java.util.Objects;

@Data
public class TelAddFriendListReqDto {

    private String taskName;

    private Integer addType;

    private Date beginCreateTime;

    private Date endCreateTime;

    private Long createBy;

    private PageDto pageDto;

    public void validate() {
        // Throws IllegalArgumentException when pageDto is null; the other filters may stay null.
        Preconditions.checkArgument(Objects.nonNull(pageDto), "分页参数不能为空");
    }
}
