/*
 * MyBatis mapper for a member's own quick replies. Lookups by id, by num, deletion and the content
 * check all take userId and corpId explicitly. The two condition queries read them from
 * PersonReplyQueryParams, and insertReply takes them from the row itself.
 */
package com.syrizo.scrm.dal.quickreply.mapper;

import com.syrizo.scrm.dal.quickreply.dto.PersonReplyQueryParams;
import com.syrizo.scrm.dal.quickreply.entity.PersonQuickReply;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * A member's own quick replies, scoped by user and corp.
 */
public interface PersonQuickReplyMapper extends Mapper<PersonQuickReply> {

    /**
     * Pages by params.offset and limit, and getCountByCondition takes the same params object for
     * the total. Reusing one instance keeps the filters identical between the page and the count.
     */
    List<PersonQuickReply> queryListByCondition(PersonReplyQueryParams params);

    int getCountByCondition(PersonReplyQueryParams params);

    /**
     * Takes userId and corpId as well as ids, so ids alone are not enough to read another member's
     * rows through this method.
     */
    List<PersonQuickReply> getListByIds(@Param("ids") Collection<Long> ids, @Param("userId") Long userId,
            @Param("corpId") String corpId);

    boolean checkContentIsExist(@Param("content") String content, @Param("groupId") Long groupId,
            @Param("userId") Long userId, @Param("corpId") String corpId);

    /**
     * Fills the generated id.
     */
    int insertReply(PersonQuickReply reply);

    PersonQuickReply queryByNum(@Param("num") String num, @Param("userId") Long userId, @Param("corpId") String corpId);

    /**
     * Returns a list, so a caller can compare its size with nums to spot nums that matched
     * nothing.
     */
    List<PersonQuickReply> queryByNums(@Param("nums") Collection<String> nums, @Param("userId") Long userId,
            @Param("corpId") String corpId);

    /**
     * Takes a collection of nums despite the singular name. It returns void, so the number of rows
     * affected is not reported.
     */
    void delByNum(@Param("nums") Collection<String> nums, @Param("userId") Long userId, @Param("corpId") String corpId,
            @Param("updateBy") Long updateBy);
}
