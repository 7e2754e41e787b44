/*
 * Query for quick tag groups by group name, with paging.
 */
package com.syrizo.scrm.reply.dto.request;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import lombok.Data;

@Data
public class QuickTagListReqDto {
    private String groupName;
    private PageDto pageDto;
}
