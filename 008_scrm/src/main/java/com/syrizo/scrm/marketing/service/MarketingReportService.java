package com.syrizo.scrm.marketing.service;

import com.syrizo.scrm.marketing.dto.client.ClientParamsDto;

import javax.servlet.http.HttpServletRequest;

/**
 * <p>
 * 上报结果 服务类
 * </p>
 */
public interface MarketingReportService {

    /**
     * 上报结果
     * @param clientParamsDto
     */
    void report(HttpServletRequest request, ClientParamsDto clientParamsDto);

    /**
     * 更新营销流量地理位置
     */
    void updateReportLocation(Long planId, String googleKey, String ip);
}
