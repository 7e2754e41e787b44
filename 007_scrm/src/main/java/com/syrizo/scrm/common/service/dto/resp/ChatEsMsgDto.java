/*
 * Serializable record of one chat message: its id, sender, list of recipients, send time and
 * conversation id.
 */
package com.syrizo.scrm.common.service.dto.resp;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Data;

@Data
public class ChatEsMsgDto implements Serializable {

    private String msgId;

    private String from;

    private List<String> toList;

    /**
     * 消息发送时间
     */
    private Date msgDate;

    private String conversationId;
}
