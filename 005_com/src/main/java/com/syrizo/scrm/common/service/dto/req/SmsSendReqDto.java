/*
 * Serializable merchant id and phone list, with a check that the merchant id is present.
 */
package com.syrizo.scrm.common.service.dto.req;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import lombok.Data;

/**
 * 按手机号统计商户的短信发送情况
 */
@Data
public class SmsSendReqDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long bizId;

    private List<String> phones;

    /**
     * Only bizId is required; phones may be null or empty.
     */
    public void validate() {
        Preconditions.checkArgument(Objects.nonNull(bizId), "商户id不能为空");
    }
}
