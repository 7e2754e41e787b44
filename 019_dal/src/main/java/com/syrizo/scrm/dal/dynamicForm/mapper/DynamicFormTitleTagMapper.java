package com.syrizo.scrm.dal.dynamicForm.mapper;

import com.syrizo.scrm.dal.dynamicForm.entity.DynamicFormTitleTag;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * Option-to-tag rules of a form, scoped by bizId; deletes are soft.
 */
public interface DynamicFormTitleTagMapper extends Mapper<DynamicFormTitleTag> {

    List<DynamicFormTitleTag> queryTagsByNum(@Param("bizId") Long bizId, @Param("dynamicFormNum") String dynamicFormNum);

    /**
     * nums are the rule rows' own num, not the form num.
     */
    void deleteTagsByNums(@Param("bizId") Long bizId, @Param("nums") Collection<String> nums);

    /**
     * Soft deletes every rule of one form at once.
     */
    void deleteTagsByDynamicNum(@Param("bizId") Long bizId, @Param("dynamicFormNum") String dynamicFormNum);

    /**
     * Tag ids of the rules whose type is the element key and whose title is one of the chosen
     * values; no values give no tags.
     */
    List<String> queryTagsByTypeAndValues(@Param("bizId") Long bizId, @Param("dynamicFormNum") String dynamicFormNum,
            @Param("type") String type, @Param("titles") Collection<String> titles);
}
