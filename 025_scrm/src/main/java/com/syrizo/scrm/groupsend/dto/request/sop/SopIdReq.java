/*
 * Request naming one SOP by its number; validate() throws IllegalArgumentException when sopNum is
 * null, empty or whitespace only.
 */
package com.syrizo.scrm.groupsend.dto.request.sop;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class SopIdReq {

    private String sopNum;

    /**
     * 参数校验
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(sopNum), "sopNum不能为空");
    }
}
