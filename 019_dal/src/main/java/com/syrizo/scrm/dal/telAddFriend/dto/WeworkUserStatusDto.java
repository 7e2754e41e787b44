/*
 * Per-member counters within one task, keyed by weworkUserNum; every count is a boxed Integer.
 */
package com.syrizo.scrm.dal.telAddFriend.dto;

import lombok.Data;

/**
 * 一个员工在任务中的各状态手机号数
 */
@Data
public class WeworkUserStatusDto {
    private String weworkUserNum;
    private Integer allocateTotal;
    private Integer remainAddCount;
    private Integer remainPassCount;
    private Integer successPassCount;
}
