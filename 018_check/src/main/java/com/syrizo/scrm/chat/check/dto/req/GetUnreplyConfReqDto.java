/*
 * Request carrying only a sender type, with no validation of its own.
 */
package com.syrizo.scrm.chat.check.dto.req;

import lombok.Data;

@Data
public class GetUnreplyConfReqDto {

    /**
     * 发送人类型
     */
    private Integer senderType;
}
