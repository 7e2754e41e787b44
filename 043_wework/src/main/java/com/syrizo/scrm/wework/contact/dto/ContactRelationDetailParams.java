/*
 * Carries the employee and contact ids that pick one relation's detail.
 */
package com.syrizo.scrm.wework.contact.dto;

import lombok.Data;

/**
 * @description: 客户员工关系详情参数
 */
@Data
public class ContactRelationDetailParams {
    private String weworkUserId;
    private String contactId;
}
