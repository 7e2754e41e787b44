/*
 * Serializable Lombok holder of per-phone SMS figures: total sent, success and failure counts, and
 * the id and time of the latest message.
 */
package com.syrizo.scrm.common.service.dto.resp;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

@Data
public class SmsCountRespDto implements Serializable {
    /**
     * Fixed so that adding or changing fields does not alter the computed version and break
     * reading of earlier serialized data.
     */
    private static final long serialVersionUID = -5397257872563646010L;

    /**
     * 手机号
     */
    private String phone;
    /**
     * 发送总数
     */
    private Integer smsCount;
    /**
     * 发送成功的总数
     */
    private Integer smsSuccessCount;
    /**
     * 发送失败的总数
     */
    private Integer smsFailCount;
    /**
     * 最近一条短信的记录ID
     */
    private String latestSmsId;
    /**
     * 最近发送短信的时间
     */
    private Date latestSmsTime;
}
