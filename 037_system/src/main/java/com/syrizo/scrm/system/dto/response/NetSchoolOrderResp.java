/*
 * Only code and msg come back; the reply has no data payload.
 */
package com.syrizo.scrm.system.dto.response;

import lombok.Data;

/**
 * 网校新建订单接口的返回
 */
@Data
public class NetSchoolOrderResp {

    private int code;

    private String msg;
}
