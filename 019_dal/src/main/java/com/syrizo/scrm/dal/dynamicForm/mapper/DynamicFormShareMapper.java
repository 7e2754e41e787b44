/*
 * Extends tk.mybatis's generic Mapper for DynamicFormShare with queries scoped by bizId and form
 * number. They return one share for a user, a map from String to Long user ids, and a count and
 * page of shares filtered by name.
 */
package com.syrizo.scrm.dal.dynamicForm.mapper;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.dynamicForm.entity.DynamicFormShare;
import com.syrizo.scrm.dal.dynamicForm.entity.DynamicFormShareCriteria;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface DynamicFormShareMapper extends Mapper<DynamicFormShare> {
    int deleteByFilter(DynamicFormShareCriteria criteria);

    /**
     * Looks up a share by two separate user identifiers, userId and weworkUserNum, and returns a
     * single DynamicFormShare.
     */
    DynamicFormShare queryShare(@Param("bizId") Long bizId, @Param("dynamicFormNum") String dynamicFormNum,
            @Param("userId") Long userId, @Param("weworkUserNum") String weworkUserNum);

    @MapF2F
    Map<String, Long> queryShareUserIdMap(@Param("bizId") Long bizId,
            @Param("dynamicFormNum") String dynamicFormNum);

    /**
     * This count and queryShareList use the same name filter, so pass the same name to both to
     * keep paging totals consistent.
     */
    int queryShareCount(@Param("bizId") Long bizId,
            @Param("dynamicFormNum") String dynamicFormNum, @Param("name") String name);

    List<DynamicFormShare> queryShareList(@Param("bizId") Long bizId,
            @Param("dynamicFormNum") String dynamicFormNum, @Param("name") String name, @Param("pageDto") PageDto pageDto);
}
