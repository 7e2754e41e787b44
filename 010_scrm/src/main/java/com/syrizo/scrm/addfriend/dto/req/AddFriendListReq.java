/*
 * Query for listing add-friend records, filtered by user, origin and a start/end time window, with
 * paging.
 */
package com.syrizo.scrm.addfriend.dto.req;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.addfriend.dto.OriginItemDto;

import java.util.Date;

import lombok.Data;

@Data
public class AddFriendListReq {
    private String weworkUserId;
    private OriginItemDto originQuery;
    private Date startTime;
    private Date endTime;
    private PageDto pageDto;
}
