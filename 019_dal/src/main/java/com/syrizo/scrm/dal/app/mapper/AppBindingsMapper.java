package com.syrizo.scrm.dal.app.mapper;

import com.syrizo.scrm.dal.app.entity.AppBindings;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface AppBindingsMapper extends Mapper<AppBindings> {

    AppBindings selectByBizIdAndAppCode(@Param("bizId") Long bizId, @Param("appCode") String appCode);
}
