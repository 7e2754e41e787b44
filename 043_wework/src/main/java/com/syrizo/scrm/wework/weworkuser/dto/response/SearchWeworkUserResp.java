/*
 * Holds one user entry of a search result, with that user's conversation details and
 * latest-message details.
 */
package com.syrizo.scrm.wework.weworkuser.dto.response;

import lombok.Data;

import java.util.Date;

/**
 * Search wework usr Resp Dto
 */
@Data
public class SearchWeworkUserResp {
    private Long userId;
    private String userName;
    private String conversationId;
    private String weworkUserId;
    private String weworkUserNickName;
    private String weworkUserAlias;
    private String qrcode;
    private String avatar;
    /**
     * Text form of the last message time, held next to the Date field lastMessageTime; nothing in
     * this class keeps the two in step.
     */
    private String lastMsgTime;
    private Date lastMessageTime;
    private String digest;
    private Integer isDimission;
}
