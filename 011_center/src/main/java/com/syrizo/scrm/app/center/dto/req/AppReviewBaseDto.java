package com.syrizo.scrm.app.center.dto.req;

import lombok.Data;

/**
 * 一条应用审核
 */
@Data
public class AppReviewBaseDto {

    /** 审核编号（app_review.num） */
    private String id;
}
