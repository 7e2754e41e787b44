/*
 * Plain data holder for a business id, a corp id and two user identifiers.
 */
package com.syrizo.scrm.addfriend.dto;

import lombok.Data;

@Data
public class SyncQrcodeDto {

    private Long bizId;

    /**
     * 主体corpId
     */
    private String corpId;

    private String weworkUserId;

    private String weworkUserNum;
}
