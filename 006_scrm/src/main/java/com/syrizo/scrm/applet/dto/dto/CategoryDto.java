/*
 * Carries a mini-program category with its certificates and ordering fields; Lombok generates the
 * accessors, equals, hashCode and toString.
 */
package com.syrizo.scrm.applet.dto.dto;

import com.google.common.base.Preconditions;

import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.dto.category.CerticateItem;

import java.util.List;

import lombok.Data;

@Data
public class CategoryDto {
    private String categoryName;
    private List<CerticateItem> certicates;
    private Integer first;
    private Integer level;
    private String pCategoryId;
    private Integer second;
    private Integer sort;

    /**
     * Only first and second are required, checked in that order. A null value raises
     * IllegalArgumentException with the given message.
     */
    public void validate() {
        Preconditions.checkArgument(first != null, "first不能为空");
        Preconditions.checkArgument(second != null, "second不能为空");
    }
}
