/*
 * Lombok data holder with two string fields, id and name.
 */
package com.syrizo.scrm.wework.contact.dto;

import lombok.Data;

/**
 * 客户地区：地区编码及全称
 */
@Data
public class CustomerAreaRespDto {
    private String id;
    private String name;
}
