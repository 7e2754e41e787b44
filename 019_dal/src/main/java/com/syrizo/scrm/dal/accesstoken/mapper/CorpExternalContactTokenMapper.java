package com.syrizo.scrm.dal.accesstoken.mapper;

import com.syrizo.scrm.dal.accesstoken.entity.CorpExternalContactToken;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface CorpExternalContactTokenMapper extends Mapper<CorpExternalContactToken> {
    CorpExternalContactToken getCryptToken(@Param("corpId") String corpId);
}
