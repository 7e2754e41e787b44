package com.syrizo.scrm.app.center.dto.req;

import lombok.Data;

/**
 * 按应用 id 和商户 id 安装应用
 */
@Data
public class AppCenterReqDto {

    /**
     * Numeric app id, unlike the app.num string that other app requests use.
     */
    private Long appId;

    private Long bizId;
}
