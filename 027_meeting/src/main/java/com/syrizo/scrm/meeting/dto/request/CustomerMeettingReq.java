/*
 * Query input carrying a contactId, a mobile number and paging settings.
 */
package com.syrizo.scrm.meeting.dto.request;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import lombok.Data;

@Data // NOSONAR
public class CustomerMeettingReq {
    private String contactId;
    private String mobile;
    private PageDto pageDto;
}
