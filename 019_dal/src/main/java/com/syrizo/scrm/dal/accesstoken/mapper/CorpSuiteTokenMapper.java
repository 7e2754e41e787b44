package com.syrizo.scrm.dal.accesstoken.mapper;

import com.syrizo.scrm.dal.accesstoken.entity.CorpSuiteToken;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface CorpSuiteTokenMapper extends Mapper<CorpSuiteToken> {
    CorpSuiteToken getAccessToken(@Param("corpId") String corpId, @Param("suiteId") String suiteId);

    CorpSuiteToken getAccessTokenByAuthCorpId(@Param("authCorpId") String authCorpId, @Param("suiteId") String suiteId);

    List<CorpSuiteToken> queryByCorpId(@Param("corpId") String corpId);
}
