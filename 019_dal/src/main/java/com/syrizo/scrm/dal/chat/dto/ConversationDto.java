/*
 * Pairs a member id with a talker id; Lombok generates accessors, equality and both constructors,
 * so an instance can serve as a lookup key.
 */
package com.syrizo.scrm.dal.chat.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 一个会话的两方：成员与对方（客户、成员或群）
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ConversationDto {
    private String weworkUserId;
    private String talkerId;
}
