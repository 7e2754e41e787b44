/*
 * Serializable bean holding a lead's phone, customer name and identifying number strings.
 */
package com.syrizo.scrm.common.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * Lombok generates accessors, plus equals and hashCode comparing all five fields.
 */
@Data
public class ScrmLeadsDto implements Serializable {
    private String phone;
    private String crmCustomerName;
    private String customerNum;
    private String leadsNum;
    private String productLineNum;

}
