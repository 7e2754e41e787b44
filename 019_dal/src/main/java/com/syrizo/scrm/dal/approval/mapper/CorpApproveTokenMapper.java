/*
 * Reads and refreshes approval-app credential rows: lookups by bizId or corpId, and an update that
 * writes a new token, its expiry and the last error fields in one call.
 */
package com.syrizo.scrm.dal.approval.mapper;

import com.syrizo.scrm.dal.approval.entity.CorpApproveToken;

import java.util.Date;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface CorpApproveTokenMapper extends Mapper<CorpApproveToken> {
    CorpApproveToken getAccessToken(@Param("bizId") Long bizId);

    CorpApproveToken getCryptToken(@Param("bizId") Long bizId);

    CorpApproveToken getAccessTokenFromCorpId(@Param("corpId") String corpId);

    /**
     * Keyed by row id, so the caller first loads the row with one of the getters; the error fields
     * are written in the same call as the token.
     */
    int updateAccessToken(@Param("id") Long id, @Param("accessToken") String accessToken, @Param("expireTime") Date expireTime,
                          @Param("updateTime") Date updateTime, @Param("errBizMsg") String errBizMsg, @Param("errCode") Integer errCode,
                          @Param("errMsg") String errMsg, @Param("errTime") Date errTime);
}
