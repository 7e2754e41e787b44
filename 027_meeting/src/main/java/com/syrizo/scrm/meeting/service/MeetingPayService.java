/*
 * Runs the live-room purchase flow. payInit answers with the data needed to configure the page,
 * pay places the order, and orderStatus reads the outcome back by order number.
 */
package com.syrizo.scrm.meeting.service;

import com.syrizo.scrm.meeting.dto.reponse.MeetingOrderStatusResp;
import com.syrizo.scrm.meeting.dto.reponse.MeetingPayInitResp;
import com.syrizo.scrm.meeting.dto.reponse.MeetingPayResp;
import com.syrizo.scrm.meeting.dto.request.MeetingOrderStatusReq;
import com.syrizo.scrm.meeting.dto.request.MeetingPayInitReq;
import com.syrizo.scrm.meeting.dto.request.MeetingPayReqDto;
import javax.servlet.http.HttpServletRequest;

/**
 * 直播间商品下单支付：支付初始化、下单与订单状态查询。
 */
public interface MeetingPayService {

    MeetingPayInitResp payInit(MeetingPayInitReq req);

    /**
     * Takes the servlet request alongside the DTO, so the order step has access to the incoming
     * HTTP call.
     */
    MeetingPayResp pay(HttpServletRequest request, MeetingPayReqDto dto);

    MeetingOrderStatusResp orderStatus(MeetingOrderStatusReq req);
}
