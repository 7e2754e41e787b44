/*
 * Serves the admin side of a WeChat mini-shop's orders and keeps three stores of each order in
 * step: the relational ShopOrder table, the order search index behind OrderEsService, and WeChat's
 * own order API. Counts, lists and exports read the index, scoped by the shop appId that getAppId
 * resolves from the logged-in user's business id. Detail views and note changes first load the
 * ShopOrder row for that business. Incoming WeChat status events refetch the order from WeChat,
 * upsert it into the index and insert a table row when needed. Payment messages mark the table row
 * and the index copy paid, then push the payment to the customer center.
 */
package com.syrizo.scrm.shop.service.impl;

import cn.mirevo.customer.center.dto.req.order.OrderRecordReq;
import cn.mirevo.customer.center.dto.req.order.SetOrderPayStatusReq;
import cn.mirevo.customer.center.enums.ModuleType;
import cn.mirevo.customer.center.enums.OrderSource;
import cn.mirevo.customer.center.enums.PayChannelType;
import cn.mirevo.customer.center.enums.PayStatusEnum;
import cn.mirevo.customer.center.service.CcCustomerNumService;
import cn.mirevo.customer.center.service.CcCustomerOrderService;
import cn.mirevo.pay.business.dto.vo.PayMessageDto;
import cn.mirevo.pay.business.enums.PayMessageType;
import cn.mirevo.scrm.weixin.sdk.api.shop.WxShopOrderAPI;
import cn.mirevo.scrm.weixin.sdk.entity.ErrorCode;
import cn.mirevo.scrm.weixin.sdk.entity.message.event.ProductOrderStatusEvent;
import cn.mirevo.scrm.weixin.sdk.entity.message.event.ProductOrderStatusUpdateInfo;
import com.syrizo.scrm.shop.dto.AttrItem;
import com.syrizo.scrm.shop.dto.spu.dto.CouponCodeInfo;
import com.syrizo.scrm.order.dto.CouponInfoDto;
import com.syrizo.scrm.order.dto.DeliveryInfoDto;
import com.syrizo.scrm.order.dto.ExtInfo;
import com.syrizo.scrm.order.dto.OrderDetailDto;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.OrderItem;
import com.syrizo.scrm.order.dto.PayInfoDto;
import com.syrizo.scrm.order.dto.PriceInfoDto;
import com.syrizo.scrm.order.dto.ProductInfo;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.SkuItem;
import com.syrizo.scrm.order.dto.AddressInfo;
import cn.mirevo.scrm.weixin.sdk.entity.shop.req.OrderChangeNoteReq;
import cn.mirevo.scrm.weixin.sdk.entity.shop.req.OrderDetailReq;
import cn.mirevo.scrm.weixin.sdk.entity.shop.resp.OrderDetailResp;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.write.builder.ExcelWriterBuilder;
import com.alibaba.fastjson.JSON;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.syrizo.common.enums.order.PayStatus;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.applet.service.AppletAccessTokenService;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.GoodsOrderSource;
import com.syrizo.scrm.common.service.CustomerDetailSupportService;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.meeting.entity.MeetingCustomerInfo;
import com.syrizo.scrm.dal.meeting.mapper.MeetingCustomerInfoMapper;
import com.syrizo.scrm.dal.shop.entity.AppletInfo;
import com.syrizo.scrm.dal.shop.entity.ShopOrder;
import com.syrizo.scrm.dal.shop.entity.ShopOrderAftersale;
import com.syrizo.scrm.dal.shop.entity.ShopSku;
import com.syrizo.scrm.dal.shop.mapper.AppletInfoMapper;
import com.syrizo.scrm.dal.shop.mapper.ShopOrderAftersaleMapper;
import com.syrizo.scrm.dal.shop.mapper.ShopOrderMapper;
import com.syrizo.scrm.dal.shop.mapper.ShopSkuMapper;
import com.syrizo.scrm.enums.AppletUseBusinessType;
import com.syrizo.scrm.order.model.OrderEsModel;
import com.syrizo.scrm.shop.dto.order.ChangeMerchantNotesReqDto;
import com.syrizo.scrm.shop.dto.order.CustomerInfoDto;
import com.syrizo.scrm.shop.dto.order.DynamicOrderExportDataDto;
import com.syrizo.scrm.shop.dto.order.OrderAfterSaleInfoDto;
import com.syrizo.scrm.shop.dto.order.OrderBaseInfoDto;
import com.syrizo.scrm.shop.dto.order.OrderDetailReqDto;
import com.syrizo.scrm.shop.dto.order.OrderDetailRespDto;
import com.syrizo.scrm.shop.dto.order.OrderLisQueryParam;
import com.syrizo.scrm.shop.dto.order.OrderListRespDto;
import com.syrizo.scrm.shop.dto.order.OrderProductInfoDto;
import com.syrizo.scrm.shop.dto.order.StatisticsCountByStatusRespDto;
import com.syrizo.scrm.shop.enums.WxShopOrderStatus;
import com.syrizo.scrm.shop.service.OrderEsService;
import com.syrizo.scrm.shop.service.ShopOrderService;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ShopOrderServiceImpl implements ShopOrderService {
    private static final Logger log = LoggerFactory.getLogger(ShopOrderServiceImpl.class);
    @Resource
    private ShopOrderMapper shopOrderMapper;
    @Resource
    private ShopOrderAftersaleMapper shopOrderAftersaleMapper;
    @Resource
    private AppletInfoMapper appletInfoMapper;
    @Resource
    private OrderEsService orderEsService;
    @Resource
    private WxShopOrderAPI wxShopOrderAPI;
    @Resource
    private AppletAccessTokenService appletAccessTokenService;
    @Resource
    private ShopSkuMapper shopSkuMapper;
    /**
     * Used only by handleSyncOrder, to give each inserted row its num value.
     */
    @Resource
    private IdGen idGen;
    /**
     * Used only by handleSyncOrder, to queue coupon ids per appId in a Redis hash.
     */
    @Resource
    private StringRedisTemplate stringRedisTemplate;
    @Resource
    private CcCustomerOrderService ccCustomerOrderService;
    @Resource
    private CcCustomerNumService ccCustomerNumService;
    @Resource
    private MeetingCustomerInfoMapper meetingCustomerInfoMapper;
    @Autowired
    private CustomerDetailSupportService customerDetailSupportService;


    /**
     * Returns three counts from the index for the user's shop, one each for the WAIT_PAY,
     * WAIT_DELIVERY and WAIT_GROUP statuses; WAIT_GROUP lands in waitOrderCount. Each count is a
     * separate index query, so the three numbers are not taken at one instant.
     */
    @Override
    public StatisticsCountByStatusRespDto statisticsCountByStatus() {
        CurrentUserInfo userInfo = com.syrizo.scrm.common.utils.LoginUtils.getCurrentUser();
        // Preconditions throws IllegalArgumentException with this message when no user is logged
        // in; the same guard is repeated in list, changeMerchantNotes, detail and export.
        Preconditions.checkArgument(userInfo != null, "用户未登录");

        String appId = getAppId(userInfo);
        Long waitPayCount = orderEsService.getOrderCountByStatus(WxShopOrderStatus.WAIT_PAY.getStatus(), appId);
        Long waitDeliveryCount = orderEsService.getOrderCountByStatus(WxShopOrderStatus.WAIT_DELIVERY.getStatus(), appId);
        Long waitOrderCount = orderEsService.getOrderCountByStatus(WxShopOrderStatus.WAIT_GROUP.getStatus(), appId);
        StatisticsCountByStatusRespDto respDto = new StatisticsCountByStatusRespDto();
        respDto.setWaitPayCount(waitPayCount);
        respDto.setWaitDeliveryCount(waitDeliveryCount);
        respDto.setWaitOrderCount(waitOrderCount);
        return respDto;
    }

    /**
     * Finds the shop applet bound to the user's business. Only a row with authStatus 1 and the
     * WX_SHOP business type counts, and its appId scopes the index queries. With no such row it
     * throws IllegalArgumentException, which stops statistics, list and export before any index
     * query runs.
     */
    private String getAppId(CurrentUserInfo userInfo) {
        AppletInfo shopExist = new AppletInfo();
        shopExist.setBizId(userInfo.getBizId());
        shopExist.setAuthStatus(1);
        shopExist.setBusinessType(AppletUseBusinessType.WX_SHOP.getType());
        AppletInfo appletInfo = appletInfoMapper.selectOne(shopExist);
        Preconditions.checkArgument(appletInfo != null, "小商店不存在或已取消授权");
        return appletInfo.getAppId();
    }

    /**
     * Queries one page from the index for the user's shop and writes the total hit count and this
     * page's row count back into the caller's PageDto. It then maps the hits to list rows.
     */
    @Override
    public List<OrderListRespDto> list(OrderLisQueryParam dto) {
        log.info("list,dto:{}", dto);
        dto.validate();
        CurrentUserInfo userInfo = com.syrizo.scrm.common.utils.LoginUtils.getCurrentUser();
        Preconditions.checkArgument(userInfo != null, "用户未登录");
        String appId = getAppId(userInfo);
        Pair<List<OrderEsModel>, Long> pair = orderEsService.queryOrderList(dto, false, false, appId);
        // 初始化分页
        if (Objects.nonNull(dto.getPageDto())) {
            // The right side of the pair is the total hit count as a Long; intValue narrows it to
            // int for the PageDto.
            dto.getPageDto().setCount(pair.getRight().intValue());
            dto.getPageDto().setCurPageCount(pair.getLeft().size());
        }

        // As in the block above, the page object is optional here.
        List<OrderEsModel> left = pair.getLeft();
        if (Objects.nonNull(dto.getPageDto())) {
            dto.getPageDto().setCount(pair.getRight().intValue());
        }
        return buildListResp(left);
    }

    /**
     * Turns index models into list rows, one per order, in input order. For each product it
     * queries the after-sale table by order id and sku id, so an order with three products costs
     * three queries. When several after-sale rows match, the first one returned supplies the
     * status. After all rows are built, a single call to customerDetailSupportService enriches
     * them using the contact phones.
     */
    private List<OrderListRespDto> buildListResp(List<OrderEsModel> orderEsModels) {
        List<OrderListRespDto> list = new ArrayList<>();
        for (OrderEsModel esModel : orderEsModels) {
            OrderListRespDto respDto = new OrderListRespDto();
            respDto.setOrderId(String.valueOf(esModel.getOrderId()));
            respDto.setOrderStatus(esModel.getStatus());
            OrderDetailDto orderDetail = esModel.getOrderDetail();
            PayInfoDto payInfo = orderDetail.getPayInfo();
            // Pay and prepay times are copied as the strings held in the index, without
            // reformatting.
            respDto.setPayTime(payInfo.getPayTime());
            respDto.setPrepayTime(payInfo.getPrepayTime());
            // 商品信息
            List<OrderProductInfoDto> productInfoDtos = new ArrayList<>();
            for (ProductInfo productInfo : orderDetail.getProductInfos()) {
                OrderProductInfoDto dto = new OrderProductInfoDto();
                dto.setProductName(productInfo.getTitle());
                dto.setProductAttrs(productInfo.getSkuAttrs());
                dto.setProductPrice(productInfo.getSalePrice());
                // A null sku count shows as 0 instead of failing on unboxing.
                dto.setProductCount(productInfo.getSkuCnt() != null ? productInfo.getSkuCnt().intValue() : 0);
                dto.setProductFirstImg(productInfo.getThumbImg());
                //添加售后状态
                ShopOrderAftersale select = new ShopOrderAftersale();
                select.setOriginalOrderId(esModel.getOrderId());
                select.setSkuId(String.valueOf(productInfo.getSkuId()));
                List<ShopOrderAftersale> orderAftersales = shopOrderAftersaleMapper.select(select);
                if (CollectionUtils.isNotEmpty(orderAftersales)) {
                    dto.setAfterSaleStatus(orderAftersales.get(0).getStatus());
                }

                productInfoDtos.add(dto);
            }
            respDto.setProductInfo(productInfoDtos);
            // 价格信息
            PriceInfoDto priceInfo = orderDetail.getPriceInfo();
            respDto.setOrderPrice(priceInfo.getOrderPrice());
            respDto.setDiscountedPrice(priceInfo.getDiscountedPrice());
            respDto.setChangeDownPrice(priceInfo.getChangeDownPrice());

            // openId
            respDto.setOpenId(esModel.getOpenId());
            ExtInfo extInfo = esModel.getExtInfo();
            if (extInfo != null) {
                respDto.setMerchantNotes(extInfo.getMerchantNotes());
            }

            DeliveryInfoDto deliveryInfoDto = orderDetail.getDeliveryInfoDto();
            CouponCodeInfo couponCodeInfo = orderDetail.getCouponCodeInfo();
            // Contact fields prefer the coupon code info, so its phone number and verifier
            // nickname are taken first.
            if (couponCodeInfo != null) {
                respDto.setAddressTelNumber(couponCodeInfo.getPhoneNumber());
                respDto.setAddressUserName(couponCodeInfo.getVerifierNickname());

            }
            // The delivery address fills only the fields the coupon info left blank. For example,
            // a coupon with a phone but an empty nickname keeps that phone and takes the name from
            // the address.
            if (deliveryInfoDto != null) {
                AddressInfo addressInfo = deliveryInfoDto.getAddressInfo();
                if (StringUtils.isBlank(respDto.getAddressUserName())) {
                    respDto.setAddressUserName(addressInfo.getUserName());
                }
                if (StringUtils.isBlank(respDto.getAddressTelNumber())) {
                    respDto.setAddressTelNumber(addressInfo.getTelNumber());
                }
            }
            // phone mirrors the contact phone, so it matches the value sent for enrichment below.
            respDto.setPhone(respDto.getAddressTelNumber());
            list.add(respDto);
        }

        // mobiles has one entry per row, in the same order as list, and holds null for an order
        // that has neither coupon nor delivery contact. setCustomerDetailParams receives both
        // lists together.
        List<String> mobiles = list.stream().map(OrderListRespDto::getAddressTelNumber).collect(Collectors.toList());
        customerDetailSupportService.setCustomerDetailParams(LoginUtils.getCurrentUserBizId(), mobiles, list);


        return list;
    }

    /**
     * Updates the merchant note in a fixed order: WeChat first, then the ShopOrder row, then the
     * index. Calling WeChat first means a rejection leaves local data untouched. A rollback on any
     * exception undoes the table update but cannot undo a note WeChat has already accepted.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void changeMerchantNotes(ChangeMerchantNotesReqDto dto) {
        log.info("changeMerchantNotes,dto:{}", dto);

        dto.validate();
        CurrentUserInfo userInfo = com.syrizo.scrm.common.utils.LoginUtils.getCurrentUser();
        Preconditions.checkArgument(userInfo != null, "用户未登录");

        ShopOrder exist = new ShopOrder();
        exist.setBizId(userInfo.getBizId());
        exist.setOrderId(dto.getOrderId());
        // The lookup is keyed by both business id and order id, so an order belonging to another
        // business reads as missing.
        ShopOrder existOrder = shopOrderMapper.selectOne(exist);
        Preconditions.checkArgument(existOrder != null, "订单不存在");


        // 调微信更新商家备注接口
        OrderChangeNoteReq req = new OrderChangeNoteReq();
        req.setMerchantNotes(dto.getMerchantNotes());
        // The stored order id is a string while the WeChat request takes a Long; Long.valueOf
        // throws NumberFormatException for a non-numeric id.
        req.setOrderId(Long.valueOf(existOrder.getOrderId()));
        ErrorCode errorCode;
        // Any failure in the token fetch or the remote call is logged with the request and
        // rethrown as a generic business error.
        try {
            errorCode = wxShopOrderAPI.modOrderNote(appletAccessTokenService.getAccessToken(existOrder.getAppId()), req);
        } catch (Exception e) {
            log.error("请求微信修改订单备注接口异常,req={}", req, e);
            throw new BusinessException(com.syrizo.common.errorcode.CommonErrorCode.BUSINESS_ERROR);
        }
        // A zero error code means WeChat accepted the note; any other code passes WeChat's message
        // on in the business error.
        if (!errorCode.getErrCode().equals(0)) {
            throw new BusinessException(com.syrizo.common.errorcode.CommonErrorCode.BUSINESS_ERROR, errorCode.getErrMsg());
        }

        // This is a sparse entity holding only the id and the note, so the selective update writes
        // just the note column.
        ShopOrder update = new ShopOrder();
        update.setId(existOrder.getId());
        update.setMerchantNotes(dto.getMerchantNotes());
        // Logs the previous note before it is overwritten.
        log.info("changeMerchantNotes,before:{}", existOrder.getMerchantNotes());
        shopOrderMapper.updateByPrimaryKeySelective(update);
        orderEsService.updateMerchantNoteByOrderId(existOrder.getOrderId(), dto.getMerchantNotes());
    }

    /**
     * Builds the detail view from two sources. Base info, address JSON and order source come from
     * the ShopOrder row, while products, coupon and delivery info and prices come from the index
     * model fetched by the same order id. After-sale rows are joined to products by sku id through
     * skuIdAndProductMap.
     */
    @Override
    public OrderDetailRespDto detail(OrderDetailReqDto dto) {
        log.info("OrderDetailReqDto,dto:{}", dto);
        dto.validate();
        CurrentUserInfo userInfo = com.syrizo.scrm.common.utils.LoginUtils.getCurrentUser();
        Preconditions.checkArgument(userInfo != null, "用户未登录");
        ShopOrder exist = new ShopOrder();
        exist.setBizId(userInfo.getBizId());
        exist.setOrderId(dto.getOrderId());
        ShopOrder existOrder = shopOrderMapper.selectOne(exist);
        Preconditions.checkArgument(existOrder != null, "订单不存在");

        OrderEsModel orderEsModel = orderEsService.queryOrderByOrderId(existOrder.getOrderId());
        OrderDetailRespDto respDto = new OrderDetailRespDto();
        // 基础信息
        OrderBaseInfoDto baseInfoDto = new OrderBaseInfoDto();
        baseInfoDto.setOrderStatus(existOrder.getStatus());
        baseInfoDto.setOrderId(existOrder.getOrderId().toString());
        // A null date renders as an empty string; a set date uses the yyyy-MM-dd HH:mm:ss pattern.
        baseInfoDto.setPayTime(existOrder.getPayTime()!=null? DateUtil.dateToDateString(existOrder.getPayTime(),"yyyy-MM-dd HH:mm:ss"):"");
        baseInfoDto.setPayMethod(existOrder.getPayMethod());
        baseInfoDto.setTransactionId(existOrder.getTransactionId());
        baseInfoDto.setPrepayTime(existOrder.getPrepayTime()!=null?DateUtil.dateToDateString(existOrder.getPrepayTime(),"yyyy-MM-dd HH:mm:ss"):"");
        respDto.setBaseInfo(baseInfoDto);
        // 商品信息
        OrderDetailDto orderDetail = orderEsModel.getOrderDetail();
        List<ProductInfo> productInfos = orderDetail.getProductInfos();
        List<OrderProductInfoDto> productInfoDto = new ArrayList<>();
        Map<String,ProductInfo> skuIdAndProductMap = new HashMap<>();
        for (ProductInfo productInfo : productInfos) {
            OrderProductInfoDto infoDto = new OrderProductInfoDto();
            infoDto.setProductName(productInfo.getTitle());
            infoDto.setProductAttrs(productInfo.getSkuAttrs());
            infoDto.setProductPrice(productInfo.getSalePrice());
            // For orders whose source is WX_SHOP, the index price is multiplied by 100 before it
            // is returned; a sale price of 12 becomes 1200. Orders from other sources pass through
            // unchanged.
            if(GoodsOrderSource.WX_SHOP.getSource() == existOrder.getSource().intValue()){
                infoDto.setProductPrice(productInfo.getSalePrice() * 100L);
            }
            infoDto.setProductCount(productInfo.getSkuCnt() != null ? productInfo.getSkuCnt().intValue() : 0);
            infoDto.setProductFirstImg(productInfo.getThumbImg());
            productInfoDto.add(infoDto);
            // The key is the sku id as a string so it matches the string skuId on after-sale rows.
            // If two products share a sku id, only the last one is kept.
            skuIdAndProductMap.put(String.valueOf(productInfo.getSkuId()),productInfo);
        }
        respDto.setProductInfo(productInfoDto);
        // 客户信息
        CustomerInfoDto customerInfoDto = new CustomerInfoDto();
        // The address is parsed from the JSON stored on the row, not taken from the index. Name
        // and phone still prefer the coupon info, as in the list view.
        AddressInfo addressInfo = JSON.parseObject(existOrder.getAddressinfo(), AddressInfo.class);
        CouponCodeInfo couponCodeInfo = orderDetail.getCouponCodeInfo();
        if(couponCodeInfo!=null){
            customerInfoDto.setAddressTelNumber(couponCodeInfo.getPhoneNumber());
            customerInfoDto.setAddressUserName(couponCodeInfo.getVerifierNickname());
        }
        DeliveryInfoDto deliveryInfoDto = orderDetail.getDeliveryInfoDto();
        // Name and phone fall back to the row's address only when the index order has delivery
        // info. Province and city below are taken from the address either way.
        if(deliveryInfoDto!=null){
            if(StringUtils.isBlank(customerInfoDto.getAddressUserName())){
                customerInfoDto.setAddressUserName(addressInfo.getUserName());
            }
            if(StringUtils.isBlank(customerInfoDto.getAddressTelNumber())){
                customerInfoDto.setAddressTelNumber(addressInfo.getTelNumber());
            }
        }
        customerInfoDto.setAddressProvinceName(addressInfo.getProvinceName());
        customerInfoDto.setAddressCityName(addressInfo.getCityName());

        respDto.setCustomerInfo(customerInfoDto);
        // 价格信息
        PriceInfoDto priceInfo = orderDetail.getPriceInfo();
        PriceInfoDto priceInfoDto = new PriceInfoDto();
        priceInfoDto.setOrderPrice(priceInfo.getOrderPrice());
        priceInfoDto.setDiscountedPrice(priceInfo.getDiscountedPrice());
        priceInfoDto.setChangeDownPrice(priceInfo.getChangeDownPrice());
        priceInfoDto.setFreight(priceInfo.getFreight());
        priceInfoDto.setIsDiscounted(priceInfo.getIsDiscounted());
        priceInfoDto.setProductPrice(priceInfo.getProductPrice());

        // Applies the same WX_SHOP scaling as for product prices. Order price is multiplied
        // directly, while the other amounts keep null as null: a freight of 5 becomes 500 and a
        // missing discount stays null.
        if(GoodsOrderSource.WX_SHOP.getSource() == existOrder.getSource().intValue()){
            priceInfoDto.setOrderPrice(priceInfo.getOrderPrice()*100L);
            priceInfoDto.setDiscountedPrice(priceInfo.getDiscountedPrice()==null?null:priceInfo.getDiscountedPrice()*100L);
            priceInfoDto.setChangeDownPrice(priceInfo.getChangeDownPrice()==null?null:priceInfo.getChangeDownPrice()*100L);
            priceInfoDto.setFreight(priceInfo.getFreight()==null?null:priceInfo.getFreight()*100L);
            priceInfoDto.setProductPrice(priceInfo.getProductPrice()==null?null:priceInfo.getProductPrice()*100L);
        }
        respDto.setPriceInfo(priceInfoDto);
        // 售后信息
        List<OrderAfterSaleInfoDto> afterSaleInfo = new ArrayList<>();
        ShopOrderAftersale afterSale = new ShopOrderAftersale();
        afterSale.setOriginalOrderId(existOrder.getOrderId());
        // Loads every after-sale row of this order, whatever its sku.
        List<ShopOrderAftersale> orderAfterSales = shopOrderAftersaleMapper.select(afterSale);
        for(ShopOrderAftersale shopOrderAfterSale:orderAfterSales){
            OrderAfterSaleInfoDto orderAfterSaleInfoDto = new OrderAfterSaleInfoDto();
            orderAfterSaleInfoDto.setAfterSaleOrderId(shopOrderAfterSale.getAftersaleOrderId());
            orderAfterSaleInfoDto.setProductCount(shopOrderAfterSale.getSkuCount());
            orderAfterSaleInfoDto.setAfterSaleStatus(shopOrderAfterSale.getStatus());
            orderAfterSaleInfoDto.setAfterSaleReason(shopOrderAfterSale.getReason());
            orderAfterSaleInfoDto.setCreateTime(DateUtil.dateToDateString(shopOrderAfterSale.getCreateTime(),"yyyy-MM-dd HH:mm:ss"));
            // The after-sale row's sku id is looked up among the order's products, and the matched
            // product supplies name, attributes and image.
            ProductInfo productInfo = skuIdAndProductMap.get(shopOrderAfterSale.getSkuId());
            orderAfterSaleInfoDto.setProductName(productInfo.getTitle());
            orderAfterSaleInfoDto.setProductAttrs(productInfo.getSkuAttrs());
            // The refund amount is scaled by 100 for every order source, unlike the product and
            // order prices above.
            orderAfterSaleInfoDto.setProductPrice(shopOrderAfterSale.getRefundAmount()*100L);
            orderAfterSaleInfoDto.setProductFirstImg(productInfo.getThumbImg());
            afterSaleInfo.add(orderAfterSaleInfoDto);
        }
        respDto.setAfterSaleInfo(afterSaleInfo);
        return respDto;
    }

    /**
     * Collects every matching order from the index in pages of 100 and writes them as one Excel
     * sheet to the HTTP response. The incoming query's paging is replaced with page 1 and size
     * 100, so the caller's page settings do not limit the export.
     */
    @Override
    public void export(HttpServletResponse response, OrderLisQueryParam dto) {
        log.info("export,dto:{}", dto);
        dto.validate();
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(userInfo != null, "用户未登录");
        List<OrderEsModel> allData = new ArrayList<>();
        int curPage = 1;
        int pageSize = 100;
        PageDto pageDto = new PageDto();
        dto.setPageDto(pageDto);
        dto.getPageDto().setPageSize(pageSize);
        dto.getPageDto().setPageNum(curPage);
        String appId = getAppId(userInfo);
        boolean doWhile = true;
        do {
            log.info("分页查询ES 导出订单数据 当前页:{}", curPage);
            Pair<List<OrderEsModel>, Long> pair = orderEsService.queryOrderList(dto, false, true, appId);
            List<OrderEsModel> data = pair.getLeft();
            if (CollectionUtils.isEmpty(data)) {
                break;
            }
            // 计算总页数
            long totalPage = pair.getRight() / pageSize + (pair.getRight() % pageSize == 0 ? 0 : 1);
            log.info("分页查询ES 导出订单数据 总页数:{}", totalPage);
            // Sets the next page number before appending the current page. With 3 pages, queries
            // run for pages 1, 2 and 3, and the loop stops once page 3 is added. An empty page
            // ends the loop early, so zero hits export only the header.
            if (totalPage > curPage) {
                curPage++;
                dto.getPageDto().setPageNum(curPage);
            }else {
                doWhile = false;
            }
            allData.addAll(data);
        } while (doWhile);

        DynamicOrderExportDataDto res = dynamicOrderExportData(allData);
        try {
            response.setContentType("application/vnd.ms-excel");
            response.setCharacterEncoding("utf-8");
            // The timestamp keeps file names distinct, and URL encoding lets the non-ASCII prefix
            // travel in the Content-disposition header.
            String fileName = URLEncoder.encode("订单数据_" + System.currentTimeMillis() + ".xlsx", "UTF-8");
            response.setHeader("Content-disposition", "attachment;filename=" + fileName);
            // The header is sized from the largest product count among the orders. Every row gets
            // column headers for that many products, and rows with fewer products end earlier.
            List<List<String>> head = dynamicOrderExportHead(res.getMaxProductCount());
            List<List<Object>> data = res.getData();

            ExcelWriterBuilder builder = EasyExcel.write(response.getOutputStream()).head(head);
            builder.sheet("订单数据").doWrite(data);
        } catch (Exception e) {
            log.error("订单导出异常", e);
            throw new BusinessException(com.syrizo.common.errorcode.CommonErrorCode.BUSINESS_ERROR, "导出失败，请稍后重试");
        }
    }


    /**
     * Flattens each order into one row: 13 fixed columns followed by 8 columns per product, in the
     * same order as dynamicOrderExportHead. It also tracks the largest product count so the header
     * can match the widest row. Each order costs one SKU query plus one after-sale query per
     * product.
     */
    private DynamicOrderExportDataDto dynamicOrderExportData(List<OrderEsModel> esModelList) {
        DynamicOrderExportDataDto res = new DynamicOrderExportDataDto();
        List<List<Object>> dataList = new ArrayList<>();
        int maxProductCount = 0;
        for (OrderEsModel esModel : esModelList) {
            List<Object> data = new ArrayList<>();
            // 订单号
            data.add(String.valueOf(esModel.getOrderId()));
            OrderDetailDto orderDetail = esModel.getOrderDetail();
            PayInfoDto payInfo = orderDetail.getPayInfo();
            // 下单时间
            data.add(payInfo.getPayTime());
            // 订单状态
            WxShopOrderStatus wxShopOrderStatus = WxShopOrderStatus.getByStatus(esModel.getStatus());
            // A status code with no matching enum exports as "-".
            data.add(wxShopOrderStatus != null ? wxShopOrderStatus.getDesc() : "-");
            // 用户openid
            data.add(esModel.getOpenId());
            DeliveryInfoDto deliveryInfoDto = orderDetail.getDeliveryInfoDto();
            // Without delivery info, three empty cells keep the columns that follow aligned.
            if (deliveryInfoDto != null) {
                AddressInfo addressInfo = deliveryInfoDto.getAddressInfo();
                // 收件人姓名
                data.add(addressInfo.getUserName());
                // 收件人地址
                String address = (addressInfo.getProvinceName() != null ? addressInfo.getProvinceName() : "")
                        + (addressInfo.getCityName() != null ? addressInfo.getCityName() : "")
                        + (addressInfo.getCountyName() != null ? addressInfo.getCountyName() : "")
                        + (addressInfo.getDetailInfo() != null ? addressInfo.getDetailInfo() : "");
                data.add(address);
                // 收件人手机
                data.add(addressInfo.getTelNumber());
            } else {
                data.add("");
                data.add("");
                data.add("");
            }
            // 买家备注和商家备注
            ExtInfo extInfo = esModel.getExtInfo();
            // Two placeholders keep the note columns aligned when there is no extension info.
            if (extInfo != null) {
                data.add(extInfo.getCustomerNotes());
                data.add(extInfo.getMerchantNotes());
            } else {
                data.add("");
                data.add("");
            }
            // 订单实际支付金额
            PriceInfoDto priceInfo = orderDetail.getPriceInfo();
            // The order price is written as stored, while product unit prices and refunds below
            // are divided by 100.
            data.add(priceInfo.getOrderPrice());
            // 支付方式
            data.add(payInfo.getPayMethod());
            //支付时间
            data.add(payInfo.getPayTime());
            //交易单号
            data.add(payInfo.getTransactionId());
            List<ProductInfo> productInfos = orderDetail.getProductInfos();
            List<String> productIds = productInfos.stream().map(p -> String.valueOf(p.getProductId())).collect(Collectors.toList());
            // SKUs for all of the order's products are fetched in one call, scoped by the order's
            // own appId.
            List<ShopSku> shopSkus = shopSkuMapper.queryByProductIds(esModel.getAppId(), productIds);
            Map<String, String> productIdAndSkuCodeMap = new HashMap<>();
            for (ShopSku shopSku : shopSkus) {
                SkuItem skuItem = null;
                try {
                    // A SKU body that fails to parse is logged and skipped, leaving an empty code
                    // cell unless another SKU of that product supplies one.
                    skuItem = JSON.parseObject(shopSku.getSkuBody(), SkuItem.class);
                } catch (Exception e) {
                    log.error("订单导出，shopSkuBody 转换成SkuItem异常", e);
                    continue;
                }
                // The map is keyed by product id, so when a product has several SKUs the last one
                // parsed supplies the code, whichever SKU was ordered.
                productIdAndSkuCodeMap.put(shopSku.getProductId(), skuItem.getSkuCode());
            }
            maxProductCount = Math.max(maxProductCount, productInfos.size());
            for (ProductInfo productInfo : productInfos) {
                // 商品spu
                data.add(productInfo.getProductId());
                // The lookup key is the product id converted to a string, matching the string ids
                // passed to the SKU query.
                data.add(productIdAndSkuCodeMap.getOrDefault(String.valueOf(productInfo.getProductId()), ""));
                // 商品名称
                data.add(productInfo.getTitle());
                // 商品属性
                List<AttrItem> skuAttrs = productInfo.getSkuAttrs();
                StringBuilder stringBuilder = new StringBuilder();
                // Each attribute becomes key:value plus a semicolon. Color/red and size/L give
                // "color:red;size:L;", and the substring below drops the trailing semicolon to
                // leave "color:red;size:L". No attributes give an empty cell.
                for (AttrItem attrItem : skuAttrs) {
                    stringBuilder.append(attrItem.getAttrKey()).append(':').append(attrItem.getAttrValue()).append(';');
                }
                if (StringUtils.isNotBlank(stringBuilder)) {
                    data.add(stringBuilder.substring(0, stringBuilder.length() - 1));
                }else {
                    data.add("");
                }
                // 商品单价
                data.add(productInfo.getSalePrice().doubleValue() / 100);
                // 商品数量
                data.add(productInfo.getSkuCnt());
                ShopOrderAftersale select = new ShopOrderAftersale();
                select.setOriginalOrderId(esModel.getOrderId());
                select.setSkuId(String.valueOf(productInfo.getSkuId()));
                List<ShopOrderAftersale> orderAftersales = shopOrderAftersaleMapper.select(select);
                // When several after-sale rows match the order and sku, the first one returned
                // supplies the status and the refund; the refund is divided by 100 like the unit
                // price. No match leaves two empty cells so the row stays aligned.
                if (CollectionUtils.isNotEmpty(orderAftersales)) {
                    //添加售后状态
                    data.add(orderAftersales.get(0).getStatus());
                    data.add(orderAftersales.get(0).getRefundAmount().doubleValue() / 100);
                } else {
                    data.add("");
                    data.add("");
                }

            }
            dataList.add(data);
        }
        res.setData(dataList);
        res.setMaxProductCount(maxProductCount);
        return res;
    }

    /**
     * Builds single-row header cells: the 13 fixed order columns, then 8 columns per product,
     * numbered from 1. productCount 2 yields 13 + 16 = 29 columns. The order here must match the
     * cell order in dynamicOrderExportData.
     */
    private List<List<String>> dynamicOrderExportHead(int productCount) {
        List<List<String>> list = new ArrayList<>();
        list.add(Collections.singletonList("订单号"));
        list.add(Collections.singletonList("下单时间"));
        list.add(Collections.singletonList("订单状态"));
        list.add(Collections.singletonList("用户openid"));
        list.add(Collections.singletonList("收件人姓名"));
        list.add(Collections.singletonList("收件人地址"));
        list.add(Collections.singletonList("收件人手机"));
        list.add(Collections.singletonList("买家备注"));
        list.add(Collections.singletonList("商家备注"));
        list.add(Collections.singletonList("订单实际支付金额"));
        list.add(Collections.singletonList("支付方式"));
        list.add(Collections.singletonList("支付时间"));
        list.add(Collections.singletonList("交易单号"));
        for (int i = 1; i <= productCount; i++) {
            list.add(Collections.singletonList("商品spu-" + i));
            list.add(Collections.singletonList("商品编码-" + i));
            list.add(Collections.singletonList("商品名称-" + i));
            list.add(Collections.singletonList("商品属性-" + i));
            list.add(Collections.singletonList("商品价格-" + i));
            list.add(Collections.singletonList("商品数量-" + i));
            list.add(Collections.singletonList("商品售后-" + i));
            list.add(Collections.singletonList("商品已退款金额-" + i));
        }
        return list;
    }


    /**
     * Handles WeChat's order status event. It finds the shop by the event's ToUserName, refetches
     * the full order from WeChat, and writes it to the index as an update or an insert, depending
     * on whether the id is already indexed. It then inserts a ShopOrder row unless the table holds
     * exactly one for that business and order id. A missing shop or a failed fetch ends handling
     * with only a log entry.
     */
    @Override
    public void handleOrderStatusUpdateEvent(ProductOrderStatusEvent event) {
        log.info("handleOrderStatusUpdateEvent event:{}", event);
        ProductOrderStatusUpdateInfo productOrderStatusUpdate = event.getProductOrderStatusUpdate();
        AppletInfo select = new AppletInfo();
        select.setUserName(event.getToUserName());
        AppletInfo appletInfo = appletInfoMapper.selectOne(select);
        if (appletInfo == null) {
            log.warn("handleOrderStatusUpdateEvent 通过ToUserName查询不到小商店 ToUserName:{}", event.getToUserName());
            return;
        }


        OrderDetailReq req = new OrderDetailReq();
        req.setOrderId(productOrderStatusUpdate.getOrderId());
        // Allows up to three attempts, using the applet's stored access token as is.
        OrderDetailResp orderDetail = getOrderDetail(3, appletInfo.getAccessToken(), req);
        if (orderDetail == null) {
            log.error("handleOrderStatusUpdateEvent 获取订单详情失败 orderId:{}", productOrderStatusUpdate.getOrderId());
            return;
        }
        List<OrderItem> exist = new ArrayList<>();
        OrderItem orderItem = new OrderItem();
        orderItem.setOrderId(productOrderStatusUpdate.getOrderId());
        exist.add(orderItem);
        // Existence is checked with a stub item that carries only the order id.
        Set<OrderEsModel> orderEsModels = orderEsService.existsOrderIds(exist);
        List<OrderItem> list = new ArrayList<>();
        list.add(orderDetail.getOrder());
        // The index write uses the freshly fetched order, not the event payload, so the stored
        // fields reflect what WeChat returned.
        if (CollectionUtils.isNotEmpty(orderEsModels)) {
            orderEsService.batchUpdateByOrderId(list, appletInfo.getAppId());
        } else {
            orderEsService.batchInsertOrders(list, appletInfo.getAppId());
        }
        ShopOrder orderExist = new ShopOrder();
        orderExist.setBizId(appletInfo.getBizId());
        orderExist.setOrderId(String.valueOf(productOrderStatusUpdate.getOrderId()));
        int count = shopOrderMapper.selectCount(orderExist);
        // Any count other than one, including zero, triggers an insert built from the fetched
        // order.
        if (count != 1) {
            handleSyncOrder(orderDetail.getOrder(), appletInfo.getBizId(), appletInfo.getCorpId(), appletInfo.getAppId());
        }

    }

    /**
     * Handles a payment message for the order matched by its out order id. Only ORDER-type
     * messages change anything: the row becomes paid with the current time, the index copy is
     * rebuilt from its model with the new status and pay time, and the payment is then pushed to
     * the customer center. A missing row or index entry ends with a warning.
     */
    @Override
    public void updateOrderStatus(PayMessageDto payMessageDto) {
        log.info("updateOrderStatus payMessageDto:{}", payMessageDto);
        String orderNum = payMessageDto.getOrderNum();
        ShopOrder exist = new ShopOrder();
        exist.setOutOrderId(orderNum);
        ShopOrder shopOrder = shopOrderMapper.selectOne(exist);
        if (Objects.isNull(shopOrder)) {
            log.warn("order not found, orderNum:{}", orderNum);
            return;
        }
        OrderEsModel orderEsModel = orderEsService.getOneById(shopOrder.getOrderId());
        if (Objects.isNull(orderEsModel)) {
            log.warn("order es not found, id:{}", shopOrder.getId());
            return;
        }
        // Compares the message type's value with ORDER's; messages of any other type pass through
        // without changes.
        PayMessageType payMessageType = PayMessageType.getType(payMessageDto.getMsgType());
        // 支付状态
        if (payMessageType.getValue() == PayMessageType.ORDER.getValue()) {
            shopOrder.setStatus(PayStatus.PAY.getStatus());
            // The pay time is the moment the message is processed, not a time carried in the
            // message.
            shopOrder.setPayTime(new Date());
            // The whole loaded entity is written back selectively, so its other non-null fields
            // are rewritten with the values just loaded.
            shopOrderMapper.updateByPrimaryKeySelective(shopOrder);
            OrderItem orderItem = orderEsModelToOrderItem(orderEsModel);
            orderItem.setStatus(shopOrder.getStatus());
            String payTime = com.syrizo.scrm.common.utils.DateUtil.dateToDateString(shopOrder.getPayTime(), "yyyy-MM-dd HH:mm:ss");
            // The index pay time is the same moment as the table value, formatted as yyyy-MM-dd
            // HH:mm:ss.
            orderItem.getOrderDetail().getPayInfo().setPayTime(payTime);
            orderEsService.batchUpdateByOrderId(Lists.newArrayList(orderItem), orderEsModel.getAppId());

            // Each customer-center step has its own try block. A failure in one neither blocks the
            // other nor undoes the table and index writes already made.
            try {
                // 客户订单支付成功回调，同步到客户中心
                syncToCustomerOrder(shopOrder, PayStatusEnum.PAID.getValue());
            } catch (Exception e) {
                log.error("客户订单支付成功回调，同步到客户中心异常，orderNum:{}", shopOrder.getOutOrderId(), e);
            }
            try {
                // 客户订单支付成功回调，更新客户中心visitPage事件
                syncToCustomerEvent(orderItem, shopOrder.getBizId());
            } catch (Exception e) {
                log.error("客户订单支付成功回调，更新客户中心visitPage事件异常，orderNum:{}", shopOrder.getOutOrderId(), e);
            }

        }

    }

    /**
     * Rebuilds an OrderItem from an index model so it can be passed to batchUpdateByOrderId. The
     * model's create and update times are read as epoch milliseconds and formatted as yyyy-MM-dd
     * HH:mm:ss.
     */
    public OrderItem orderEsModelToOrderItem(OrderEsModel orderEsModel) {
        OrderItem orderItem = new OrderItem();
        orderItem.setOrderId(Long.valueOf(orderEsModel.getOrderId()));
        orderItem.setStatus(orderEsModel.getStatus());
        String createTime = DateUtil.getCurTimeString(new Date(orderEsModel.getCreateTime()), "yyyy-MM-dd HH:mm:ss");
        orderItem.setCreateTime(createTime);
        String updateTime = DateUtil.getCurTimeString(new Date(orderEsModel.getUpdateTime()), "yyyy-MM-dd HH:mm:ss");
        orderItem.setUpdateTime(updateTime);
        orderItem.setOpenId(orderEsModel.getOpenId());
        orderItem.setOrderDetail(orderEsModel.getOrderDetail());
        orderItem.setAfterSaleDetail(orderEsModel.getAfterSaleDetail());
        orderItem.setExtInfo(orderEsModel.getExtInfo());
        log.info("orderEsModelToOrderItem orderItem:{}", orderEsModel);
        return orderItem;
    }

    /**
     * Reports the payment to the customer center in two calls: first the pay status and paid
     * amount, then a pay record. The out order id serves as both the order number and the pay
     * number, the amount is the row's order price, and the channel is fixed to WEIXIN_JSAPI. If
     * the first call throws, no record is added.
     */
    private void syncToCustomerOrder(ShopOrder shopOrder, Integer payStatus) {
        log.info("syncToCustomerOrder shopOrder:{}", shopOrder);
        // 更新客户订单状态
        SetOrderPayStatusReq req = new SetOrderPayStatusReq();
        req.setBizId(shopOrder.getBizId());
        req.setOrderNo(shopOrder.getOutOrderId());
        req.setProductLineId("");
        req.setSource(OrderSource.MEETING_ORDER.name());
        req.setPaidAmount(shopOrder.getOrderPrice());
        req.setPayStatus(payStatus);
        ccCustomerOrderService.setOrderPayStatus(req);
        // 插入客户订单支付记录
        OrderRecordReq recordReq = new OrderRecordReq();
        recordReq.setBizId(shopOrder.getBizId());
        recordReq.setSource(OrderSource.MEETING_ORDER.name());
        recordReq.setProductLineId("");
        recordReq.setPayAmount(shopOrder.getOrderPrice());
        recordReq.setPayTime(shopOrder.getPayTime());
        recordReq.setOrderNo(shopOrder.getOutOrderId());
        recordReq.setPayNo(shopOrder.getOutOrderId());
        recordReq.setChannelType(PayChannelType.WEIXIN_JSAPI.getValue());
        log.info("syncToCustomerOrder|recordReq:{}", recordReq);
        ccCustomerOrderService.addOrderPayRecord(recordReq);
    }

    /**
     * Resolves a customer number and passes the paid order to orderEsService.syncToCustomerEvent
     * under the LIVE module. The meeting customer is looked up by business id and num; when none
     * matches, it logs and returns without syncing. The matched record's appId and openId identify
     * the fan whose customer number is used.
     */
    private void syncToCustomerEvent(OrderItem orderItem, Long bizId) {
        log.info("syncToCustomerEvent orderItem:{}", orderItem);

        String meetingCustomerNum = "";
        MeetingCustomerInfo exist = new MeetingCustomerInfo();
        exist.setBizId(bizId);
        exist.setNum(meetingCustomerNum);
        MeetingCustomerInfo meetingCustomerInfo = meetingCustomerInfoMapper.selectOne(exist);
        if (meetingCustomerInfo == null) {
            log.warn("meetingCustomerInfo not found, num:{}", meetingCustomerNum);
            return;
        }
        String appId = meetingCustomerInfo.getAppId();
        String openId = meetingCustomerInfo.getOpenId();
        String customerNum = ccCustomerNumService.getCustomerNumByOfficialFans(bizId, appId, openId, null);
        orderEsService.syncToCustomerEvent(orderItem, customerNum, bizId, ModuleType.LIVE);
    }


    /**
     * Inserts a ShopOrder row that mirrors an order fetched from WeChat. Fields are copied from
     * the item's pay, price, extension and delivery parts. System fields get fixed values (out
     * order id "0", creator and updater -1, not deleted) and a fresh num from idGen. Coupon ids
     * are queued in Redis before the insert.
     */
    private void handleSyncOrder(OrderItem orderItem, Long bizId, String corpId, String appId) {
        ShopOrder shopOrder = new ShopOrder();
        shopOrder.setNum(idGen.getNum());
        shopOrder.setBizId(bizId);
        shopOrder.setCorpId(corpId);
        shopOrder.setAppId(appId);
        shopOrder.setOrderId(String.valueOf(orderItem.getOrderId()));
        shopOrder.setOutOrderId("0");
        shopOrder.setStatus(orderItem.getStatus());
        OrderDetailDto orderDetail = orderItem.getOrderDetail();
        PayInfoDto payInfo = orderDetail.getPayInfo();
        shopOrder.setPayMethod(payInfo.getPayMethod());
        shopOrder.setPrepayId(payInfo.getPrepayId());
        shopOrder.setTransactionId(payInfo.getTransactionId());
        // The pay time is parsed only when present; the prepay, create and update times below are
        // parsed without a null check, using the same pattern.
        if (payInfo.getPayTime() != null) {
            shopOrder.setPayTime(cn.hutool.core.date.DateUtil.parse(payInfo.getPayTime(), "yyyy-MM-dd HH:mm:ss"));
        }
        shopOrder.setPrepayTime(cn.hutool.core.date.DateUtil.parse(payInfo.getPrepayTime(), "yyyy-MM-dd HH:mm:ss"));
        PriceInfoDto priceInfo = orderDetail.getPriceInfo();
        shopOrder.setProductPrice(priceInfo.getProductPrice());
        shopOrder.setOrderPrice(priceInfo.getOrderPrice());
        shopOrder.setFreight(priceInfo.getFreight());
        shopOrder.setIsDiscounted(priceInfo.getIsDiscounted());
        shopOrder.setDiscountedPrice(priceInfo.getDiscountedPrice());
        shopOrder.setChangeDownPrice(priceInfo.getChangeDownPrice());
        shopOrder.setOpenId(orderItem.getOpenId());
        ExtInfo extInfo = orderItem.getExtInfo();
        if (extInfo != null) {
            shopOrder.setCustomerNotes(extInfo.getCustomerNotes());
            shopOrder.setMerchantNotes(extInfo.getMerchantNotes());
        }
        DeliveryInfoDto deliveryInfoDto = orderDetail.getDeliveryInfoDto();

        // Delivery info and coupon info may be absent, so both are checked before use.
        if (deliveryInfoDto != null) {
            shopOrder.setAddressinfo(JSON.toJSONString(deliveryInfoDto.getAddressInfo()));
        }

        shopOrder.setDeliveryInfo(JSON.toJSONString(deliveryInfoDto));
        shopOrder.setCouponCodeInfo(JSON.toJSONString(orderDetail.getCouponCodeInfo()));
        shopOrder.setCreateBy(-1L);
        shopOrder.setUpdateBy(-1L);
        shopOrder.setCreateTime(cn.hutool.core.date.DateUtil.parse(orderItem.getCreateTime(), "yyyy-MM-dd HH:mm:ss"));
        shopOrder.setUpdateTime(cn.hutool.core.date.DateUtil.parse(orderItem.getUpdateTime(), "yyyy-MM-dd HH:mm:ss"));
        shopOrder.setIsDeleted(0);
        CouponInfoDto couponInfo = orderDetail.getCouponInfo();
        // Each coupon id is stored as both field and value in one hash per appId, so repeated ids
        // collapse: ids a, b, a give two fields.
        if (couponInfo != null) {
            for (String couponId : couponInfo.getCouponId()) {
                stringRedisTemplate.opsForHash().put("shop:waitSyncCouponIds:" + appId, couponId, couponId);
            }
        }


        // The insert runs after the Redis writes, so if it fails the coupon ids stay queued.
        shopOrderMapper.insert(shopOrder);
    }

    /**
     * Calls WeChat's order detail API and retries by recursion when the call throws. With
     * retryCount 3 it makes at most three attempts (at 3, 2 and 1), and the level with 0 returns
     * null. Only exceptions trigger a retry; a normally returned response is passed back as is,
     * whatever it holds. There is no delay between attempts.
     */
    private OrderDetailResp getOrderDetail(Integer retryCount, String accessToken, OrderDetailReq req) {
        log.info("getOrderDetail req:{}", req);
        try {
            if (retryCount < 1) {
                log.error("getOrderDetail 重试获取失败");
                return null;
            }
            OrderDetailResp orderDetailResp = wxShopOrderAPI.orderGetDetail(accessToken, req);
            return orderDetailResp;
        } catch (Exception e) {
            log.error("getOrderDetail异常 剩余重试次数:{}", retryCount,e);
            return getOrderDetail(retryCount - 1, accessToken, req);
        }

    }


}
