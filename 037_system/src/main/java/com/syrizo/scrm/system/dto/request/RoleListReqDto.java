/*
 * Carries a paged role search and maps it to RoleQueryParams for the data layer. validateParams
 * requires the page object and its page size and number before the query is built.
 */
package com.syrizo.scrm.system.dto.request;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.dal.permission.dto.RoleQueryParams;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import lombok.Data;

@Data
public class RoleListReqDto implements Serializable {

    private static final long serialVersionUID = -1237060692801593100L;
    private String name;
    private PageDto pageDto;
    private List<Long> ids;//角色id

    public void validateParams() {
        // pageDto is checked first because the next two checks call its getters.
        Preconditions.checkArgument(Objects.nonNull(pageDto), "分页对象不能为空");
        Preconditions.checkArgument(Objects.nonNull(pageDto.getPageSize()), "分页大小不能为空");
        Preconditions.checkArgument(Objects.nonNull(pageDto.getPageNum()), "分页页码不能为空");
    }

    public RoleQueryParams to() {
        RoleQueryParams params = new RoleQueryParams();
        // The role name becomes the free-text query, and ids are passed through even when null.
        params.setQuery(this.name);
        params.setPageDto(pageDto);
        params.setIds(ids);
        return params;
    }
}
