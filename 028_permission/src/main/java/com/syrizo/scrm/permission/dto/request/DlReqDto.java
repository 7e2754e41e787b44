/*
 * Request carrying only an enterprise id, which validateParams must confirm before the request is
 * used.
 */
package com.syrizo.scrm.permission.dto.request;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class DlReqDto {

    /**
     * 企业id
     */
    private String corpId;

    /**
     * 参数校验
     */
    public void validateParams(){
        // A null, empty or whitespace-only corpId makes Preconditions throw
        // IllegalArgumentException with this message.
        Preconditions.checkArgument(StringUtils.isNotBlank(this.corpId), "企业id不能为空");
    }
}
