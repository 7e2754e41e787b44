/*
 * Carries the CategoryDto entries to add. validate() uses CollectionUtils.isNotEmpty, so it
 * rejects both a null list and an empty one.
 */
package com.syrizo.scrm.applet.dto.req.setting;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.applet.dto.dto.CategoryDto;

import java.util.List;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 新增小程序商城分类
 */
@Data
public class AddCategoryReq {
    private List<CategoryDto> data;

    public void validate() {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(data), "data不能为空");
    }
}
