package com.syrizo.scrm.sop.dto.req;

import com.google.common.base.Preconditions;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.StringUtils;

/**
 * SOP 模板编辑: 带上模板编号的完整模板(次数及任务全量提交)
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class SopTemplateModReqDto extends SopTemplateAddReqDto {

    /** 模板编号 */
    private String id;

    /**
     * Needs the template number, then checks the template as on add.
     */
    public void checkParams() {
        // The id is checked first, so a missing id fails before any of the inherited template
        // checks run.
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "模板id不能为空");
        validateParams();
    }
}
