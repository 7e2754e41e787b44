/*
 * Pairs a member's number with a customer id as a value object; the all-args constructor takes the
 * member number first, then the customer id.
 */
package com.syrizo.scrm.dal.wework.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 一个员工（企微号编号）与一个客户；equals/hashCode 按两者，放进 Set 可去重
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ContactWeworkNumPair {
    private String weworkUserNum;
    private String contactId;
}
