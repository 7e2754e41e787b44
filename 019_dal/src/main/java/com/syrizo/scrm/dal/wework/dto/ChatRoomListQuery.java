/*
 * Holds the filters for the group list: corp, name text, dismissal flag, group ids, owner userids,
 * remark-tagged group ids and a build-time window, plus paging.
 */
package com.syrizo.scrm.dal.wework.dto;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * 群列表的查询条件；为空的条件不参与过滤
 */
@Data
public class ChatRoomListQuery {
    private String corpId;
    private String name;
    private Integer isDismiss;
    private List<String> weworkRoomIds;
    /** 群主在这些成员之中 */
    private Collection<String> weworkUserIds;
    /** 打了所选备注的群 */
    private Collection<String> remarkRoomIds;
    private Date buildRoomStartTime;
    private Date buildRoomEndTime;
    /**
     * Paging comes from the shared PageDto object rather than separate offset and limit fields as
     * in the statistic queries.
     */
    private PageDto pageDto;
}
