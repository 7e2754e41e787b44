/*
 * Adds an open flag, config JSON and review text to the AppReviewBaseDto fields.
 */
package com.syrizo.scrm.app.center.dto.req;

import com.google.common.base.Preconditions;

import java.util.Objects;

import lombok.Data;

@Data
public class AppReviewReqDto extends AppReviewBaseDto {

    private Integer isOpen;

    private String configJson;

    private String reviewDesc;

    /**
     * Only isOpen is required; null throws IllegalArgumentException, and other fields may stay
     * null.
     */
    public void validate() {
        Preconditions.checkArgument(Objects.nonNull(isOpen), "审核状态不能为空");
    }
}
