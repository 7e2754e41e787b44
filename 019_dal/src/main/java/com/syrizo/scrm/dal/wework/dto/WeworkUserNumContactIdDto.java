package com.syrizo.scrm.dal.wework.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A member (by num) and a customer of the member. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class WeworkUserNumContactIdDto {
    /**
     * Field order is the all-args constructor's order: member number, then customer.
     */
    private String weworkUserNum;
    private String contactId;
}
