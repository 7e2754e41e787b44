/*
 * Pairs an original follow-up user with one contact. validateParams throws
 * IllegalArgumentException if either ID is blank.
 */
package com.syrizo.scrm.tranfer.dto.request;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class TransferListReqDto {

    private String weworkUserId;

    private String weworkContactId;

    public void validateParams() {
        Preconditions.checkArgument(StringUtils.isNotBlank(weworkUserId),"原跟进成员不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(weworkContactId),"客户不能为空");
    }
}
