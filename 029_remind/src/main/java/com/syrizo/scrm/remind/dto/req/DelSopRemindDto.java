/*
 * Identifies SOP reminders to delete; validate requires sopId and sets a null sopContentId or
 * sopTemplateId to 0, so later code sees no nulls there.
 */
package com.syrizo.scrm.remind.dto.req;

import com.google.common.base.Preconditions;

import java.util.Optional;

import lombok.Data;

@Data
public class DelSopRemindDto {

    private Long sopId;

    private Long sopContentId;

    private Long sopTemplateId;

    public void validate() {
        Preconditions.checkArgument(sopId != null, "sopId不能为空");
        this.sopContentId = Optional.ofNullable(sopContentId).orElse(0L);
        this.sopTemplateId = Optional.ofNullable(sopTemplateId).orElse(0L);
    }
}
