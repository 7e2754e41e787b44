/*
 * Returns only the overall registration status and its failure reason.
 */
package com.syrizo.scrm.applet.dto.resp;

import lombok.Data;

@Data
public class FastRegisterResp {

    /**
     * 整体注册状态
     */
    private Integer registerStatus;

    /**
     * 注册失败原因
     */
    private String registerReason;
}
