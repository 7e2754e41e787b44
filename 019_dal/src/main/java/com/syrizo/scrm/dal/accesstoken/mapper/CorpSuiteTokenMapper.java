/*
 * Reads corp_suite_token rows by suiteId with corpId or authCorpId, or by bizId. It also rewrites
 * corpId and authCorpId values for a bizId.
 */
package com.syrizo.scrm.dal.accesstoken.mapper;

import com.syrizo.scrm.dal.accesstoken.entity.CorpSuiteToken;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface CorpSuiteTokenMapper extends Mapper<CorpSuiteToken> {
    /**
     * Single row or null; several matches throw TooManyResultsException.
     */
    CorpSuiteToken getAccessToken(@Param("corpId") String corpId, @Param("suiteId") String suiteId);

    CorpSuiteToken getAccessTokenByAuthCorpId(@Param("authCorpId") String authCorpId, @Param("suiteId") String suiteId);

    /**
     * Returns a list, so one corpId may match many rows; the list is empty when none match.
     */
    List<CorpSuiteToken> queryByCorpId(@Param("corpId") String corpId);
    /** 商户企业的授权企业 id 换为新的（open corpid） */
    int updateAuthCorpIdByCorpId(@org.apache.ibatis.annotations.Param("bizId") Long bizId, @org.apache.ibatis.annotations.Param("authCorpId") String authCorpId, @org.apache.ibatis.annotations.Param("corpId") String corpId);

    /**
     * Takes the same three parameters as updateAuthCorpIdByCorpId; returns affected rows.
     */
    int updateCorpIdByAuthCorpId(@Param("bizId") Long bizId, @Param("authCorpId") String authCorpId, @Param("corpId") String corpId);

    /**
     * One row or null for the bizId.
     */
    CorpSuiteToken getByBizId(@Param("bizId") Long bizId);
}
