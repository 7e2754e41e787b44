package com.syrizo.scrm.dal.contactstage.mapper;

import com.syrizo.scrm.dal.contactstage.entity.WeworkContactStage;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface WeworkContactStageMapper extends Mapper<WeworkContactStage> {
}
