/*
 * Selects one employee's reminders within a reminder batch, paged.
 */
package com.syrizo.scrm.dal.marketing.dto.sop;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import lombok.Data;

/**
 * 一批 SOP 提醒中某员工的提醒
 */
@Data
public class SopRemindCustomerQuery {
    /**
     * Number of the reminder batch.
     */
    private String mainNum;

    private Long userId;

    private PageDto pageDto;
}
