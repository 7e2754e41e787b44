/*
 * Lombok @Data request body carrying only a contactId string.
 */
package com.syrizo.scrm.wework.tab.dto;

import lombok.Data;

@Data
public class SecretParamReq {

    private String contactId;

}
