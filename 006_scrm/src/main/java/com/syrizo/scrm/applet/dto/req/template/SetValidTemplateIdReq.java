/*
 * Carries the template id to store; validate() rejects blank values before
 * AppletDraftTemplateServiceImpl writes the id.
 */
package com.syrizo.scrm.applet.dto.req.template;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class SetValidTemplateIdReq {
    /**
     * 审核通过的模板id
     */
    private String templateId;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(templateId), "templateId不能为空");
    }
}
