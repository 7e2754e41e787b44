/*
 * Carries just a member id and a contact id, with Lombok-generated accessors; validateParams
 * rejects either id when it is blank.
 */
package com.syrizo.scrm.follow.record.dto;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 跟进记录请求dto
 * </p>
 *
 */
@Data
public class FollowRecordReqDto {

    /**
     * 成员唯一标识
     */
    private String weworkUserId;

    /**
     * 客户id
     */
    private String weworkContactId;

    /**
     * 参数验证
     */
    public void validateParams() {
        // The member id is checked first, so when both ids are blank only its message is raised.
        Preconditions.checkArgument(StringUtils.isNotBlank(weworkUserId),
                "\u6210\u5458\u552f\u4e00\u6807\u8bc6\u4e0d\u80fd\u4e3a\u7a7a");
        // The same blank rule as the member id applies: null, empty and whitespace-only values all
        // throw IllegalArgumentException.
        Preconditions.checkArgument(StringUtils.isNotBlank(weworkContactId), "\u5ba2\u6237id\u4e0d\u80fd\u4e3a\u7a7a");
    }
}
