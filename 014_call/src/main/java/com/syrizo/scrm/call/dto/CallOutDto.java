/*
 * Holds the inputs for placing one outbound call, from caller to callee, with its mode.
 */
package com.syrizo.scrm.call.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 发起一次外呼的参数
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CallOutDto {
    /**
     * Merchant whose partner account places the call.
     */
    private Long bizId;

    /** 主叫员工 */
    private Long userId;

    /** 主叫员工的手机号 */
    private String userPhone;

    /** 被叫手机号 */
    private String phone;

    /** 外呼模式，ApiTypeEnum 的 name */
    private String callType;

    /** 坐席会话 id（非双呼模式必填） */
    private String sessionId;
}
