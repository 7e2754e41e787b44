/*
 * One operation, taking both the internal business id and the corp id.
 */
package com.syrizo.scrm.callback.service;

/**
 * 企业授权后初始化侧边栏的系统tab
 */
public interface WeworkTabInitService {

    void initSystemTab(Long bizId, String corpId);
}
