/*
 * Filter holder for the phone add-friend detail list, passed whole to a query; @Data generates its
 * accessors, equals and toString.
 */
package com.syrizo.scrm.dal.telAddFriend.dto;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.util.Date;
import java.util.Set;

import lombok.Data;

/**
 * 电话加好友明细列表的查询条件
 */
@Data
public class DetailListReqDto {
    private String corpId;
    private Integer taskType;
    private String taskNum;
    private String taskName;
    private Date beginCreateTime;
    private Date endCreateTime;
    private String query;
    private Integer status;
    private Integer isJoinRoom;
    /**
     * A Set, so duplicate manager ids collapse before the query reads them.
     */
    private Set<Long> manageUserIds;
    /**
     * Paging travels inside PageDto rather than as offset and pageSize fields.
     */
    private PageDto pageDto;
}
