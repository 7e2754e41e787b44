/*
 * Serializable request that sets an approval template. It holds the platform template id, the
 * template type and a flag for whether to fetch the template details again.
 */
package com.syrizo.scrm.approval.dto;

import com.google.common.base.Preconditions;

import java.io.Serializable;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * @desc:设置审批流程模板
 **/
@Data
public class TemplateDetailReq implements Serializable {

    /**
     * 企业微信审批模板id
     */
    private String templateId;

    /**
     * 模板类型 FlowTemplateType
     */
    private Integer templateType;

    /**
     * 模板已存在时是否重新拉取模板信息 YnEnum
     */
    private Integer updateTemplateInfo;

    /**
     * Only templateId is required: null, empty or whitespace ids throw IllegalArgumentException.
     * The type and refresh flag are left unchecked.
     */
    public void validateForSet() {
        Preconditions.checkArgument(StringUtils.isNotBlank(templateId), "流程模板id 不能为空");
    }
}
