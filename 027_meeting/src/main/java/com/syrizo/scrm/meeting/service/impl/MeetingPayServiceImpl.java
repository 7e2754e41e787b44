/*
 * Takes a live-stream room's buyers from WeChat payment setup through order creation. payInit
 * signs a JS-SDK config for the page. pay checks the room, SKU and SPU, finds or creates the
 * buyer's per-meeting customer record, prices the order with an optional coupon, and then either
 * calls the pay center or, when the price is zero, settles the order at once. orderStatus asks the
 * pay center for an order's state. Amounts are cents in BigDecimal until the pay-center request
 * turns them into a yuan string, and each pay-center call (order or status query) is attempted up
 * to three times before null is returned.
 */
package com.syrizo.scrm.meeting.service.impl;

import cn.mirevo.crm.common.service.CrmLeadsService;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsInfoReq;
import cn.mirevo.crm.common.service.dto.resp.CrmLeadsInfoResp;
import cn.mirevo.customer.center.enums.OrderSource;
import cn.mirevo.customer.center.enums.PayStatusEnum;
import cn.mirevo.customer.center.enums.RefundStatusEnum;
import cn.mirevo.pay.business.component.PayCertBackgroundService;
import cn.mirevo.pay.business.dto.request.OrderQuerySimpleRequest;
import cn.mirevo.pay.business.dto.request.OrderRequest;
import cn.mirevo.pay.business.dto.request.PayConfigListReq;
import cn.mirevo.pay.business.dto.response.BaseResponse;
import cn.mirevo.pay.business.dto.response.OrderData;
import cn.mirevo.pay.business.dto.response.OrderQueryData;
import cn.mirevo.pay.business.dto.response.PayConfigGroup;
import cn.mirevo.pay.business.dto.response.PayConfigListResp;
import cn.mirevo.pay.business.dto.vo.OrderHeaderDto;
import cn.mirevo.pay.business.enums.PayChannelType;
import cn.mirevo.pay.business.service.PayInnerCertService;
import cn.mirevo.pay.business.service.PayOrderService;
import cn.mirevo.pay.business.service.ScrmPayConfigService;
import cn.mirevo.scrm.weixin.token.ComponentTokenService;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Preconditions;
import com.syrizo.common.utils.JsonUtil;
import com.syrizo.scrm.common.dto.StopWatchDto;
import com.syrizo.scrm.common.enums.GoodsValidType;
import com.syrizo.scrm.common.enums.MeetingWatchType;
import com.syrizo.scrm.common.enums.YnEnum;
import com.syrizo.scrm.common.service.dto.MeetingParams;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.IpUtils;
import com.syrizo.scrm.common.utils.MobileUtils;
import com.syrizo.scrm.common.utils.SignUtil;
import com.syrizo.scrm.coupon.enums.CouponType;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.MeetingCustomerCoupon;
import com.syrizo.scrm.dal.meeting.entity.MeetingCustomerInfo;
import com.syrizo.scrm.dal.meeting.entity.MeetingCustomerOrderRelation;
import com.syrizo.scrm.dal.meeting.entity.MeetingCustomerParamEncryRelation;
import com.syrizo.scrm.dal.meeting.entity.MeetingGoodsRel;
import com.syrizo.scrm.dal.meeting.entity.ParamEncry;
import com.syrizo.scrm.dal.meeting.mapper.MeetingCustomerCouponMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingCustomerInfoMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingCustomerOrderRelationMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingCustomerParamEncryRelationMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingGoodsRelMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingMapper;
import com.syrizo.scrm.dal.meeting.mapper.ParamEncryMapper;
import com.syrizo.scrm.dal.official.base.entity.OfficialAccount;
import com.syrizo.scrm.dal.official.base.mapper.OfficialAccountMapper;
import com.syrizo.scrm.dal.payorder.entity.PayOrder;
import com.syrizo.scrm.dal.payorder.entity.PayRecord;
import com.syrizo.scrm.dal.payorder.mapper.PayOrderMapper;
import com.syrizo.scrm.dal.payorder.mapper.PayRecordMapper;
import com.syrizo.scrm.dal.shop.entity.AppletInfo;
import com.syrizo.scrm.dal.shop.entity.ShopCoupon;
import com.syrizo.scrm.dal.shop.entity.ShopOrder;
import com.syrizo.scrm.dal.shop.entity.ShopSku;
import com.syrizo.scrm.dal.shop.entity.ShopSpu;
import com.syrizo.scrm.dal.shop.mapper.AppletInfoMapper;
import com.syrizo.scrm.dal.shop.mapper.ShopCouponMapper;
import com.syrizo.scrm.dal.shop.mapper.ShopOrderMapper;
import com.syrizo.scrm.dal.shop.mapper.ShopSkuMapper;
import com.syrizo.scrm.dal.shop.mapper.ShopSpuMapper;
import com.syrizo.scrm.goods.enums.GoodsSkuStatus;
import com.syrizo.scrm.goods.enums.GoodsSpuStatus;
import com.syrizo.scrm.goods.req.SpuCreateReq;
import com.syrizo.scrm.meeting.dto.reponse.MeetingOrderStatusResp;
import com.syrizo.scrm.meeting.dto.reponse.MeetingPayInitResp;
import com.syrizo.scrm.meeting.dto.reponse.MeetingPayResp;
import com.syrizo.scrm.meeting.dto.request.MeetingJSAPIConfigDto;
import com.syrizo.scrm.meeting.dto.request.MeetingOrderStatusReq;
import com.syrizo.scrm.meeting.dto.request.MeetingPayDataDto;
import com.syrizo.scrm.meeting.dto.request.MeetingPayInitReq;
import com.syrizo.scrm.meeting.dto.request.MeetingPayReqDto;
import com.syrizo.scrm.meeting.service.MeetingPayService;
import com.syrizo.scrm.order.dto.AddressInfo;
import com.syrizo.scrm.order.dto.ExtInfo;
import com.syrizo.scrm.order.dto.ShopSkuDto;
import com.syrizo.scrm.order.enums.OrderStatus;
import com.syrizo.scrm.order.model.OrderEsModel;
import com.syrizo.scrm.order.service.GoodsOrderEsService;
import com.syrizo.scrm.order.service.GoodsOrderService;
import com.syrizo.scrm.order.service.OrderNotificationService;
import com.syrizo.trace.utils.TraceExecutorWrapUtil;
import com.syrizo.trace.utils.TraceIdUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.curator.shaded.com.google.common.collect.Maps;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Import;
import org.springframework.stereotype.Service;

@Service
@Import(PayCertBackgroundService.class)
public class MeetingPayServiceImpl implements MeetingPayService {

    private static final Logger log = LoggerFactory.getLogger(MeetingPayServiceImpl.class);

    @Resource
    private OfficialAccountMapper officialAccountMapper;

    @Resource
    private ComponentTokenService componentTokenService;

    /**
     * Source of every generated number here: business order ids, customer-info nums, shop-order
     * nums and the JS-SDK nonce.
     */
    @Resource
    private IdGen idGen;

    /**
     * Pay-center client used both to create orders and to query their status; each use is wrapped
     * in a three-attempt retry helper.
     */
    @Resource
    private PayOrderService payOrderService;

    @Resource
    private MeetingMapper meetingMapper;

    @Resource
    private ParamEncryMapper paramEncryMapper;

    @Resource
    private ShopSkuMapper shopSkuMapper;

    @Resource
    private MeetingGoodsRelMapper meetingGoodsRelMapper;

    @Resource
    private MeetingCustomerInfoMapper meetingCustomerInfoMapper;

    @Resource
    private MeetingCustomerCouponMapper meetingCustomerCouponMapper;

    @Resource
    private ShopCouponMapper shopCouponMapper;

    @Resource
    private ShopSpuMapper shopSpuMapper;

    @Resource
    private ShopOrderMapper shopOrderMapper;

    @Resource
    private GoodsOrderEsService goodsOrderEsService;

    @Resource
    private OrderNotificationService orderNotificationService;

    @Resource
    private MeetingCustomerOrderRelationMapper meetingCustomerOrderRelationMapper;

    @Resource
    private GoodsOrderService goodsOrderService;

    /**
     * Produces the signature placed on every OrderRequest before it is sent to the pay center.
     */
    @Resource
    private PayCertBackgroundService payCertBackgroundService;

    @Resource
    private PayInnerCertService payInnerCertService;

    @Resource
    private MeetingCustomerParamEncryRelationMapper meetingCustomerParamEncryRelationMapper;

    @Resource
    private AppletInfoMapper appletInfoMapper;

    @Resource
    private ScrmPayConfigService scrmPayConfigService;

    @Resource
    private BusinessCustomerMapper businessCustomerMapper;

    @Autowired
    private MeetingPayService self;

    @Autowired
    private PayOrderMapper payOrderMapper;

    @Autowired
    private PayRecordMapper payRecordMapper;

    @Autowired
    private CrmLeadsService crmLeadsService;

    /**
     * Returns only the JS-SDK config (app id, timestamp, nonce, signature) the page needs before
     * it can start a WeChat payment; no order is created here.
     */
    @Override
    public MeetingPayInitResp payInit(MeetingPayInitReq req) {
        log.info("payInit req:{}", req);
        // Request validation runs before any lookup, so an invalid request never reaches the
        // database.
        req.validate();
        // Throws IllegalArgumentException when no meeting is found for the room id, and that
        // message is what the caller sees.
        Meeting meeting = checkMeeting(req.getRoomId());
        Long bizId = meeting.getBizId();
        MeetingPayInitResp resp = new MeetingPayInitResp();

        MeetingJSAPIConfigDto configData = new MeetingJSAPIConfigDto();
        // The app id depends on the pay type: JSAPI uses the business's official account, and
        // other types use the mini-program id sent in the request.
        configData.setAppId(getAppId(bizId, req.getType(), req.getAppId()));
        //仅生成微信jsapi config请求参数
        buildConfigData(configData, req.getUrl());
        resp.setConfigData(configData);

        return resp;
    }

    /**
     * For WEIXIN_JSAPI it returns the app id of the latest official account bound to the business.
     * For any other type the given appId must name a registered applet of the same bizId. Both
     * paths fail through Preconditions with a user-facing message.
     */
    private String getAppId(Long bizId, Integer payType, String appId) {
        if (PayChannelType.WEIXIN_JSAPI.getValue().equals(payType)) {
            OfficialAccount officialAccount = officialAccountMapper.queryLatestByBizId(bizId);
            Preconditions.checkArgument(officialAccount != null, "当前直播间暂未开通微信公众号支付");
            return officialAccount.getAppId();
        } else {
            AppletInfo appletInfo = appletInfoMapper.getByAppId(appId);
            // The bizId check stops a buyer from paying through a mini-program that belongs to
            // another business, even when that applet is registered.
            Preconditions.checkArgument(appletInfo != null && appletInfo.getBizId().equals(bizId), "未授权该小程序");
            return appletInfo.getAppId();
        }
    }

    /**
     * Looks up the enabled pay configs of the business's corp for one channel and returns the
     * first entry's app id. It fails with "未配置" plus the channel description when the list is null
     * or empty.
     */
    private String getPayAppId(Long bizId, Integer payChannelType) {
        PayChannelType channelType = PayChannelType.get(payChannelType);
        String payChannelDesc = channelType.getDesc();
        BusinessCustomer businessCustomer = businessCustomerMapper.selectByPrimaryKey(bizId);
        PayConfigListReq req = new PayConfigListReq();
        req.setPayChannelType(payChannelType);
        req.setEnable(1);
        req.setCorpId(businessCustomer.getCorpId());
        PayConfigListResp payConfigListResp = scrmPayConfigService.queryConfigList(req);
        log.info("getPayAppId,payConfigListResp:{}", payConfigListResp);
        // A missing or empty config list becomes an IllegalArgumentException rather than an index
        // error on the next line.
        Preconditions.checkArgument(payConfigListResp != null && CollectionUtils.isNotEmpty(payConfigListResp.getList()), "未配置" + payChannelDesc);
        return payConfigListResp.getList().get(0).getAppId();
    }

    @Override
    public MeetingPayResp pay(HttpServletRequest request, MeetingPayReqDto dto) {

        // The stopwatch measures each named stage between start and stop, and timer.print logs
        // them all once the shop order is written.
        StopWatchDto timer = new StopWatchDto("meetingPay", true, log);

        log.info("MeetingPayService pay dto:{}", dto);
        dto.validate();
        // The amount is a string quantity. "0" or "-2" fails this check, and a non-numeric value
        // throws NumberFormatException from the BigDecimal constructor first.
        Preconditions.checkArgument(new BigDecimal(dto.getAmount()).compareTo(BigDecimal.ZERO) > 0, "购买数量不正确");
        MeetingPayResp resp = new MeetingPayResp();
        Meeting meeting;
        timer.start("selectMeeting");
        // A meeting id is matched against the meeting's num among rows that are not deleted;
        // without it the room id lookup used by payInit decides the meeting.
        if (StringUtils.isNotBlank(dto.getMeetingId())) {
            Meeting select = new Meeting();
            select.setIsDeleted(0);
            select.setNum(dto.getMeetingId());
            meeting = meetingMapper.selectOne(select);
            Preconditions.checkArgument(meeting != null, "直播间不存在");
        } else {
            meeting = checkMeeting(dto.getRoomId());
        }
        timer.stop();
        Long bizId = meeting.getBizId();
        String corpId = meeting.getCorpId();
        timer.start("getPayAppId");
        timer.stop();
        ShopSkuDto shopSkuDto = new ShopSkuDto();
        timer.start("validateGoods");
        // The SKU is still looked up with dto.getRoomId, so the goods-to-room link is checked
        // against the request's room id whichever branch chose the meeting.
        ShopSku shopSku = validateGoods(dto.getRoomId(), dto.getSkuId(), bizId);
        timer.stop();
        timer.start("validateSpu");
        // Besides checking that the SPU is listed, this sets the first head image on shopSkuDto
        // for the search-index record written later.
        ShopSpu shopSpu = validateSpu(bizId, shopSku.getProductId(), shopSkuDto);
        timer.stop();
        String spuBody = shopSpu.getSpuBody();
        // spuBody is JSON. Its title becomes the order subject and its needAddress flag decides
        // whether an address is required.
        SpuCreateReq spuCreateReq = JSON.parseObject(spuBody, SpuCreateReq.class);
        // needAddress null or 0 means no address is needed; any other value requires a non-blank
        // address. For example, needAddress 1 with an empty address is rejected with "请填写地址".
        Preconditions.checkArgument(spuCreateReq.getNeedAddress() == null || spuCreateReq.getNeedAddress().equals(0) ||
                StringUtils.isNotBlank(dto.getAddress()), "请填写地址");

        // Stays null only until one of the branches below assigns it. Every path leaves it set,
        // because insertOrderRelation in the async task reads its num and name.
        MeetingCustomerInfo meetingCustomerInfo = null;
        String customerOpenId;
        BigDecimal realPay;
        // H5 and NATIVE payments carry no WeChat openid, so the buyer is identified by the
        // live-platform user number rather than the encrypted customerStr.
        if (PayChannelType.WEIXIN_H5.equals(PayChannelType.get(dto.getType())) || PayChannelType.WEIXIN_NATIVE.equals(PayChannelType.get(dto.getType()))) {
            // Empty, not null, because it is stored as the shop order's openId.
            customerOpenId = "";
            //计算实付金额，单位分
            realPay = calculateRealPayByH5(dto, shopSku, meeting, shopSkuDto);
            // Runs after pricing. The coupon lookup in calculateRealPayByH5 can only see customer
            // records that already existed for this user number, so a first-time H5 buyer gets no
            // coupon discount.
            meetingCustomerInfo = insertMeetingCustomerInfoByH5(dto, meeting);
        } else {
            //解密查询openid
            timer.start("selectParamEncry");
            // customerStr is the num of a ParamEncry row whose params JSON holds the buyer's
            // MeetingParams, including the openid used for JSAPI and mini-program payment.
            ParamEncry selectParamEncry = new ParamEncry();
            selectParamEncry.setNum(dto.getCustomerStr());
            ParamEncry paramEncry = paramEncryMapper.selectOne(selectParamEncry);
            timer.stop();
            Preconditions.checkArgument(paramEncry != null, "您的身份信息校验失败，请重新授权进入直播间");
            // parseObject yields null for a null params value, and getOpenId on it then throws a
            // NullPointerException instead of the friendly message.
            MeetingParams meetingParams = JSON.parseObject(paramEncry.getParams(), MeetingParams.class);
            customerOpenId = meetingParams.getOpenId();

            //根据customerStr查询用户是否存在
            timer.start("selectParamEncryRelation");
            // The relation ties this customerStr to this meeting. A customerStr issued for another
            // meeting finds no row and fails the check below.
            MeetingCustomerParamEncryRelation selectRelation = new MeetingCustomerParamEncryRelation();
            selectRelation.setMeetingId(meeting.getId());
            selectRelation.setEncryNum(dto.getCustomerStr());
            List<MeetingCustomerParamEncryRelation> relations = meetingCustomerParamEncryRelationMapper.select(selectRelation);
            timer.stop();
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(relations), "您的身份信息校验失败，请重新授权进入直播间");
            List<String> customerInfoNums = new ArrayList<>();
            // When several relations match, only the first is used.
            MeetingCustomerParamEncryRelation relation = relations.get(0);
            log.info("MeetingPayService pay relation:{}", relation);

            //关联客户信息
            if (StringUtils.isBlank(relation.getBjyNumber())) {
                // The user number is written back only when blank, so one already stored is never
                // overwritten by a later request.
                relation.setBjyNumber(dto.getUserNumber());
                meetingCustomerParamEncryRelationMapper.updateByPrimaryKeySelective(relation);
            }

            // For playback viewers the customer record is built in memory only, with a fresh num,
            // and is not inserted by this method. Its num is still used for the coupon lookup and
            // the order-relation row.
            if (MeetingWatchType.PLAY_BACK.getValue() == relation.getWatchType().intValue()) {
                String num = idGen.getNum();
                meetingCustomerInfo = new MeetingCustomerInfo();
                meetingCustomerInfo.setBizId(bizId);
                meetingCustomerInfo.setCustomerStr(dto.getCustomerStr());
                meetingCustomerInfo.setNum(num);
                meetingCustomerInfo.setName(dto.getName());
                meetingCustomerInfo.setAvatar(relation.getBjyAvatar());
                customerInfoNums.add(num);
            } else {
                // Live viewers are matched first by bizId, meeting and user number, then by
                // meeting and customerStr, and a new record is created only when both lookups
                // miss.
                MeetingCustomerInfo select = new MeetingCustomerInfo();
                select.setBizId(meeting.getBizId());
                select.setMeetingId(meeting.getId());
                select.setBjyNumber(dto.getUserNumber());
                timer.start("selectMeetingCustomerInfoByUserNumber");
                List<MeetingCustomerInfo> meetingCustomerInfos = meetingCustomerInfoMapper.select(select);
                timer.stop();
                if (CollectionUtils.isNotEmpty(meetingCustomerInfos)) {
                    meetingCustomerInfo = meetingCustomerInfos.get(0);
                }
                if (meetingCustomerInfo == null) {
                    select = new MeetingCustomerInfo();
                    select.setMeetingId(meeting.getId());
                    select.setCustomerStr(dto.getCustomerStr());
                    timer.start("selectMeetingCustomerInfo");
                    List<MeetingCustomerInfo> customerInfos = meetingCustomerInfoMapper.select(select);
                    if (CollectionUtils.isNotEmpty(customerInfos)) {
                        meetingCustomerInfo = customerInfos.get(0);
                    }
                    timer.stop();
                }

                //直播间内没有该用户的信息时，生成该用户的信息
                if (meetingCustomerInfo == null) {
                    timer.start("insertOrUpdateMeetingCustomerInfo");
                    // insertOrUpdateMeetingCustomerInfo matches again on the relation's user
                    // number. Because that was filled in from the request above when blank, a
                    // record saved under the same number is reused instead of duplicated.
                    meetingCustomerInfo = insertOrUpdateMeetingCustomerInfo(relation, meeting.getId(), meeting.getRoomId());
                    timer.stop();
                } else {
                    timer.start("updateCustomerInfo");
                    // Fills in a changed mobile, and a customerStr or avatar that was blank;
                    // nothing is written when nothing changed.
                    updateCustomerInfo(meetingCustomerInfo, dto.getMobile(), dto.getCustomerStr(), relation);
                    timer.stop();
                }
                // Coupons are owned by customer-info nums, and this list is what calculateRealPay
                // queries with.
                customerInfoNums.add(meetingCustomerInfo.getNum());
            }
            //计算实付金额，单位分
            timer.start("calculateRealPay");
            // The result is in cents: quantity times sale price, minus any coupon, floored at
            // zero.
            realPay = calculateRealPay(dto, shopSku, meetingCustomerInfo, shopSkuDto, customerInfoNums);
            timer.stop();
        }

        // The SKU's properties are copied onto shopSkuDto after pricing, so the coupon ids and
        // head image set earlier stay unless ShopSku has same-named properties that copyProperties
        // overwrites.
        BeanUtils.copyProperties(shopSku, shopSkuDto);
        shopSkuDto.setAmount(dto.getAmount());
        String goodsName = spuCreateReq.getTitle();
        shopSkuDto.setTitle(goodsName);

        Date now = new Date();
        MeetingPayDataDto payData = new MeetingPayDataDto();
        // Default timestamp in seconds. The JSAPI branch of buildPayData replaces it with the pay
        // center's value, and insertShopOrderToDb parses it back into milliseconds for prepayTime,
        // so it must stay a numeric string.
        payData.setTimeStamp(String.valueOf(now.getTime() / 1000));

        // The business order id, shared by the pay-center request header, PayOrder, PayRecord and
        // ShopOrder.
        String bizOrderId = idGen.getNum();
        //如果支付金额为0元的话，基本直接走到零元支付逻辑，不走支付中心
        String outOrderNum = "0";
        PayChannelType payChannelType = PayChannelType.get(dto.getType());
        // compareTo is used instead of equals because BigDecimal.equals also compares scale, and a
        // computed zero may carry a scale other than that of BigDecimal.ZERO.
        boolean zeroOrder = realPay.compareTo(BigDecimal.ZERO) == 0;
        // Only orders with a positive price reach the pay center. A zero-price order keeps
        // outOrderNum "0", gets no prepay data and no PayOrder or PayRecord rows, and is marked
        // paid when the shop order is written.
        if (!zeroOrder) {
            timer.start("executePay");
            // longValue turns the cent amount into a long by dropping any fraction;
            // buildOrderRequest then turns it into a yuan string.
            OrderRequest orderRequest = buildOrderRequest(dto.getType(), corpId, goodsName, realPay.longValue(), bizOrderId);

            if (PayChannelType.WEIXIN_H5.equals(PayChannelType.get(dto.getType()))) {
                //微信H5支付需要传的额外字段
                fillExtraParamsByWxH5(orderRequest, request, dto.getSkuId(), dto.getWapUrl());
            } else if (PayChannelType.WEIXIN_NATIVE.equals(PayChannelType.get(dto.getType()))) {
                //微信NATIVE支付需要传的额外字段
                fillExtraParamsByWxNative(orderRequest, dto.getSkuId());
            } else {
                //微信额外需要三个字段
                fillExtraParams(orderRequest, request, customerOpenId, getAppId(bizId, dto.getType(), dto.getAppId()));
            }

            // Signing must follow the channel-specific fill step, because the extra params string
            // set there is part of the signed request.
            String signParams = payCertBackgroundService.getSign(orderRequest);
            log.info("MeetingPayService pay params加密前:{},加密后:{}", orderRequest.getParams(), signParams);
            orderRequest.setSign(signParams);
            //调用支付中心的支付接口
            OrderData orderData = executePay(3, orderRequest);
            timer.stop();
            Preconditions.checkArgument(orderData != null, "网络异常，请稍后再试");
            //填充支付参数返回給前端
            buildPayData(payData, orderData, payChannelType);
            resp.setPayData(payData);
            // The pay center's order number becomes the shop order's outOrderId, which orderStatus
            // later uses to find the order.
            outOrderNum = orderData.getOrderNum();

            Long operatorId = -1L;
            //查找订单负责人，找不到则为-1
            operatorId = getBelongUserId(dto, corpId, bizId, operatorId);
            timer.start("insert into payOrder and payOrderRecord");
            // Both rows start unpaid, with the full real price as total, under the business order
            // id.
            insertPayOrder(bizId, corpId, realPay, bizOrderId, operatorId);
            insertPayRecord(bizId, corpId, realPay, goodsName, bizOrderId, orderRequest, orderData, operatorId);
            timer.stop();
        }

        // ExtInfo carries meeting and buyer details into the search-index record and the
        // net-school push.
        ExtInfo extInfo = new ExtInfo();
        extInfo.setMeetingId(meeting.getId());
        extInfo.setCustomerName(dto.getName());
        extInfo.setCustomerStr(dto.getCustomerStr());
        extInfo.setBjyNumber(dto.getUserNumber());

        timer.start("insertShopOrderToDb");
        // Written synchronously for every order, zero-price or not; zero-price orders are stored
        // as PAID with a pay time.
        ShopOrder shopOrder = insertShopOrderToDb(bizId, meeting.getCorpId(), bizOrderId, outOrderNum, payData, shopSku,
                dto, realPay, customerOpenId, goodsName, payChannelType);
        timer.stop();

        timer.print();

        //值传递；下面异步方法使用
        MeetingCustomerInfo finalMeetingCustomerInfo = meetingCustomerInfo;

        // The trace id is captured on the request thread and set again inside the async task, so
        // the async logs can be matched to this request. The customer record is copied into a
        // final local above because the lambda can only capture effectively final variables.
        String traceId = TraceIdUtils.getTraceId();
        // Everything in this task runs after the response may already have been returned, and its
        // failures never reach the caller.
        TraceExecutorWrapUtil.wrapCompletableFutureRunAsync(() -> {
            TraceIdUtils.setTraceId(traceId);

            // Stays null when the index write throws, and then the zero-order coupon and
            // performance steps below are skipped.
            OrderEsModel orderEsModel = null;
            try {
                //写入es
                orderEsModel = goodsOrderEsService.insertByShopOrder(shopOrder, Collections.singletonList(shopSkuDto), extInfo,
                        OrderSource.MEETING_ORDER, finalMeetingCustomerInfo, cn.mirevo.customer.center.enums.PayChannelType.get(dto.getType()), realPay.longValue());
            } catch (Exception e1) {
                log.error("GoodsOrder订单 写入ES异常", e1);
            }

            // New-order notifications are sent only for orders that went through the pay center.
            if (!zeroOrder) {
                //发送新订单通知
                orderNotificationService.addOrder(bizId, shopOrder.getCreateTime(), shopOrder.getOrderId());
            }

            // Not inside a try block, so an exception here ends the task before the zero-order
            // handling below.
            insertOrderRelation(meeting, shopOrder, finalMeetingCustomerInfo);

            // For zero-price orders the coupon use and the performance and lead assignment happen
            // here, because no payment callback will follow. Each is in its own try, so one
            // failing does not stop the other.
            if (zeroOrder && orderEsModel != null) {
                //处理优惠券
                try {
                    goodsOrderService.paySuccessHandleCoupon(orderEsModel, bizId);
                } catch (Exception e1) {
                    log.error("GoodsOrder零元订单 处理优惠券相关逻辑异常", e1);
                }

                //处理业绩和线索分配
                try {
                    goodsOrderService.handlePerformanceAndLeads(orderEsModel, bizId, shopOrder.getCorpId(), shopOrder.getOrderId().toString());
                } catch (Exception e1) {
                    log.error("GoodsOrder零元订单 处理业绩和线索相关逻辑异常", e1);
                }
            }
        });

        //处理学服系统发货
        if (zeroOrder) {
            // paySuccess lets the client skip the payment step, because the order was stored as
            // paid.
            resp.setPaySuccess(true);
            try {
                // Runs synchronously for zero-price orders only. A failure is logged and the
                // response still reports success.
                goodsOrderService.pushOrderToNetSchool(bizId, corpId, shopSkuDto.getProductId(), shopOrder, extInfo);
            } catch (Exception e) {
                log.error("zero order push net school error:", e);
            }
        }
        return resp;
    }

    /**
     * The operatorId argument is the fallback, -1 at the only call. Any exception is logged and
     * the value reached so far is returned.
     */
    private Long getBelongUserId(MeetingPayReqDto dto, String corpId, Long bizId, Long operatorId) {
        try {
            CrmLeadsInfoReq req = new CrmLeadsInfoReq();
            req.setCorpId(corpId);
            req.setMobile(dto.getMobile());
            // exists is checked before getLeads, so no lead is fetched for an unknown mobile.
            boolean exists = crmLeadsService.exists(req);
            if (exists) {
                CrmLeadsInfoReq crmLeadsInfoReq = new CrmLeadsInfoReq();
                crmLeadsInfoReq.setCorpId(corpId);
                crmLeadsInfoReq.setMobile(dto.getMobile());
                CrmLeadsInfoResp crmLeadsInfoResp = crmLeadsService.getLeads(crmLeadsInfoReq);
                if (crmLeadsInfoResp != null) {
                    operatorId = crmLeadsInfoResp.getBindingUserId();
                }
            }
            //如果还是找不到销售id,就查询邀请人
            if (operatorId == null || operatorId.equals(-1L)) {
                // A missing binding (null) and the initial -1 both lead to the inviter lookup by
                // customerStr.
                operatorId = goodsOrderService.selectInviteUserId(bizId, dto.getCustomerStr());
            }
            if (operatorId == null) {
                operatorId = -1L;
            }
        } catch (Exception e) {
            log.error("query crm Leads with error", e);
        }
        return operatorId;
    }

    /**
     * Records the pay attempt in the UNPAID state, with the whole pay-center response kept as JSON
     * in payInfo.
     */
    private void insertPayRecord(Long bizId, String corpId, BigDecimal realPay, String goodsName, String bizOrderId, OrderRequest orderRequest, OrderData orderData, Long operatorId) {
        PayRecord payRecord = new PayRecord();
        payRecord.setPayInfo(JSON.toJSONString(orderData));
        payRecord.setStatus(PayStatusEnum.UNPAID.getValue());
        payRecord.setBizId(bizId);
        payRecord.setOrderNum(bizOrderId);
        payRecord.setAmount(realPay.longValue());
        payRecord.setPayChannelType(orderRequest.getChannelType());
        payRecord.setCorpId(corpId);
        payRecord.setCreateBy(operatorId);
        payRecord.setCreateTime(new Date());
        // payTradeNum holds the pay center's order number and tradeSeq its outOrderNum; the
        // business order id goes in orderNum.
        payRecord.setPayTradeNum(orderData.getOrderNum());
        payRecord.setTotalAmount(realPay.longValue());
        // abbreviate keeps the remark within 500 characters, ending with "..." when the goods
        // title is too long.
        payRecord.setRemark(StringUtils.abbreviate("直播带货:" + goodsName, 500));
        payRecord.setRequestId(orderRequest.getRequestId());
        payRecord.setTradeSeq(orderData.getOutOrderNum());
        payRecord.setUpdateBy(operatorId);
        payRecord.setUpdateTime(new Date());
        payRecordMapper.insert(payRecord);
    }

    /**
     * Starts with zero paid and zero refunded amounts, and the real price as the total owed.
     */
    private void insertPayOrder(Long bizId, String corpId, BigDecimal realPay, String bizOrderId, Long operatorId) {
        PayOrder payOrder = new PayOrder();
        payOrder.setPayAmount(0L);
        payOrder.setPayStatus(PayStatusEnum.UNPAID.getValue());
        payOrder.setOrderNum(bizOrderId);
        payOrder.setRefundStatus(RefundStatusEnum.NONE.getValue());
        payOrder.setPayRefundAmount(0L);
        payOrder.setBizId(bizId);
        payOrder.setCorpId(corpId);
        payOrder.setCreateBy(operatorId);
        payOrder.setOfflineRefundAmount(0L);
        payOrder.setTotalAmount(realPay.longValue());
        payOrder.setCreateTime(new Date());
        payOrder.setUpdateBy(operatorId);
        payOrder.setUpdateTime(new Date());
        payOrderMapper.insert(payOrder);
    }

    /**
     * Finds the H5/NATIVE buyer's record in this meeting by user number, updating its mobile when
     * a different non-blank one is sent, or else inserts a new one.
     */
    private MeetingCustomerInfo insertMeetingCustomerInfoByH5(MeetingPayReqDto dto, Meeting meeting) {
        String userNumber = dto.getUserNumber();
        MeetingCustomerInfo select = new MeetingCustomerInfo();
        select.setBizId(meeting.getBizId());
        select.setMeetingId(meeting.getId());
        select.setBjyNumber(userNumber);
        List<MeetingCustomerInfo> meetingCustomerInfos = meetingCustomerInfoMapper.select(select);
        if (CollectionUtils.isNotEmpty(meetingCustomerInfos)) {
            log.info("insertMeetingCustomerInfoByH5 meetingCustomerInfo exist");
            MeetingCustomerInfo customerInfo = meetingCustomerInfos.get(0);
            // A blank mobile in the request never clears the stored one.
            if (StringUtils.isNotBlank(dto.getMobile()) && !Objects.equals(customerInfo.getBjyMobile(), dto.getMobile())) {
                customerInfo.setBjyMobile(dto.getMobile());
                meetingCustomerInfoMapper.updateByPrimaryKeySelective(customerInfo);
            }
            return customerInfo;
        }
        // No WeChat identity exists on this path, so appId, openId, unionId and contactId are
        // stored as empty strings and the user number doubles as infoId.
        MeetingCustomerInfo customerInfo = new MeetingCustomerInfo();
        customerInfo.setNum(idGen.getNum());
        customerInfo.setBizId(meeting.getBizId());
        customerInfo.setRoomId(meeting.getRoomId());
        customerInfo.setMeetingId(meeting.getId());

        customerInfo.setAppId("");
        customerInfo.setOpenId("");
        customerInfo.setUnionId("");
        customerInfo.setContactId("");
        customerInfo.setCustomerStr(dto.getCustomerStr() == null ? "" : dto.getCustomerStr());
        customerInfo.setName(dto.getName());
        customerInfo.setBjyNumber(userNumber);
        customerInfo.setBjyMobile(dto.getMobile());
        customerInfo.setInfoId(userNumber);
        Date curTime = new Date();
        customerInfo.setArrivalTime(curTime);
        customerInfo.setCreateTime(curTime);
        customerInfo.setUpdateTime(curTime);
        log.info("insertMeetingCustomerInfoByH5 customerInfo:{}", customerInfo);
        meetingCustomerInfoMapper.insertSelective(customerInfo);
        return customerInfo;
    }

    /**
     * Despite the name, an existing record is only updated with the relation's encrypted num as
     * customerStr; otherwise a full record is built from the relation and inserted.
     */
    private MeetingCustomerInfo insertOrUpdateMeetingCustomerInfo(MeetingCustomerParamEncryRelation relation, Long meetingId, String roomId) {
        Date curTime = new Date();
        MeetingCustomerInfo select = new MeetingCustomerInfo();
        select.setBizId(relation.getBizId());
        select.setMeetingId(meetingId);
        select.setBjyNumber(relation.getBjyNumber());
        // selectOne matches on bizId, meeting and user number; more than one matching row would
        // make the mapper fail.
        MeetingCustomerInfo meetingCustomerInfo = meetingCustomerInfoMapper.selectOne(select);
        if (meetingCustomerInfo != null) {
            log.info("insertOrUpdateMeetingCustomerInfo 通过bjyNumber匹配到了meetingCustomerInfo");
            meetingCustomerInfo.setCustomerStr(relation.getEncryNum());
            meetingCustomerInfoMapper.updateByPrimaryKeySelective(meetingCustomerInfo);
            return meetingCustomerInfo;
        }

        String unionId = relation.getUnionId();
        String appId = relation.getAppId();
        String openId = relation.getOpenId();

        MeetingCustomerInfo customerInfo = new MeetingCustomerInfo();
        customerInfo.setNum(idGen.getNum());
        customerInfo.setBizId(relation.getBizId());
        customerInfo.setRoomId(roomId);
        customerInfo.setMeetingId(meetingId);
        customerInfo.setAppId(appId);
        customerInfo.setOpenId(openId);
        customerInfo.setContactId(relation.getContactId());
        customerInfo.setCustomerStr(relation.getEncryNum());
        customerInfo.setName(relation.getBjyName());
        customerInfo.setBjyNumber(relation.getBjyNumber());
        // The user number also becomes the mobile when MobileUtils accepts it as a phone number.
        if (MobileUtils.isPhone(relation.getBjyNumber())) {
            customerInfo.setBjyMobile(relation.getBjyNumber());
        }
        // infoId precedence: unionId when present, else appId followed by openId when both are
        // non-empty, else the user number. For example, blank unionId, appId "A1" and openId "O9"
        // give "A1O9".
        String infoId = relation.getBjyNumber();
        if (StringUtils.isNotBlank(unionId)) {
            infoId = unionId;
            customerInfo.setUnionId(unionId);
        } else if (StringUtils.isNoneEmpty(appId, openId)) {
            infoId = appId + openId;
        }
        customerInfo.setInfoId(infoId);
        customerInfo.setArrivalTime(curTime);
        customerInfo.setCreateTime(curTime);
        customerInfo.setUpdateTime(curTime);
        customerInfo.setAvatar(relation.getBjyAvatar());
        log.info("MeetingPayService insertOrUpdateMeetingCustomerInfo :{}", customerInfo);
        meetingCustomerInfoMapper.insertSelective(customerInfo);
        return customerInfo;
    }

    /**
     * Only three fields can change: the mobile, when a different non-blank one is sent, and
     * customerStr and avatar, only when currently blank. One selective update is issued when any
     * of them changed.
     */
    private void updateCustomerInfo(MeetingCustomerInfo customerInfo, String mobile, String customerStr, MeetingCustomerParamEncryRelation relation) {
        if (customerInfo == null) {
            return;
        }
        boolean needUpdate = false;
        if (StringUtils.isNotBlank(mobile) && !Objects.equals(customerInfo.getBjyMobile(), mobile)) {
            customerInfo.setBjyMobile(mobile);
            needUpdate = true;
        }
        if (StringUtils.isBlank(customerInfo.getCustomerStr()) && StringUtils.isNotBlank(customerStr)) {
            customerInfo.setCustomerStr(customerStr);
            needUpdate = true;
        }
        String bjyAvatar = relation.getBjyAvatar();
        if (StringUtils.isNotBlank(bjyAvatar) && StringUtils.isBlank(customerInfo.getAvatar())) {
            customerInfo.setAvatar(bjyAvatar);
            needUpdate = true;
        }
        if (needUpdate) {
            log.info("updateCustomerInfo,customerInfo:{}", customerInfo);
            meetingCustomerInfoMapper.updateByPrimaryKeySelective(customerInfo);
        }
    }

    /**
     * Links the order to the buyer's customer num and name within the meeting. The record passed
     * in must be non-null.
     */
    private void insertOrderRelation(Meeting meeting, ShopOrder shopOrder, MeetingCustomerInfo meetingCustomerInfo) {
        Date now = new Date();
        MeetingCustomerOrderRelation relation = new MeetingCustomerOrderRelation();
        relation.setBizId(meeting.getBizId());
        relation.setMeetingId(meeting.getId());
        relation.setMeetingCustomerNum(meetingCustomerInfo.getNum());
        relation.setMeetingCustomerName(meetingCustomerInfo.getName());
        relation.setOrderId(shopOrder.getOrderId());
        relation.setCreateTime(now);
        relation.setUpdateTime(now);
        meetingCustomerOrderRelationMapper.insertSelective(relation);
    }

    /**
     * Amounts are cents. productPrice is quantity times sale price, orderPrice is the real price,
     * and the difference is the discount. For example, 2 × 5000 with a 3000 coupon gives product
     * 10000, order 7000, discount 3000 and isDiscounted true.
     */
    private ShopOrder insertShopOrderToDb(Long bizId, String corpId, String orderId, String outOrderId, MeetingPayDataDto payData,
                                          ShopSku shopSku, MeetingPayReqDto dto, BigDecimal realPay, String openId, String goodsName, PayChannelType payChannelType) {
        ShopOrder insert = new ShopOrder();
        insert.setNum(idGen.getNum());
        insert.setBizId(bizId);
        insert.setCorpId(corpId);
        insert.setAppId("-1");
        insert.setOrderId(orderId);
        insert.setOutOrderId(outOrderId);
        // Zero-price orders are born PAID with a pay time; all others start WAIT_PAY with none.
        insert.setStatus(realPay.compareTo(BigDecimal.ZERO) == 0 ? OrderStatus.PAID.getStatus() : OrderStatus.WAIT_PAY.getStatus());
        insert.setPayTime(realPay.compareTo(BigDecimal.ZERO) == 0 ? new Date() : null);
        insert.setPayMethod(payChannelType.getDesc());
        insert.setPrepayId(payData.getPrepayId());
        insert.setProductTitle(goodsName);
        // Timestamp seconds are turned back into milliseconds for a Date.
        insert.setPrepayTime(new Date(Long.parseLong(payData.getTimeStamp()) * 1000));
        BigDecimal originPay = new BigDecimal(dto.getAmount());
        originPay = originPay.multiply(new BigDecimal(shopSku.getSalePrice()));
        insert.setProductPrice(originPay.longValue());
        insert.setOrderPrice(realPay.longValue());
        insert.setFreight(0L);
        insert.setIsDiscounted(false);
        insert.setDiscountedPrice(originPay.subtract(realPay).longValue());
        if (originPay.compareTo(realPay) > 0) {
            insert.setIsDiscounted(true);
        }
        insert.setOpenId(openId);
        AddressInfo addressInfo = new AddressInfo();
        addressInfo.setUserName(dto.getName());
        addressInfo.setTelNumber(dto.getMobile());
        addressInfo.setDetailInfo(dto.getAddress());
        addressInfo.setProvinceCode(dto.getProvinceCode());
        addressInfo.setCityCode(dto.getCityCode());
        addressInfo.setCountyCode(dto.getCountyCode());
        // The buyer's name, phone and address are stored as one JSON string, even when the address
        // is blank.
        insert.setAddressinfo(JSON.toJSONString(addressInfo));
        insert.setDeliveryInfo("{}");
        insert.setCreateBy(-1L);
        Date now = new Date();
        insert.setCreateTime(now);
        insert.setUpdateBy(-1L);
        insert.setUpdateTime(now);
        insert.setIsDeleted(0);
        insert.setSource(shopSku.getSource());
        shopOrderMapper.insert(insert);
        return insert;
    }

    /**
     * Prices H5/NATIVE orders. Coupons are looked up for every customer-info num under this user
     * number in the meeting, so a coupon claimed under any of those records can be applied.
     */
    private BigDecimal calculateRealPayByH5(MeetingPayReqDto dto, ShopSku shopSku, Meeting meeting, ShopSkuDto shopSkuDto) {
        BigDecimal realPay = new BigDecimal(dto.getAmount());
        realPay = realPay.multiply(new BigDecimal(shopSku.getSalePrice()));
        String userNumber = dto.getUserNumber();
        log.info("calculateRealPayByH5 originRealPay:{}", realPay.doubleValue());
        // No coupon id means the plain quantity times sale price is returned.
        if (StringUtils.isBlank(dto.getCouponId())) {
            return realPay;
        }

        MeetingCustomerInfo select = new MeetingCustomerInfo();
        select.setBizId(meeting.getBizId());
        select.setMeetingId(meeting.getId());
        select.setBjyNumber(userNumber);
        List<MeetingCustomerInfo> meetingCustomerInfos = meetingCustomerInfoMapper.select(select);
        if (CollectionUtils.isEmpty(meetingCustomerInfos)) {
            log.info("calculateRealPayByH5 meetingCustomerInfos isEmpty");
            return realPay;
        }
        Set<String> customerInfoNums = meetingCustomerInfos.stream().map(MeetingCustomerInfo::getNum).collect(Collectors.toSet());


        // Only unused coupons matching the given coupon id are returned; an empty result leaves
        // the price unchanged.
        List<MeetingCustomerCoupon> customerCoupons = meetingCustomerCouponMapper.queryUnUseByMeetingCustomerNums(meeting.getBizId(), customerInfoNums, dto.getCouponId());
        if (CollectionUtils.isEmpty(customerCoupons)) {
            log.info("calculateRealPayByH5 userNumber:{} 没有该优惠券couponNum:{} 无法使用优惠 realPay:{}", userNumber, dto.getCouponId(), realPay.doubleValue());
            return realPay;
        }
        return calculateCouponRealPay(realPay, dto, customerCoupons, shopSkuDto);
    }

    /**
     * Returns the price unchanged when the coupon is missing, its usage scenario is other than 2,
     * or it is out of its valid period. Otherwise it records the coupon on shopSkuDto and applies
     * a direct or full-amount discount, floored at zero.
     */
    private BigDecimal calculateCouponRealPay(BigDecimal originPay, MeetingPayReqDto dto, List<MeetingCustomerCoupon> customerCoupons, ShopSkuDto shopSkuDto) {
        ShopCoupon selectCoupon = new ShopCoupon();
        selectCoupon.setNum(dto.getCouponId());
        ShopCoupon shopCoupon = shopCouponMapper.selectOne(selectCoupon);
        if (shopCoupon == null || shopCoupon.getUsageScenario() != 2) {
            log.info("calculateCouponRealPay 优惠券不存在或非直播带货优惠券 无法使用优惠 realPay:{} shopCoupon:{}", originPay.doubleValue(), shopCoupon);
            return originPay;
        }

        Integer validType = shopCoupon.getValidType();
        Date now = new Date();
        // Time-window coupons must be used between their start and end times; every other valid
        // type is measured from when the customer got the coupon.
        if (GoodsValidType.COUPON_VALID_TYPE_TIME.getType().equals(validType)) {
            Date validStartTime = shopCoupon.getValidStartTime();
            if (now.before(validStartTime)) {
                log.info("calculateCouponRealPay 优惠券暂未生效 无法使用 now:{} validStartTime:{} 优惠券couponNum:{}", now, validStartTime, dto.getCouponId());
                return originPay;
            }
            Date validEndTime = shopCoupon.getValidEndTime();
            if (now.after(validEndTime)) {
                log.info("calculateCouponRealPay 优惠券已过生效时间 无法使用 now:{} validEndTime:{} 优惠券couponNum:{}", now, validEndTime, dto.getCouponId());
                return originPay;
            }
        } else {
            // The first customer coupon's creation time is the claim time, and the day count from
            // DateUtil.getQuotByDays must not exceed validDayNum.
            Date createTime = customerCoupons.get(0).getCreateTime();
            Integer validDayNum = shopCoupon.getValidDayNum();
            int quotByDays = DateUtil.getQuotByDays(createTime, now);
            if (quotByDays > validDayNum) {
                log.info("calculateCouponRealPay 优惠券已过生效时间 无法使用 now:{} 领取时间createTime:{}  {}天内有效  优惠券couponNum:{}", now, createTime, validDayNum, dto.getCouponId());
                return originPay;
            }
        }
        // The coupon id is recorded once validity passes, before the type is checked, so a coupon
        // of another type is still listed even though it leaves the price unchanged.
        shopSkuDto.setCouponIds(Collections.singletonList(shopCoupon.getCouponId()));
        // A direct discount always subtracts discountFee. For example, 7000 minus 3000 gives 4000,
        // and 2000 minus 3000 is floored to 0.
        if (CouponType.PRODUCT_DIRECT_DISCOUNT.getType().equals(shopCoupon.getType())) {
            originPay = originPay.subtract(new BigDecimal(shopCoupon.getDiscountFee()));
            if (originPay.doubleValue() <= 0) {
                originPay = BigDecimal.ZERO;
            }
        } else if (CouponType.PRODUCT_FULL_DISCOUNT.getType().equals(shopCoupon.getType())) {
            // A full-amount discount applies only when the price reaches productPrice. With
            // threshold 10000 and fee 2000, 12000 becomes 10000 while 9000 stays 9000.
            BigDecimal fullPrice = new BigDecimal(shopCoupon.getProductPrice());
            if (originPay.compareTo(fullPrice) >= 0) {
                originPay = originPay.subtract(new BigDecimal(shopCoupon.getDiscountFee()));
                if (originPay.doubleValue() <= 0) {
                    originPay = BigDecimal.ZERO;
                }
            }
        }
        return originPay;
    }

    /**
     * Prices JSAPI and mini-program orders against the customer-info nums collected in pay, using
     * the same coupon rules as the H5 path.
     */
    private BigDecimal calculateRealPay(MeetingPayReqDto dto, ShopSku shopSku, MeetingCustomerInfo meetingCustomerInfo,
                                        ShopSkuDto shopSkuDto, List<String> customerInfoNums) {
        BigDecimal realPay = new BigDecimal(dto.getAmount());
        realPay = realPay.multiply(new BigDecimal(shopSku.getSalePrice()));
        log.info("calculateRealPay originRealPay:{}", realPay.doubleValue());
        if (StringUtils.isNotBlank(dto.getCouponId())) {
            // The coupon lookup uses the customer record's bizId, so the record passed in must be
            // non-null whenever a coupon id is sent.
            List<MeetingCustomerCoupon> customerCoupons = meetingCustomerCouponMapper.queryUnUseByMeetingCustomerNums(meetingCustomerInfo.getBizId(), customerInfoNums, dto.getCouponId());
            if (CollectionUtils.isEmpty(customerCoupons)) {
                log.info("calculateRealPay customerStr:{} 没有该优惠券couponNum:{} 无法使用优惠 realPay:{}", meetingCustomerInfo.getCustomerStr(), dto.getCouponId(), realPay.doubleValue());
                return realPay;
            }
            realPay = calculateCouponRealPay(realPay, dto, customerCoupons, shopSkuDto);
        }
        log.info("calculateRealPay realPay:{}", realPay.doubleValue());
        return realPay;
    }

    /**
     * Finds the SPU by business and product id and requires the LISTING status; the SPU body must
     * be JSON that parses into SpuCreateReq.
     */
    private ShopSpu validateSpu(Long bizId, String productId, ShopSkuDto shopSkuDto) {
        ShopSpu select = new ShopSpu();
        select.setBizId(bizId);
        select.setProductId(productId);
        ShopSpu shopSpu = shopSpuMapper.selectOne(select);
        Preconditions.checkArgument(shopSpu != null, "商品不存在");
        Preconditions.checkArgument(GoodsSpuStatus.LISTING.getStatus() == shopSpu.getStatus().intValue(), "该商品已经下架了");
        SpuCreateReq spuCreateReq = JSON.parseObject(shopSpu.getSpuBody(), SpuCreateReq.class);
        List<String> headImg = spuCreateReq.getHeadImg();
        if (CollectionUtils.isNotEmpty(headImg)) {
            shopSkuDto.setSpuFirstHeadImg(headImg.get(0));
        }
        return shopSpu;
    }

    /**
     * The SKU must exist under the business, not be deleted and be LISTING, and its product must
     * be linked to this room with status YES. Otherwise the buyer sees "商品不存在" or the delisted
     * message.
     */
    private ShopSku validateGoods(String roomId, String skuId, Long bizId) {
        ShopSku select = new ShopSku();
        select.setBizId(bizId);
        select.setSkuId(skuId);
        select.setIsDeleted(0);
        ShopSku shopSku = shopSkuMapper.selectOne(select);
        Preconditions.checkArgument(shopSku != null, "商品不存在");
        Preconditions.checkArgument(GoodsSkuStatus.LISTING.getStatus() == shopSku.getStatus().intValue(), "该商品已经下架了");
        MeetingGoodsRel selectRel = new MeetingGoodsRel();
        selectRel.setBizId(bizId);
        selectRel.setGoodsProductId(shopSku.getProductId());
        selectRel.setRoomId(roomId);
        selectRel.setStatus(YnEnum.YES.getValue());
        MeetingGoodsRel meetingGoodsRel = meetingGoodsRelMapper.selectOne(selectRel);
        Preconditions.checkArgument(meetingGoodsRel != null, "商品不存在");
        return shopSku;
    }

    /**
     * The mapper may return several meetings for one room; the first is used.
     */
    private Meeting checkMeeting(String roomId) {
        List<Meeting> meetings = meetingMapper.selectByRoomIdUseMeeting(roomId);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(meetings), "直播间不存在");
        return meetings.get(0);
    }

    /**
     * Only the keys for the given channel are copied from extraData. prepayId and tradeType are
     * copied for every channel and are null when the pay center omits them.
     */
    private void buildPayData(MeetingPayDataDto payData, OrderData orderData, PayChannelType payChannelType) {
        Map<String, Object> extraData = orderData.getExtraData();
        if (PayChannelType.WEIXIN_H5.equals(payChannelType)) {
            payData.setMwebUrl((String) extraData.get("mwebUrl"));
            payData.setJumpUrl(orderData.getJumpUrl());
            payData.setOrderNum(orderData.getOrderNum());
        } else if (PayChannelType.WEIXIN_NATIVE.equals(payChannelType)) {
            payData.setCodeUrl((String) extraData.get("codeUrl"));
            payData.setOrderNum(orderData.getOrderNum());
        } else {
            // JSAPI overwrites the local timestamp with the pay center's, because the client must
            // call WeChat with the exact values that were signed.
            payData.setTimeStamp((String) extraData.get("timeStamp"));
            payData.setMchId((String) extraData.get("mchId"));
            payData.setPayPackage((String) extraData.get("package"));
            payData.setAppId((String) extraData.get("appId"));
            payData.setSign((String) extraData.get("sign"));
            payData.setSignType((String) extraData.get("signType"));
            payData.setNonceStr((String) extraData.get("nonceStr"));
        }
        payData.setPrepayId((String) extraData.get("prepayId"));
        payData.setTradeType((String) extraData.get("tradeType"));
    }

    /**
     * Recursive retry: each exception or unsuccessful response lowers retryTimes, and reaching 0
     * returns null. Starting from 3, that is at most three calls to the pay center.
     */
    private OrderData executePay(int retryTimes, OrderRequest orderRequest) {
        if (retryTimes == 0) {
            log.error("调用支付中心发起支付失败");
            return null;
        }
        log.info("开始发起支付请求,orderRequest:{}", orderRequest);
        BaseResponse<OrderData> baseResponse;
        try {
            baseResponse = payOrderService.order(orderRequest);
            log.info("executePay baseResponse:{}", baseResponse);
        } catch (Exception ex) {
            log.error("调用支付中心发起支付请求发生异常，剩余重试次数:{}", retryTimes, ex);
            retryTimes--;
            return executePay(retryTimes, orderRequest);
        }
        // An unsuccessful response is retried the same way as an exception.
        if (!baseResponse.isSuccess()) {
            log.error("调用支付中心发起支付请求失败，剩余重试次数:{}", retryTimes);
            retryTimes--;
            return executePay(retryTimes, orderRequest);
        }
        return baseResponse.getData();
    }

    /**
     * JSAPI and mini-program payments need the buyer's IP, openid and app id; the map becomes the
     * request's params JSON, which is signed afterwards.
     */
    private void fillExtraParams(OrderRequest orderRequest, HttpServletRequest request, String openId, String appId) {
        Map<String, Object> extraParams = new HashMap<>();
        extraParams.put("spbillCreateIp", IpUtils.getIp(request));
        extraParams.put("openid", openId);
        extraParams.put("wxAppId", appId);
        orderRequest.setParams(JsonUtil.toStr(extraParams));
    }

    /**
     * NATIVE payment only needs the SKU id as productId.
     */
    private void fillExtraParamsByWxNative(OrderRequest orderRequest, String skuId) {
        Map<String, Object> extraParams = new HashMap<>();
        extraParams.put("productId", skuId);
        orderRequest.setParams(JsonUtil.toStr(extraParams));
    }

    /**
     * H5 payment sends the SKU id, the buyer's IP and a Wap scene description whose wap_url is the
     * page address without its query string.
     */
    private void fillExtraParamsByWxH5(OrderRequest orderRequest, HttpServletRequest request, String skuId, String wapUrl) {
        Map<String, Object> extraParams = new HashMap<>();
        extraParams.put("productId", skuId);
        extraParams.put("spbillCreateIp", IpUtils.getIp(request));
        Map<String, Map<String, String>> sceneInfo = Maps.newHashMap();
        Map<String, String> h5Info = Maps.newHashMap();
        h5Info.put("type", "Wap");
        h5Info.put("wap_url", wapUrl);
        // For example, "page?room=1" becomes "page". A URL without "?" is kept whole, and a null
        // wapUrl throws here.
        int index = wapUrl.indexOf("?");
        if (index != -1) {
            String baseUrl = wapUrl.substring(0, index);
            h5Info.put("wap_url", baseUrl);
        }
        sceneInfo.put("h5_info", h5Info);
        // The serialized h5Info map itself is stored under sceneInfo.
        extraParams.put("sceneInfo", JSONObject.toJSONString(h5Info));
        orderRequest.setParams(JsonUtil.toStr(extraParams));
    }

    /**
     * Builds the pay-center order from a cent amount, with a fresh 32-character hex request id.
     */
    private OrderRequest buildOrderRequest(Integer payChannelType, String corpId, String goodsName, Long totalAmount, String bizOrderNum) {
        OrderRequest orderRequest = new OrderRequest();
        //随机由英文+数字组成
        String requestId = UUID.randomUUID().toString().replace("-", "");
        orderRequest.setRequestId(requestId);
        orderRequest.setChannelType(payChannelType);
        orderRequest.setCorpId(corpId);
        orderRequest.setSubject(goodsName);
        // Cents become yuan with trailing zeros removed: 1990 gives "19.9", 100 gives "1" and 1000
        // gives "10". toPlainString avoids the exponent form that stripTrailingZeros can produce.
        String yuan = BigDecimal.valueOf(totalAmount, 2).stripTrailingZeros().toPlainString();
        orderRequest.setTotalAmount(yuan);
        OrderHeaderDto orderHeaderDto = new OrderHeaderDto();
        orderHeaderDto.setAmount(yuan);
        orderHeaderDto.setBizOrderNum(bizOrderNum);
        orderRequest.setOrderHeaderDto(orderHeaderDto);
        return orderRequest;
    }

    /**
     * Signs the WeChat JS-SDK config by taking the SHA-1 hex of the formatted jsapi_ticket,
     * noncestr, url and timestamp map; the same nonce and timestamp are returned so the page can
     * send them with the signature.
     */
    private void buildConfigData(MeetingJSAPIConfigDto configData, String url) {
        Map<String, Object> signMap = new HashMap<>();
        String jsapiTicket = componentTokenService.getComponentJsapiTicket();
        signMap.put("jsapi_ticket", jsapiTicket);
        String nonceStr = idGen.getNum();
        signMap.put("noncestr", nonceStr);
        //去掉锚点
        int index = url.lastIndexOf('#');
        // The fragment is removed before signing. For example, "page?a=1#top" is signed as
        // "page?a=1".
        if (index != -1) {
            url = url.substring(0, index);
        }
        signMap.put("url", url);
        Integer timestamp = DateUtil.getCurTimeInt();
        signMap.put("timestamp", timestamp);
        String sign = DigestUtils.sha1Hex(SignUtil.formatUrlMap(signMap, false, true));
        configData.setTimeStamp(timestamp);
        configData.setNonceStr(nonceStr);
        configData.setSignature(sign);
    }

    /**
     * Finds the shop order whose outOrderId equals the request's order id, then asks the pay
     * center for its state.
     */
    @Override
    public MeetingOrderStatusResp orderStatus(MeetingOrderStatusReq req) {
        log.info("orderStatus,req:{}", req);
        req.validate();
        ShopOrder select = new ShopOrder();
        select.setOutOrderId(req.getOrderId());
        ShopOrder shopOrder = shopOrderMapper.selectOne(select);
        Preconditions.checkArgument(shopOrder != null, "订单不存在");

        OrderQuerySimpleRequest request = new OrderQuerySimpleRequest();
        request.setOrderNum(shopOrder.getOutOrderId());
        // Three attempts. If all fail the status is reported as UNPAID rather than as an error.
        OrderQueryData orderQueryData = queryOrderFromPayCenter(3, request);
        MeetingOrderStatusResp resp = new MeetingOrderStatusResp();
        if (orderQueryData == null) {
            resp.setStatus(cn.mirevo.pay.business.status.OrderStatus.UNPAID.getValue());
            return resp;
        }
        resp.setStatus(orderQueryData.getOrderStatus().getValue());
        return resp;
    }

    /**
     * Same recursive three-attempt scheme as executePay, applied to the simple order query.
     */
    private OrderQueryData queryOrderFromPayCenter(int retryTimes, OrderQuerySimpleRequest request) {
        if (retryTimes == 0) {
            log.error("调用支付中心查询订单信息失败");
            return null;
        }
        log.info("开始发起查询订单信息请求,request:{}", request);
        BaseResponse<OrderQueryData> baseResponse;
        try {
            baseResponse = payOrderService.queryOrderSimple(request);
            log.info("queryOrderFromPayCenter baseResponse:{}", baseResponse);
        } catch (Exception ex) {
            log.error("调用支付中心查询订单信息发生异常，剩余重试次数:{}", retryTimes, ex);
            retryTimes--;
            return queryOrderFromPayCenter(retryTimes, request);
        }
        if (!baseResponse.isSuccess()) {
            log.error("调用支付中心查询订单信息失败，剩余重试次数:{}", retryTimes);
            retryTimes--;
            return queryOrderFromPayCenter(retryTimes, request);
        }
        return baseResponse.getData();
    }
}
