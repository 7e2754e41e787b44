/*
 * Holds an SMS app's configuration: the price per message and the signature names it may send
 * with.
 */
package com.syrizo.scrm.sms.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * 短信应用的配置（app_bindings.config_json）
 */
@Data
public class SmsConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 短信单价 */
    private Integer unitPrice;

    /** 短信签名（名称） */
    private List<String> signature;
}
