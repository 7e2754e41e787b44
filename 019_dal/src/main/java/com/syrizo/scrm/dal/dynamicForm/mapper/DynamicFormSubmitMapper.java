/*
 * Extends tk.mybatis's generic Mapper for DynamicFormSubmit with a filtered delete, a batch
 * insert, and lookups by access log number or form number within a business.
 */
package com.syrizo.scrm.dal.dynamicForm.mapper;

import com.syrizo.scrm.dal.dynamicForm.entity.DynamicFormSubmit;
import com.syrizo.scrm.dal.dynamicForm.entity.DynamicFormSubmitCriteria;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface DynamicFormSubmitMapper extends Mapper<DynamicFormSubmit> {
    int deleteByFilter(DynamicFormSubmitCriteria criteria);

    List<DynamicFormSubmit> querySubmitByAccessNum(
            @Param("bizId") Long bizId,
            @Param("accessLogNum") String accessLogNum);

    /**
     * Inserts the whole collection in one call, and the SQL sees it bound under the name list.
     */
    void batchInsert(@Param("list") Collection<DynamicFormSubmit> list);

    List<DynamicFormSubmit> querySubmitByFormNum(
            @Param("bizId") Long bizId,
            @Param("dynamicFormNum") String dynamicFormNum
    );
}
