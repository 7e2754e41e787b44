/*
 * Finishes live-commerce shop orders after checkout and serves order queries for meetings. A
 * payment callback locks the order, marks the database row paid and then fans the paid order out
 * to several steps: coupon usage counts, performance attribution and CRM leads, the search-index
 * copy of the order, an SMS to the buyer, a paid notification and a push to the net school
 * service. The ShopOrder row and the OrderEsModel read through GoodsOrderEsService are two copies
 * of one order, and the callback updates both. The other public methods resolve payment channels
 * for a school, list or export a meeting's orders, and rebuild an order detail from an encrypted
 * parameter number.
 */
package com.syrizo.scrm.order.service.impl;

import cn.mirevo.crm.common.enums.SourceType;
import cn.mirevo.crm.common.service.CrmLeadsService;
import cn.mirevo.crm.common.service.CrmOrderService;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsInfoReq;
import cn.mirevo.crm.common.service.dto.req.CrmOrderReq;
import cn.mirevo.crm.common.service.dto.resp.CrmLeadsInfoResp;
import cn.mirevo.customer.center.dto.req.CustomerNumReq;
import cn.mirevo.customer.center.dto.req.QueryOrderListReq;
import cn.mirevo.customer.center.dto.req.order.SetOrderReq;
import cn.mirevo.customer.center.dto.resp.CustomerDetailResp;
import cn.mirevo.customer.center.dto.resp.CustomerNumResp;
import cn.mirevo.customer.center.dto.resp.OrderListResp;
import cn.mirevo.customer.center.service.CcCustomerDetailService;
import cn.mirevo.customer.center.service.CcCustomerInfoService;
import cn.mirevo.customer.center.service.CcCustomerNumService;
import cn.mirevo.customer.center.service.CcCustomerOrderService;
import cn.mirevo.pay.business.dto.request.PayConfigGroupQuery;
import cn.mirevo.pay.business.dto.request.PayConfigGroupReq;
import cn.mirevo.pay.business.dto.response.PayConfigGroupDtoResp;
import cn.mirevo.pay.business.dto.response.PayConfigGroupItem;
import cn.mirevo.pay.business.dto.response.PayConfigGroupItemResp;
import cn.mirevo.pay.business.dto.vo.PayMessageDto;
import cn.mirevo.pay.business.enums.PayChannelType;
import cn.mirevo.pay.business.enums.PayMessageType;
import cn.mirevo.pay.business.service.ScrmPayConfigService;
import cn.mirevo.scrm.page.auth.service.ShortUrlService;

import com.alibaba.excel.EasyExcel;
import com.alibaba.fastjson.JSON;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.common.component.DistributedLock;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.GoodsOrderSource;
import com.syrizo.scrm.common.enums.MeetingWatchType;
import com.syrizo.scrm.common.enums.NetSchoolGoodsTypeEnum;
import com.syrizo.scrm.common.enums.OauthShortUrlTypeEnum;
import com.syrizo.scrm.common.enums.ParamEncryTypeEnum;
import com.syrizo.scrm.common.enums.SystemTypeEnum;
import com.syrizo.scrm.common.enums.YnEnum;
import com.syrizo.scrm.common.service.ParamEncryService;
import com.syrizo.scrm.common.service.ScrmUserService;
import com.syrizo.scrm.common.service.SettingService;
import com.syrizo.scrm.common.service.dto.MeetingParams;
import com.syrizo.scrm.common.service.dto.OrderDetailParam;
import com.syrizo.scrm.common.service.dto.req.ScrmSendSmsReqDto;
import com.syrizo.scrm.common.service.dto.resp.UserSimpleInfo;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.MobileUtils;
import com.syrizo.scrm.common.utils.TransactionCallbacks;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.MeetingCommercePerformanceRecord;
import com.syrizo.scrm.dal.meeting.entity.MeetingCustomerCoupon;
import com.syrizo.scrm.dal.meeting.entity.MeetingCustomerInfo;
import com.syrizo.scrm.dal.meeting.entity.MeetingCustomerParamEncryRelation;
import com.syrizo.scrm.dal.meeting.entity.ParamEncry;
import com.syrizo.scrm.dal.meeting.mapper.MeetingCommercePerformanceRecordMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingCustomerCouponMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingCustomerInfoMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingCustomerOrderRelationMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingCustomerParamEncryRelationMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingMapper;
import com.syrizo.scrm.dal.meeting.mapper.ParamEncryMapper;
import com.syrizo.scrm.dal.payorder.entity.PayOrder;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.shop.entity.ShopCoupon;
import com.syrizo.scrm.dal.shop.entity.ShopOrder;
import com.syrizo.scrm.dal.shop.entity.ShopSpu;
import com.syrizo.scrm.dal.shop.mapper.ShopCouponMapper;
import com.syrizo.scrm.dal.shop.mapper.ShopOrderMapper;
import com.syrizo.scrm.dal.shop.mapper.ShopSpuMapper;
import com.syrizo.scrm.dal.system.entity.Organization;
import com.syrizo.scrm.dal.system.mapper.OrganizationMapper;
import com.syrizo.scrm.dal.system.mapper.PackageMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.order.dto.AddressInfo;
import com.syrizo.scrm.order.dto.CouponInfoDto;
import com.syrizo.scrm.order.dto.DeliveryInfoDto;
import com.syrizo.scrm.order.dto.ExtInfo;
import com.syrizo.scrm.order.dto.JudgeOrderBelongUserIdDto;
import com.syrizo.scrm.order.dto.MeetingOrderListRep;
import com.syrizo.scrm.order.dto.MeetingOrderListReq;
import com.syrizo.scrm.order.dto.OrderDetail;
import com.syrizo.scrm.order.dto.OrderDetailDto;
import com.syrizo.scrm.order.dto.OrderNotifyDto;
import com.syrizo.scrm.order.dto.PayChannelReq;
import com.syrizo.scrm.order.dto.PayInfoDto;
import com.syrizo.scrm.order.dto.PaymentEntityRespDto;
import com.syrizo.scrm.order.dto.PerformanceRecordProductInfoDto;
import com.syrizo.scrm.order.dto.PriceInfoDto;
import com.syrizo.scrm.order.dto.ProductInfo;
import com.syrizo.scrm.order.enums.OrderStatus;
import com.syrizo.scrm.order.model.OrderEsModel;
import com.syrizo.scrm.order.req.DetailWithoutLoginReq;
import com.syrizo.scrm.order.service.GoodsOrderEsService;
import com.syrizo.scrm.order.service.GoodsOrderService;
import com.syrizo.scrm.order.service.OrderNotificationService;
import com.syrizo.scrm.order.service.OrderPayNotificationService;
import com.syrizo.scrm.sms.service.SmsTaskService;
import com.syrizo.scrm.system.dto.request.AddNetSchoolOrderReq;
import com.syrizo.scrm.system.dto.response.SchoolRegionDto;
import com.syrizo.scrm.system.service.ScrmNetSchoolService;
import com.syrizo.scrm.system.utils.NetSchoolGoodsId;
import com.syrizo.trace.utils.TraceIdUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class GoodsOrderServiceImpl implements GoodsOrderService {

    private static final Logger log = LoggerFactory.getLogger(GoodsOrderServiceImpl.class);

    @Resource
    private ShopOrderMapper shopOrderMapper;
    @Resource
    private GoodsOrderEsService goodsOrderEsService;
    /**
     * One distributed lock component backs two kinds of keys: the per-order key in
     * handlePayCallBack and the per-coupon key built from UPDATE_COUPON_USED_NUM in
     * paySuccessHandleCoupon.
     */
    @Resource
    private DistributedLock lock;
    @Resource
    private ShopCouponMapper shopCouponMapper;
    @Resource
    private MeetingCustomerCouponMapper meetingCustomerCouponMapper;
    @Resource
    private MeetingCustomerInfoMapper meetingCustomerInfoMapper;
    @Resource
    private MeetingCommercePerformanceRecordMapper meetingCommercePerformanceRecordMapper;
    @Resource
    private IdGen idGen;
    @Resource
    private CcCustomerNumService ccCustomerNumService;
    @Resource
    private CcCustomerInfoService ccCustomerInfoService;
    @Resource
    private CcCustomerDetailService customerDetailService;
    @Resource
    private CrmLeadsService crmLeadsService;
    @Resource
    private ParamEncryMapper paramEncryMapper;
    @Resource
    private WeworkUserMapper weworkUserMapper;
    @Resource
    private UserMapper userMapper;
    @Resource
    private BusinessCustomerMapper businessCustomerMapper;
    @Resource
    private PackageMapper packageMapper;
    @Resource
    private MeetingMapper meetingMapper;
    @Resource
    private ScrmUserService scrmUserService;
    /**
     * Defaults to an empty string when the property is absent. handleSmsNotice appends "?num="
     * plus an encrypted order parameter to this value to build the long order-detail link.
     */
    @Value("${scrm.meeting.orderDetailUrl:}")
    private String orderDetailUrl;
    @Resource
    private ParamEncryService paramEncryService;
    @Resource
    private ShortUrlService shortUrlService;
    @Resource
    private SmsTaskService smsTaskService;
    @Resource
    private OrderNotificationService orderNotificationService;
    @Resource
    private OrderPayNotificationService orderPayNotificationService;

    /**
     * Prefix of the per-coupon lock key. Coupon id "C1" gives the key
     * "updateShopCouponUsedNum:C1", so payments that use different coupons do not block each
     * other.
     */
    private static final String UPDATE_COUPON_USED_NUM = "updateShopCouponUsedNum:";

    @Resource
    private CcCustomerOrderService ccCustomerOrderService;
    @Resource
    private MeetingCustomerParamEncryRelationMapper meetingCustomerParamEncryRelationMapper;
    @Resource
    private CrmOrderService crmOrderService;
    @Resource
    private MeetingCustomerOrderRelationMapper meetingCustomerOrderRelationMapper;
    @Resource
    private WeworkContactMapper weworkContactMapper;
    /**
     * The same service type is also injected as customerDetailService. orderList uses that field
     * and buildOrderNotifyModel uses this one.
     */
    @Resource
    private CcCustomerDetailService ccCustomerDetailService;
    @Resource
    private SettingService settingService;
    @Resource
    private ShopSpuMapper shopSpuMapper;
    @Resource
    private ScrmNetSchoolService scrmNetSchoolService;
    @Resource
    private OrganizationMapper organizationMapper;
    @Resource
    private ScrmPayConfigService scrmPayConfigService;
    /**
     * Fallback biz used by getPayChannels in two cases: when a school's region maps to no biz, and
     * when the resolved biz has no pay group for the school.
     */
    @Value("${main.biz.id}")
    private Long mainBizId;


    /**
     * Only ORDER-type pay messages are processed. The order is found by the payment-side number
     * (outOrderId), while the index copy and the lock key use orderId. The PAID check runs twice,
     * once before locking as a cheap filter and again on a fresh read inside the lock, so of two
     * concurrent callbacks for one order only the first changes state. Each side effect has its
     * own try/catch, and the outer catch logs anything else, so exceptions raised inside the
     * locked block do not propagate to the caller.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void handlePayCallBack(PayMessageDto payMessageDto) {
        String traceId = TraceIdUtils.getTraceId();
        // A fresh 32-character id (a random UUID with its dashes removed) replaces the current
        // trace id, so all log lines of this callback can be correlated.
        traceId = UUID.randomUUID().toString().replace("-", "");
        TraceIdUtils.setTraceId(traceId);
        log.info("handlePayCallBack payMessageDto:{}", payMessageDto);
        String orderNum = payMessageDto.getOrderNum();
        if(!Objects.equals(payMessageDto.getMsgType(), PayMessageType.ORDER.getValue())) {
            log.info("非下单回调，直播处理逻辑exit");
            return;
        }
        if (StringUtils.isBlank(orderNum)) {
            log.error("订单号为空，无法处理，：{}", JSON.toJSONString(payMessageDto));
            return;
        }

        // Only outOrderId is set on this probe, so the lookup is by the order number carried in
        // the pay message. The same probe is reused for the re-read inside the lock.
        ShopOrder exist = new ShopOrder();
        exist.setOutOrderId(orderNum);
        ShopOrder shopOrder = shopOrderMapper.selectOne(exist);
        if (Objects.isNull(shopOrder)) {
            log.warn("handlePayCallBack order not found, orderNum:{}", orderNum);
            return;
        }
        // 重复回调
        if (OrderStatus.PAID.getStatus().equals(shopOrder.getStatus())) {
            log.info("handlePayCallBack 订单状态为已支付 不处理");
            return;
        }
        // The index copy supplies the order detail that the coupon, leads, SMS and notification
        // steps read. If it is missing, the method exits before any state changes, so the row
        // stays unpaid and a repeated callback can still complete it.
        OrderEsModel orderEsModel = goodsOrderEsService.getOneById(shopOrder.getOrderId());
        if (Objects.isNull(orderEsModel)) {
            log.warn("handlePayCallBack order es not found, id:{}", shopOrder.getId());
            return;
        }
        PayMessageType payMessageType = PayMessageType.getType(payMessageDto.getMsgType());
        if (!payMessageType.getValue().equals(PayMessageType.ORDER.getValue())) {
            //暂时直播只处理下单回调
            log.info("handlePayCallBack orderNum:{} 非下单回调", orderNum);
            return;
        }

        // One key per orderId, for example "handlePayCallBack-" followed by the order id.
        // Callbacks for different orders run in parallel.
        String key = "handlePayCallBack-" + shopOrder.getOrderId();
        try {
            lock.lock(key);
            // 重新查询订单
            shopOrder = shopOrderMapper.selectOne(exist);

            if (OrderStatus.PAID.getStatus().equals(shopOrder.getStatus())) {
                log.info("handlePayCallBack 订单状态为已支付 不处理");
                return;
            }

            // 移除订单超时关闭消息
            try {
                // The pending timeout-close message is removed so the order is not closed after
                // being paid. A failure here is only logged and does not stop payment handling.
                orderNotificationService.removeByOrderId(shopOrder.getBizId(), shopOrder.getOrderId());
            } catch (Exception e) {
                log.error("orderNotificationService removeByOrderId error", e);
            }

            // 状态流转前置
            shopOrder.setStatus(OrderStatus.PAID.getStatus());
            shopOrder.setPayTime(new Date());
            shopOrderMapper.updateByPrimaryKeySelective(shopOrder);
            String payTime = DateUtil.dateToDateString(shopOrder.getPayTime(), "yyyy-MM-dd HH:mm:ss");
            orderEsModel.setStatus(shopOrder.getStatus());
            orderEsModel.getOrderDetail().getPayInfo().setPayTime(payTime);

            // Coupon counting runs in its own try block, so a failure here does not prevent
            // performance attribution or the index update.
            try {
                paySuccessHandleCoupon(orderEsModel, shopOrder.getBizId());
            } catch (Exception e) {
                log.error("handlePayCallBack handleCoupon error", e);
            }

            try {
                // handlePerformanceAndLeads may write belongUserId into orderEsModel's extInfo.
                // The index update on the next line runs afterwards so that the attribution is
                // stored with the paid status.
                handlePerformanceAndLeads(orderEsModel, shopOrder.getBizId(), shopOrder.getCorpId(), orderNum);
            } catch (Exception e) {
                log.error("handlePayCallBack handlePerformanceAndLeads error", e);
            }
            // A single-element batch sends the paid status, pay time and any new belongUserId to
            // the index asynchronously.
            goodsOrderEsService.batchUpdateOrderAsync(Collections.singletonList(orderEsModel));

            try {
                ExtInfo extInfo = orderEsModel.getExtInfo();
                Long meetingId = extInfo.getMeetingId();
                if (meetingId != null) {
                    // The SMS is sent only for orders tied to a meeting. Any null in this getter
                    // chain raises an exception that the surrounding catch logs, so the steps
                    // after it still run.
                    String mobile = orderEsModel.getOrderDetail().getDeliveryInfoDto().getAddressInfo().getTelNumber();
                    handleSmsNotice(meetingId, mobile, orderEsModel.getOrderId());
                }
            } catch (Exception e) {
                log.error("handlePayCallBack handleSmsNotice error", e);
            }

            try {
                // The notification is built after the index update, from the same in-memory model.
                // This path flags the order as not a net school order.
                OrderNotifyDto orderNotifyDto = buildOrderNotifyModel(orderEsModel, shopOrder.getBizId());
                orderNotifyDto.setIsNetSchoolOrder(false);
                orderPayNotificationService.sendPaySuccessNotify(orderNotifyDto);
            } catch (Exception e) {
                log.error("sendPaySuccessNotice error,orderId:{}", orderEsModel.getOrderId(), e);
            }

            try {
                // Only the first product's id decides whether the order goes to the net school. An
                // empty product list throws here, and the catch logs it without the exception
                // object.
                List<ProductInfo> productInfos = orderEsModel.getOrderDetail().getProductInfos();
                String productId = productInfos.get(0).getProductId();
                pushOrderToNetSchool(shopOrder.getBizId(), shopOrder.getCorpId(), productId, shopOrder, orderEsModel.getExtInfo());
            } catch (Exception e) {
                log.error("sync net school order error");
            }
        } catch (Exception e) {
            log.error("handlePayCallBack error", e);
        } finally {
            // The unlock sits in finally, so the per-order lock is released on every path,
            // including the early return when the order is already paid; within a transaction
            // it is released once the transaction completes.
            TransactionCallbacks.afterCompletion(() -> lock.unlock(key));
        }
    }

    /**
     * Forwards a paid shop order to the net school service, but only when the first product maps
     * to a NET_SCHOOL-source ShopSpu in the same biz. The order's pay time is read first, so it
     * must already be set, as handlePayCallBack does. The address is parsed from the JSON
     * addressinfo column. The method returns without sending when the address is missing, the
     * mobile is blank, the product id is blank or the SPU is not a net school course.
     */
    @Override
    public void pushOrderToNetSchool(Long bizId, String corpId, String productId, ShopOrder shopOrder, ExtInfo extInfo) {
        String orderId = shopOrder.getOrderId();
        Long payTime = shopOrder.getPayTime().getTime();
        AddressInfo addressInfo = JSON.parseObject(shopOrder.getAddressinfo(), AddressInfo.class);
        if (addressInfo == null) {
            log.error("pushOrderToNetSchool,收货地址信息为空,orderId:{}", orderId);
            return;
        }
        String mobile = addressInfo.getTelNumber();

        if (StringUtils.isBlank(mobile)) {
            log.error("pushOrderToNetSchool,手机号为空,orderId:{}", orderId);
            return;
        }
        if (StringUtils.isBlank(productId)) {
            log.warn("pushOrderToNetSchool productId is null,orderId:{}", orderId);
            return;
        }

        ShopSpu selectShopSpu = new ShopSpu();
        selectShopSpu.setBizId(bizId);
        selectShopSpu.setProductId(productId);
        selectShopSpu.setSource(GoodsOrderSource.NET_SCHOOL.getSource());
        ShopSpu shopSpu = shopSpuMapper.selectOne(selectShopSpu);
        // The query already filters on NET_SCHOOL, and this check repeats it while also rejecting
        // a row whose source is null.
        if (shopSpu == null || shopSpu.getSource() == null || GoodsOrderSource.NET_SCHOOL.getSource() != shopSpu.getSource()) {
            log.info("pushOrderToNetSchool,订单对应的商品不是网校课程,orderId:{},productId:{}", orderId, productId);
            return;
        }

        String addressDetailInfo = addressInfo.getDetailInfo();
        AddNetSchoolOrderReq addOrderReq = new AddNetSchoolOrderReq();
        addOrderReq.setMobile(mobile);
        addOrderReq.setAddress(addressDetailInfo);
        // Region codes are stored as strings and parsed to int. A code such as "110000" becomes
        // 110000, and a non-numeric code throws NumberFormatException out of this method.
        if (addressInfo.getProvinceCode() != null) {
            addOrderReq.setProvinceCode(Integer.parseInt(addressInfo.getProvinceCode()));
        }
        if (addressInfo.getCityCode() != null) {
            addOrderReq.setCityCode(Integer.parseInt(addressInfo.getCityCode()));
        }
        if (addressInfo.getCountyCode() != null) {
            addOrderReq.setDistrictCode(Integer.parseInt(addressInfo.getCountyCode()));
        }
        addOrderReq.setOrderNo(orderId);
        addOrderReq.setPayStatus(2);
        // The SPU's outProductId carries the net school goods id, the goods type and the default
        // school id, and NetSchoolGoodsId extracts each of them.
        Long netSchoolGoodsId = NetSchoolGoodsId.getOriginId(shopSpu.getOutProductId());
        addOrderReq.setShopId(netSchoolGoodsId);
        Integer goodsType = NetSchoolGoodsId.getGoodsType(shopSpu.getOutProductId());
        Long schoolId = (long) NetSchoolGoodsId.getSchoolId(shopSpu.getOutProductId());

        // When the buyer came through an invite link, the school bound to the inviting user's
        // organization, if any, replaces the school id taken from the product.
        if (Objects.nonNull(extInfo)) {
            Long inviteUserNetSchoolId = getInviteUserNetSchoolId(bizId, corpId, extInfo.getCustomerStr());
            if (inviteUserNetSchoolId != null) {
                schoolId = inviteUserNetSchoolId;
            }
        }

        // A goods type with no mapped shop type leaves shopType unset, but the order is still
        // sent.
        Integer shopType = NetSchoolGoodsTypeEnum.getShopType(goodsType);
        if (shopType != null) {
            addOrderReq.setShopType(shopType);
        } else {
            log.info("pushOrderToNetSchool, goodsType is not support:{}", goodsType);
        }

        // The price sent is the stored order price divided by 100.
        addOrderReq.setPaidPrice(shopOrder.getOrderPrice() / 100);
        addOrderReq.setLogisticConsignee(addressInfo.getUserName());
        // When the address has no consignee name, the mobile number is used as the consignee.
        if (StringUtils.isBlank(addOrderReq.getLogisticConsignee())) {
            addOrderReq.setLogisticConsignee(mobile);
        }
        addOrderReq.setLogisticMobile(mobile);
        addOrderReq.setPayType(1);
        // Java epoch milliseconds are converted to seconds by dividing by 1000, so 1700000000123
        // becomes 1700000000.
        addOrderReq.setCreatedAt(shopOrder.getCreateTime().getTime() / 1000);
        addOrderReq.setPaidAt(payTime / 1000);
        if (extInfo != null) {
            addOrderReq.setNickname(extInfo.getCustomerName());
        }

        addOrderReq.setUserId("0");
        addOrderReq.setScrmAdminId(0);
        addOrderReq.setSchoolId(String.valueOf(schoolId));

        // The CRM lead number for this mobile in the biz and corp becomes scrmId. A lookup failure
        // is logged and the order is still pushed without it.
        CrmLeadsInfoReq infoReq = new CrmLeadsInfoReq();
        infoReq.setBizId(bizId);
        infoReq.setCorpId(corpId);
        infoReq.setMobile(mobile);
        try {
            CrmLeadsInfoResp leads = crmLeadsService.getLeads(infoReq);
            if (leads != null) {
                addOrderReq.setScrmId(leads.getNum());
            }
        } catch (Exception e) {
            log.info("infoReq: {}", infoReq);
            log.error("get leads num error", e);
        }

        // openId and unionId come from the meeting parameters stored under the order's
        // customerStr, when that record exists.
        if (extInfo != null && StringUtils.isNotBlank(extInfo.getCustomerStr())) {
            MeetingParams meetingParams = paramEncryService.getMeetingParamsByNum(extInfo.getCustomerStr());
            if (meetingParams != null) {
                addOrderReq.setOpenId(meetingParams.getOpenId());
                addOrderReq.setUnionId(meetingParams.getUnionId());
            }
        }
        scrmNetSchoolService.addNetSchoolOrder(bizId, addOrderReq, null);
    }

    /**
     * Resolves the payment entities a school can pay into, in this order: school, then region,
     * then biz (falling back to mainBizId), then pay group key. If the resolved biz has no key for
     * the school, the lookup is retried under mainBizId. A key still blank gives an empty list.
     * For example, if the region maps to biz 7 and (7, school) has no key, the query for (main,
     * school) runs, and every returned item then carries bizId main. The corp of the final biz is
     * used for both pay-config queries, and one response entry is built per group item.
     */
    @Override
    public List<PaymentEntityRespDto> getPayChannels(PayChannelReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("getPayChannels,req:{},userId:{}", req, userInfo.getId());
        req.validateParams();
        List<SchoolRegionDto> schoolRegionDtos = scrmNetSchoolService.getSchoolRegionBySchoolIds(Collections.singletonList(req.getSchoolId()), userInfo.getBizId());
        if (CollectionUtils.isEmpty(schoolRegionDtos)) {
            log.warn("getPayChannels,schoolRegionDtos is empty,bizId:{},schoolId:{}", userInfo.getBizId(), req.getSchoolId());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未查询到校区对应的区域");
        }
        // When a school has several regions, only the first is used.
        Long bizId = businessCustomerMapper.queryBizIdByRegionId(schoolRegionDtos.get(0).getId());
        if (bizId == null) {
            bizId = mainBizId;
        }
        String payGroupKey = organizationMapper.selectPayGroupKeyByBizIdAndSchoolId(bizId, req.getSchoolId());
        if (StringUtils.isBlank(payGroupKey)) {
            log.info("根据bizId:{},schoolId:{}未查询到支付主体", bizId, req.getSchoolId());
            // When the resolved biz is already the main biz, there is no second query and a blank
            // key ends the method at once.
            if (!Objects.equals(bizId, mainBizId)) {
                payGroupKey = organizationMapper.selectPayGroupKeyByBizIdAndSchoolId(mainBizId, req.getSchoolId());
                bizId = mainBizId;
            }
            if (StringUtils.isBlank(payGroupKey)) {
                log.warn("getPayChannels,payGroupKey is null,bizId:{},schoolId:{}", bizId, req.getSchoolId());
                return Collections.emptyList();
            }
        }
        String corpId = businessCustomerMapper.getCorpIdById(bizId);
        List<PayConfigGroupItem> payConfigGroupItems = Lists.newArrayList();

        PayConfigGroupReq payConfigGroupReq = new PayConfigGroupReq();
        payConfigGroupReq.setCorpId(corpId);
        payConfigGroupReq.setGroupKey(payGroupKey);
        PayConfigGroupItemResp payConfigGroupItemResp = scrmPayConfigService.queryConfigGroupItems(payConfigGroupReq);
        log.info("payConfigGroupReq:{}, payConfigGroupItemResp:{}", payConfigGroupReq,  payConfigGroupItemResp);
        // The empty list created above is replaced by the list in the pay-config response.
        payConfigGroupItems = payConfigGroupItemResp.getList();

        PayConfigGroupQuery payConfigGroupQuery = new PayConfigGroupQuery();
        payConfigGroupQuery.setCorpId(corpId);
        payConfigGroupQuery.setGroupKeys(Collections.singletonList(payGroupKey));
        PayConfigGroupDtoResp payConfigGroupDtoResp = scrmPayConfigService.queryConfigGroup(payConfigGroupQuery);
        List<PaymentEntityRespDto> paymentEntityRespDtos = Lists.newArrayList();
        for (PayConfigGroupItem payConfigGroupItem : payConfigGroupItems) {
           PaymentEntityRespDto payEntityRespDto = new PaymentEntityRespDto();
           paymentEntityRespDtos.add(payEntityRespDto);
           payEntityRespDto.setPayGroupKey(payConfigGroupItem.getGroupKey());
           // Only one group key is queried, so every entry takes its group name from the first
           // group in that response.
           payEntityRespDto.setPayGroupName(payConfigGroupDtoResp.getList().get(0).getGroupName());
           payEntityRespDto.setAppId(payConfigGroupItem.getAppId());
           payEntityRespDto.setMchId(payConfigGroupItem.getMchId());
           payEntityRespDto.setMchAppId(payConfigGroupItem.getMchAppId());
           payEntityRespDto.setPayChannelType(payConfigGroupItem.getPayChannelType());
           payEntityRespDto.setPayChannelTypeName(PayChannelType.get(payConfigGroupItem.getPayChannelType()).getDesc());
           payEntityRespDto.setPayConfigNum(payConfigGroupItem.getNum());
           payEntityRespDto.setBizId(bizId);
        }
        return paymentEntityRespDtos;
    }

    @Override
    public void handlePayOrderChange(PayOrder payOrder) {
        log.info("handlePayOrderChange with payOrder={}", payOrder);
        if (Objects.isNull(payOrder)) {
            log.warn("payOrder is null");
            return;
        }
        ShopOrder shopOrder = shopOrderMapper.queryByOrderId(payOrder.getOrderNum());
        if (Objects.isNull(shopOrder)) {
            log.warn("handlePayOrderChange order not found, orderNum:{}", payOrder.getOrderNum());
            return;
        }
        // todo 支付状态更改需要处理的逻辑

    }

    /**
     * Sends the meeting's order SMS template after placeholder substitution. If the template
     * contains ${sign}, that placeholder is removed from the text and the meeting's orderSmsSign
     * is required as the signature; a blank sign cancels the SMS. Without ${sign}, the signature
     * stays null. ${meetingTitle} becomes the meeting title and ${orderDetailUrl} becomes a short
     * link. For example, "${sign}Your order in ${meetingTitle}" with a sign set is sent as "Your
     * order in " plus the title, with the sign passed separately.
     */
    private void handleSmsNotice(Long meetingId, String mobile, String orderId) {
        if (StringUtils.isBlank(mobile)) {
            log.info("handleSmsNotice mobile is blank");
            return;
        }
        Meeting meeting = meetingMapper.selectByPrimaryKey(meetingId);
        if (meeting == null) {
            log.info("handleSmsNotice meeting is null meetingId:{}", meetingId);
            return;
        }
        String orderSmsContent = meeting.getOrderSmsTemplate();
        if (StringUtils.isBlank(orderSmsContent)) {
            log.info("handleSmsNotice sms template is null meetingId:{}", meetingId);
            return;
        }
        String orderSmsSign = null;
        if (orderSmsContent.contains("${sign}")) {
            orderSmsContent = orderSmsContent.replace("${sign}", "");
            orderSmsSign = meeting.getOrderSmsSign();
            if (StringUtils.isBlank(orderSmsSign)) {
                log.info("handleSmsNotice sms sign is null meetingId:{}", meetingId);
                return;
            }
        }
        if (orderSmsContent.contains("${meetingTitle}")) {
            orderSmsContent = orderSmsContent.replace("${meetingTitle}", meeting.getTitle());
        }
        // The order id is stored as an encrypted parameter whose num goes into the long URL. A new
        // short-URL record is then registered under its own generated num, and that num is
        // resolved to the short link placed in the text.
        if (orderSmsContent.contains("${orderDetailUrl}")) {
            OrderDetailParam param = new OrderDetailParam();
            param.setOrderId(orderId);
            String num = paramEncryService.encryMeetingOrderDetailParam(param);
            String longOrderDetailUrl = orderDetailUrl + "?num=" + num;
            String shortUrlNum = idGen.getNum();
            shortUrlService.recordShortUrl("-1",
                    OauthShortUrlTypeEnum.MEETING_ORDER_DETAIL_URL.getValue(),
                    longOrderDetailUrl, longOrderDetailUrl, shortUrlNum);
            String shortOrderDetailUrl = shortUrlService.getShortUlr(shortUrlNum);
            orderSmsContent = orderSmsContent.replace("${orderDetailUrl}", shortOrderDetailUrl);
            log.info("handleSmsNotice orderId:{} orderDetailUrlPrefix:{} longOrderDetailUrl:{} shortOrderDetailUrl:{}",
                    orderId, orderDetailUrl, longOrderDetailUrl, shortOrderDetailUrl);
        }
        ScrmSendSmsReqDto smsReqDto = new ScrmSendSmsReqDto();
        smsReqDto.setBizId(meeting.getBizId());
        smsReqDto.setCorpId(meeting.getCorpId());
        smsReqDto.setContent(orderSmsContent);
        smsReqDto.setUserId(-1L);
        smsReqDto.setMobile(mobile);
        smsReqDto.setSignature(orderSmsSign);
        Long smsTaskDetailId = smsTaskService.sendCustomSms(smsReqDto);
        log.info("handleSmsNotice smsReqDto:{} smsTaskDetailId:{}", smsReqDto, smsTaskDetailId);
    }

    @Override
    public void handlePerformanceAndLeads(OrderEsModel orderEsModel, Long bizId, String corpId, String orderNum) {
        ExtInfo extInfo = orderEsModel.getExtInfo();
        String customerStr = extInfo.getCustomerStr();
        String bjyNumber = extInfo.getBjyNumber();
        OrderDetailDto orderDetail = orderEsModel.getOrderDetail();
        if (orderDetail == null) {
            log.info("handlePerformanceAndLeads orderDetail 为空 不处理");
            return;
        }
        DeliveryInfoDto deliveryInfoDto = orderDetail.getDeliveryInfoDto();
        if (deliveryInfoDto == null) {
            log.info("handlePerformanceAndLeads deliveryInfoDto 为空 不处理");
            return;
        }
        AddressInfo addressInfo = deliveryInfoDto.getAddressInfo();
        if (addressInfo == null) {
            log.info("handlePerformanceAndLeads addressInfo 为空 不处理");
            return;
        }
        if (StringUtils.isBlank(addressInfo.getUserName()) || StringUtils.isBlank(addressInfo.getTelNumber())) {
            log.info("handlePerformanceAndLeads 获取不到下单时填写的姓名或手机号 addressInfo:{}", addressInfo);
            return;
        }
        //2.先查客户详情信息customerInfo
        Long meetingId = extInfo.getMeetingId();
        // This runs before the lead check, so even unattributed orders may create or rebind a
        // MeetingCustomerInfo row as a side effect of resolving the customer num.
        String customerInfoNum = selectCustomerInfoNum(customerStr, bjyNumber, meetingId, bizId);
        // 3.粉丝表 查询是否 存在客户UUID
        boolean existLeads = judgeIsExistLeads(corpId, addressInfo);
        // The default dto has a null belongUserId, so handleLeadsByCrmRuleType always receives a
        // non-null dto, even when no lead exists.
        JudgeOrderBelongUserIdDto dto = new JudgeOrderBelongUserIdDto();
        if (existLeads) {
            dto = judgeOrderBelongUserId(bizId, corpId, addressInfo.getTelNumber(), customerStr);
            if (dto.getBelongUserId() != null) {
                extInfo.setBelongUserId(dto.getBelongUserId());
                insertMeetingPerformance(orderEsModel, bizId,
                        dto, customerInfoNum);
                // 1.1 更新客户中心 业绩归属
                // 4.更新业绩
                try {
                    // A customer-center failure is logged without its stack trace and does not
                    // stop the CRM step below.
                    SetOrderReq setOrderReq = new SetOrderReq();
                    setOrderReq.setBizId(bizId);
                    setOrderReq.setOrderNo(orderEsModel.getOrderId().toString());
                    setOrderReq.setBelongUserId(dto.getBelongUserId());
                    ccCustomerOrderService.setOrder(setOrderReq);
                } catch (Exception e) {
                    log.error("更新客户中心业绩归属异常 orderId:{} belongUserId:{}", orderEsModel.getOrderId(), dto.getBelongUserId());
                }
            }
        }

        // 5.更新粉丝表 邀请人归属 和 粉丝商机表的归属
        try {
            handleLeadsByCrmRuleType(orderEsModel, bizId, corpId, dto, orderNum);
        } catch (Exception e) {
            log.error("handlePerformanceAndLeads handleLeads error", e);
        }
    }

    /**
     * Finds the meeting customer num for an order. It first looks for an info row with this
     * customerStr and meetingId. If none exists, it looks for an encryption relation for the
     * meeting: no relation, or a playback relation, returns a newly generated num. Otherwise it
     * re-queries the info row and, if it is still missing, binds or creates one by bjyNumber. If
     * customerStr is blank, it looks up by bizId, bjyNumber and meetingId. A generated num is
     * returned without any row being written.
     */
    private String selectCustomerInfoNum(String customerStr, String bjyNumber, Long meetingId, Long bizId) {
        log.info("selectCustomerInfoNum customerStr:{} bjyNumber:{} meetingId:{}", customerStr, bjyNumber, meetingId);
        // Pre-generated fallback. It is returned when the bjyNumber lookup finds nothing or when
        // customerStr and bjyNumber are both blank.
        String customerInfoNum = idGen.getNum();
        if (StringUtils.isNotBlank(customerStr)) {
            MeetingCustomerInfo selectInfo = new MeetingCustomerInfo();
            selectInfo.setCustomerStr(customerStr);
            selectInfo.setMeetingId(meetingId);
            List<MeetingCustomerInfo> meetingCustomerInfos = meetingCustomerInfoMapper.select(selectInfo);
            if (CollectionUtils.isNotEmpty(meetingCustomerInfos)) {
                log.info("selectCustomerInfoNum meetingCustomerInfo:{}", meetingCustomerInfos);
                MeetingCustomerInfo meetingCustomerInfo = meetingCustomerInfos.get(0);
                return meetingCustomerInfo.getNum();
            } else {
                MeetingCustomerParamEncryRelation selectRelation = new MeetingCustomerParamEncryRelation();
                selectRelation.setMeetingId(meetingId);
                selectRelation.setEncryNum(customerStr);
                List<MeetingCustomerParamEncryRelation> relations = meetingCustomerParamEncryRelationMapper.select(selectRelation);
                if (CollectionUtils.isEmpty(relations)) {
                    log.info("selectCustomerInfoNum 通过meetingId和customerStr查询不到MeetingCustomerParamEncryRelation 随机生成");
                    return idGen.getNum();
                }
                MeetingCustomerParamEncryRelation relation = relations.get(0);
                log.info("selectCustomerInfoNum relation:{}", relation);
                // 有可能搜回放带进来的线索实际是索引 没有meetingCustomerInfo存在
                if (MeetingWatchType.PLAY_BACK.getValue() == relation.getWatchType()) {
                    log.info("selectCustomerInfoNum 通过回放下的单 没有meetingCustomerInfo 随机生成");
                    return idGen.getNum();
                }
                MeetingCustomerInfo select = new MeetingCustomerInfo();
                select.setMeetingId(meetingId);
                select.setCustomerStr(customerStr);
                List<MeetingCustomerInfo> customerInfos = meetingCustomerInfoMapper.select(select);
                // 此处查询不到userInfo的情况 直接用bjyNumber 去搜了meetingCustomerInfo
                // 一个活动一个bjyNumber只能有一个客户 不然用customerStr串起来的线索就混乱了 只会绑定先生成的meetingCustomerInfo
                if (CollectionUtils.isEmpty(customerInfos)) {
                    return insertOrUpdateMeetingCustomerInfo(relation, meetingId);
                }
                // A matched row's num replaces the pre-generated fallback.
                customerInfoNum = customerInfos.get(0).getNum();
            }
        } else if (StringUtils.isNotBlank(bjyNumber)) {
            // 直接去搜素meetingCustomerInfo
            MeetingCustomerInfo selectInfo = new MeetingCustomerInfo();
            selectInfo.setBizId(bizId);
            selectInfo.setBjyNumber(bjyNumber);
            selectInfo.setMeetingId(meetingId);
            List<MeetingCustomerInfo> meetingCustomerInfos = meetingCustomerInfoMapper.select(selectInfo);
            if (CollectionUtils.isEmpty(meetingCustomerInfos)) {
                log.info("selectCustomerInfoNum,通过bjyNumber查询不到MeetingCustomerInfo");
            } else {
                MeetingCustomerInfo meetingCustomerInfo = meetingCustomerInfos.get(0);
                log.info("selectCustomerInfoNum,customerInfoNum:{}", meetingCustomerInfo.getNum());
                return meetingCustomerInfo.getNum();
            }
        }
        return customerInfoNum;
    }

    /**
     * Matches an existing customer row by bizId, meetingId and the relation's bjyNumber. If one is
     * found, its customerStr is rebound to the relation's encryNum and its num is returned.
     * Otherwise a new row is inserted from the relation's ids and names, with roomId "-1" and
     * arrival, create and update times all set to now, and the new num is returned.
     */
    private String insertOrUpdateMeetingCustomerInfo(MeetingCustomerParamEncryRelation relation, Long meetingId) {
        Date curTime = new Date();
        MeetingCustomerInfo select = new MeetingCustomerInfo();
        select.setBizId(relation.getBizId());
        select.setMeetingId(meetingId);
        select.setBjyNumber(relation.getBjyNumber());

        MeetingCustomerInfo meetingCustomerInfo = meetingCustomerInfoMapper.selectOne(select);
        if (meetingCustomerInfo != null) {
            log.info("insertOrUpdateMeetingCustomerInfo 通过bjyNumber匹配到了meetingCustomerInfo");
            meetingCustomerInfo.setCustomerStr(relation.getEncryNum());
            meetingCustomerInfoMapper.updateByPrimaryKeySelective(meetingCustomerInfo);
            return meetingCustomerInfo.getNum();
        }
        String unionId = relation.getUnionId();
        String appId = relation.getAppId();
        String openId = relation.getOpenId();

        MeetingCustomerInfo customerInfo = new MeetingCustomerInfo();
        customerInfo.setNum(idGen.getNum());
        customerInfo.setBizId(relation.getBizId());
        customerInfo.setRoomId("-1");
        customerInfo.setMeetingId(meetingId);
        customerInfo.setAppId(appId);
        customerInfo.setOpenId(openId);
        customerInfo.setContactId(relation.getContactId());
        customerInfo.setCustomerStr(relation.getEncryNum());
        customerInfo.setName(relation.getBjyName());
        customerInfo.setBjyNumber(relation.getBjyNumber());
        // The bjyNumber is copied into bjyMobile only when MobileUtils recognises it as a phone
        // number.
        if (MobileUtils.isPhone(relation.getBjyNumber())) {
            customerInfo.setBjyMobile(relation.getBjyNumber());
        }
        // infoId is chosen in this order: unionId; otherwise appId and openId concatenated when
        // both are non-empty (appId "wxA" with openId "o1" gives "wxAo1"); otherwise the
        // bjyNumber.
        String infoId = relation.getBjyNumber();
        if (StringUtils.isNotBlank(unionId)) {
            infoId = unionId;
        } else if (StringUtils.isNoneEmpty(appId, openId)) {
            infoId = appId + openId;
        }
        customerInfo.setInfoId(infoId);
        customerInfo.setArrivalTime(curTime);
        customerInfo.setCreateTime(curTime);
        customerInfo.setUpdateTime(curTime);
        meetingCustomerInfoMapper.insertSelective(customerInfo);
        log.info("insertMeetingCustomerInfo :{}", customerInfo);
        return customerInfo.getNum();
    }

    /**
     * Sends the paid order to CRM as a lead-creating order, but only for a biz whose packages
     * include the CRM system. The method expects the order detail, delivery info, address and
     * extInfo to be present, which handlePerformanceAndLeads has checked. Price and pay info fall
     * back to 0 or an empty string when missing. dto.getBelongUserId() may be null, in which case
     * no user and no release reason are set.
     */
    private void handleLeadsByCrmRuleType(OrderEsModel orderEsModel, Long bizId, String corpId, JudgeOrderBelongUserIdDto dto, String outOrderNum) {
        log.info("handleLeadsByCrmRuleType orderId:{} bizId:{} corpId:{} JudgeOrderBelongUserIdDto:{}", orderEsModel.getOrderId(), bizId, corpId, dto);
        // 团队开通CRM
        if (!openCrm(bizId)) {
            log.info("handleLeads 未开通crm");
            return;
        }
        OrderDetailDto orderDetail = orderEsModel.getOrderDetail();
        DeliveryInfoDto deliveryInfoDto = orderDetail.getDeliveryInfoDto();
        AddressInfo addressInfo = deliveryInfoDto.getAddressInfo();
        PriceInfoDto priceInfo = orderDetail.getPriceInfo();
        PayInfoDto payInfo = orderDetail.getPayInfo();
        ExtInfo extInfo = orderEsModel.getExtInfo();

        String telNumber = addressInfo.getTelNumber();
        if (StringUtils.isBlank(telNumber)) {
            log.info("handleLeadsByCrmRuleType telNumber is blank");
            return;
        }

        // 粉丝商机类型 新投流类型 2：新投流
        CrmOrderReq crmOrderReq = new CrmOrderReq();
        crmOrderReq.setBizId(bizId);
        crmOrderReq.setCorpId(corpId);
        crmOrderReq.setUserId(dto.getBelongUserId());
        crmOrderReq.setSource(SourceType.LIVE_COMMERCE.getCode());
        crmOrderReq.setMobile(telNumber);
        crmOrderReq.setName(addressInfo.getUserName());
        crmOrderReq.setOrderNo(orderEsModel.getOrderId().toString());
        // orderAmount carries the product price and tradeAmount carries the order price. For
        // example, a product price of 10000 with a discount gives an orderPrice of 8000 in
        // tradeAmount.
        crmOrderReq.setOrderAmount(priceInfo != null ? priceInfo.getProductPrice() : 0L);
        crmOrderReq.setOrderTime(orderEsModel.getCreateTime());
        crmOrderReq.setOrderRemark("");

        List<ProductInfo> productInfos = orderDetail.getProductInfos();
        if (CollectionUtils.isNotEmpty(productInfos)) { // 商品信息只取第一个
            ProductInfo productInfo = productInfos.get(0);
            crmOrderReq.setSkuNo(productInfo.getSkuId().toString());
            crmOrderReq.setSkuName(productInfo.getTitle());
        }

        crmOrderReq.setTradeNo(outOrderNum);
        crmOrderReq.setTradeType(0);
        crmOrderReq.setTradeChannel(payInfo != null ? payInfo.getPayMethod() : "");
        crmOrderReq.setTradeAmount(priceInfo != null ? priceInfo.getOrderPrice() : 0L);
        // The trade time is the moment of this call in epoch milliseconds, not the pay time stored
        // on the order.
        crmOrderReq.setTradeTime(new Date().getTime());
        crmOrderReq.setRuleType(2);
        crmOrderReq.setInContract(true); // 在开通crm的情况下置为true

        // 传链路id
        String customerStr = extInfo.getCustomerStr();
        if (StringUtils.isNotBlank(customerStr)) {
            ParamEncry selectParamEncry = new ParamEncry();
            selectParamEncry.setNum(customerStr);
            // The parameter record is found by num alone, without the MEETING_TYPE filter that
            // getInviteUser applies, and its JSON is read as MeetingParams to get the channel id.
            ParamEncry paramEncry = paramEncryMapper.selectOne(selectParamEncry);
            if (paramEncry != null) {
                MeetingParams meetingParams = JSON.parseObject(paramEncry.getParams(), MeetingParams.class);
                crmOrderReq.setChannelId(meetingParams.getChannelId());
            }
        }

        if (dto.getBelongUserId() != null) {
            UserSimpleInfo userInfo = scrmUserService.getById(dto.getBelongUserId());
            Meeting meeting = meetingMapper.selectByPrimaryKey(extInfo.getMeetingId());
            if (userInfo != null && meeting != null) {
                // The release reason names the inviting user, the buyer, the meeting title and the
                // user the customer now belongs to. It is set only when both the user and the
                // meeting rows exist.
                String releaseReason = userInfo.getName() + "邀请" + addressInfo.getUserName() + "参加直播「" + meeting.getTitle() + "」，客户下单，该客户归属" + userInfo.getName();
                crmOrderReq.setReleaseReason(releaseReason);
            }
        }
        log.info("handleLeadsByCrmRuleType crmOrderReq:{}", crmOrderReq);
        crmOrderService.addLeadsByOrder(crmOrderReq);
    }

    /**
     * Decides whether a biz has CRM. The biz's comma-separated pkgIds are parsed, with unparseable
     * entries logged and skipped ("3,x,5" gives [3, 5]). The method then checks whether any system
     * id of those packages equals the CRM value. A blank pkgIds string or no matching id gives
     * false. The BusinessCustomer row must exist, because its fields are read without a null
     * check.
     */
    private boolean openCrm(Long bizId) {
        BusinessCustomer businessCustomer = businessCustomerMapper.selectByPrimaryKey(bizId);
        log.info("isOpenCrm businessCustomer: {}", businessCustomer);
        String pkgIdsStr = businessCustomer.getPkgIds();
        if (StringUtils.isBlank(pkgIdsStr)) {
            return false;
        }
        List<Long> pkgIds = Lists.newArrayList();
        if (StringUtils.isNotBlank(pkgIdsStr)) {
            for (String s : StringUtils.split(pkgIdsStr, ",")) {
                try {
                    Long parseLong = Long.parseLong(s);
                    pkgIds.add(parseLong);
                } catch (NumberFormatException e) {
                    log.error("unknown package, bizId={}, packageId:{}", businessCustomer.getId(), s);
                }
            }
        }

        if (!CollectionUtils.isEmpty(pkgIds)) {
            List<Long> systemIds = packageMapper.querySystemIds(pkgIds);
            for (Long id : systemIds) {
                if (id.intValue() == SystemTypeEnum.CRM.getValue()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Stores one performance record that credits the order to the belonging user, with the user's
     * name or an empty string if the user row is missing. When the order detail exists, its pay
     * info, price info and product list must all be non-null. The order time is parsed from the
     * pay-time string, the paid amount is orderPrice and the products are stored as JSON.
     */
    private void insertMeetingPerformance(OrderEsModel orderEsModel, Long bizId,
                                          JudgeOrderBelongUserIdDto belongUserIdDto,
                                          String meetingCustomerNum) {

        MeetingCommercePerformanceRecord performanceRecord = new MeetingCommercePerformanceRecord();
        performanceRecord.setNum(idGen.getNum());
        performanceRecord.setBizId(bizId);
        ExtInfo extInfo = orderEsModel.getExtInfo();
        performanceRecord.setMeetingId(extInfo.getMeetingId());
        performanceRecord.setUserId(belongUserIdDto.getBelongUserId());
        User user = userMapper.selectByPrimaryKey(belongUserIdDto.getBelongUserId());
        performanceRecord.setUserName(user != null ? user.getName() : "");
        performanceRecord.setOrderId(String.valueOf(orderEsModel.getOrderId()));
        OrderDetailDto orderDetail = orderEsModel.getOrderDetail();
        StringBuilder productIds = new StringBuilder();
        StringBuilder productTitles = new StringBuilder();
        if (orderDetail != null) {
            PayInfoDto payInfo = orderDetail.getPayInfo();
            performanceRecord.setOrderTime(DateUtil.getDate(payInfo.getPayTime()));
            PriceInfoDto priceInfo = orderDetail.getPriceInfo();
            performanceRecord.setPaidAmount(priceInfo.getOrderPrice());
            List<ProductInfo> productInfos = orderDetail.getProductInfos();
            List<PerformanceRecordProductInfoDto> pInfos = new ArrayList<>();
            // Ids and titles are wrapped in commas at both ends, so products p1 and p2 give
            // ",p1,p2,". Every entry, including the first and the last, is therefore enclosed in
            // commas. Without an order detail, both strings stay empty.
            productIds.append(",");
            productTitles.append(",");
            for (ProductInfo productInfo : productInfos) {
                PerformanceRecordProductInfoDto dto = new PerformanceRecordProductInfoDto();
                dto.setTitle(productInfo.getTitle());
                dto.setProductId(productInfo.getProductId());
                dto.setSkuId(productInfo.getSkuId());
                pInfos.add(dto);
                productIds.append(productInfo.getProductId()).append(",");
                productTitles.append(productInfo.getTitle()).append(",");
            }
            performanceRecord.setProductInfo(JSON.toJSONString(pInfos));
        }
        performanceRecord.setMeetingCustomerNum(meetingCustomerNum);
        performanceRecord.setMeetingCustomerName(extInfo.getCustomerName());


        Date now = new Date();
        performanceRecord.setCreateTime(now);
        performanceRecord.setProductIds(productIds.toString());
        performanceRecord.setProductTitles(productTitles.toString());
        performanceRecord.setUpdateTime(now);
        meetingCommercePerformanceRecordMapper.insertSelective(performanceRecord);
        log.info("insertMeetingPerformance performanceRecord:{}", performanceRecord);
    }

    /**
     * Asks CRM whether a lead exists for this corp and the buyer's address phone. The biz id is
     * not part of the query.
     */
    private boolean judgeIsExistLeads(String corpId, AddressInfo addressInfo) {
        log.info("judgeIsExistLeads mobile:{}", addressInfo.getTelNumber());
        String mobile = addressInfo.getTelNumber();
        CrmLeadsInfoReq req = new CrmLeadsInfoReq();
        req.setCorpId(corpId);
        req.setMobile(mobile);
        boolean exists = crmLeadsService.exists(req);
        log.info("judgeIsExistLeads exists:{}", exists);
        return exists;
    }

    /**
     * The mobile and corpId are only logged. The result depends only on bizId and customerStr
     * through selectInviteUserId and may hold a null belongUserId.
     */
    @Override
    public JudgeOrderBelongUserIdDto judgeOrderBelongUserId(Long bizId, String corpId, String mobile, String customerStr) {
        log.info("judgeOrderBelongUserId mobile:{} customerStr:{}", mobile, customerStr);
        Long belongUserId = null;
        JudgeOrderBelongUserIdDto dto = new JudgeOrderBelongUserIdDto();

        // 1.线索没有归属 看线索是否有归属邀请人 选择邀请人 为下单人
        // 2.邀请人没有绑定企业微信 不管
        // 3.当工作人员直接录入手机号时 不管
        belongUserId = selectInviteUserId(bizId, customerStr);
        dto.setBelongUserId(belongUserId);
        log.info("judgeOrderBelongUserId JudgeOrderBelongUserIdDto:{}", dto);
        return dto;
    }

    /**
     * Follows the invite chain: customerStr to the ParamEncry record by num, then its JSON as
     * MeetingParams, then weworkUserNum, then the WeworkUser in this biz, then the system user id
     * linked to that wework user id. A blank customerStr, a missing record, a blank num or an
     * unknown wework user returns null.
     */
    @Override
    public Long selectInviteUserId(Long bizId, String customerStr) {
        if (StringUtils.isBlank(customerStr)) {
            return null;
        }
        ParamEncry selectParamEncry = new ParamEncry();
        selectParamEncry.setNum(customerStr);
        ParamEncry paramEncry = paramEncryMapper.selectOne(selectParamEncry);
        if (paramEncry == null) {
            return null;
        }
        MeetingParams meetingParams = JSON.parseObject(paramEncry.getParams(), MeetingParams.class);
        String weworkUserNum = meetingParams.getWeworkUserNum();
        log.info("judgeOrderBelongUserId 线索没有归属 查到了邀请人 meetingParams:{}", meetingParams);
        Long weworkUserId = null;
        if (StringUtils.isNotBlank(weworkUserNum)) {
            WeworkUser select = new WeworkUser();
            select.setBizId(bizId);
            select.setNum(weworkUserNum);
            WeworkUser weworkUser = weworkUserMapper.selectOne(select);
            if (weworkUser != null) {
                 weworkUserId = userMapper.getUserIdByWeworkUserId(bizId, weworkUser.getWeworkUserId());
            }
        }
        log.info("selectInviteUserId 线索没有绑定人 查询邀请人的userId为:{}", weworkUserId);
        return weworkUserId;
    }

    /**
     * Counts each coupon on a paid order. Every coupon id takes its own lock, and usedNum is read,
     * increased and written while holding it (4 becomes 5), so concurrent payments using one
     * coupon do not overwrite each other's increment. Unlocking waits for transaction completion,
     * which keeps the lock until the count is committed. A missing coupon is skipped and the
     * finally block still registers its unlock. A failure on one coupon is logged and the loop
     * moves on to the next.
     */
    @Override
    public void paySuccessHandleCoupon(OrderEsModel orderEsModel, Long bizId) {
        OrderDetailDto orderDetail = orderEsModel.getOrderDetail();
        if (orderDetail == null) {
            return;
        }
        CouponInfoDto couponInfo = orderDetail.getCouponInfo();
        if (couponInfo == null) {
            return;
        }
        List<String> couponIds = couponInfo.getCouponId();
        ExtInfo extInfo = orderEsModel.getExtInfo();
        log.info("handleCoupon orderId:{} couponIds:{}", orderEsModel.getOrderId(), couponIds);
        for (String couponId : couponIds) {
            String key = UPDATE_COUPON_USED_NUM + couponId;
            try {
                lock.lock(key);
                ShopCoupon select = new ShopCoupon();
                select.setBizId(bizId);
                select.setCouponId(couponId);
                ShopCoupon shopCoupon = shopCouponMapper.selectOne(select);
                if (shopCoupon == null) {
                    log.info("handleCoupon 查不到优惠券信息 couponId:{}", couponId);
                    continue;
                }
                shopCoupon.setUsedNum(shopCoupon.getUsedNum() + 1);
                shopCoupon.setUpdateTime(new Date());
                shopCouponMapper.updateByPrimaryKey(shopCoupon);

                // 更新客户券核销状态
                if (StringUtils.isNotBlank(extInfo.getCustomerStr()) || StringUtils.isNotBlank(extInfo.getBjyNumber())) {
                    updateMeetingCustomerCoupon(extInfo.getCustomerStr(), extInfo.getBjyNumber(), shopCoupon.getNum(), bizId, extInfo.getMeetingId());
                }
            } catch (Exception e) {
                log.error("handleCoupon error couponId:{}", couponId, e);
            } finally {
                TransactionCallbacks.afterCompletion(() -> lock.unlock(key));
            }
        }
    }

    /**
     * Marks the buyer's unused copy of a coupon as used. A customerStr takes precedence: the
     * customer row is matched by customerStr alone, and if none is found the method returns
     * without trying bjyNumber. Otherwise the row is matched by bizId and bjyNumber, and by
     * meetingId too when it is given. In both branches only the first customer row and the first
     * unused coupon copy are used, with isUse set to 1 and the use and update times set to now.
     */
    private void updateMeetingCustomerCoupon(String customerStr, String bjyNumber, String couponNum, Long bizId, Long meetingId) {
        log.info("updateMeetingCustomerCoupon customerStr:{} couponNum:{} bjyNumber:{} bizId:{} meetingId:{}", customerStr, couponNum, bjyNumber, bizId, meetingId);
        if (StringUtils.isAllBlank(customerStr, bjyNumber)) {
            return;
        }
        // 先通过customerStr查询
        if (StringUtils.isNotBlank(customerStr)) {
            MeetingCustomerInfo selectInfo = new MeetingCustomerInfo();
            selectInfo.setCustomerStr(customerStr);
            List<MeetingCustomerInfo> meetingCustomerInfos = meetingCustomerInfoMapper.select(selectInfo);
            if (CollectionUtils.isEmpty(meetingCustomerInfos)) {
                log.info("updateMeetingCustomerCoupon by customerStr meetingCustomerInfos is null");
                return;
            }
            log.info("updateMeetingCustomerCoupon by customerStr,meetingCustomerInfos:{}", meetingCustomerInfos);
            List<MeetingCustomerCoupon> meetingCustomerCoupons = meetingCustomerCouponMapper.queryUnUseByMeetingCustomerNums(bizId,
                 Collections.singletonList(meetingCustomerInfos.get(0).getNum()),
                    couponNum);
            if (CollectionUtils.isEmpty(meetingCustomerCoupons)) {  // 该优惠券不归属该客户
                log.info("updateMeetingCustomerCoupon by customerStr meetingCustomerCoupon is null");
                return;
            }
            MeetingCustomerCoupon meetingCustomerCoupon = meetingCustomerCoupons.get(0);
            Date date = new Date();
            meetingCustomerCoupon.setIsUse(1);
            meetingCustomerCoupon.setUpdateTime(date);
            meetingCustomerCoupon.setUseTime(date);
            meetingCustomerCouponMapper.updateByPrimaryKeySelective(meetingCustomerCoupon);
        } else {
            MeetingCustomerInfo selectInfo = new MeetingCustomerInfo();
            selectInfo.setBizId(bizId);
            selectInfo.setBjyNumber(bjyNumber);
            if (meetingId != null) {
                selectInfo.setMeetingId(meetingId);
            }
            List<MeetingCustomerInfo> meetingCustomerInfos = meetingCustomerInfoMapper.select(selectInfo);
            if (CollectionUtils.isEmpty(meetingCustomerInfos)) {
                log.info("updateMeetingCustomerCoupon by bjyNumber meetingCustomerInfos is null");
                return;
            }
            MeetingCustomerInfo meetingCustomerInfo = meetingCustomerInfos.get(0);
            List<MeetingCustomerCoupon> meetingCustomerCoupons = meetingCustomerCouponMapper.queryUnUseByMeetingCustomerNums(bizId,
                    Collections.singletonList(meetingCustomerInfo.getNum()),
                    couponNum);
            if (CollectionUtils.isEmpty(meetingCustomerCoupons)) {  // 该优惠券不归属该客户
                log.info("updateMeetingCustomerCoupon by bjyNumber meetingCustomerCoupon is null");
                return;
            }
            MeetingCustomerCoupon meetingCustomerCoupon = meetingCustomerCoupons.get(0);
            Date date = new Date();
            meetingCustomerCoupon.setIsUse(1);
            meetingCustomerCoupon.setUpdateTime(date);
            meetingCustomerCoupon.setUseTime(date);
            meetingCustomerCouponMapper.updateByPrimaryKeySelective(meetingCustomerCoupon);
        }
    }

    /**
     * Builds the rows of a meeting's order list for the current user's biz. The order index is
     * queried, filtered by the search name as free text, as a phone number when it looks like one,
     * and as customerStrs of customers whose contact name matches. The results are then joined
     * with meeting customer rows, customer-center contacts and details, wework contacts,
     * belonging-user names and promoter names. The phone is masked when the biz setting requires
     * it.
     */
    @Override
    public List<MeetingOrderListRep> orderList(MeetingOrderListReq params) {
        log.info("meeting order list params: {}", params);
        params.validate();
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();
        PageDto pageDto = null;
        List<OrderEsModel> orderEsModelList = Lists.newArrayList();
        Set<String> customerStrsParam = Sets.newHashSet();
        String queryMobile = null;
        // 前缀匹配联系人手机号
        if (StringUtils.isNotEmpty(params.getName())) {
            if (MobileUtils.isPhone(params.getName())) {
                queryMobile = params.getName();
            }
            List<MeetingCustomerInfo> meetingCustomerInfos = meetingCustomerInfoMapper.queryByContactName(bizId, params.getName(), params.getMeetingId());
            List<String> queryCustomerNums = meetingCustomerInfos.stream()
                    .filter(item -> StringUtils.isNotBlank(item.getCustomerStr()))
                    .map(item -> item.getCustomerStr())
                    .collect(Collectors.toList());
            log.info("queryCustomerNums:{}", queryCustomerNums);
            customerStrsParam.addAll(queryCustomerNums);
        }
        // A normal query reads one page. In export mode the page number is advanced in place after
        // each query, and the loop continues while curPageCount on the same PageDto equals
        // pageSize. For example, with pageSize 100 and pages of 100, 100 and 37 orders, three
        // queries run.
        do {
            List<OrderEsModel> pageOrderModels = goodsOrderEsService.queryMeetingOrderList(params.getMeetingId(),
                    params.getStatus(), params.getName(), params.getSkuName(), queryMobile, customerStrsParam, params.getPageDto());
            orderEsModelList.addAll(pageOrderModels);
            pageDto = params.getPageDto();
            log.info("query pageOrderModels pageDto:{}", JSON.toJSONString(pageDto));
            if (Objects.nonNull(pageDto) && YnEnum.YES.getValue().equals(params.getIsExport())) {
                pageDto.setPageNum(pageDto.getPageNum() + 1);
            }
        } while (YnEnum.YES.getValue().equals(params.getIsExport()) && Objects.nonNull(pageDto) && pageDto.getPageSize() == pageDto.getCurPageCount());

        // Orders without extInfo are dropped here because every later step reads it.
        orderEsModelList = orderEsModelList.stream().filter(it -> it.getExtInfo() != null).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(orderEsModelList)) {
            log.info("es order list is empty");
            return Lists.newArrayList();
        }
        List<String> customerStrs = Lists.newArrayList();
        List<String> customerNums = Lists.newArrayList();
        Set<String> orderIds = new HashSet<>();
        for (OrderEsModel orderEsModel : orderEsModelList) {
            if (StringUtils.isNotBlank(orderEsModel.getExtInfo().getCustomerStr())) {
                customerStrs.add(orderEsModel.getExtInfo().getCustomerStr());
            }
            if (StringUtils.isNotBlank(orderEsModel.getCustomerNum())) {
                customerNums.add(orderEsModel.getCustomerNum());
            }
            orderIds.add(orderEsModel.getOrderId());
        }
        // 查询直播客户信息
        List<MeetingCustomerInfo> customerInfos = meetingCustomerInfoMapper.queryCustomerByStr(bizId, params.getMeetingId(), customerStrs);
        // Collectors.toMap requires the customerStr values to be unique among the returned
        // customer rows.
        Map<String, MeetingCustomerInfo> customerInfoMap = customerInfos.stream()
                .filter(item -> StringUtils.isNotBlank(item.getCustomerStr()))
                .collect(Collectors.toMap(MeetingCustomerInfo::getCustomerStr, Function.identity()));

        // 查询操作人
        Set<Long> userIds = orderEsModelList.stream()
                .map(it -> it.getExtInfo().getBelongUserId())
                .collect(Collectors.toSet());
        // 中心客户UUID
        List<String> contactIds = customerInfos.stream()
                .filter(item -> StringUtils.isNotBlank(item.getContactId()))
                .map(MeetingCustomerInfo::getContactId)
                .collect(Collectors.toList());
        List<CustomerNumReq> customerNumReqs = customerInfos.stream()
                .filter(item -> StringUtils.isBlank(item.getContactId()) && StringUtils.isNotBlank(item.getOpenId()))
                .map(item -> {
                    CustomerNumReq customerNumReq = new CustomerNumReq();
                    customerNumReq.setAppId(item.getAppId());
                    customerNumReq.setOpenId(item.getOpenId());
                    return customerNumReq;
                }).collect(Collectors.toList());
        List<CustomerNumResp> customerNumResps = null;
        try {
            customerNumResps = ccCustomerNumService.onlyQueryByOpenId(bizId, customerNumReqs);
        } catch (Exception e) {
            log.error("调用  ccCustomerNumService.onlyQueryByOpenId error, param:{}", JSON.toJSONString(customerNumReqs), e);
        }
        Map<String, List<CustomerNumResp>> customerGroupByContactId = customerNumResps.stream()
                .filter(item -> StringUtils.isNotBlank(item.getContactId()))
                .collect(Collectors.groupingBy(item -> item.getContactId()));
        if (MapUtils.isNotEmpty(customerGroupByContactId)) {
            contactIds.addAll(customerGroupByContactId.keySet());
        }
        Map<String, String> customerByContactId = ccCustomerNumService.butchGetCustomerNumByContactId(bizId, contactIds);

        Map<String, WeworkContact> contactInfos = Maps.newHashMap();
        Map<String, CustomerDetailResp> detailRespMap = Maps.newHashMap();
        Map<Long, String> promoterNames = Maps.newHashMap();
        Map<Long, String> userNameMap;
        userNameMap = userNameMap = userMapper.selectUserIdAndNameByIds(bizId, userInfo.getCorpId(), userIds);
        // Wework contacts and customer details are loaded only when at least one contact id mapped
        // to a customer num. Otherwise both maps stay empty.
        if (MapUtils.isNotEmpty(customerByContactId)) {
            Collection<String> cotactIds = customerByContactId.keySet();
            List<WeworkContact> weworkContacts = weworkContactMapper.queryWeworkContactList(userInfo.getCorpId(), cotactIds);
            contactInfos = weworkContacts.stream().collect(Collectors.toMap(WeworkContact::getContactId, Function.identity()));
            List<CustomerDetailResp> customerDetailResps = customerDetailService.queryCustomerDetails(bizId, customerByContactId.values());
            detailRespMap = customerDetailResps.stream().filter(item -> StringUtils.isNotBlank(item.getCustomerNum()))
                    .collect(Collectors.toMap(item -> item.getCustomerNum(), Function.identity()));
        }

        List<OrderListResp> respList = null;
        QueryOrderListReq orderListReq = new QueryOrderListReq();
        // Promoter ids come from the customer center's record of these orders. A failure is
        // logged, respList stays null and no promoter names are set.
        try {
            orderListReq.setBizId(bizId);
            orderListReq.setOrderNos(Lists.newArrayList(orderIds));
            respList = ccCustomerOrderService.pureQueryOrderList(orderListReq);
        } catch (Exception e) {
            log.error("ccCustomerOrderService.pureQueryOrderList param:{}:", orderListReq, e);
        }
        if (CollectionUtils.isNotEmpty(respList)) {
            List<Long> promoterIds = respList.stream().map(item -> item.getPromoterId()).filter(Objects::nonNull).collect(Collectors.toList());
            promoterNames = scrmUserService.getNameByIds(promoterIds);
        }

        boolean mobileEncrypt = settingService.getMobileEncrypt(bizId);
        List<MeetingOrderListRep> result = Lists.newArrayList();
        for (OrderEsModel orderEsModel : orderEsModelList) {
            MeetingOrderListRep rep = new MeetingOrderListRep();
            rep.setName(orderEsModel.getExtInfo().getCustomerName());
            DeliveryInfoDto deliveryInfoDto = orderEsModel.getOrderDetail().getDeliveryInfoDto();
            String telNumber = null;
            if (Objects.nonNull(deliveryInfoDto)) {
                AddressInfo addressInfo = deliveryInfoDto.getAddressInfo();
                if (Objects.nonNull(addressInfo)) {
                    telNumber = addressInfo.getTelNumber();
                }
            }
            if (mobileEncrypt && StringUtils.isNotBlank(telNumber)) {
                rep.setCustomerMobile(MobileUtils.encryptMobile(telNumber));
            } else {
                rep.setCustomerMobile(telNumber);
            }
            // 客户头像
            MeetingCustomerInfo customerInfo = customerInfoMap.get(orderEsModel.getExtInfo().getCustomerStr());
            if (customerInfo != null) {
                rep.setAvatar(customerInfo.getAvatar());
                if (MapUtils.isNotEmpty(contactInfos)) {
                    String contactId = customerInfo.getContactId();
                    WeworkContact weworkContact = contactInfos.get(contactId);
                    if (Objects.nonNull(weworkContact)) {
                        rep.setWeworkContactName(weworkContact.getName());
                        rep.setAvatar(weworkContact.getAvatar());
                    }
                }
                if (StringUtils.isBlank(rep.getWeworkContactName()) && StringUtils.isNotBlank(customerInfo.getUnionId())) {
                    rep.setWeworkContactName(customerInfo.getName());
                }

                // The detail is reached through contactId, then customerNum, then the detail
                // itself. When found, it supplies the customer num and may replace the avatar.
                if (MapUtils.isNotEmpty(customerByContactId) && MapUtils.isNotEmpty(detailRespMap)) {
                    String customerNum = customerByContactId.get(customerInfo.getContactId());
                    CustomerDetailResp customerDetailResp = detailRespMap.get(customerNum);
                    if (Objects.nonNull(customerDetailResp)) {
                        if (StringUtils.isNotBlank(rep.getAvatar())) {
                            rep.setAvatar(customerDetailResp.getAvatar());
                        }
                        rep.setCustomerNum(customerDetailResp.getCustomerNum());
                    }
                }
            }

            if (MapUtils.isNotEmpty(promoterNames) && CollectionUtils.isNotEmpty(respList)) {
                // Orders are keyed by orderNo to find each order's promoter. toMap requires order
                // numbers in the customer-center response to be unique.
                Map<String, OrderListResp> promoteDetailRespMap = respList.stream().filter(item -> StringUtils.isNotBlank(item.getOrderNo()))
                        .collect(Collectors.toMap(item -> item.getOrderNo(), Function.identity()));

                OrderListResp orderListResp = promoteDetailRespMap.get(orderEsModel.getOrderId());
                if (Objects.nonNull(orderListResp)) {
                    Long promoterId = orderListResp.getPromoterId();
                    if (Objects.nonNull(promoterId)) {
                        String promoteName = promoterNames.get(promoterId);
                        rep.setPromoterName(promoteName);
                    }
                }
            }


            rep.setOrderNo(String.valueOf(orderEsModel.getOrderId()));
            OrderDetailDto orderDetail = orderEsModel.getOrderDetail();
            // Pay info, price info and the product list are read without null checks, so an
            // indexed order missing any of them throws.
            PayInfoDto payInfoDto = orderDetail.getPayInfo();
            List<ProductInfo> productInfos = orderDetail.getProductInfos();
            // Product titles are joined with ";", so titles A and B give "A;B".
            List<String> skuList = productInfos.stream().map(it -> it.getTitle()).collect(Collectors.toList());
            rep.setSkuName(Joiner.on(";").join(skuList));
            PriceInfoDto priceInfo = orderDetail.getPriceInfo();
            rep.setOrderAmount(priceInfo.getProductPrice());
            rep.setDiscountAmount(priceInfo.getDiscountedPrice());
            rep.setPaidAmount(priceInfo.getOrderPrice());
            // 待支付或者支付失败的订单实际支付金额为0
            if (orderEsModel.getStatus() != null && (orderEsModel.getStatus().intValue() == OrderStatus.WAIT_PAY.getStatus().intValue() || orderEsModel.getStatus().intValue() == OrderStatus.FAIL.getStatus().intValue())) {
                rep.setPaidAmount(0L);
            }
            String payType = payInfoDto.getPayMethod();
            rep.setPayTypeDesc(payType);
            Long userId = orderEsModel.getExtInfo().getBelongUserId();
            rep.setUserId(userId);
            rep.setUserName(userNameMap.get(userId));
            rep.setStatus(orderEsModel.getStatus());
            // The status text is set only for statuses OrderStatus recognises. Unknown codes keep
            // the raw status and no description.
            if (OrderStatus.isExistByStatus(orderEsModel.getStatus())) {
                rep.setStatusDesc(OrderStatus.getByStatus(orderEsModel.getStatus()).getDesc());
            }
            result.add(rep);
        }
        return result;
    }

    /**
     * Forces export mode with a fresh PageDto so orderList reads every page, then writes the rows
     * to the HTTP response as an xlsx sheet. Amounts are divided by 10000 into BigDecimal, so
     * 123450 becomes 12.345. Division by 10000 always terminates, so divide without a scale cannot
     * throw. Any failure, including one from orderList, is logged and not rethrown.
     */
    @Override
    public void orderExport(HttpServletResponse response, MeetingOrderListReq params) {
        params.validate();
        // 1 写数据到excel
        String fileName = "直播订单.xlsx";
        params.setIsExport(YnEnum.YES.getValue());
        PageDto pageDto = new PageDto();
        params.setPageDto(pageDto);
        try {
            List<MeetingOrderListRep> resList = this.orderList(params);
            for (MeetingOrderListRep rep : resList) {
                if (rep.getOrderAmount() != null) {
                    BigDecimal orderAmount = BigDecimal.valueOf(rep.getOrderAmount()).divide(BigDecimal.valueOf(10000));
                    rep.setExportOrderAmount(orderAmount);
                }
                if (rep.getDiscountAmount() != null) {
                    BigDecimal discountAmount = BigDecimal.valueOf(rep.getDiscountAmount()).divide(BigDecimal.valueOf(10000));
                    rep.setExportDiscountAmount(discountAmount);
                }
                if (rep.getPaidAmount() != null) {
                    BigDecimal paidAmount = BigDecimal.valueOf(rep.getPaidAmount()).divide(BigDecimal.valueOf(10000));
                    rep.setExportPaidAmount(paidAmount);
                }
            }
            OutputStream fileWriter = this.getWebOutputStream(response, fileName);
            EasyExcel.write(fileWriter, MeetingOrderListRep.class).sheet("sheet")
                    .doWrite(resList);
        } catch (Exception e) {
            log.error("export order list error: ", e);
        }
    }

    /**
     * Serves an order detail without login. The num must resolve to an ORDER_TYPE parameter record
     * holding OrderDetailParam JSON, the same type handleSmsNotice encrypts; a blank result
     * returns null. The total price is the sum of product sale prices (3000 and 2000 give 5000),
     * while realPay is the order price after discounts.
     */
    @Override
    public OrderDetail queryOrderDetailUnLogin(DetailWithoutLoginReq req) {
        log.info("queryOrderDetailUnLogin req:{}", req);
        String orderDetailParamStr = paramEncryMapper.getParamsByTypeAndNum(ParamEncryTypeEnum.ORDER_TYPE.getValue(), req.getNum());
        if (StringUtils.isBlank(orderDetailParamStr)) {
            return null;
        }
        OrderDetailParam param = JSON.parseObject(orderDetailParamStr, OrderDetailParam.class);
        OrderEsModel orderEsModel = goodsOrderEsService.getOneById(param.getOrderId());
        OrderDetailDto orderDetailDto = orderEsModel.getOrderDetail();
        PayInfoDto payInfo = orderDetailDto.getPayInfo();
        PriceInfoDto priceInfo = orderDetailDto.getPriceInfo();

        List<ProductInfo> productInfos = orderDetailDto.getProductInfos();
        long totalProductPrice = productInfos.stream().collect(Collectors.summarizingLong(ProductInfo::getSalePrice)).getSum();

        OrderDetail orderDetail = new OrderDetail();
        orderDetail.setOrderId(String.valueOf(param.getOrderId()));
        orderDetail.setProductInfos(productInfos);
        orderDetail.setPayType(payInfo.getPayMethod());
        orderDetail.setCreateTime(orderEsModel.getCreateTime());
        orderDetail.setTotalPrice(totalProductPrice);
        orderDetail.setRealPay(priceInfo.getOrderPrice());
        return orderDetail;
    }

    /**
     * Sets the headers for an xlsx attachment and turns caching off. The file name's bytes, taken
     * in the platform default charset, are re-read as ISO-8859-1 so each byte maps to one header
     * character and a non-ASCII name passes through byte for byte. The stream is returned open for
     * the caller to write.
     */
    private OutputStream getWebOutputStream(HttpServletResponse response, String fileName) throws IOException {
        response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet;charset=utf-8");
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Pragma", "no-cache");
        response.setDateHeader("Expires", -1);
        response.addHeader("Content-Disposition", "attachment; filename=\"" + new String(fileName.getBytes(),
                StandardCharsets.ISO_8859_1) + "\"");
        OutputStream fileWriter = response.getOutputStream();
        return fileWriter;
    }

    /**
     * Builds the paid-order notification. The corp comes from the order's meeting, which must
     * exist when a meetingId is set, and an invite user's corp overrides it. The wework contact is
     * looked up only when both a contact id from the customer center and a corp are known. The
     * customer name uses the order's customerNum, or a num found by phone when that is empty. Only
     * the first product's title is sent, so the product list must not be empty.
     */
    @Override
    public OrderNotifyDto buildOrderNotifyModel(OrderEsModel orderEsModel, Long bizId) {
        OrderNotifyDto orderNotifyDto = new OrderNotifyDto();
        String corpId = null;
        if (orderEsModel.getExtInfo().getMeetingId() != null) {
            Meeting meeting = meetingMapper.selectByPrimaryKey(orderEsModel.getExtInfo().getMeetingId());
            corpId = meeting.getCorpId();
            orderNotifyDto.setOrderTitle("直 播 间：" + meeting.getTitle());
        } else {
            orderNotifyDto.setOrderTitle("");
            log.warn("订单没有meetingId,也不是网校订单?? orderId:{}", orderEsModel.getOrderId());
        }
        // getInviteUser returns an empty string, never null, when there is no invite, so
        // isNotEmpty is enough here.
        String weworkNum = getInviteUser(orderEsModel);
        if (StringUtils.isNotEmpty(weworkNum)) {
            WeworkUser weworkUser = weworkUserMapper.queryWeworkUserByNum(weworkNum);
            if (weworkUser != null) {
                orderNotifyDto.setWeworkUserName(weworkUser.getName());
                corpId = weworkUser.getCorpId();
            }
            orderNotifyDto.setInviteNum(weworkNum);
        }

        orderEsModel.getOrderDetail().getDeliveryInfoDto().getAddressInfo();
        String weworkContactId = ccCustomerNumService.getWeworkContactId(bizId, orderEsModel.getCustomerNum());
        log.info("buildOrderNotifyModel corpId:{}, contactId:{}", corpId, weworkContactId);

        if (StringUtils.isNotEmpty(weworkContactId) &&
                StringUtils.isNotEmpty(corpId)) {
            WeworkContact weworkContact = weworkContactMapper.queryContactByContactId(corpId, weworkContactId);
            log.info("buildOrderNotifyModel weworkContact:{}", weworkContact);
            if (weworkContact != null) {
                orderNotifyDto.setWechatName(weworkContact.getName());
                orderNotifyDto.setContactId(weworkContact.getContactId());
                orderNotifyDto.setCorpId(weworkContact.getCorpId());
            }
        }

        orderNotifyDto.setBizId(bizId);
        String customerNum = orderEsModel.getCustomerNum();
        String mobile = orderEsModel.getOrderDetail().getDeliveryInfoDto().getAddressInfo().getTelNumber();
        if (StringUtils.isEmpty(customerNum) && StringUtils.isNotEmpty(mobile)) {
            customerNum = ccCustomerNumService.getCustomerNumByMobile(bizId, mobile);
        }
        if (StringUtils.isNotEmpty(customerNum)) {
            CustomerDetailResp detailResp = ccCustomerDetailService.queryCustomerDetail(bizId, customerNum);
            if (detailResp != null) {
                orderNotifyDto.setCustomer(detailResp.getName());
            }
        }
        orderNotifyDto.setPhone(orderEsModel.getOrderDetail().getDeliveryInfoDto().getAddressInfo().getTelNumber());
        orderNotifyDto.setOrderId(String.valueOf(orderEsModel.getOrderId()));
        orderNotifyDto.setOrderTime(orderEsModel.getCreateTime());
        orderNotifyDto.setOrderAmount(orderEsModel.getOrderDetail().getPriceInfo().getOrderPrice());
        orderNotifyDto.setProduct(orderEsModel.getOrderDetail().getProductInfos().get(0).getTitle());
        if (orderEsModel.getExtInfo() != null && orderEsModel.getExtInfo().getBelongUserId() != null) {
            orderNotifyDto.setBindUserId(orderEsModel.getExtInfo().getBelongUserId());
        }
        return orderNotifyDto;
    }

    /**
     * Returns the inviting user's weworkUserNum from the MEETING_TYPE parameters stored under the
     * order's customerStr, or an empty string. Only the IOException from JSON parsing is caught
     * and logged.
     */
    @Override
    public String getInviteUser(OrderEsModel orderEsModel) {
        String inviteUser = "";
        if (orderEsModel.getExtInfo() != null && StringUtils.isNotBlank(orderEsModel.getExtInfo().getCustomerStr())) {
            String inviteEncryptNum = orderEsModel.getExtInfo().getCustomerStr();
            String params = null;
            try {
                params = paramEncryMapper.getParamsByTypeAndNum(ParamEncryTypeEnum.MEETING_TYPE.getValue(), inviteEncryptNum);
                log.info("获取邀请人企业微信num，orderId:{}, param:{}", orderEsModel.getOrderId(), params);
                MeetingParams meetingParams = JacksonUtil.str2Obj(params, MeetingParams.class);
                if (StringUtils.isNotBlank(meetingParams.getWeworkUserNum())) {
                    inviteUser = meetingParams.getWeworkUserNum();
                }
            } catch (IOException e) {
                log.error("获取邀请人企业微信num失败，orderId:{}, param:{}", orderEsModel.getOrderId(), params);
            }
        }
        return inviteUser;
    }

    /**
     * Finds the net school id for the user who invited the buyer. The chain is the customerStr's
     * MEETING_TYPE parameters, then weworkUserNum, then the WeworkUser, then the system user in
     * this corp, then that user's organization node. It then climbs parent links until a node has
     * a net school id. For example, node 30 with no school, its parent 20 with no school and then
     * 10 with school 5 gives 5. A missing link at any step returns null.
     */
    private Long getInviteUserNetSchoolId(Long bizId, String corpId, String customerStr) {
        log.info("getInviteUserNetSchoolId corpId:{}, customerStr:{}", corpId, customerStr);
        if (StringUtils.isBlank(customerStr)) {
            return null;
        }
        String params;
        String inviteUser = null;
        try {
            params = paramEncryMapper.getParamsByTypeAndNum(ParamEncryTypeEnum.MEETING_TYPE.getValue(), customerStr);
            MeetingParams meetingParams = JacksonUtil.str2Obj(params, MeetingParams.class);
            if (StringUtils.isNotBlank(meetingParams.getWeworkUserNum())) {
                inviteUser = meetingParams.getWeworkUserNum();
            }
        } catch (IOException e) {
            log.error("获取邀请人企业微信num失败，customerStr:{},异常信息:", customerStr, e);
        }
        if (StringUtils.isBlank(inviteUser)) {
            log.info("inviteUser is null");
            return null;
        }
        WeworkUser weworkUser = weworkUserMapper.queryWeworkUserByNum(inviteUser);
        if (weworkUser == null) {
            log.info("根据weworkUserNum:{}查询weworkUser为空", inviteUser);
            return null;
        }
        User user = userMapper.getByWeworkUserIdAndCorpId(weworkUser.getWeworkUserId(), corpId);
        if (user == null || Objects.isNull(user.getNodeId())) {
            log.info("根据weworkUserId:{}查询user为空", weworkUser.getWeworkUserId());
            return null;
        }
        List<Organization> organizations = organizationMapper.findAll(bizId);
        // All of the biz's organizations are loaded once into a map keyed by id, so each step up
        // the parent chain is a map lookup. A parent id missing from the map ends the climb with
        // null.
        Map<Long, Organization> orgId2OrgMap = organizations.stream().collect(Collectors.toMap(Organization::getId, Function.identity()));
        // 沿组织上级逐级查找绑定的网校id
        Organization organization = orgId2OrgMap.get(user.getNodeId());
        while (organization != null) {
            if (organization.getNetSchoolId() != null) {
                return organization.getNetSchoolId();
            }
            organization = orgId2OrgMap.get(organization.getPid());
        }

        return null;
    }

}
