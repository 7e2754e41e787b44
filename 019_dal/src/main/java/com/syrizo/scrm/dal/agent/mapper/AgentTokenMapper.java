/*
 * Reads and updates agent_token rows. queryByBizId and getCryptTokenByBizId key on bizId, while
 * the other lookups and the two error updates key on corpId. updateAccessToken targets one row by
 * id, and generic CRUD comes from the tk.mybatis Mapper.
 */
package com.syrizo.scrm.dal.agent.mapper;

import com.syrizo.scrm.dal.agent.entity.AgentToken;

import java.util.Date;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface AgentTokenMapper extends Mapper<AgentToken> {
    /**
     * One row or null; several matches throw TooManyResultsException.
     */
    AgentToken queryByBizId(@Param("bizId") Long bizId);

    AgentToken getCryptTokenByBizId(@Param("bizId") Long bizId);

    /**
     * Boxed Integer: null when nothing matches.
     */
    Integer getAgentId(@Param("corpId") String corpId);

    AgentToken getJsapiTicket(@Param("corpId") String corpId);

    AgentToken getAgentTicket(@Param("corpId") String corpId);

    AgentToken getAccessToken(@Param("corpId") String corpId);

    /**
     * Narrows the corpId match by agentId as well.
     */
    AgentToken getAccessTokenWithAgentId(@Param("corpId") String corpId, @Param("agentId") Integer agentId);

    AgentToken queryByCorpId(@Param("corpId") String corpId);

    /**
     * Returns affected rows, 0 when no row has this id.
     */
    int updateAccessToken(@Param("id") Long id, @Param("accessToken") String accessToken, @Param("expireTime") Date expireTime,
                          @Param("updateTime") Date updateTime, @Param("errBizMsg") String errBizMsg, @Param("errCode") Integer errCode,
                          @Param("errMsg") String errMsg, @Param("errTime") Date errTime);

    /**
     * Matched on corpId; returns affected rows.
     */
    int updateErrBizMsg(@Param("corpId") String corpId, @Param("errBizMsg") String errBizMsg, @Param("errTime") Date errTime,
                        @Param("updateTime") Date updateTime);

    /**
     * Stores errCode, errMsg and errTime for the corpId; returns affected rows.
     */
    int updateWhenWxError(@Param("corpId") String corpId, @Param("errCode") Integer errCode, @Param("errMsg") String errMsg,
                          @Param("errTime") Date errTime, @Param("updateTime") Date updateTime);
}
