/*
 * Serializable paged query for SOP tasks, filterable by user, SOP id and SOP name.
 */
package com.syrizo.scrm.sop.dto;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import lombok.Data;

import java.io.Serializable;

@Data
public class SopUserReq implements Serializable {

    private String userId;
    private String sopId;
    private String sopName;
    private PageDto pageDto;

}
