/*
 * Two single-row lookups of qyapi_suite_token by suiteId, on top of tk.mybatis's generic CRUD.
 */
package com.syrizo.scrm.dal.accesstoken.mapper;

import com.syrizo.scrm.dal.accesstoken.entity.QyapiSuiteToken;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface QyapiSuiteTokenMapper extends Mapper<QyapiSuiteToken> {
    /**
     * Null when nothing matches.
     */
    QyapiSuiteToken getCryptToken(@Param("suiteId") String suiteId);

    QyapiSuiteToken getAccessToken(@Param("suiteId") String suiteId);
}
