/*
 * Filter holder for the phone add-friend task list, with Lombok-generated accessors.
 */
package com.syrizo.scrm.dal.telAddFriend.dto;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.util.Date;
import java.util.Set;

import lombok.Data;

/**
 * 电话加好友任务列表的查询条件
 */
@Data
public class ListReqDto {
    private String corpId;
    private Integer taskType;
    private String taskName;
    private Integer addType;
    private Date beginCreateTime;
    private Date endCreateTime;
    private Long createBy;
    /**
     * A Set, so repeated manager ids reach the query only once.
     */
    private Set<Long> manageUserIds;
    /**
     * Paging is carried by PageDto, not raw offset fields.
     */
    private PageDto pageDto;
}
