/*
 * One row of the app review list. It carries the review status with its description, the reviewer,
 * review time and note, plus apply time, app code and name, and corp and business ids.
 */
package com.syrizo.scrm.app.center.dto.resp;

import java.util.Date;

import lombok.Data;

/**
 * 应用审核列表的一行
 */
@Data
public class AppReviewRespDto {

    private String id;

    private String corpName;

    private Integer status;

    private String statusDesc;

    /** 审核人 */
    private String userName;

    private Date reviewTime;

    private String reviewDesc;

    private Date applyTime;

    private String code;

    private String appName;

    private String corpId;

    private Long bizId;
}
