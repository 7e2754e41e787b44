/*
 * Lombok request carrying bizId, user id and partner id.
 */
package com.syrizo.scrm.system.dto.request;

import lombok.Data;

/**
 * 获取网校登录 token
 */
@Data
public class NetSchoolTokenReqDto {

    private Long bizId;

    /**
     * 网校用户id
     */
    private Integer userId;

    /**
     * 网校对接ID
     */
    private String partnerId;
}
