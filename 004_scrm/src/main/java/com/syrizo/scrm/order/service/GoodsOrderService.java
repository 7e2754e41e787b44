/*
 * Declares the goods-order operations: handling payment callbacks and pay-order changes, coupon
 * and performance or leads work after payment, listing and exporting meeting orders, order detail
 * and ownership checks, building notify models, pushing orders to the net school and listing
 * payment channels.
 */
package com.syrizo.scrm.order.service;

import cn.mirevo.pay.business.dto.vo.PayMessageDto;

import com.syrizo.scrm.dal.payorder.entity.PayOrder;
import com.syrizo.scrm.dal.shop.entity.ShopOrder;
import com.syrizo.scrm.order.dto.ExtInfo;
import com.syrizo.scrm.order.dto.JudgeOrderBelongUserIdDto;
import com.syrizo.scrm.order.dto.MeetingOrderListRep;
import com.syrizo.scrm.order.dto.MeetingOrderListReq;
import com.syrizo.scrm.order.dto.OrderDetail;
import com.syrizo.scrm.order.dto.OrderNotifyDto;
import com.syrizo.scrm.order.dto.PayChannelReq;
import com.syrizo.scrm.order.dto.PaymentEntityRespDto;
import com.syrizo.scrm.order.model.OrderEsModel;
import com.syrizo.scrm.order.req.DetailWithoutLoginReq;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

public interface GoodsOrderService {


    void handlePayCallBack(final PayMessageDto dto);

    void handlePayOrderChange(PayOrder payOrder);

    void paySuccessHandleCoupon(final OrderEsModel esModel, final Long bizId);

    Long selectInviteUserId(final Long bizId, String externalUserId);

    void handlePerformanceAndLeads(final OrderEsModel esModel, final Long bizId, final String customerStr, final String customerStrV3);

    /**
     * 会议支付订单数据
     * @param req
     * @return
     */
    List<MeetingOrderListRep> orderList(MeetingOrderListReq req);


    /**
     * Writes the export of the orders matching req to the servlet response.
     */
    void orderExport(HttpServletResponse response, final MeetingOrderListReq req);

    OrderDetail queryOrderDetailUnLogin(DetailWithoutLoginReq query);

    JudgeOrderBelongUserIdDto judgeOrderBelongUserId(final Long bizId, final String orderId, final String corpId, final String externalUserId);

    /**
     * OrderNotificationServiceImpl calls this for each overdue unpaid order and calls wrapNull on
     * the result straight away, so that caller needs a non-null model.
     */
    OrderNotifyDto buildOrderNotifyModel(final OrderEsModel model, final Long bizId);

    String getInviteUser(final OrderEsModel esModel);

    /**
     * 推送课程到网校
     */
    void pushOrderToNetSchool(Long bizId, String targetCorpId, String customerStr, ShopOrder shopOrder, ExtInfo extInfo);

    List<PaymentEntityRespDto> getPayChannels(PayChannelReq req);
}
