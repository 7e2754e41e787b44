/*
 * Contract for quick replies: a paged, filterable listing plus add, modify and delete. mvList
 * moves a set of entries into another group, with its inputs checked by
 * ReplyMvListReqDto.validate.
 */
package com.syrizo.scrm.reply.service;

import com.syrizo.scrm.reply.dto.request.ReplyAddReqDto;
import com.syrizo.scrm.reply.dto.request.ReplyDelReqDto;
import com.syrizo.scrm.reply.dto.request.ReplyListReqDto;
import com.syrizo.scrm.reply.dto.request.ReplyModReqDto;
import com.syrizo.scrm.reply.dto.request.ReplyMvListReqDto;
import com.syrizo.scrm.reply.dto.response.ReplyListRespDto;

import java.util.List;

public interface QuickReplyService {

    List<ReplyListRespDto> getReplyList(ReplyListReqDto reqDto);

    void add(ReplyAddReqDto reqDto);

    void mod(ReplyModReqDto reqDto);

    void del(ReplyDelReqDto reqDto);

    /**
     * The target group and the non-empty list of items are those that ReplyMvListReqDto.validate
     * requires.
     */
    void mvList(ReplyMvListReqDto reqDto);
}
