/*
 * Request for listing add-friend settings: an optional user id filter plus paging.
 */
package com.syrizo.scrm.addfriend.dto.req;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import lombok.Data;

@Data
public class AddFriendCfgListReq {
    private String weworkUserId;
    private PageDto pageDto;
}
