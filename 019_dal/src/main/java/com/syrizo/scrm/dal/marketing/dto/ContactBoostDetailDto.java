/*
 * One row of the boost ranking, pairing a customer with how many helpers they gained.
 */
package com.syrizo.scrm.dal.marketing.dto;

import lombok.Data;

/**
 * 助力榜：客户及其助力人数
 */
@Data
public class ContactBoostDetailDto {
    private String contactId;
    private Integer addCount;
}
