/*
 * Lombok-generated bean pairing a customer string with a numeric user number.
 */
package com.syrizo.scrm.dto;

import lombok.Data;

@Data
public class MeetingCustomerInfoDto {

    private String customerStr;

    private Long userNumber;
}
