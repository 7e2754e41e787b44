/*
 * MyBatis mapper for a member's own reply groups, keyed by corpId and userId. It adds a name
 * lookup and list-based batch insert, update and delete.
 */
package com.syrizo.scrm.dal.quickreply.mapper;

import com.syrizo.scrm.dal.quickreply.entity.PersonQuickReplyOrg;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface PersonQuickReplyOrgMapper extends Mapper<PersonQuickReplyOrg> {
    /**
     * Returns a single group, so at most one group per name is expected for a user.
     */
    PersonQuickReplyOrg queryByGroupName(@Param("corpId") String corpId, @Param("userId") Long userId, @Param("groupName") String groupName);
    int batchInsert(@Param("list") List<PersonQuickReplyOrg> list);
    List<PersonQuickReplyOrg> queryByUserId(@Param("corpId") String corpId, @Param("userId") Long userId);
    /** Updates the name and order of each group, by id. */
    int batchUpdate(@Param("list") List<PersonQuickReplyOrg> list);
    /**
     * The parameter order differs from the other methods here: updateBy and userId come before
     * corpId, then ids.
     */
    int batchDelete(@Param("updateBy") Long updateBy, @Param("userId") Long userId, @Param("corpId") String corpId, @Param("ids") Collection<Long> ids);
}
