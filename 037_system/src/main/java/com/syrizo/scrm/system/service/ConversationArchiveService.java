/*
 * The service contract for conversation-archive registrations. Records can be added and edited,
 * the current user can apply for their corp, and getList pages through the records.
 */
package com.syrizo.scrm.system.service;

import com.syrizo.scrm.dal.biz.entity.ConversationArchive;
import com.syrizo.scrm.system.dto.request.ConversationArchiveAddReqDto;
import com.syrizo.scrm.system.dto.request.ConversationArchiveApplyReqDto;
import com.syrizo.scrm.system.dto.request.ConversationArchiveEditReqDto;
import com.syrizo.scrm.system.dto.request.ConversationArchiveListReqDto;

import java.util.List;

/**
 * 会话存档开通登记
 */
public interface ConversationArchiveService {

    /**
     * Creates a registration from the request; edit takes its own request type for changing an
     * existing record.
     */
    void add(ConversationArchiveAddReqDto conversationArchiveAddReqDto);

    /** 当前用户为所在企业申请开通 */
    void apply(ConversationArchiveApplyReqDto archiveApplyReqDto);

    void edit(ConversationArchiveEditReqDto conversationArchiveEditReqDto);

    /** 分页查询, 总数写回 pageDto */
    List<ConversationArchive> getList(ConversationArchiveListReqDto conversationArchiveListReqDto);
}
