/*
 * Lombok request holding bizId and mobile. The all-args constructor takes (bizId, mobile) in field
 * order.
 */
package com.syrizo.scrm.system.dto.request;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 解除网校管理员与商户的关系
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UnbindUserBizReqDto {

    private Long bizId;

    private String mobile;
}
