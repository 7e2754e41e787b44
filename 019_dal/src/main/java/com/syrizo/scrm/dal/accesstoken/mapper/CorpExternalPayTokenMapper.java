/*
 * Reads and updates corp_external_pay_token. The access token is fetched by corpId but the crypt
 * token by bizId, and the token update targets a row by id.
 */
package com.syrizo.scrm.dal.accesstoken.mapper;

import com.syrizo.scrm.dal.accesstoken.entity.CorpExternalPayToken;

import java.util.Date;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface CorpExternalPayTokenMapper extends Mapper<CorpExternalPayToken> {
    CorpExternalPayToken getAccessToken(@Param("corpId") String corpId);

    /**
     * Keyed by bizId, unlike getAccessToken; null when no row matches.
     */
    CorpExternalPayToken getCryptToken(@Param("bizId") Long bizId);

    /**
     * Returns affected rows; 0 when no row has this id.
     */
    int updateAccessToken(@Param("id") Long id, @Param("accessToken") String accessToken, @Param("expireTime") Date expireTime,
                          @Param("updateTime") Date updateTime, @Param("errBizMsg") String errBizMsg, @Param("errCode") Integer errCode,
                          @Param("errMsg") String errMsg, @Param("errTime") Date errTime);
}
