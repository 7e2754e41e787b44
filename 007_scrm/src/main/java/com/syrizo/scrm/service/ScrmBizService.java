/*
 * Declares one lookup from a corp id to its business number.
 */
package com.syrizo.scrm.service;

/**
 * 查询业务number
 */
public interface ScrmBizService {

    String getBizNumByCorpId(String corpId);
}
