package com.syrizo.scrm.dal.wework.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A member (by userid) and a customer of the member. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class WeworkUserIdContactIdDto {
    /**
     * Field order is the all-args constructor's order: member first, then customer.
     */
    private String weworkUserId;
    private String contactId;
}
