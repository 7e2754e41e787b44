/*
 * MyBatis mapper for links between corp replies and the personal copies a member saved from them.
 * It queries by corp reply num within corpId and userId.
 */
package com.syrizo.scrm.dal.quickreply.mapper;

import com.syrizo.scrm.dal.quickreply.entity.QuickReplyRelation;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * Links of a member's private replies to the corp replies they were saved from.
 */
public interface QuickReplyRelationMapper extends Mapper<QuickReplyRelation> {

    /**
     * The Java parameter is corpReplyNums, but the SQL binds it under the name nums.
     */
    List<QuickReplyRelation> getRelationsByUserIdAndNums(@Param("nums") Collection<String> corpReplyNums,
            @Param("userId") Long userId, @Param("corpId") String corpId);

    boolean checkCorpReplyNumExist(@Param("corpId") String corpId, @Param("userId") Long userId,
            @Param("corpReplyNum") String corpReplyNum);

    /**
     * Returns a list, so one corp reply can map to several personal reply nums for the same user.
     */
    List<String> queryPersonNumsByCorpNum(@Param("corpId") String corpId, @Param("userId") Long userId,
            @Param("corpReplyNum") String corpReplyNum);

    /**
     * Works on a single corp reply num, removing that user's links for it and recording updateBy.
     */
    void delByCorpReplyNum(@Param("corpId") String corpId, @Param("userId") Long userId, @Param("updateBy") Long updateBy,
            @Param("corpReplyNum") String corpReplyNum);
}
