package com.syrizo.scrm.dal.system.mapper;

import com.syrizo.scrm.dal.system.entity.CustomerStageReason;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface CustomerStageReasonMapper extends Mapper<CustomerStageReason> {
    List<CustomerStageReason> queryReasonList(@Param("bizId") Long bizId, @Param("corpId") String corpId);
    String selectStageReasonById(@Param("id") Long id);
    List<CustomerStageReason> selectByIds(@Param("ids") Collection<Long> ids);
}
