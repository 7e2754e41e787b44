/*
 * MyBatis mapper for WeworkTagGroup rows on top of the tk.mybatis generic CRUD. Methods are keyed
 * by corpId, some also by bizId, and take group ids or names to read, rename or delete groups.
 */
package com.syrizo.scrm.dal.weworkTag.mapper;

import com.syrizo.scrm.dal.weworkTag.entity.WeworkTagGroup;
import com.syrizo.scrm.dal.weworkTag.entity.WeworkTagGroupCriteria;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface WeworkTagGroupMapper extends Mapper<WeworkTagGroup> {
    int deleteByFilter(WeworkTagGroupCriteria criteria);
    /**
     * Returns int, while delTagGroup returns void, so only this bulk method gives callers a count.
     */
    int batchInsert(@Param("list") Collection<WeworkTagGroup> list);
    List<WeworkTagGroup> queryTagGroupList(@Param("corpId") String corpId);

    void updateWeworkTagGroup(@Param("bizId") Long bizId, @Param("corpId") String corpId, @Param("groupId") String groupId, @Param("name") String name, @Param("updateBy") Long updateBy);

    void delTagGroup(@Param("bizId") Long bizId, @Param("corpId") String corpId, @Param("groupIds") Collection<String> groupIds, @Param("updateBy") Long updateBy);


    int logicDeleteByGroupId(@Param("corpId") String corpId, @Param("groupId") String groupId, @Param("updateBy") Long updateBy);

    /**
     * Single-object return: MyBatis yields null when no row matches and raises an error if more
     * than one does.
     */
    WeworkTagGroup queryTagGroupByGroupId(@Param("corpId") String corpId, @Param("groupId") String groupId);

    /**
     * Primitive int return, so the statement must produce a value; a null result fails when
     * MyBatis unboxes it.
     */
    int queryGroupNameCount(@Param("corpId") String corpId, @Param("groupName") String groupName);

    int batchSuiteDeauth(@Param("corpId") String corpId);

    List<WeworkTagGroup> queryTagGroups(@Param("corpId") String corpId, @Param("groupIds") Collection<String> groupIds);

    /**
     * String return: null when nothing matches, and an error if the statement returns several
     * rows.
     */
    String queryGroupIdByBizIdAndGroupName(@Param("bizId") Long bizId, @Param("groupName") String groupName);
}
