package com.syrizo.scrm.external.dto.user;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 小程序免登入请求：企业id及wx.qy.login得到的code
 */
@Data
public class Jscode2sessionReqDto {

    private String corpId;

    private String code;

    /**
     * Throws IllegalArgumentException for a blank corpId first, then for a blank code.
     */
    public void validateParam() {
        Preconditions.checkArgument(StringUtils.isNotBlank(corpId), "corpId不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(code), "code不能为空");
    }
}
