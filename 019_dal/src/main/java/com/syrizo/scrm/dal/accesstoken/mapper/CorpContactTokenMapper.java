package com.syrizo.scrm.dal.accesstoken.mapper;

import com.syrizo.scrm.dal.accesstoken.entity.CorpContactToken;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface CorpContactTokenMapper extends Mapper<CorpContactToken> {
    CorpContactToken getCryptToken(@Param("corpId") String corpId);
}
