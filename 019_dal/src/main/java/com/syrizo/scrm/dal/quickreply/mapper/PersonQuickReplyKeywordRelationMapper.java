package com.syrizo.scrm.dal.quickreply.mapper;

import com.syrizo.scrm.dal.quickreply.dto.PersonReplyQueryParams;
import com.syrizo.scrm.dal.quickreply.entity.PersonQuickReplyKeywordRelation;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * Keywords of a member's own quick replies; deletes are soft.
 */
public interface PersonQuickReplyKeywordRelationMapper extends Mapper<PersonQuickReplyKeywordRelation> {

    /**
     * Keyword rows matching params.query, of the user's live replies in params.groupId when set.
     */
    List<PersonQuickReplyKeywordRelation> queryListByCondition(PersonReplyQueryParams params);

    /**
     * Number of replies with a keyword matching params.query.
     */
    int getCountByKeyword(PersonReplyQueryParams params);

    /**
     * Keywords of one reply, matched together with corpId and userId.
     */
    List<PersonQuickReplyKeywordRelation> queryByReplyId(@Param("replyId") Long replyId, @Param("corpId") String corpId,
            @Param("userId") Long userId);

    /**
     * Rows must carry personReplyId, so the reply has to be inserted first to get its id.
     */
    int batchInsert(@Param("list") Collection<PersonQuickReplyKeywordRelation> list);

    /**
     * Deletes every keyword of the reply.
     */
    void updateKeywordByReplyId(@Param("replyId") Long replyId, @Param("corpId") String corpId, @Param("userId") Long userId);

    /**
     * Removes only the listed keywords of one reply. updateKeywordByReplyId clears them all.
     */
    void batchDelete(@Param("replyId") Long replyId, @Param("corpId") String corpId, @Param("userId") Long userId,
            @Param("updateBy") Long updateBy, @Param("keywords") Collection<String> keywords);

    /**
     * Same removal as updateKeywordByReplyId, for several replies in one statement.
     */
    void delByReplyIds(@Param("replyIds") Collection<Long> replyIds, @Param("corpId") String corpId,
            @Param("userId") Long userId, @Param("updateBy") Long updateBy);
}
