/*
 * Request data for changing a contact's remark, naming the contact and member by their ids plus a
 * numeric bizId.
 */
package com.syrizo.scrm.wework.contact.dto;

import lombok.Data;

/**
 * <p>
 * 修改客户备注信息参数
 * </p>
 */
@Data
public class RemarkContactReq {

    /**
     * 客户编号
     */
    private String customerNum;

    /**
     * 成员编号
     */
    private String weworkUserId;

    private Long bizId;

}
