/*
 * Identifies, by WeWork user id, a member who has chat archiving enabled.
 */
package com.syrizo.scrm.chat.dto;


import lombok.Data;

/**
 * 开启了会话存档的成员
 */
@Data
public class OpenChatConfigDto {
    private String weworkUserId;
}
