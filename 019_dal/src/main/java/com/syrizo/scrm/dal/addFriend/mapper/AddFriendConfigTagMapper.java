/*
 * Declares MyBatis statements for tag rows tied to add-friend configs, alongside generic CRUD
 * inherited from tk.mybatis Mapper. Per-user lookups here return lists, so one user number can
 * yield several tag rows, whereas AddFriendConfigMapper.getByWeworkUser returns a single config.
 */
package com.syrizo.scrm.dal.addFriend.mapper;

import com.syrizo.scrm.dal.addFriend.entity.AddFriendConfigTag;
import com.syrizo.scrm.dal.addFriend.entity.AddFriendConfigTagCriteria;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface AddFriendConfigTagMapper extends Mapper<AddFriendConfigTag> {

    int deleteByFilter(AddFriendConfigTagCriteria filter);

    List<AddFriendConfigTag> getByWeworkUser(@Param("corpId") String corpId, @Param("weworkUserNum") String weworkUserNum);

    List<AddFriendConfigTag> queryByWeworkUserNums(@Param("corpId") String corpId, @Param("weworkUserNums") Collection<String> weworkUserNums);

    int batchInsert(@Param("list") Collection<AddFriendConfigTag> list);

    int logicDeleteByIds(@Param("ids") Collection<Long> ids, @Param("updateBy") Long updateBy);

    /**
     * Works on one user's rows, selected by corp, user number and a collection of tag ids, and
     * records the updateBy id.
     */
    int deleteUserTags(@Param("corpId") String corpId,
                       @Param("weworkUserNum")String weworkUserNum,
                       @Param("tagIds")Collection<String> tagIds,
                       @Param("updateBy") Long updateBy);

    /**
     * Takes the same user and tag arguments as deleteUserTags plus a bizId, so callers must know
     * the owning biz id before adding tags.
     */
    int addUserTags(@Param("bizId") Long bizId,
                    @Param("corpId") String corpId,
                    @Param("weworkUserNum") String weworkUserNum,
                    @Param("tagIds") Collection<String> tagIds,
                    @Param("updateBy") Long updateBy);

    /**
     * Scoped by corp and tag ids only, with no user number, so it reaches the given tags across
     * every user in that corp.
     */
    int logicDeleteCorpTags(@Param("corpId") String corpId, @Param("tagIds")Collection<String> tagIds, @Param("updateBy")Long updateBy);
}
