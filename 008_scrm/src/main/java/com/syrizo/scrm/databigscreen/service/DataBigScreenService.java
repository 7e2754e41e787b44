package com.syrizo.scrm.databigscreen.service;

import cn.mirevo.crm.common.service.dto.req.CustomerAreaReq;
import cn.mirevo.crm.common.service.dto.resp.CrmLeadsStatisticsResp;
import cn.mirevo.customer.center.dto.req.order.AmountStatisticsResp;
import cn.mirevo.customer.center.dto.req.order.BigScreenOrderReq;

import com.syrizo.scrm.databigscreen.dto.req.TimeBaseReq;
import com.syrizo.scrm.databigscreen.dto.resp.ChannelDataResp;
import com.syrizo.scrm.databigscreen.dto.resp.NewCustomerDataResp;
import com.syrizo.scrm.databigscreen.dto.resp.WeworkContactDataResp;
import com.syrizo.scrm.databigscreen.service.dto.SkuListResp;

import java.util.List;

/**
 * Data for the large display screen. The first three methods take a time range, the order methods
 * take a BigScreenOrderReq, and the regional statistics take a CustomerAreaReq. Implementations
 * decide how empty or missing ranges are handled; the list results may be empty.
 */
public interface DataBigScreenService {

    /**
     * 手机号新增数据
     * @param req 请求
     * @return 数据
     */
    NewCustomerDataResp mobileData(TimeBaseReq req);

    /**
     * 增长来源数据
     * @param req 请求
     * @return 数据
     */
    WeworkContactDataResp weworkContactData(TimeBaseReq req);

    /**
     * 渠道数据
     * @param req 请求
     * @return 数据
     */
    List<ChannelDataResp> channelData(TimeBaseReq req);

    /**
     * 订单列表
     *
     * @param req 参数
     * @return 列表
     */
    List<SkuListResp> orderList(BigScreenOrderReq req);

    /**
     * 订单金额统计
     *
     * @param req 参数
     */
    AmountStatisticsResp amountStatistics(BigScreenOrderReq req);

    /**
     * 大屏幕订单地域统计
     */
    List<CrmLeadsStatisticsResp> orderMapStatistics(CustomerAreaReq req);
}
