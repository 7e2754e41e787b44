/*
 * Carries an access token for a corpId with its expiry, error fields and updating user;
 * validateForFresh checks the two required strings.
 */
package com.syrizo.scrm.common.service.dto.req;

import com.google.common.base.Preconditions;

import java.io.Serializable;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class ScrmRefreshTokenReq implements Serializable {
    private static final long serialVersionUID = 5287194172152207601L;

    private String corpId; //工作组织id
    private String accessToken;
    private Long expires;

    private Integer errCode;
    private String errMsg;
    private Long updateUserId;

    /**
     * Only corpId and accessToken are checked; expires and the error fields may stay null.
     */
    public void validateForFresh() {
        Preconditions.checkArgument(StringUtils.isNotBlank(corpId), "corpId 不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(accessToken), "accessToken 不能为空");
    }
}
