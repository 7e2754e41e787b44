/*
 * Lombok data holder for two integer values, each with a start and end date range, covering
 * friend-adding and binding.
 */
package com.syrizo.scrm.sop.dto.req;

import java.util.Date;

import lombok.Data;

@Data
public class SopNewCustomerParseDto {
    private Integer qyNewCustomer;

    private Date addFriendStart;

    private Date addFriendEnd;

    private Integer newLeads;

    private Date bindStart;

    private Date bindEnd;
}
