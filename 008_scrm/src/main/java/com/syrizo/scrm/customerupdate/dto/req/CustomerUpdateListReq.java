/*
 * List request for customer-update tasks: validateParams checks paging, then convert2UpdateListDto
 * builds the query object that scopes the list to a merchant and a set of creators.
 */
package com.syrizo.scrm.customerupdate.dto.req;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.dal.marketing.dto.CustomerUpdateListDto;

import java.util.Objects;
import java.util.Set;

import lombok.Data;

/**
 * 客户更新主任务列表请求
 */
@Data
public class CustomerUpdateListReq {

    /**
     * 任务类型，空为全部
     */
    private Integer taskType;

    /**
     * 任务名称，模糊匹配
     */
    private String name;

    /**
     * 创建人id
     */
    private Long creatorId;

    private PageDto pageDto;

    /**
     * Guava checkArgument throws IllegalArgumentException on the first missing piece: the pageDto,
     * then its size, then its page number.
     */
    public void validateParams() {
        Preconditions.checkArgument(Objects.nonNull(pageDto), "分页对象不能为空");
        Preconditions.checkArgument(Objects.nonNull(pageDto.getPageSize()), "分页大小不能为空");
        Preconditions.checkArgument(Objects.nonNull(pageDto.getPageNum()), "分页页码不能为空");
    }

    /**
     * Reads pageDto without a null check, so validateParams must run first. creatorId is not
     * copied; the creator scope comes only from manageUserIds. The row offset is taken from
     * pageDto.getOffset().
     */
    public CustomerUpdateListDto convert2UpdateListDto(Long bizId, Set<Long> manageUserIds) {
        CustomerUpdateListDto dto = new CustomerUpdateListDto();
        dto.setBizId(bizId);
        dto.setCreateByIds(manageUserIds);
        dto.setTaskType(taskType);
        dto.setName(name);
        dto.setOffset(pageDto.getOffset());
        dto.setPageSize(pageDto.getPageSize());
        return dto;
    }
}
