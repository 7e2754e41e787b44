/*
 * Request parameters naming a contact and a member; validate rejects the request when either
 * identifier is missing.
 */
package com.syrizo.scrm.wework.contactstage.dto.request;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 联系人通用请求参数
 */
@Data
public class ContactBaseReqDto {
    /**
     * 联系人主键id
     */
    private String contactId;
    /**
     * 成员唯一标识
     */
    private String weworkUserId;

    /**
     * Throws IllegalArgumentException at the first failed check, and isNotBlank treats null, empty
     * and whitespace-only strings all as missing.
     */
    public void validate(){
        Preconditions.checkArgument(StringUtils.isNotBlank(contactId), "联系人Id不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(weworkUserId), "成员唯一标识不能为空");
    }
}
