package com.syrizo.scrm.dal.accesstoken.mapper;

import com.syrizo.scrm.dal.accesstoken.entity.CorpAgentToken;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface CorpAgentTokenMapper extends Mapper<CorpAgentToken> {
    CorpAgentToken getCryptToken(@Param("corpId") String corpId);
}
