/*
 * Serializable result of generating a member's contact QR code: the member number, config id, QR
 * link and a state string.
 */
package com.syrizo.scrm.common.service.dto.resp.qrcode;

import java.io.Serializable;

import lombok.Data;

/**
 * 生成的成员联系我二维码
 */
@Data
public class GenQrcodeResp implements Serializable {

    private static final long serialVersionUID = 1L;

    private String weworkUserNum;

    /**
     * 联系我的 config_id
     */
    private String configId;

    /**
     * 二维码链接
     */
    private String qrCode;

    private String state;
}
