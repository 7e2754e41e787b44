package com.syrizo.scrm.chat.dto;


import lombok.Data;

/**
 * 一次拉取会话存档：从 seq 之后取至多 limit 条
 */
@Data
public class ChatDataReq {
    private Long seq;
    private Integer limit;
}
