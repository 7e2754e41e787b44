/*
 * Maps a member's userId to the open_userid the same member has under a third-party application.
 */
package com.syrizo.scrm.dal.wework.dto;

import lombok.Data;

/**
 * 成员的userId与第三方应用下的open_userid的对应
 */
@Data
public class WeworkOpenUserId {
    private String userId;
    private String openUserId;
}
