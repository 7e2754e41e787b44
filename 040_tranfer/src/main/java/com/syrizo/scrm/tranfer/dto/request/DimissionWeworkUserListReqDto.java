/*
 * Carries filters and paging for listing wework users. validateParams must run before use: it
 * requires a page object with size and number, and it accepts either time bound on its own.
 */
package com.syrizo.scrm.tranfer.dto.request;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class DimissionWeworkUserListReqDto {

    private String weworkUserId;

    private String weworkUserNum;

    private Integer weworkDepartmentId;

    private Date startTime;

    private Date endTime;

    private PageDto pageDto;

    private List<String> weworkUserIds;

    private List<Long> deptIds;

    public void validateParams() {
        Preconditions.checkArgument(Objects.nonNull(pageDto),"分页对象不能为空");
        Preconditions.checkArgument(Objects.nonNull(pageDto.getPageSize()),"分页大小不能为空");
        Preconditions.checkArgument(Objects.nonNull(pageDto.getPageNum()),"分页页码不能为空");
        // The order is checked only when both bounds are set, and equal times pass.
        if (Objects.nonNull(startTime) && Objects.nonNull(endTime)) {
            Preconditions.checkArgument(!endTime.before(startTime),"结束时间需大于等于开始时间");
        }
        // A non-blank weworkUserId overwrites weworkUserNum, so the ID wins when both are given.
        if (StringUtils.isNotBlank(weworkUserId)) {
            weworkUserNum = weworkUserId;
        }
    }
}
