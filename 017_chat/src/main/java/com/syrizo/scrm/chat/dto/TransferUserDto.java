/*
 * Pairs each such member's display data with the conversation id shared with the customer.
 */
package com.syrizo.scrm.chat.dto;


import lombok.Data;

/**
 * 侧边栏中与客户有过会话的成员；isDimission 1 为已离职
 */
@Data
public class TransferUserDto {
    private String weworkUserId;
    private String name;
    private String avatar;
    private String conversationId;
    private Integer isDimission;
}
