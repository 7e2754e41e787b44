/*
 * Lombok holder pairing a bizId with a net-school user id.
 */
package com.syrizo.scrm.system.dto.request;

import lombok.Data;

/**
 * 网校换取本系统 token 的参数(解密后)
 */
@Data
public class NetSchoolGetTokenReqDto {

    private Long bizId;

    /**
     * 网校用户id
     */
    private Integer userId;
}
