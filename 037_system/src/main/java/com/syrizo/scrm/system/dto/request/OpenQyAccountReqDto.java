/*
 * Request holding the user ids whose accounts are to be opened.
 */
package com.syrizo.scrm.system.dto.request;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Objects;

import lombok.Data;

@Data
public class OpenQyAccountReqDto {

    /**
     * 开通账号的用户id, 未列出的关闭
     */
    private List<Long> ids;

    public void validate() {
        // Only null is rejected; an empty list passes validation.
        Preconditions.checkArgument(Objects.nonNull(ids), "用户不能为空");
    }
}
