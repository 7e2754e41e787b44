/*
 * Serializable request for a member's contact-me QR code, with a check that all three fields are
 * present.
 */
package com.syrizo.scrm.common.service.dto.req.qrcode;

import com.google.common.base.Preconditions;

import java.io.Serializable;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 同步生成成员联系我二维码
 */
@Data
public class GenQrcodeReq implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 成员编号
     */
    private String weworkUserNum;

    /**
     * 自定义附加信息
     */
    private String state;

    /**
     * 1 加好友自动通过
     */
    private Integer autoPass;

    /**
     * autoPass only has to be non-null, so values other than 1 also pass; blank strings fail like
     * nulls.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(weworkUserNum), "weworkUserNum不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(state), "state不能为空");
        Preconditions.checkArgument(autoPass != null, "autoPass不能为空");
    }
}
