/*
 * Detail view of one app review: applicant corp, apply time, apply note, phone, and the app's code
 * and name.
 */
package com.syrizo.scrm.app.center.dto.resp;

import java.util.Date;

import lombok.Data;

/**
 * 应用审核详情
 */
@Data
public class AppReviewInfoRespDto {

    private String id;

    private String corpName;

    private Date applyTime;

    private String applyInfo;

    private String mobile;

    private String code;

    private String appName;
}
