/*
 * Carries only code and msg, with no payload for the refund.
 */
package com.syrizo.scrm.system.dto.response;

import lombok.Data;

/**
 * 网校退款接口的返回
 */
@Data
public class NetSchoolRefundOrderResp {

    private int code;

    private String msg;
}
