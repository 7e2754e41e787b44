/*
 * Query for net school course lists: convertParams turns the Date range into yyyy-MM-dd strings,
 * replaces blank text with empty strings and copies paging from pageDto into page and limit.
 */
package com.syrizo.scrm.system.dto.request;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class NetSchoolCourseListReqDto {

    private String title;

    private Date updateStartTime;

    private Date updateEndTime;

    private PageDto pageDto;

    private String updateStartTimeStr;

    private String updateEndTimeStr;

    private Integer page;

    private Integer limit;

    /**
     * Requires pageDto to be set, or getPageNum throws a NullPointerException, so call this before
     * reading the string or page fields.
     */
    public void convertParams() {
        if (Objects.nonNull(updateStartTime) || Objects.nonNull(updateEndTime)) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            if (Objects.nonNull(updateStartTime)) {
                updateStartTimeStr = dateFormat.format(updateStartTime);
            }
            if (Objects.nonNull(updateEndTime)) {
                updateEndTimeStr = dateFormat.format(updateEndTime);
            }
        }
        if (StringUtils.isBlank(title)) {
            title = "";
        }
        // A string set directly is kept when its Date is null; only null or blank ones become
        // empty.
        if (StringUtils.isBlank(updateStartTimeStr)) {
            updateStartTimeStr = "";
        }
        if (StringUtils.isBlank(updateEndTimeStr)) {
            updateEndTimeStr = "";
        }
        page = pageDto.getPageNum();
        limit = pageDto.getPageSize();
    }
}
