package com.syrizo.scrm.app.center.dto.req;

import lombok.Data;

/**
 * 商户申请开通应用
 */
@Data
public class AppAddReviewReqDto {

    /** 应用编号（app.num） */
    private String appId;

    /** 申请说明 */
    private String appInfo;

    /** 联系电话 */
    private String mobile;
}
