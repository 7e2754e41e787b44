/*
 * Pairs a task number with one staff member's display name.
 */
package com.syrizo.scrm.dal.telAddFriend.dto;

import lombok.Data;

/**
 * 任务与其员工名称
 */
@Data
public class WeworkUserNameDto {
    private String taskNum;
    private String weworkUserName;
}
