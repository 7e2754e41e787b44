/*
 * Carries the results of one conversation search as three separate lists: contact hits, room hits
 * and message hits.
 */
package com.syrizo.scrm.chat.dto.conversation;

import lombok.Data;

import java.util.List;

/**
 * <p>
 * conversation search response DTO
 * </p>
 *
 */
@Data
public class ConversationSearchRespDto {
    private List<ContactSearchRespDto> contactList;
    private List<WeworkRoomSearchRespDto> weworkRoomList;
    private List<MessageSearchRespDto> messageList;
}
