/*
 * Builds PersonReplyQueryParams from paging input plus caller-supplied user, corp, group and
 * search values.
 */
package com.syrizo.scrm.reply.dto.request;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.dal.quickreply.dto.PersonReplyQueryParams;

import java.util.Objects;

import lombok.Data;

@Data
public class PersonListReqDto {
    private Long groupId;
    private String query;
    private PageDto pageDto;

    /**
     * The groupId and query arguments shadow the fields, so the arguments are what reach the
     * params.
     */
    public PersonReplyQueryParams convertToQueryCondition(Long userId, String corpId, Long groupId, String query) {
        PersonReplyQueryParams params = new PersonReplyQueryParams();
        if (Objects.nonNull(pageDto)) {
            // Pages start at 1: pageNum 3, pageSize 20 gives offset 40, limit 20; a null pageDto
            // leaves both unset.
            params.setOffset((pageDto.getPageNum() - 1) * pageDto.getPageSize());
            params.setLimit(pageDto.getPageSize());
        }
        params.setUserId(userId);
        params.setCorpId(corpId);
        params.setGroupId(groupId);
        params.setQuery(query);
        return params;
    }
}
