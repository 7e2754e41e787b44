/*
 * Extends tk.mybatis's generic Mapper for DynamicFormTag with a filtered delete, a tag list for
 * one form and type, a batch insert, and a batch delete by id.
 */
package com.syrizo.scrm.dal.dynamicForm.mapper;

import com.syrizo.scrm.dal.dynamicForm.entity.DynamicFormTag;
import com.syrizo.scrm.dal.dynamicForm.entity.DynamicFormTagCriteria;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface DynamicFormTagMapper extends Mapper<DynamicFormTag> {
    int deleteByFilter(DynamicFormTagCriteria criteria);

    List<DynamicFormTag> queryTagList(@Param("bizId") Long bizId,
                                      @Param("dynamicFormNum") String dynamicFormNum,
                                      @Param("type") Integer type);

    void batchInsert(@Param("list") Collection<DynamicFormTag> list);

    /**
     * Removes tags by primary key. The ids are bound as ids for the SQL to iterate.
     */
    void batchDel(@Param("ids") Collection<Long> ids);
}
