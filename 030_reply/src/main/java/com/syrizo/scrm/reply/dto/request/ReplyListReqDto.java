/*
 * Carries a search query, a group id and paging settings for listing quick replies through
 * QuickReplyService.getReplyList.
 */
package com.syrizo.scrm.reply.dto.request;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.util.Objects;

import lombok.Data;

@Data
public class ReplyListReqDto {

    private String query;

    private String groupId;

    private PageDto pageDto;

    /**
     * Only paging is required: a null pageDto throws IllegalArgumentException, while query and
     * groupId may be null.
     */
    public void validate(){
        Preconditions.checkArgument(Objects.nonNull(pageDto), "分页参数不能为空");
    }
}
