/*
 * Request for a reminder customer list, identified by a group id (mainNum), a user id and optional
 * paging.
 */
package com.syrizo.scrm.sop.dto.req;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class SopRemindCustomerListReq {
    private String mainNum;

    private Long userId;

    private PageDto pageDto;

    /**
     * Call before use: throws IllegalArgumentException if mainNum is null, empty or whitespace,
     * then checks that userId is non-null.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(mainNum), "提醒的组标识Id不能为空");
        Preconditions.checkArgument(userId != null, "userId不能为空");
    }
}
