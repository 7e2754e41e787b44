/*
 * MyBatis mapper for QR code sub tasks. It covers bulk insert, one sync flag set for all sub tasks
 * of a task, and per-code changes located by corpId and state.
 */
package com.syrizo.scrm.dal.qyqrcodetask.mapper;

import com.syrizo.scrm.dal.qyqrcodetask.entity.QyQrcodeSubTask;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface QyQrcodeSubTaskMapper extends Mapper<QyQrcodeSubTask> {
    int batchInsert(@Param("list") Collection<QyQrcodeSubTask> list);

    /**
     * Sets isSync, using the 0 and 1 meanings documented on QyQrcodeSubTask, for every sub task of
     * taskId in one statement.
     */
    int updateSubTaskSyncByTaskId(@Param("taskId") Long taskId, @Param("isSync") Integer isSync);

    /**
     * Returns only the state strings, the keys the per-code update methods take.
     */
    List<String> querySubTaskStateByTask(@Param("taskId") Long taskId);

    int updateWelcomeByState(@Param("corpId") String corpId, @Param("state") String state, @Param("welcomeJson") String welcomeJson);

    int updateTagIdsByState(@Param("corpId") String corpId, @Param("state") String state, @Param("tagIds") String tagIds);

    int updateAddFriendRemarkByState(@Param("corpId") String corpId, @Param("state") String state, @Param("remark") String remark);
}
