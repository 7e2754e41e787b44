/*
 * Declares MyBatis statements for a corp's chat-room remark names. It covers search by name,
 * resolving a set of names to stored names or ids, batch insert, and a use-count update for a set
 * of names.
 */
package com.syrizo.scrm.dal.wework.mapper;

import com.syrizo.scrm.dal.wework.entity.WeworkChatRoomRemark;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface WeworkChatRoomRemarkMapper extends Mapper<WeworkChatRoomRemark> {
    /** 名称含 name 的备注，name 为空时全部 */
    List<WeworkChatRoomRemark> selectByCorpIdAndName(@Param("corpId") String corpId, @Param("name") String name);

    /**
     * Returns a Set, so a name that appears twice in names yields one entry.
     */
    Set<String> selectNameByCorpIdAndNames(@Param("corpId") String corpId, @Param("names") Collection<String> names);

    /**
     * The resulting Set<Long> can be passed directly as the Collection<Long> that
     * WeworkChatRoomRemarkRelationMapper.selectRoomIdsByRemarkIds expects.
     */
    Set<Long> selectIdByCorpIdAndNames(@Param("corpId") String corpId, @Param("names") Collection<String> names);

    int batchInsert(@Param("list") Collection<WeworkChatRoomRemark> list);

    int updateUseCountByCorpIdAndNames(@Param("corpId") String corpId, @Param("names") Collection<String> names);
}
