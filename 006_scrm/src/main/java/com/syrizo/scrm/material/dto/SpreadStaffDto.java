/*
 * A spread staff member as a user id and user name pair.
 */
package com.syrizo.scrm.material.dto;

import lombok.Data;

/**
 * 推广人员
 */
@Data
public class SpreadStaffDto {
    /**
     * 员工num
     */
    private String userId;
    private String userName;
}
