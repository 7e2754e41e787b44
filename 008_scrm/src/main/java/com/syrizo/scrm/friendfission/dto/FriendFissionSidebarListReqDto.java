/*
 * Carries a sidebar list query made of an activity name filter and paging. validateParams throws
 * IllegalArgumentException when the paging data is absent.
 */
package com.syrizo.scrm.friendfission.dto;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.util.Objects;

import lombok.Data;

@Data
public class FriendFissionSidebarListReqDto {
    //活动名称
    private String name;
    //分页
    private PageDto pageDto;

    public void validateParams() {
        // Checked first, since the next two lines call pageDto's getters.
        Preconditions.checkArgument(Objects.nonNull(pageDto),"分页对象不能为空");
        Preconditions.checkArgument(Objects.nonNull(pageDto.getPageSize()),"每页大小不能为空");
        Preconditions.checkArgument(Objects.nonNull(pageDto.getPageNum()),"分页页码不能为空");
    }
}
