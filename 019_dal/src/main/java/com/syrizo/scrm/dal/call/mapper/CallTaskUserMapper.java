/*
 * Data access for call_task_user: the generic single-table operations plus batchInsert of executor
 * rows.
 */
package com.syrizo.scrm.dal.call.mapper;

import com.syrizo.scrm.dal.call.entity.CallTaskUser;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface CallTaskUserMapper extends Mapper<CallTaskUser> {

    /** 批量新增任务执行人 */
    int batchInsert(@Param("list") List<CallTaskUser> list);
}
