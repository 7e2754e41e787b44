/*
 * Request to add a template, made of a name and a list of times entries, which validateParams
 * checks as a whole before use.
 */
package com.syrizo.scrm.sop.dto.req;

import com.google.common.base.Preconditions;

import java.util.List;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Data
public class SopTemplateAddReqDto {

    //模板名称
    private String templateName;

    private List<TemplateTimesDto> templateTimes;

    /**
     * Checks run in order: the name, then that the list is non-empty, then each entry's own
     * validateParams. The first failure throws IllegalArgumentException and stops the rest.
     */
    public void validateParams() {
        Preconditions.checkArgument(StringUtils.isNotBlank(templateName), "模板名称不能为空");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(templateTimes), "模板次数不能为空");
        templateTimes.forEach(TemplateTimesDto::validateParams);
    }
}
