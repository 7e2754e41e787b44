package com.syrizo.scrm.dal.contactstage.mapper;

import com.syrizo.scrm.dal.contactstage.entity.WeworkContactStage;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface WeworkContactStageMapper extends Mapper<WeworkContactStage> {
    List<WeworkContactStage> queryStageByContactIds(@Param("corpId") String corpId, @Param("contactIds") Collection<String> contactIds);
}
