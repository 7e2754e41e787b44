/*
 * Request for the in-job allocation record list. validateParams checks the paging and the time
 * range. convert2QueryParams then copies the filters into InJobAllocateQueryParams for the data
 * layer. It takes the corp id and member numbers from the caller, and it does not copy the query
 * text or weworkUserId.
 */
package com.syrizo.scrm.tranfer.dto.request;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.dal.transfer.dto.InJobAllocateQueryParams;

import java.util.Collection;
import java.util.Date;
import java.util.Objects;

import lombok.Data;

/**
 * 在职分配记录列表
 */
@Data
public class InJobAllocateRecordReqDto {

    /**
     * 原跟进成员唯一标识
     */
    private String weworkUserId;

    /**
     * 接替成员唯一标识
     */
    private String takeoverUserId;

    /**
     * 客户昵称或备注
     */
    private String query;

    /**
     * 分配时间范围
     */
    private Date startTime;

    /**
     * End of the allocation range. It may be null, and it is compared with startTime only when
     * both are set.
     */
    private Date endTime;

    /**
     * Paging is required by validateParams, and convert2QueryParams reads its offset and page size
     * without a null check.
     */
    private PageDto pageDto;

    /**
     * Preconditions throws IllegalArgumentException at the first failed check. A range with only
     * one end set passes, and equal start and end also pass.
     */
    public void validateParams() {
        Preconditions.checkArgument(Objects.nonNull(pageDto), "分页信息不能为空");
        Preconditions.checkArgument(Objects.nonNull(pageDto.getPageSize()), "分页大小不能为空");
        Preconditions.checkArgument(Objects.nonNull(pageDto.getPageNum()), "分页页码不能为空");
        if (Objects.nonNull(startTime) && Objects.nonNull(endTime)) {
            Preconditions.checkArgument(!endTime.before(startTime), "结束时间需大于等于开始时间");
        }
    }

    /**
     * Call this only after validateParams, because pageDto is dereferenced directly.
     * takeoverUserId is stored as takeoverUserNum without change.
     */
    public InJobAllocateQueryParams convert2QueryParams(String corpId, Collection<String> weworkUserNums) {
        InJobAllocateQueryParams queryParams = new InJobAllocateQueryParams();
        queryParams.setCorpId(corpId);
        queryParams.setWeworkUserNums(weworkUserNums);
        queryParams.setTakeoverUserNum(takeoverUserId);
        queryParams.setStartTime(startTime);
        queryParams.setEndTime(endTime);
        queryParams.setOffset(pageDto.getOffset());
        queryParams.setPageSize(pageDto.getPageSize());
        return queryParams;
    }

}
