/*
 * Same shape as the number-based pair but keyed by the member's userid; Lombok gives it value
 * equality over both fields.
 */
package com.syrizo.scrm.dal.wework.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 一个员工与一个客户
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ContactWeworkPair {
    private String weworkUserId;
    private String contactId;
}
