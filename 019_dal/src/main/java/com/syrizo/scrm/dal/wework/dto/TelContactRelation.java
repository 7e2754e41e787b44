/*
 * Holds one customer found by phone number for a member: the customer id and the member's remark.
 */
package com.syrizo.scrm.dal.wework.dto;

import lombok.Data;

/**
 * 成员的某个客户（按手机号找到）：客户 id 和成员给的备注
 */
@Data
public class TelContactRelation {

    private String contactId;

    private String remark;
}
