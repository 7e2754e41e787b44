/*
 * Extends the customer center mobile change request with a contact id, wework user id and num, and
 * a side bar flag.
 */
package com.syrizo.scrm.wework.contact.dto;

import cn.mirevo.customer.center.dto.req.ModMobileReq;

import lombok.Data;
import lombok.ToString;

/**
 * toString also prints the inherited request fields.
 */
@Data
@ToString(callSuper = true)
public class ModMobileReqDto extends ModMobileReq {

    private String contactId;

    private String weworkUserId;
    private String weworkUserNum;

    private Integer isSideBar;

}
