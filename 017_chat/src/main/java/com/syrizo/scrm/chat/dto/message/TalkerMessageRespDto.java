/*
 * Serializable response object for one chat message: sender details, time, text and the SDK
 * message entity, with Lombok @Data generating accessors, equals, hashCode and toString.
 */
package com.syrizo.scrm.chat.dto.message;

import cn.mirevo.wework.sdk.entity.chat.ChatMsg;
import lombok.Data;

import java.io.Serializable;
import java.util.Date;

@Data
public class TalkerMessageRespDto implements Serializable {

    private static final long serialVersionUID = 3109729464995198096L;

    private String msgId;

    private String senderId;

    private String senderName;

    private String sendOriginName;

    private String avatar;

    private String sendNum;

    private Date msgTime;

    private String msgText;

    /**
     * Java serialization of this object fails unless this entity is itself serializable or null.
     */
    private ChatMsg message;

}
