/*
 * Serializable bean of five String fields; Lombok supplies an empty constructor and accessors, and
 * nothing here checks values.
 */
package com.syrizo.scrm.common.service.dto;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
public class ScrmLeadsDto implements Serializable {
    private String phone;
    private String crmCustomerName;
    private String customerNum;
    private String leadsNum;
    private String productLineNum;

}
