/*
 * Adds custom common_group queries to the generic CRUD of tk.mybatis's Mapper. Every custom query
 * is scoped by bizId, and all but the fkKey lookup are also scoped by type.
 */
package com.syrizo.scrm.dal.group.mapper;

import com.syrizo.scrm.dal.group.entity.CommonGroup;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface CommonGroupMapper extends Mapper<CommonGroup> {
    int queryGroupNameCount(@Param("bizId") Long bizId, @Param("type") String type, @Param("name") String name);
    /**
     * Returns a boxed Integer, so callers must be ready for null.
     */
    Integer queryMaxOrder(@Param("bizId") Long bizId, @Param("type") String type);
    List<CommonGroup> queryList(@Param("bizId") Long bizId, @Param("type") String type, @Param("name") String name);
    CommonGroup selectByTypeAndName(@Param("bizId") Long bizId, @Param("type") String type, @Param("name") String name);
    CommonGroup queryGroupByFk(@Param("bizId") Long bizId, @Param("fkKey") String fkKey);
}
