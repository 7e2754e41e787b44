/*
 * Carries what an outbound-call seat operation needs for one call member of a merchant: who acts,
 * which employee the member is, the current and new phone, the code and the extension.
 */
package com.syrizo.scrm.call.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 外呼坐席操作的参数：商户下一个外呼成员（call_member）的手机号、验证码与分机号
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CallMemberDto {
    /** call_member 的 id */
    private Long id;

    /**
     * Merchant that owns the call member.
     */
    private Long bizId;

    /** 操作人 */
    private Long userId;

    /** 外呼成员对应的员工 */
    private Long toUserId;

    /** 当前登记的手机号 */
    private String phone;

    /** 修改后的手机号 */
    private String newPhone;

    /** 手机验证码 */
    private String code;

    /** 坐席分机号 */
    private String exten;

    /** 手机号是否已验证 */
    private Integer validate;
}
