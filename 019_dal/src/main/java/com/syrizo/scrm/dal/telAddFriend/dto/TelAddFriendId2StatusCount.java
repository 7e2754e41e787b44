/*
 * One task's apply and success counts, keyed by taskNum; boxed Integers may be null.
 */
package com.syrizo.scrm.dal.telAddFriend.dto;

import lombok.Data;

/**
 * 一个任务的申请数与通过数
 */
@Data
public class TelAddFriendId2StatusCount {
    private String taskNum;
    private Integer applyCount;
    private Integer successCount;
}
