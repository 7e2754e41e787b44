/*
 * Holds template list filters and turns them into a SopTemplateQuery. It always sets the business
 * id and managed user ids, and copies the name, enabled flag and paging only when they are given.
 */
package com.syrizo.scrm.sop.dto.req;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.dal.marketing.dto.SopTemplateQuery;

import java.util.Objects;
import java.util.Set;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class SopTemplateListReqDto {

    private String templateName;

    private Integer isEnabled;

    private PageDto pageDto;

    /**
     * Builds a new query on each call, so filters that were never set are left at the query's
     * defaults instead of being written as null.
     */
    public SopTemplateQuery convert2Query(Long bizId, Set<Long> manageUserIds) {
        SopTemplateQuery sopTemplateQuery = new SopTemplateQuery();
        sopTemplateQuery.setBizId(bizId);
        sopTemplateQuery.setManageUserIds(manageUserIds);
        // A blank name, such as "   ", is skipped, so it does not narrow the results.
        if (StringUtils.isNotBlank(templateName)) {
            sopTemplateQuery.setTemplateName(templateName);
        }
        if (Objects.nonNull(isEnabled)) {
            sopTemplateQuery.setIsEnabled(isEnabled);
        }
        // Without pageDto, offset and page size stay unset on the query.
        if (Objects.nonNull(pageDto)) {
            sopTemplateQuery.setOffset(pageDto.getOffset());
            sopTemplateQuery.setPageSize(pageDto.getPageSize());
        }
        return sopTemplateQuery;
    }
}
