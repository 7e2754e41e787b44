package com.syrizo.scrm.dynamicform.dto;

import cn.mirevo.ad.common.dto.IdAndNameDto;

import java.util.List;

import lombok.Data;

/**
 * 表单元素选项与标签的映射：type为表单元素key，title为选项值，选中该选项的客户打上tags
 */
@Data
public class DynamicTitleTagDto {
    /**
     * For multi-select this is compared with one comma-separated part of val.
     */
    private String title;
    private String type;
    private List<IdAndNameDto> tags;
}
