/*
 * Adds chosen ids, a select-all flag and batch id to inherited list parameters.
 */
package com.syrizo.scrm.wework.contact.dto;

import lombok.Data;

import java.util.List;

@Data
public class ContactPhoneIdParam extends ContactRelationListParams {
    private List<String> ids;
    private Integer isSelectAll;
    private String batchId;
}
