package com.syrizo.scrm.dal.wework.mapper;

import com.syrizo.scrm.dal.wework.entity.WeworkDepartment;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface WeworkDepartmentMapper extends Mapper<WeworkDepartment> {
    WeworkDepartment getDepartment(@Param("corpId") String corpId, @Param("departmentId") Integer departmentId);
    List<WeworkDepartment> queryDeptNames(@Param("corpId") String corpId, @Param("departmentIds") Collection<Integer> departmentIds);
    List<WeworkDepartment> selectByCorpId(@Param("corpId") String corpId);
}
