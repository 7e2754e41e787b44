/*
 * Holds, for one contact, the id and time of the latest chat message, and separately those of the
 * latest received message.
 */
package com.syrizo.scrm.common.service.dto.resp;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

@Data
public class ChatMsgRespDto implements Serializable {
    private static final long serialVersionUID = 9071273837016667671L;
    private String latestChatMsgId;
    private Date latestChatTime;
    private String latestRecvChatMsgId;
    private Date latestRecvChatTime;
    private String contactId;
}
