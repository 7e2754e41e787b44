/*
 * A decrypted enterprise WeChat callback that is sent to Kafka, holding its source, suite, corp,
 * agent, message class and decrypted XML.
 */
package com.syrizo.scrm.common.dto;

import lombok.Data;

/**
 * 企业微信回调消息，解密后按约定格式发送到kafka
 */
@Data
public class QyapiCallbackDto {
    /**
     * 回调来源，取值为 {@link QyapiType} 的名称
     */
    private String qyapiType;
    private String suiteId;
    private String corpId;
    private Integer agentId;
    /**
     * 消息分类，如 add_external_contact、create_external_chat
     */
    private String msgType;
    /**
     * 解密后的xml
     */
    private String data;

    /**
     * The callback sources; a constant's name is the value stored in qyapiType.
     */
    public enum QyapiType {
        SUITE, PROVIDER, CONTACT, EXTERNAL, AGENT, AGENT2, CUSTOMIZED_APP
    }
}
