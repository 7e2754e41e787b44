package com.syrizo.scrm.common.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * No serialVersionUID is declared, so one is computed from the class shape.
 */
@Data
public class ContactIdDto implements Serializable {

    /**
     * 客户Id scrm_wework_contact id 或者 scrm_wework_user_contact_relation id
     */
    private String contactId;


}
