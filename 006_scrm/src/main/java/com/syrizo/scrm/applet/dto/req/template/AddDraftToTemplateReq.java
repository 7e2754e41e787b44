/*
 * Request naming a draft to add to a template; templateType is optional here.
 */
package com.syrizo.scrm.applet.dto.req.template;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class AddDraftToTemplateReq {

    private String draftId;
    /**
     * 模板类型
     */
    private Integer templateType;

    /**
     * Throws IllegalArgumentException when draftId is null, empty or whitespace-only.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNoneBlank(draftId), "draftId不能为空");
    }

}
