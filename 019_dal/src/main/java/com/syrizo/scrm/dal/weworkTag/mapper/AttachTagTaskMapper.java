/*
 * MyBatis mapper for AttachTagTask rows, adding a criteria delete and a taskId-keyed status update
 * to the generic tk.mybatis CRUD methods.
 */
package com.syrizo.scrm.dal.weworkTag.mapper;

import com.syrizo.scrm.dal.weworkTag.entity.AttachTagTask;
import com.syrizo.scrm.dal.weworkTag.entity.AttachTagTaskCriteria;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface AttachTagTaskMapper extends Mapper<AttachTagTask> {
    int deleteByFilter(AttachTagTaskCriteria criteria);

    void updateTaskStatus(@Param("taskId") Long taskId, @Param("status") Integer status);
}
