package com.syrizo.scrm.common.dto;

import lombok.Data;

/**
 * 发往公共消息 topic 的消息：来源系统、消息类型、商户、企业、业务 key 及 JSON 数据
 */
@Data
public class CommonKafkaMsg {
    private String sys;
    private String type;
    private Long bizId;
    private String corpId;
    private String key;
    /**
     * The payload is already a JSON string, so consumers parse it according to type.
     */
    private String data;
}
