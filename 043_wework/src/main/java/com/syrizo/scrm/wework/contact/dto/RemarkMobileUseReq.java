/*
 * Request pairing a contact id with a remark mobile.
 */
package com.syrizo.scrm.wework.contact.dto;

import lombok.Data;

/**
 * 校验备注手机号被哪个客户使用
 */
@Data
public class RemarkMobileUseReq {
    private String contactId;
    private String mobile;
}
