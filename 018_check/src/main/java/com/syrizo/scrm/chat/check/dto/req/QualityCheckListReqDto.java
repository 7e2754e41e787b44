/*
 * Carries a paged list query filtered by sender type and a name string; it is Serializable.
 */
package com.syrizo.scrm.chat.check.dto.req;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import lombok.Data;

import java.io.Serializable;

@Data
public class QualityCheckListReqDto implements Serializable {
    private Integer senderType;
    private String queryName;
    private PageDto pageDto;
}
