/*
 * Declares MyBatis statements for TelTaskDetailRoom rows tied to a task detail id: deleting by a
 * criteria object, batch inserting, and reading room ids, room names or an existence check per
 * detail.
 */
package com.syrizo.scrm.dal.telAddFriend.mapper;

import com.syrizo.scrm.dal.telAddFriend.entity.TelTaskDetailRoom;
import com.syrizo.scrm.dal.telAddFriend.entity.TelTaskDetailRoomCriteria;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * 任务外呼电话群发表(TelTaskDetailRoom)表数据库访问层
 *
 */
public interface TelTaskDetailRoomMapper extends Mapper<TelTaskDetailRoom> {


    int deleteByFilter(TelTaskDetailRoomCriteria criteria);

    /**
     * 查询明细的加群名称
     */
    List<String> queryJoinRoomNames(@Param("corpId")String corpId,
                                    @Param("contactId")String contactId,
                                    @Param("taskDetailId") Long taskDetailId);

    /**
     * 是否有群发数据
     */
    Integer isExistsTaskDetailRoom(@Param("taskDetailId") Long taskDetailId);

    /**
     * The collection binds as list, so the insert statement iterates list.
     */
    void batchInsert(@Param("list") Collection<TelTaskDetailRoom> list);

    List<String> queryTaskRoomIds(@Param("taskDetailId")Long taskDetailId);
}
