/*
 * Lombok-generated bean carrying an authorization URL, authorized flag and customer string.
 */
package com.syrizo.scrm.dto;

import lombok.Data;

@Data
public class GoodsDetailOfficialAuthUrlDto {

    private String authUrl;

    private Integer authorized;

    private String customerStr;
}
