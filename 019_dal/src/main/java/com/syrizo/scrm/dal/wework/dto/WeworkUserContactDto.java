/*
 * Pairs a member, by both userid and number, with one customer, as the target of a tagging action.
 */
package com.syrizo.scrm.dal.wework.dto;

import lombok.Data;

/**
 * 员工与客户的一对(打标签的对象)
 */
@Data
public class WeworkUserContactDto {
    private String weworkUserId;
    private String weworkUserNum;
    private String contactId;
}
