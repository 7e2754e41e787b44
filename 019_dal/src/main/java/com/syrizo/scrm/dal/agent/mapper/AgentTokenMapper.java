package com.syrizo.scrm.dal.agent.mapper;

import com.syrizo.scrm.dal.agent.entity.AgentToken;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface AgentTokenMapper extends Mapper<AgentToken> {
    AgentToken queryByBizId(@Param("bizId") Long bizId);
}
