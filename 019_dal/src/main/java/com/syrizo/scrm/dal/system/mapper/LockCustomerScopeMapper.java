/*
 * Maintains the departments and members a lock-customer setting covers. It batch-inserts, lists by
 * setting, finds one entry by type and department or member, and deletes by row nums.
 */
package com.syrizo.scrm.dal.system.mapper;

import com.syrizo.scrm.dal.system.entity.LockCustomerScope;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface LockCustomerScopeMapper extends Mapper<LockCustomerScope> {
    int insertScopeList(@Param("list") List<LockCustomerScope> list);

    List<LockCustomerScope> queryScopeList(@Param("bizId") Long bizId, @Param("lockCustomerId") Long lockCustomerId);

    LockCustomerScope queryScope(@Param("bizId") Long bizId, @Param("type") Integer type,
                                 @Param("weworkDepartmentId") Integer weworkDepartmentId, @Param("weworkUserNum") String weworkUserNum);

    /**
     * nums are the num values of the rows to remove, passed together with bizId.
     */
    int delScopeList(@Param("bizId") Long bizId, @Param("nums") List<String> nums);
}
