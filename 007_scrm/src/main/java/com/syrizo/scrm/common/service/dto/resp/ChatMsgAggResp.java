package com.syrizo.scrm.common.service.dto.resp;

import java.io.Serializable;
import java.util.Collection;

import lombok.Data;

/**
 * 聊天消息的聚合
 */
@Data
public class ChatMsgAggResp implements Serializable {

    // 客户id
    private String contactId;

    // 销售ids
    private Collection<String> weworkUserIds;
}
