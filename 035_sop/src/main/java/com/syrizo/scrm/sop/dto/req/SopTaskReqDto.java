/*
 * Lombok data holder for task queries, with SOP and customer identifiers, a name, free-text query,
 * paging and business id; it has no validation.
 */
package com.syrizo.scrm.sop.dto.req;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import lombok.Data;

@Data
public class SopTaskReqDto {

    private String sopId;

    private String customerNum;

    private String sopName;

    private String query;

    private PageDto pageDto;

    private Long bizId;
}
