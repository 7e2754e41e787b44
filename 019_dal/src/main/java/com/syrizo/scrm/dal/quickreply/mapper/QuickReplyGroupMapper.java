/*
 * MyBatis mapper for corp quick reply groups. Reads, updates and deletes address a group by num
 * within bizId rather than by numeric id or corpId.
 */
package com.syrizo.scrm.dal.quickreply.mapper;

import com.syrizo.scrm.dal.quickreply.entity.QuickReplyGroup;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * Corp quick reply groups, scoped by bizId and looked up by num.
 */
public interface QuickReplyGroupMapper extends Mapper<QuickReplyGroup> {

    List<QuickReplyGroup> allGroupList(@Param("bizId") Long bizId);

    /**
     * Returns a list for a name filter, so the caller decides what several matches mean.
     */
    List<QuickReplyGroup> groupListByGroupName(@Param("groupName") String groupName, @Param("bizId") Long bizId);

    /**
     * Despite its name, this takes a num and returns a single group.
     */
    QuickReplyGroup groupListById(@Param("num") String num, @Param("bizId") Long bizId);

    /**
     * Changes only the name and visibleType, and takes no updateBy, unlike deleteGroup.
     */
    void updateGroup(@Param("num") String num, @Param("groupName") String groupName, @Param("visibleType") Integer visibleType,
            @Param("bizId") Long bizId);

    void deleteGroup(@Param("num") String num, @Param("updateBy") Long updateBy, @Param("bizId") Long bizId);
}
