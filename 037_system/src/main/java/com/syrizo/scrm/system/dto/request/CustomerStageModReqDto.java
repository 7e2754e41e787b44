/*
 * Holds a customer stage with its reasons. validate() enforces the field rules with Guava
 * Preconditions and throws IllegalArgumentException at the first rule broken; id and reasons are
 * never checked.
 */
package com.syrizo.scrm.system.dto.request;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.system.dto.response.CustomerStageReasonDto;

import java.util.List;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class CustomerStageModReqDto {

    private Long id;

    /**
     * 阶段类型，只能是1或2
     */
    private Integer type;

    /**
     * 阶段值
     */
    private String stageValue;

    /**
     * 阶段定义
     */
    private String stageName;

    /**
     * 排序
     */
    private Integer order;

    /** 可编辑字段定义，只能是0或1 */
    private Integer unableMod;

    private List<CustomerStageReasonDto> reasons;

    public void validate() {
        // The null check must come first, because type == 1 unboxes the Integer and would throw
        // NullPointerException on null.
        Preconditions.checkArgument(Objects.nonNull(type), "阶段类型不能为空");
        Preconditions.checkArgument(type == 1 || type == 2, "阶段类型只能是1和2");
        // stageValue is optional, so it is length-checked only when present, and an empty string
        // passes.
        if (Objects.nonNull(stageValue)) {
            Preconditions.checkArgument(stageValue.length() <= 100, "阶段名长度不能大于100");
        }
        Preconditions.checkArgument(StringUtils.isNotBlank(stageName), "阶段定义不能为空");
        // Length is counted in UTF-16 chars, so 100 Chinese characters pass.
        Preconditions.checkArgument(stageName.length() <= 100, "阶段定义长度不能大于100");
        Preconditions.checkArgument(Objects.nonNull(order), "排序字段不能为空");
        // This is checked first because comparing a null Integer with 0 would throw
        // NullPointerException.
        Preconditions.checkArgument(Objects.nonNull(unableMod), "可编辑字段定义不能为空");
        Preconditions.checkArgument(unableMod == 0 || unableMod == 1, "可编辑字段只能是0和1");
    }
}
