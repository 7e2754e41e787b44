/*
 * Extends tk.mybatis's generic Mapper for DynamicForm with a filtered delete, a count and list
 * pair driven by QueryFormListDto, a status update scoped by bizId, and a count of forms in a
 * group.
 */
package com.syrizo.scrm.dal.dynamicForm.mapper;

import com.syrizo.scrm.dal.dynamicForm.dto.DynamicFormListDto;
import com.syrizo.scrm.dal.dynamicForm.dto.QueryFormListDto;
import com.syrizo.scrm.dal.dynamicForm.entity.DynamicForm;
import com.syrizo.scrm.dal.dynamicForm.entity.DynamicFormCriteria;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface DynamicFormMapper extends Mapper<DynamicForm> {
    int deleteByFilter(DynamicFormCriteria criteria);

    /**
     * Give queryListCount and queryList the same QueryFormListDto so that the total matches the
     * rows listed.
     */
    int queryListCount(QueryFormListDto params);

    List<DynamicFormListDto> queryList(QueryFormListDto params);

    void updateFormStatus(@Param("bizId") Long bizId);

    int queryFormCountByGroup(@Param("bizId") Long bizId, @Param("groupNum") String groupNum);
}
