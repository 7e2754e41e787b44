/*
 * Declares MyBatis statements for TelAddFriendTask rows beyond the generic CRUD from the
 * tk.mybatis Mapper: a count with plain and VIP lists, lookups by task number or id, and batch
 * lookups over collections of task numbers or ids.
 */
package com.syrizo.scrm.dal.telAddFriend.mapper;

import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.telAddFriend.dto.ListReqDto;
import com.syrizo.scrm.dal.telAddFriend.entity.TelAddFriendTask;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface TelAddFriendTaskMapper extends Mapper<TelAddFriendTask> {
    Integer listCount(ListReqDto listReqDto);

    List<TelAddFriendTask> list(ListReqDto listReqDto);

    List<TelAddFriendTask> vipList(ListReqDto listReqDto);

    TelAddFriendTask selectByNum(String num);

    List<String> selectTagIdsByNums(@Param("taskNums") Collection<String> taskNums);

    @MapF2F
    Map<String, String> selectChannelsByNums(@Param("taskNums") Collection<String> taskNums);

    String queryNumById(@Param("id") Long id);

    /**
     * 任务id -> 任务编号
     */
    @MapF2F
    Map<Long, String> queryTaskNums(@Param("bizId") Long bizId, @Param("ids") Collection<Long> ids);
}
