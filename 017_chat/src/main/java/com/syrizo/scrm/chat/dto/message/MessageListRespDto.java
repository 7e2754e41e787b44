package com.syrizo.scrm.chat.dto.message;

import java.util.List;

import lombok.Data;

/**
 * Talker messages for a staff
 */
@Data
public class MessageListRespDto {
    /**
     * staff weworkUserId
     */
    private String weworkUserId;

    /**
     * the other side of the dialog
     */
    private String talkerId;

    /**
     * Talker messages
     */
    private List<TalkerMessageRespDto> talkerMsgList;
}
