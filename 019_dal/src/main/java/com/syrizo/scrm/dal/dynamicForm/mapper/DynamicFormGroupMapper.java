/*
 * Extends tk.mybatis's generic Mapper for DynamicFormGroup with queries scoped by bizId: a count
 * of groups with a given name, a list filtered by name, and a batch lookup from group numbers to
 * names.
 */
package com.syrizo.scrm.dal.dynamicForm.mapper;

import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.dynamicForm.entity.DynamicFormGroup;
import com.syrizo.scrm.dal.dynamicForm.entity.DynamicFormGroupCriteria;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface DynamicFormGroupMapper extends Mapper<DynamicFormGroup> {
    int deleteByFilter(DynamicFormGroupCriteria criteria);

    /**
     * Returns an int count for a group name within one business.
     */
    int queryGroupNameCount(@Param("bizId") Long bizId, @Param("groupName") String groupName);
    List<DynamicFormGroup> queryList(
            @Param("bizId") Long bizId,
            @Param("name") String name);

    @MapF2F
    Map<String, String> queryGroupNameMap(@Param("bizId") Long bizId, @Param("groupNums") Collection<String> groupNums);
}
