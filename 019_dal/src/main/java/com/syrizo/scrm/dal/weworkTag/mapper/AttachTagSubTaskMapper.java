/*
 * MyBatis mapper for AttachTagSubTask rows: generic single-entity CRUD comes from the inherited
 * tk.mybatis Mapper, and each declared method binds its arguments by their @Param names to a
 * statement defined outside this interface. The task-level counterpart lives in
 * AttachTagTaskMapper, which shares the taskId key.
 */
package com.syrizo.scrm.dal.weworkTag.mapper;

import com.syrizo.scrm.dal.wework.dto.WeworkUserContactDto;
import com.syrizo.scrm.dal.weworkTag.entity.AttachTagSubTask;
import com.syrizo.scrm.dal.weworkTag.entity.AttachTagSubTaskCriteria;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface AttachTagSubTaskMapper extends Mapper<AttachTagSubTask> {
    int deleteByFilter(AttachTagSubTaskCriteria criteria);


    /**
     * The whole collection is bound under the name attachTagSubTasks, so the mapped statement must
     * iterate that exact name, and the void return gives callers no row count.
     */
    void batchInsert(@Param("attachTagSubTasks") Collection<AttachTagSubTask> attachTagSubTasks);

    int querySubTaskCount(@Param("taskId") Long taskId);

    List<WeworkUserContactDto> querySubTaskList(@Param("taskId") Long taskId);

    void updateSubTaskStatus(@Param("taskId") Long taskId, @Param("weworkUserNum") String weworkUserNum,
                             @Param("contactId") String contactId, @Param("status") Integer status,
                             @Param("errorMsg") String errorMsg);

    int querySubTaskStatusCount(@Param("taskId") Long taskId, @Param("status") Integer status);
}
