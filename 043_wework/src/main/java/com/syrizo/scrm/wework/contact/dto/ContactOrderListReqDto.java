/*
 * Adds a contact id to the inherited customer info paging request.
 */
package com.syrizo.scrm.wework.contact.dto;

import cn.mirevo.customer.center.dto.req.CustomerInfoPageReq;

import lombok.Data;

@Data
public class ContactOrderListReqDto extends CustomerInfoPageReq {
    private String contactId;
}
