package com.syrizo.scrm.dal.system.mapper;

import com.syrizo.scrm.dal.system.entity.Package;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface PackageMapper extends Mapper<Package> {
}
