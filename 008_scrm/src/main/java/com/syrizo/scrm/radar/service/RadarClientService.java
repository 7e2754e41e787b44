package com.syrizo.scrm.radar.service;

import com.syrizo.scrm.dal.radar.entity.MarketingRadarAccessLog;
import com.syrizo.scrm.marketing.dto.client.ClientParamsDto;
import com.syrizo.scrm.radar.dto.req.RadarClientReportDto;
import com.syrizo.scrm.radar.dto.resp.RadarClientInfoDto;

import javax.servlet.http.HttpServletRequest;

/**
 * 雷达客户端接口
 **/


public interface RadarClientService {

    /**
     * 获取雷达链接
     */
    RadarClientInfoDto info(ClientParamsDto params, HttpServletRequest request);


    /**
     * 记录上报
     */
    void report(RadarClientReportDto reportDto);


    /**
     * 雷达提醒
     */
    void sendRadarRemind(MarketingRadarAccessLog marketingRadarAccessLog);


    /**
     * 保存记录
     */
    void saveFollowRecord(MarketingRadarAccessLog marketingRadarAccessLog);




}
