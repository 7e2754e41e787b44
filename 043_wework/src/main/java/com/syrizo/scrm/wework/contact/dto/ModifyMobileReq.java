/*
 * Lombok data request naming a business, corp and contact with two collections of mobile numbers,
 * new and existing.
 */
package com.syrizo.scrm.wework.contact.dto;

import lombok.Data;

import java.util.Collection;

@Data
public class ModifyMobileReq {

    private Long bizId;

    private String corpId;

    private String contactId;

    private Collection<String> newMobiles;

    private Collection<String> existMobiles;

}
