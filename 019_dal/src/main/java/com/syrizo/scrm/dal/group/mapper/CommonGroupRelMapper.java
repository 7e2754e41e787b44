/*
 * Adds custom common_group_rel queries to tk.mybatis's generic Mapper. Each query except
 * batchInsert takes bizId, and rows are addressed by fkKey or groupNum rather than by id.
 */
package com.syrizo.scrm.dal.group.mapper;

import com.syrizo.scrm.dal.group.entity.CommonGroupRel;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface CommonGroupRelMapper extends Mapper<CommonGroupRel> {
    int batchInsert(@Param("list") List<CommonGroupRel> list);
    CommonGroupRel queryGroupByFk(@Param("bizId") Long bizId, @Param("fkKey") String fkKey);
    int queryGroupRelCount(@Param("bizId") Long bizId, @Param("groupNum") String groupNum);
    /**
     * Moves the relation rows of all given fkKeys to groupNum and records updateBy; returns how
     * many rows changed.
     */
    int updateGroup(@Param("bizId") Long bizId, @Param("groupNum") String groupNum, @Param("updateBy") Long updateBy, @Param("fkKeys") Collection<String> fkKeys);
    List<String> queryByFkIds(@Param("bizId") Long bizId, @Param("fkKeys") Collection<String> fkKeys);
    int delRelByFk(@Param("bizId") Long bizId, @Param("fkKey") String fkKey);
}
