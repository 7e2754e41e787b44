/*
 * Reads department rows by corpId alone, with one departmentId or with a set of ids, and writes
 * them in batches or marks them deleted, on top of the generic tk.mybatis single-table calls.
 */
package com.syrizo.scrm.dal.wework.mapper;

import com.syrizo.scrm.dal.wework.entity.WeworkDepartment;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface WeworkDepartmentMapper extends Mapper<WeworkDepartment> {
    /**
     * Returns one department or null. The departmentId is a boxed Integer, matching the
     * Collection<Integer> ids that queryDeptNames and delDepartmentList take.
     */
    WeworkDepartment getDepartment(@Param("corpId") String corpId, @Param("departmentId") Integer departmentId);
    List<WeworkDepartment> queryDeptNames(@Param("corpId") String corpId, @Param("departmentIds") Collection<Integer> departmentIds);
    List<WeworkDepartment> selectByCorpId(@Param("corpId") String corpId);
    /** 企业未删除的部门 */
    java.util.List<com.syrizo.scrm.dal.wework.entity.WeworkDepartment> getDepartmentList(@org.apache.ibatis.annotations.Param("corpId") String corpId);
    /** 逻辑删除部门 */
    int delDepartmentList(@org.apache.ibatis.annotations.Param("corpId") String corpId, @org.apache.ibatis.annotations.Param("deptIds") java.util.Collection<Integer> deptIds);
    /** 插入，id 已有时更新 */
    int batchInsert(java.util.List<com.syrizo.scrm.dal.wework.entity.WeworkDepartment> list);
}
