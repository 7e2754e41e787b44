/*
 * Holds one file of a mixed archive message along with its merchant and corp scope; validate must
 * pass before conversion.
 */
package com.syrizo.scrm.chat.dto;


import com.google.common.base.Preconditions;

import org.apache.commons.lang3.StringUtils;

import lombok.Data;

/**
 * 把会话存档中混合消息的一个文件转为地址：type 为消息类型，content 为该文件的消息体 json
 */
@Data
public class SdkFieldToUrlReq {
    private Long bizId;
    private String corpId;
    private String msgId;
    private String type;
    private String content;

    /**
     * Requires a non-blank msgId, type and content, throwing IllegalArgumentException otherwise;
     * bizId and corpId are not checked here.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(msgId), "msgId not null");
        Preconditions.checkArgument(StringUtils.isNotBlank(type), "type not null");
        Preconditions.checkArgument(StringUtils.isNotBlank(content), "content not null");
    }
}
