/*
 * Request for the group lists of a departed member. baseValidate checks the paging and the time
 * range, and allocateParams also requires the departed member. convert2QueryParams copies the
 * member ids, the group name and the paging into RoomQueryParams.
 */
package com.syrizo.scrm.tranfer.dto.request;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.dal.transfer.dto.RoomQueryParams;

import java.util.Date;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 离职成员的客户群列表（待分配、已分配、分配记录）
 */
@Data
public class RoomReqDto {

    /**
     * 离职成员唯一标识
     */
    private String weworkUserId;

    /**
     * 接替成员唯一标识
     */
    private String takeoverUserId;

    /**
     * 群名
     */
    private String name;

    /**
     * 开始时间：待分配为建群时间，已分配为分配时间
     */
    private Date startTime;

    /**
     * 结束时间
     */
    private Date endTime;

    /**
     * Paging is required by baseValidate, and convert2QueryParams reads it without a null check.
     */
    private PageDto pageDto;

    /**
     * Shared checks: pageDto and its page size and page number must be set. When both times are
     * set, endTime must not be before startTime, so an equal pair passes. Any failure throws
     * IllegalArgumentException.
     */
    public void baseValidate() {
        Preconditions.checkArgument(Objects.nonNull(pageDto), "分页信息不能为空");
        Preconditions.checkArgument(Objects.nonNull(pageDto.getPageSize()), "分页大小不能为空");
        Preconditions.checkArgument(Objects.nonNull(pageDto.getPageNum()), "分页页码不能为空");
        if (Objects.nonNull(startTime) && Objects.nonNull(endTime)) {
            Preconditions.checkArgument(!endTime.before(startTime), "结束时间需大于等于开始时间");
        }
    }

    /**
     * 单个离职成员的群列表：成员唯一标识必填
     */
    public void allocateParams() {
        // The paging and range checks run first, so a missing pageDto is reported before a blank
        // member id.
        baseValidate();
        // isNotBlank rejects null, empty and whitespace-only ids.
        Preconditions.checkArgument(StringUtils.isNotBlank(weworkUserId), "离职成员唯一标识不能为空");
    }

    /**
     * 离职成员、接替成员、群名和分页；时间范围由调用方按列表设置
     */
    public RoomQueryParams convert2QueryParams(String corpId) {
        RoomQueryParams roomQueryParams = new RoomQueryParams();
        roomQueryParams.setCorpId(corpId);
        roomQueryParams.setWeworkUserNum(weworkUserId);
        roomQueryParams.setTakeoverUserNum(takeoverUserId);
        roomQueryParams.setName(name);
        // This call throws NullPointerException when pageDto is null, so validate the request
        // first.
        roomQueryParams.setOffset(pageDto.getOffset());
        roomQueryParams.setPageSize(pageDto.getPageSize());
        return roomQueryParams;
    }

}
