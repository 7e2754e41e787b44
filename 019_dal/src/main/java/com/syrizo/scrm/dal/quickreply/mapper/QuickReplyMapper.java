/*
 * MyBatis mapper for corp quick replies, scoped by bizId. List, count and id lookups take a set of
 * group nums as a filter. Updates, deletes and moves address replies by num and record both
 * updateBy and the updater string.
 */
package com.syrizo.scrm.dal.quickreply.mapper;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.dal.quickreply.dto.QuickReplyModDto;
import com.syrizo.scrm.dal.quickreply.entity.QuickReply;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * Corp quick replies, scoped by bizId; groupIds are group nums and an empty set matches nothing.
 */
public interface QuickReplyMapper extends Mapper<QuickReply> {

    List<QuickReply> getReplyListByIds(@Param("ids") Collection<Long> ids, @Param("bizId") Long bizId,
            @Param("groupIds") Collection<String> groupIds);

    /**
     * Shares bizId and groupIds with getCountByReplyList, so a page and its total stay consistent
     * when both get the same set; pageDto supplies the paging.
     */
    List<QuickReply> getReplyList(@Param("pageDto") PageDto pageDto, @Param("bizId") Long bizId,
            @Param("groupIds") Collection<String> groupIds);

    Integer getCountByReplyList(@Param("bizId") Long bizId, @Param("groupIds") Collection<String> groupIds);

    /**
     * Finds the row by the dto's num and bizId, as its class doc states, so both must be set.
     */
    void updateQuickReply(QuickReplyModDto modDto);

    /**
     * Despite its name, this returns the whole QuickReply row for the num, not just its id.
     */
    QuickReply getIdByNum(@Param("num") String num, @Param("bizId") Long bizId);

    void delQuickReply(@Param("nums") Collection<String> nums, @Param("updateBy") Long updateBy,
            @Param("updater") String updater, @Param("bizId") Long bizId);

    /**
     * Ids of the replies with these nums, deleted ones included.
     */
    List<Long> getReplyListByNums(@Param("nums") Collection<String> nums, @Param("bizId") Long bizId);

    /**
     * groupId is the target group num string, the same kind of value held in
     * QuickReply.quickReplyGroupId.
     */
    void mvGroup(@Param("nums") Collection<String> nums, @Param("groupId") String groupId, @Param("updateBy") Long updateBy,
            @Param("updater") String updater, @Param("bizId") Long bizId);

    /**
     * Returns full reply rows for the group, not only their nums.
     */
    List<QuickReply> getNumsByGroupId(@Param("groupId") String groupId, @Param("bizId") Long bizId);
}
