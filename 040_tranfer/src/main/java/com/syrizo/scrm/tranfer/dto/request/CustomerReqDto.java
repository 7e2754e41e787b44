/*
 * Filters and pages the customers of a member who has left. baseValidate checks the paging and the
 * time range, and validateParams also requires the departed member. convert2QueryParams builds the
 * ContactQueryParams for assignment records. Only contact ids, the takeover user, the times and
 * the paging reach that query; the tag, channel and text filters are not copied by it.
 */
package com.syrizo.scrm.tranfer.dto.request;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.dal.transfer.dto.ContactQueryParams;

import java.util.Date;
import java.util.Objects;
import java.util.Set;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 离职成员的客户列表（待分配、已分配、分配记录）
 */
@Data
public class CustomerReqDto {

    /**
     * 离职成员唯一标识
     */
    private String weworkUserId;

    /**
     * 离职成员名称
     */
    private String weworkUserName;

    /**
     * 接替成员唯一标识
     */
    private String takeoverUserId;

    /**
     * 开始时间：待分配为添加时间，已分配和分配记录为分配时间
     */
    private Date startTime;

    /**
     * 结束时间
     */
    private Date endTime;

    /**
     * 企微标签id集合
     */
    private Set<String> tagIds;

    /**
     * 渠道唯一标识
     */
    private String channelId;

    /**
     * 客户昵称、备注或手机号
     */
    private String query;

    private PageDto pageDto;

    /**
     * Equal start and end times pass. If either time is missing, the range check is skipped, so a
     * request with only endTime set is accepted.
     */
    public void baseValidate() {
        Preconditions.checkArgument(Objects.nonNull(pageDto), "分页信息不能为空");
        Preconditions.checkArgument(Objects.nonNull(pageDto.getPageSize()), "分页大小不能为空");
        Preconditions.checkArgument(Objects.nonNull(pageDto.getPageNum()), "分页页码不能为空");
        if (Objects.nonNull(startTime) && Objects.nonNull(endTime)) {
            Preconditions.checkArgument(!endTime.before(startTime), "结束时间需大于等于开始时间");
        }
    }

    public void validateParams() {
        baseValidate();
        Preconditions.checkArgument(StringUtils.isNotBlank(weworkUserId), "离职成员唯一标识不能为空");
    }

    /**
     * 分配记录的查询条件：客户id、接替成员、分配时间和分页
     */
    public ContactQueryParams convert2QueryParams(Set<String> contactIds) {
        ContactQueryParams queryParams = new ContactQueryParams();
        // Null or empty contactIds leaves contactIds unset on the params.
        if (CollectionUtils.isNotEmpty(contactIds)) {
            queryParams.setContactIds(contactIds);
        }
        queryParams.setTakeoverUserNum(takeoverUserId);
        queryParams.setStartTime(startTime);
        queryParams.setEndTime(endTime);
        // pageDto is dereferenced here, so it must be non-null; baseValidate checks this when it
        // is called first.
        queryParams.setOffset(pageDto.getOffset());
        queryParams.setPageSize(pageDto.getPageSize());
        return queryParams;
    }

}
