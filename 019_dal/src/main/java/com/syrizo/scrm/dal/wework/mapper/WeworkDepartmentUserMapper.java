package com.syrizo.scrm.dal.wework.mapper;

import com.syrizo.scrm.dal.wework.entity.WeworkDepartmentUser;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface WeworkDepartmentUserMapper extends Mapper<WeworkDepartmentUser> {
    List<WeworkDepartmentUser> selectByBizIdAndWeworkUserIds(@Param("bizId") Long bizId, @Param("weworkUserIds") Collection<String> weworkUserIds);
}
