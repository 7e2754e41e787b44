/*
 * Builds a template query response by copying a stored template detail's properties and adding the
 * enum constant resolved from its integer template type.
 */
package com.syrizo.scrm.approval.dto;

import com.syrizo.scrm.dal.approval.entity.FlowTemplateDetail;

import java.util.Objects;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.springframework.beans.BeanUtils;

/**
 * @desc:查询审批模板返回
 **/
@Data
@EqualsAndHashCode(callSuper = false)
@ToString(callSuper = true)
public class TemplateConfigRespDto extends FlowTemplateDetail {

    private FlowTemplateType flowTemplateType;

    public static TemplateConfigRespDto fromEntity(FlowTemplateDetail detail) {
        TemplateConfigRespDto dto = new TemplateConfigRespDto();
        // A null detail yields an empty DTO rather than null, with every field left unset.
        if (Objects.isNull(detail)) {
            return dto;
        }
        BeanUtils.copyProperties(detail, dto);
        Integer templateType = dto.getTemplateType();
        // templateType must be non-null here, since getByValue calls equals on it; an unmatched
        // code leaves flowTemplateType null.
        FlowTemplateType byValue = FlowTemplateType.getByValue(templateType);
        dto.setFlowTemplateType(byValue);
        return dto;
    }
}
