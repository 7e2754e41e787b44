/*
 * MyBatis mapper for UserRelation rows: inherits generic CRUD from the tk.mybatis Mapper and adds
 * lookups and deletes scoped by bizId and primary user id, a criteria delete and a list insert.
 */
package com.syrizo.scrm.dal.permission.mapper;

import com.syrizo.scrm.dal.permission.entity.UserRelation;
import com.syrizo.scrm.dal.permission.entity.UserRelationCriteria;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface UserRelationMapper extends Mapper<UserRelation> {
    /**
     * Returns the affected row count.
     */
    int deleteByFilter(UserRelationCriteria criteria);

    List<UserRelation> selectByPrimaryUserId(@Param("bizId") Long bizId, @Param("primaryUserId") Long primaryUserId);

    /**
     * Raw-typed collection of primary user ids, bound under the name primaryUserIds.
     */
    List<UserRelation> selectByPrimaryUserIds(@Param("bizId") Long bizId, @Param("primaryUserIds") Collection primaryUserIds);

    void deleteByPrimaryUserId(@Param("bizId") Long bizId, @Param("primaryUserId") Long primaryUserId);
    
    void batchInsert(@Param("userRelations") List<UserRelation> userRelations);
}
