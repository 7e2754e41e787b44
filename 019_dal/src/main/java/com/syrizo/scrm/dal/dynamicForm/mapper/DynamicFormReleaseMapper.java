/*
 * Extends tk.mybatis's generic Mapper for DynamicFormRelease with a filtered delete and a
 * single-row lookup by business and form number.
 */
package com.syrizo.scrm.dal.dynamicForm.mapper;

import com.syrizo.scrm.dal.dynamicForm.entity.DynamicFormRelease;
import com.syrizo.scrm.dal.dynamicForm.entity.DynamicFormReleaseCriteria;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface DynamicFormReleaseMapper extends Mapper<DynamicFormRelease> {
    int deleteByFilter(DynamicFormReleaseCriteria criteria);

    DynamicFormRelease queryByDynamicFormNum(@Param("bizId") Long bizId, @Param("dynamicFormNum") String dynamicFormNum);
}
