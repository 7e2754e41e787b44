/*
 * Lombok request holder carrying a single mobile number.
 */
package com.syrizo.scrm.system.dto.request;

import lombok.Data;

@Data
public class ConversationArchiveApplyReqDto {

    /**
     * 手机号
     */
    private String mobile;
}
