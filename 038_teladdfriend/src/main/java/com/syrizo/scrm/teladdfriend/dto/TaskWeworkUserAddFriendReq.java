/*
 * Request holding a task id, a member id and paging, with no validation of its own.
 */
package com.syrizo.scrm.teladdfriend.dto;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import lombok.Data;

@Data
public class TaskWeworkUserAddFriendReq {

    private String taskNum;

    private String weworkUserId;

    private PageDto pageDto;
}
