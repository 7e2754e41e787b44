/*
 * Request to change a member's remark on a customer. checkParams limits only the remark mobile
 * list.
 */
package com.syrizo.scrm.wework.contact.dto;

import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;

import java.util.List;

import lombok.Data;

/**
 * 修改成员对客户的备注，id 为员工-客户关系编号
 */
@Data
public class UpdateContactRemarkReq {
    private String id;
    private String remark;
    private String description;
    private List<String> remarkMobiles;
    private String region;

    /**
     * 企业微信备注手机号最多5个
     */
    public void checkParams() {
        // A null list passes, and exactly five mobiles pass. Six or more throw BusinessException
        // with BUSINESS_ERROR. No other field is checked.
        if (remarkMobiles != null && remarkMobiles.size() > 5) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "备注手机号最多5个");
        }
    }
}
