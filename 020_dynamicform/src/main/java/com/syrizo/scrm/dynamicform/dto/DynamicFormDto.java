/*
 * Carries a dynamic form's settings: display switches and texts, structure, lead-distribution
 * fields, customer field list and title tags, with validate() checking type, switches and tags.
 */
package com.syrizo.scrm.dynamicform.dto;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.common.enums.DynamicFormType;

import java.util.List;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Data
public class DynamicFormDto {
    private String id;
    private Long bizId;
    private String name;
    private Integer type;
    private Integer formAvatarSwitch;
    private String formAvatar;
    private Integer formDescSwitch;
    private String formDesc;
    private Integer formSubmitSwitch;
    private String formSubmit;
    private List<FormEleDto> formStruct;
    private String form;

    /**
     * 线索分发配置
     */
    private String crmProductLine;

    private String crmProductLineName;

    private Integer allocRule;

    /**
     * 客户字段清单
     */
    private List<CrmFieldDto> crmFieldList;

    private Integer leadsSyncSwitch;

    private Integer fieldUpdateSwitch;

    private List<DynamicTitleTagDto> titleTags;

    /**
     * Each check throws IllegalArgumentException at the first failure, so only one message is
     * reported; name, form texts, crmProductLine, allocRule and crmFieldList are not checked.
     */
    public void validate() {
        Preconditions.checkArgument(type != null, "表单类型不能为空");
        // A non-null code that DynamicFormType.get does not recognise gives null here, which the
        // next check rejects.
        DynamicFormType dynamicFormType = DynamicFormType.get(type);
        Preconditions.checkArgument(dynamicFormType != null, "表单类型参数错误");
        // Null counts as invalid: each switch must be exactly 0 or 1, so 2 or null fails.
        Preconditions.checkArgument(formAvatarSwitch != null && (formAvatarSwitch == 0 || formAvatarSwitch == 1), "表单封面图开关参数不对");
        Preconditions.checkArgument( formDescSwitch != null && (formDescSwitch == 0 || formDescSwitch == 1), "表单说明开关参数不对");
        Preconditions.checkArgument(formSubmitSwitch != null && (formSubmitSwitch == 0 || formSubmitSwitch == 1), "表单提交按钮开关参数不对");
        Preconditions.checkArgument(leadsSyncSwitch != null && (leadsSyncSwitch == 0 || leadsSyncSwitch == 1), "手机线索同步开关参数不对");
        Preconditions.checkArgument(fieldUpdateSwitch != null && (fieldUpdateSwitch == 0 || fieldUpdateSwitch == 1), "客户字段更新开关参数不对");
        // A null or empty tag list passes, and tags with blank titles are skipped, so only titled
        // tags need a type.
        if (CollectionUtils.isNotEmpty(titleTags)) {
            for (DynamicTitleTagDto dto : titleTags) {
                if (StringUtils.isNotBlank(dto.getTitle())) {
                    Preconditions.checkArgument(dto.getType() != null, "选择类型不能为空");
                }
            }
        }
    }
}
