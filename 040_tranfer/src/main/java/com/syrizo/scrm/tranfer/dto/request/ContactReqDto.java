/*
 * Carries a paged contact search by member, keyword and tag ids; validateBaseParams checks only
 * the paging part and throws IllegalArgumentException if it is missing.
 */
package com.syrizo.scrm.tranfer.dto.request;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.util.Objects;
import java.util.Set;

import lombok.Data;

@Data
public class ContactReqDto {

    /**
     * 成员id
     */
    private String weworkUserId;

    /**
     * 搜索关键字
     */
    private String query;

    /**
     * 标签id集合
     */
    private Set<String> tagIds;

    /**
     * 分页查询信息
     */
    private PageDto pageDto;

    public void validateBaseParams() {
        // This check runs first so the getter calls below never meet a null pageDto; the other
        // fields stay unchecked.
        Preconditions.checkArgument(Objects.nonNull(pageDto), "分页信息不能为空");
        Preconditions.checkArgument(Objects.nonNull(pageDto.getPageSize()), "分页大小不能为空");
        Preconditions.checkArgument(Objects.nonNull(pageDto.getPageNum()), "分页页码不能为空");
    }

}
