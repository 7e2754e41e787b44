package com.syrizo.scrm.dal.applet.mapper;

import com.syrizo.scrm.dal.applet.entity.AppletLevelConfig;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface AppletLevelConfigMapper extends Mapper<AppletLevelConfig> {
    int batchInsert(@Param("list") List<AppletLevelConfig> list);
}
