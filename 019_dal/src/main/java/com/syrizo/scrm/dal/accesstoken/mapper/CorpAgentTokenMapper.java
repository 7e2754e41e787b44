/*
 * Reads and updates corp_agent_token rows by corpId, except updateAccessToken, which targets one
 * row by id. Each @Param name is the placeholder the bound statement uses. Plain insert,
 * select-by-primary-key and delete calls come from the inherited tk.mybatis Mapper.
 */
package com.syrizo.scrm.dal.accesstoken.mapper;

import com.syrizo.scrm.dal.accesstoken.entity.CorpAgentToken;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface CorpAgentTokenMapper extends Mapper<CorpAgentToken> {
    /**
     * Single-row result: null when nothing matches, and MyBatis throws TooManyResultsException if
     * more than one row matches.
     */
    CorpAgentToken getCryptToken(@Param("corpId") String corpId);

    /**
     * Boxed, so a missing row yields null, not 0; check before unboxing.
     */
    Integer getAgentId(@Param("corpId") String corpId);

    CorpAgentToken getJsapiTicket(@Param("corpId") String corpId);

    CorpAgentToken getAgentTicket(@Param("corpId") String corpId);

    CorpAgentToken getAccessToken(@Param("corpId") String corpId);

    /**
     * Adds agentId to the corpId match; both names must match the statement's placeholders.
     */
    CorpAgentToken getAccessTokenWithAgentId(@Param("corpId") String corpId, @Param("agentId") Integer agentId);

    CorpAgentToken queryByCorpId(@Param("corpId") String corpId);

    /**
     * No match gives an empty list, never null.
     */
    List<CorpAgentToken> queryByCorpIds(@Param("corpIds") List<String> corpIds);

    /**
     * Writes token, expiry and error fields in one statement. Returns the driver's affected-row
     * count, so 0 means no row had this id.
     */
    int updateAccessToken(@Param("id") Long id, @Param("accessToken") String accessToken, @Param("expireTime") Date expireTime,
                          @Param("updateTime") Date updateTime, @Param("errBizMsg") String errBizMsg, @Param("errCode") Integer errCode,
                          @Param("errMsg") String errMsg, @Param("errTime") Date errTime);

    /**
     * Matches by corpId rather than by id, and returns the affected-row count.
     */
    int updateErrBizMsg(@Param("corpId") String corpId, @Param("errBizMsg") String errBizMsg, @Param("errTime") Date errTime,
                        @Param("updateTime") Date updateTime);

    /**
     * Records errCode and errMsg with errTime for the corpId; the int is the affected-row count.
     */
    int updateWhenWxError(@Param("corpId") String corpId, @Param("errCode") Integer errCode, @Param("errMsg") String errMsg,
                          @Param("errTime") Date errTime, @Param("updateTime") Date updateTime);
}
