/*
 * Two single-row lookups of qyapi_provider_token by corpId, on top of the generic tk.mybatis
 * Mapper calls.
 */
package com.syrizo.scrm.dal.accesstoken.mapper;

import com.syrizo.scrm.dal.accesstoken.entity.QyapiProviderToken;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface QyapiProviderTokenMapper extends Mapper<QyapiProviderToken> {
    /**
     * Null when no row matches.
     */
    QyapiProviderToken getCryptToken(@Param("corpId") String corpId);

    QyapiProviderToken getAccessToken(@Param("corpId") String corpId);
}
