/*
 * Holds a client's form submission: a form access record id and its submitted entries, checked by
 * validate().
 */
package com.syrizo.scrm.dynamicform.dto;

import com.google.common.base.Preconditions;

import java.util.List;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Data
public class ClientSubmitDto {
    /**
     * 表单访问记录id
     */
    private String id;

    /**
     * 表单提交记录
     */
    private List<SubmitDataDto> submitList;

    /**
     * Throws IllegalArgumentException at the first failure, so a blank id is reported before an
     * empty list.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "表单访问记录id不能为空");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(submitList), "表单提交记录不能为空");
    }
}
