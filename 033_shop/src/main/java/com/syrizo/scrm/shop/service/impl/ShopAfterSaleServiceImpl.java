/*
 * Serves a shop's after-sale records (refunds and returns) for the business of the logged-in user.
 * It offers counts by status, a filtered list, a detail view, merchant accept or reject, and an
 * Excel export. After-sale rows come from the after-sale table, scoped by the user's bizId.
 * Product titles, attributes, images and prices come from order snapshots in the order search
 * service, fetched in batches of 20 order ids for list and export. Accept and reject first call
 * the WeChat shop APIs with a token for the record's appId, and only then write the new status
 * locally. Every public method requires a logged-in user.
 */
package com.syrizo.scrm.shop.service.impl;

import cn.hutool.core.date.DateTime;
import cn.mirevo.scrm.weixin.sdk.api.shop.WxShopAddressAPI;
import cn.mirevo.scrm.weixin.sdk.api.shop.WxShopAfterSaleAPI;
import cn.mirevo.scrm.weixin.sdk.entity.ErrorCode;
import com.syrizo.scrm.shop.dto.AttrItem;
import com.syrizo.scrm.order.dto.OrderDetailDto;
import com.syrizo.scrm.order.dto.PriceInfoDto;
import com.syrizo.scrm.order.dto.ProductInfo;
import com.syrizo.scrm.order.dto.AddressInfo;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.address.AddressItemDto;
import cn.mirevo.scrm.weixin.sdk.entity.shop.req.AddressGetReq;
import cn.mirevo.scrm.weixin.sdk.entity.shop.req.AfterSaleAcceptApplyReq;
import cn.mirevo.scrm.weixin.sdk.entity.shop.req.AfterSaleRejectRefundReq;
import cn.mirevo.scrm.weixin.sdk.entity.shop.resp.AddressGetResp;

import com.alibaba.excel.EasyExcel;
import com.alibaba.fastjson.JSON;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.applet.service.AppletAccessTokenService;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.shop.dto.aftersale.AfterSaleListQueryParams;
import com.syrizo.scrm.dal.shop.entity.ShopOrder;
import com.syrizo.scrm.dal.shop.entity.ShopOrderAftersale;
import com.syrizo.scrm.dal.shop.mapper.ShopOrderAftersaleMapper;
import com.syrizo.scrm.dal.shop.mapper.ShopOrderMapper;
import com.syrizo.scrm.dal.shop.mapper.ShopSkuMapper;
import com.syrizo.scrm.order.model.OrderEsModel;
import com.syrizo.scrm.shop.dto.aftersale.AfterSaleChangeApplyDto;
import com.syrizo.scrm.shop.dto.aftersale.AfterSaleDetailReqDto;
import com.syrizo.scrm.shop.dto.aftersale.AfterSaleDetailRespDto;
import com.syrizo.scrm.shop.dto.aftersale.AfterSaleExportRespDto;
import com.syrizo.scrm.shop.dto.aftersale.AfterSaleInfoDto;
import com.syrizo.scrm.shop.dto.aftersale.AfterSaleListReqDto;
import com.syrizo.scrm.shop.dto.aftersale.AfterSaleListRespDto;
import com.syrizo.scrm.shop.dto.aftersale.AfterSaleOrderInfoDto;
import com.syrizo.scrm.shop.dto.aftersale.StatisticsCountByStatusRespDto;
import com.syrizo.scrm.shop.enums.WxShopAfterSaleReason;
import com.syrizo.scrm.shop.enums.WxShopAfterSaleStatus;
import com.syrizo.scrm.shop.enums.WxShopAfterSaleType;
import com.syrizo.scrm.shop.service.OrderEsService;
import com.syrizo.scrm.shop.service.ShopAfterSaleService;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service bean that keeps no per-request state; each method reads the current user from
 * LoginUtils.
 */
@Service
public class ShopAfterSaleServiceImpl implements ShopAfterSaleService {

    private static final Logger log = LoggerFactory.getLogger(ShopAfterSaleServiceImpl.class);

    /**
     * Source of after-sale rows. Every query here carries the current user's bizId, either as a
     * query parameter or inside an example object.
     */
    @Resource
    private ShopOrderAftersaleMapper shopOrderAfterSaleMapper;

    /**
     * Used only by detail, to read the original order's amount, address JSON and payment fields.
     */
    @Resource
    private ShopOrderMapper shopOrderMapper;

    @Resource
    private ShopSkuMapper shopSkuMapper;

    /**
     * WeChat after-sale API for accept and reject. Each call needs an access token from
     * appletAccessTokenService for the after-sale's appId.
     */
    @Resource
    private WxShopAfterSaleAPI wxShopAfterSaleAPI;

    /**
     * WeChat address API, used only to find the merchant's return address when a request is
     * accepted.
     */
    @Resource
    private WxShopAddressAPI wxShopAddressAPI;

    @Resource
    private AppletAccessTokenService appletAccessTokenService;

    /**
     * Order snapshots keyed by order id. They supply the product and price info that the
     * after-sale table does not hold.
     */
    @Resource
    private OrderEsService orderEsService;

    /**
     * 小商店订单售后统计
     */
    @Override
    public StatisticsCountByStatusRespDto statisticsCountByStatus() {
        // Each of the four counts below is a separate query with a one-element status list, so the
        // method makes four database round trips.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(userInfo != null, "用户未登录");

        StatisticsCountByStatusRespDto respDto = new StatisticsCountByStatusRespDto();
        // 状态 : 商家审核中
        int waitCount = shopOrderAfterSaleMapper.selectCountByBizIdInStatus(userInfo.getBizId(),
                Collections.singletonList(WxShopAfterSaleStatus.MERCHANT_PROCESSING.getStatus()));
        respDto.setWaitCount(waitCount);
        // 状态 : 商家待用户收货
        int waitReceiveCount = shopOrderAfterSaleMapper.selectCountByBizIdInStatus(userInfo.getBizId(),
                Collections.singletonList(WxShopAfterSaleStatus.MERCHANT_WAIT_RECEIPT.getStatus()));
        respDto.setWaitReceiveCount(waitReceiveCount);
        // 状态 : 平台退款失败
        int refundFailCount = shopOrderAfterSaleMapper.selectCountByBizIdInStatus(userInfo.getBizId(),
                Collections.singletonList(WxShopAfterSaleStatus.PLATFORM_REFUND_FAIL.getStatus()));
        respDto.setRefundFailCount(refundFailCount);
        // 状态 : 商家逾期退款
        int overdueRefundCount = shopOrderAfterSaleMapper.selectCountByBizIdInStatus(userInfo.getBizId(),
                Collections.singletonList(WxShopAfterSaleStatus.MERCHANT_OVERDUE_REFUND.getStatus()));
        respDto.setOverdueRefundCount(overdueRefundCount);
        return respDto;
    }

    /**
     * 查询售后列表
     * @param dto
     * @return
     */
    @Override
    public List<AfterSaleListRespDto> list(AfterSaleListReqDto dto) {
        log.info("list,dto:{}",dto);
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        // The login check runs before the null-dto check, so an anonymous caller fails even when
        // dto is null.
        Preconditions.checkArgument(userInfo != null, "用户未登录");

        if (dto == null) {
            return Lists.newArrayList();
        }
        // 校验入参
        dto.validate();
        // Null filters become 0 before they reach the mapper; the SQL decides what 0 matches.
        int afterSaleType = dto.getAfterSaleType() != null ? dto.getAfterSaleType() : 0;
        int afterSaleReason = dto.getAfterSaleReason() != null ? dto.getAfterSaleReason() : 0;
        int afterSaleStatus = dto.getAfterSaleStatus() != null ? dto.getAfterSaleStatus() : 0;
        // 拼装数据库查询参数
        AfterSaleListQueryParams params = new AfterSaleListQueryParams();
        // bizId always comes from the session, never from the request, so a user only sees rows of
        // their own business.
        params.setBizId(userInfo.getBizId());
        params.setPageDto(dto.getPageDto());
        params.setAfterSaleType(afterSaleType);
        params.setAfterSaleReason(afterSaleReason);
        params.setAfterSaleStatus(afterSaleStatus);

        // The total is counted only when paging is requested. It is written back into the caller's
        // pageDto, which is how the count travels to the response.
        if (dto.getPageDto() != null) {
            // 查总条数
            int total = shopOrderAfterSaleMapper.selectListTotalByParams(params);
            // 设置条数
            dto.getPageDto().setCount(total);
        }
        // 查询售后列表
        List<ShopOrderAftersale> orderAfterSales = shopOrderAfterSaleMapper.selectListByParams(params);
        if (CollectionUtils.isEmpty(orderAfterSales)) {
            return Lists.newArrayList();
        }
        // 订单id和ES订单数据关系
        Map<String, OrderEsModel> orderIdAndEsModelMap = new HashMap<>(orderAfterSales.size());
        // 每次从ES分页查询多少条
        int size = 20;
        // Order ids are taken in row order and may repeat when one order has several after-sale
        // rows. For example, 45 rows give partitions of 20, 20 and 5, so three search calls.
        List<String> orderIds = orderAfterSales.stream().map(ShopOrderAftersale::getOriginalOrderId).collect(Collectors.toList());
        List<List<String>> partition = Lists.partition(orderIds, size);
        // 分页从ES查询订单数据
        for (int i = 0; i < partition.size(); i++) {
            List<String> partOrderIds = partition.get(i);
            // Each call asks for offset 0 and at most 20 hits, which is enough because a partition
            // holds at most 20 ids. putAll merges the partitions into one map.
            orderIdAndEsModelMap.putAll(orderEsService.queryOrderByOrderIds(partOrderIds, 0, size));
        }
        // 存放列表响应数据
        List<AfterSaleListRespDto> list = new ArrayList<>(orderAfterSales.size());
        // Per-order cache, so an order with several after-sale rows builds its sku map only once.
        Map<String, Map<String, ProductInfo>> orderIdAndProductInfoMap = new HashMap<>();
        // 构造列表响应数据
        for (ShopOrderAftersale afterSale : orderAfterSales) {
            AfterSaleListRespDto respDto = new AfterSaleListRespDto();
            respDto.setAfterSaleOrderId(afterSale.getAftersaleOrderId());
            respDto.setAfterSaleStatus(afterSale.getStatus());
            respDto.setProductCount(afterSale.getSkuCount());
            respDto.setAfterSaleType(afterSale.getType());
            respDto.setAfterSaleReason(afterSale.getReason());
            respDto.setRefundAmount(afterSale.getRefundAmount());

            OrderEsModel orderEsModel = orderIdAndEsModelMap.get(afterSale.getOriginalOrderId());
            // A row whose order is missing from the search index is dropped from the result. The
            // returned list can therefore be shorter than the page size or the total count.
            if (orderEsModel == null) {
                continue;
            }
            Map<String, ProductInfo> skuIdAndProductInfoMap;
            if (orderIdAndProductInfoMap.containsKey(afterSale.getOriginalOrderId())) {
                skuIdAndProductInfoMap = orderIdAndProductInfoMap.get(afterSale.getOriginalOrderId());
            } else {
                // 获取订单skuId与对应商品详情信息
                skuIdAndProductInfoMap = buildSkuIdAndProductInfo(orderEsModel);
                orderIdAndProductInfoMap.put(afterSale.getOriginalOrderId(), skuIdAndProductInfoMap);
            }
            // Map keys are String.valueOf of each ProductInfo sku id. When the after-sale's sku id
            // is not found, name, attributes and image stay unset.
            if (skuIdAndProductInfoMap.size() > 0) {
                ProductInfo productInfo = skuIdAndProductInfoMap.get(afterSale.getSkuId());
                if (productInfo != null) {
                    respDto.setProductName(productInfo.getTitle());
                    respDto.setProductAttrs(productInfo.getSkuAttrs());
                    respDto.setProductFirstImg(productInfo.getThumbImg());
                }
            }

            OrderDetailDto orderDetail = orderEsModel.getOrderDetail();
            List<ProductInfo> productInfos = orderDetail.getProductInfos();
            // 按售后单的商品id设置价格
            for (ProductInfo productInfo : productInfos) {
                // Matches on product id, not sku id. If several products in the order match, the
                // sale price of the last one wins.
                if (afterSale.getProductId().equals(productInfo.getProductId())) {
                    respDto.setProductPrice(productInfo.getSalePrice());
                }
            }
            // 订单价格信息
            PriceInfoDto priceInfoDto = orderDetail.getPriceInfo();
            // Without price info, both discount fields stay unset while the row is still returned.
            if (priceInfoDto != null) {
                // 折扣优惠
                respDto.setChangeDownPrice(priceInfoDto.getChangeDownPrice());
                respDto.setDiscountedPrice(priceInfoDto.getDiscountedPrice());
            }
            list.add(respDto);
        }
        return list;
    }

    /**
     * 售后详情
     *
     * @param dto
     * @return
     */
    @Override
    public AfterSaleDetailRespDto detail(AfterSaleDetailReqDto dto) {
        log.info("detail,dto:{}",dto);
        // Input validation runs before the login check.
        dto.validate();
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(userInfo != null, "用户未登录");

        ShopOrderAftersale detail = new ShopOrderAftersale();
        detail.setAftersaleOrderId(dto.getAfterSaleOrderId());
        detail.setBizId(userInfo.getBizId());
        // The example carries both the after-sale id and the bizId. A record of another business
        // is not found and fails the check below with an IllegalArgumentException.
        ShopOrderAftersale shopOrderAftersale = shopOrderAfterSaleMapper.selectOne(detail);
        Preconditions.checkArgument(shopOrderAftersale != null, "售后单不存在");
        AfterSaleDetailRespDto respDto = new AfterSaleDetailRespDto();
        AfterSaleInfoDto afterSaleInfo = new AfterSaleInfoDto();
        afterSaleInfo.setAfterSaleOrderId(shopOrderAftersale.getAftersaleOrderId());
        afterSaleInfo.setAfterSaleStatus(shopOrderAftersale.getStatus());
        afterSaleInfo.setRefundAmount(shopOrderAftersale.getRefundAmount());


        // A null snapshot yields an empty map from buildSkuIdAndProductInfo, which leaves the
        // product fields blank.
        OrderEsModel esModel = getOrderEsModelByOrderId(String.valueOf(shopOrderAftersale.getOriginalOrderId()));
        Map<String, ProductInfo> productInfoMap = buildSkuIdAndProductInfo(esModel);
        // 售后商品信息
        if (productInfoMap.size() > 0) {
            ProductInfo productInfo = productInfoMap.get(shopOrderAftersale.getSkuId());
            if (productInfo != null) {
                afterSaleInfo.setProductName(productInfo.getTitle());
                afterSaleInfo.setProductAttrs(productInfo.getSkuAttrs());
                afterSaleInfo.setProductFirstImg(productInfo.getThumbImg());
            }
        }
        afterSaleInfo.setAfterSaleReason(shopOrderAftersale.getReason()); // 售后原因
        afterSaleInfo.setCreateTime(DateUtil.dateToDateString(shopOrderAftersale.getCreateTime(), "yyyy-MM-dd HH:mm:ss")); // 售后时间
        respDto.setAfterSaleInfo(afterSaleInfo);

        // 售后订单信息
        AfterSaleOrderInfoDto afterSaleOrderInfoDto = new AfterSaleOrderInfoDto();
        ShopOrder select = new ShopOrder();
        select.setOrderId(shopOrderAftersale.getOriginalOrderId());
        // The order is looked up by order id alone.
        ShopOrder shopOrder = shopOrderMapper.selectOne(select);
        // If the order row is missing, order amount, user name and phone stay unset, and an empty
        // order-info object is still returned.
        if (shopOrder != null){
            afterSaleInfo.setOrderAmount(shopOrder.getOrderPrice()); // 订单金额
            // The address JSON is parsed only for the user name. The phone number is taken from
            // the after-sale record instead.
            AddressInfo addressInfo = JSON.parseObject(shopOrder.getAddressinfo(), AddressInfo.class);
            afterSaleInfo.setAddressUserName(addressInfo.getUserName()); // 用户姓名
            afterSaleInfo.setAddressTelNumber(shopOrderAftersale.getTelNumber());


            afterSaleOrderInfoDto.setOrderStatus(shopOrder.getStatus());
            afterSaleOrderInfoDto.setOrderId(shopOrder.getOrderId());
            afterSaleOrderInfoDto.setPayMethod(shopOrder.getPayMethod());
            afterSaleOrderInfoDto.setPayTime(DateUtil.dateToDateString(shopOrder.getPayTime(), "yyyy-MM-dd HH:mm:ss"));
            afterSaleOrderInfoDto.setCreateTime(DateUtil.dateToDateString(shopOrder.getCreateTime(), "yyyy-MM-dd HH:mm:ss"));
            afterSaleOrderInfoDto.setTransactionId(shopOrder.getTransactionId());
        }
        respDto.setOrderInfo(afterSaleOrderInfoDto);
        return respDto;
    }

    /**
     * 用订单ES数据构造订单skuId与ProductInfo的map关系
     * @param orderEsModel
     * @return
     */
    private Map<String, ProductInfo> buildSkuIdAndProductInfo(OrderEsModel orderEsModel) {
        // A null snapshot gives an empty map, and callers test its size before looking anything
        // up.
        Map<String, ProductInfo> map = new HashMap<>();
        if (orderEsModel == null) {
            return map;
        }
        OrderDetailDto orderDetail = orderEsModel.getOrderDetail();
        List<ProductInfo> productInfos = orderDetail.getProductInfos();
        for (ProductInfo productInfo : productInfos) {
            // Keys are string forms of sku ids. If two products share a sku id, the later one
            // replaces the earlier.
            map.put(String.valueOf(productInfo.getSkuId()), productInfo);
        }
        return map;
    }

    /**
     * 根据订单id获取订单的ES信息
     * @param orderId
     * @return
     */
    private OrderEsModel getOrderEsModelByOrderId(String orderId) {
        // Single-order variant of the batch lookup used by list and export.
        return orderEsService.queryOrderByOrderId(orderId);
    }

    /**
     * 售后修改申请
     * @param dto
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void changeApply(AfterSaleChangeApplyDto dto) {
        // Runs in a transaction that rolls back on any exception. Both WeChat calls come before
        // the only database write, so a remote failure throws before the row changes. A failed
        // local update cannot undo a request WeChat has already accepted or rejected.
        log.info("changeApply,dto:{}",dto);
        dto.validate();
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(userInfo != null, "用户未登录");

        ShopOrderAftersale detail = new ShopOrderAftersale();
        detail.setAftersaleOrderId(dto.getAfterSaleOrderId());
        detail.setBizId(userInfo.getBizId());
        // Scoped by bizId, exactly as in detail.
        ShopOrderAftersale shopOrderAftersale = shopOrderAfterSaleMapper.selectOne(detail);
        Preconditions.checkArgument(shopOrderAftersale != null, "售后单不存在");

        // The update object carries only the id, the new status and updateBy, so the selective
        // update leaves every other column as it is. A type of exactly 1 accepts; any other value
        // rejects.
        ShopOrderAftersale updateStatus = new ShopOrderAftersale();
        updateStatus.setId(shopOrderAftersale.getId());
        // 同意
        if (dto.getType() == 1) {
            // 调用微信接口获取收货地址
            AddressGetResp address;
            try {
                // Fetches the merchant's address list with an empty request, using a token for the
                // after-sale's appId.
                address = wxShopAddressAPI.getAddress(appletAccessTokenService.getAccessToken(shopOrderAftersale.getAppId()), new AddressGetReq());
            } catch (Exception e) {
                log.error("请求微信获取商家地址接口异常",e);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "收货地址获取失败，请稍后重试");
            }
            // An empty or missing address list fails here with an IllegalArgumentException rather
            // than a BusinessException.
            Preconditions.checkArgument(address != null && CollectionUtils.isNotEmpty(address.getAddressList()), "收货地址获取失败，请稍后重试");
            // 构建请求参数
            AfterSaleAcceptApplyReq req = new AfterSaleAcceptApplyReq();
            // Uses the id from the stored row, parsed as a Long, so a non-numeric id throws
            // NumberFormatException.
            req.setOrderId(Long.valueOf(shopOrderAftersale.getAftersaleOrderId()));
            // The first address in the list becomes the return address; the code makes no choice
            // among several addresses.
            req.setAddressId(address.getAddressList().get(0).getAddressId());

            // 调用微信接口同意退款
            ErrorCode errorCode;
            try {
                // A token is requested again for this second call rather than reused from the
                // address call.
                errorCode = wxShopAfterSaleAPI.acceptApply(appletAccessTokenService.getAccessToken(shopOrderAftersale.getAppId()), req);
            } catch (Exception e) {
                log.error("请求微信同意退款接口异常,req={}",req, e);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR);
            }
            // An errCode of 0 means success. Any other code aborts before the local update and
            // passes WeChat's message on.
            if (errorCode.getErrCode() != 0) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, errorCode.getErrMsg());
            }

            // 更新为平台退款中
            if (WxShopAfterSaleType.REFUND.getType().equals(shopOrderAftersale.getType())) {
                // A refund-only request moves to platform refunding, and a return moves to waiting
                // for the user to ship goods back. For any other type the status stays null, so
                // only updateBy is written.
                updateStatus.setStatus(WxShopAfterSaleStatus.PLATFORM_REFUNDING.getStatus());
            }else if (WxShopAfterSaleType.RETURN.getType().equals(shopOrderAftersale.getType())){
                updateStatus.setStatus(WxShopAfterSaleStatus.USER_WAIT_RETURN.getStatus());
            }
        } else {
            // 构造拒绝申请请求参数
            AfterSaleRejectRefundReq req = new AfterSaleRejectRefundReq();
            // Uses the request's id, which equals the stored one because the lookup matched on it.
            req.setOrderId(Long.valueOf(dto.getAfterSaleOrderId()));
            req.setRejectReason(dto.getRejectReason());
            // 调用微信接口拒绝退款
            ErrorCode errorCode = null;
            try {
                errorCode = wxShopAfterSaleAPI.rejectRefund(appletAccessTokenService.getAccessToken(shopOrderAftersale.getAppId()), req);
            } catch (Exception e) {
                log.error("请求微信拒绝退款接口异常,req={}",req, e);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR);
            }
            // Same success rule as the accept branch: a non-zero code stops before the database
            // write.
            if (errorCode.getErrCode() != 0) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, errorCode.getErrMsg());
            }

            // 更新为商家拒绝退款
            if (WxShopAfterSaleType.REFUND.getType().equals(shopOrderAftersale.getType())) {
                // Rejection status also depends on the type; for a type other than refund or
                // return, the status is again left null.
                updateStatus.setStatus(WxShopAfterSaleStatus.MERCHANT_REJECT_REFUND.getStatus());
            } else if (WxShopAfterSaleType.RETURN.getType().equals(shopOrderAftersale.getType())) {
                updateStatus.setStatus(WxShopAfterSaleStatus.MERCHANT_REJECT_RETURN.getStatus());
            }
        }
        // 更新售后订单状态
        updateStatus.setUpdateBy(userInfo.getId());
        log.info("更新售后单状态,shopOrderAftersaleId:{},status:{}",updateStatus.getId(),updateStatus.getStatus());
        // Reached only after the WeChat call has succeeded.
        shopOrderAfterSaleMapper.updateByPrimaryKeySelective(updateStatus);
    }

    /**
     * 售后数据导出
     * @param dto
     */
    @Override
    public void export(HttpServletResponse response,AfterSaleListReqDto dto) {
        log.info("export,dto:{}",dto);
        // Unlike list, a null dto is not tolerated here; validate is called on it directly.
        dto.validate();
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(userInfo != null, "用户未登录");

        // Same filter defaults as list, so both methods select the same kind of rows.
        int afterSaleType = dto.getAfterSaleType() != null ? dto.getAfterSaleType() : 0;
        int afterSaleReason = dto.getAfterSaleReason() != null ? dto.getAfterSaleReason() : 0;
        int afterSaleStatus = dto.getAfterSaleStatus() != null ? dto.getAfterSaleStatus() : 0;
        // 拼装数据库查询参数
        AfterSaleListQueryParams params = new AfterSaleListQueryParams();
        // pageDto is passed on, but no total is counted. Whether it limits the exported rows
        // depends on the mapper's SQL.
        params.setPageDto(dto.getPageDto());
        params.setAfterSaleType(afterSaleType);
        params.setAfterSaleReason(afterSaleReason);
        params.setAfterSaleStatus(afterSaleStatus);
        params.setBizId(userInfo.getBizId());

        // 设置查询日期范围
        DateTime now = cn.hutool.core.date.DateUtil.date();
        // 往前推一年
        DateTime farDate = cn.hutool.core.date.DateUtil.offsetDay(now, -365);
        // The window runs from 365 days before now up to now, both formatted by hutool as
        // date-time strings. Older records are never exported.
        params.setStartCreateTime(cn.hutool.core.date.DateUtil.formatDateTime(farDate));
        params.setEndCreateTime(cn.hutool.core.date.DateUtil.formatDateTime(now));
        // 查询售后列表
        List<ShopOrderAftersale> orderAfterSales = shopOrderAfterSaleMapper.selectListByParams(params);
        // 存放列表响应数据
        List<AfterSaleExportRespDto> respDtoList = new ArrayList<>(orderAfterSales.size());

        // An empty result still reaches the Excel writer below, which produces a file without data
        // rows.
        if (!CollectionUtils.isEmpty(orderAfterSales)) {
            // 订单id和ES订单数据关系
            Map<String, OrderEsModel> orderIdAndEsModelMap = new HashMap<>(orderAfterSales.size());
            // 每次从ES分页查询多少条
            int size = 20;
            // Same batching as list: at most 20 order ids per search call.
            List<String> orderIds = orderAfterSales.stream().map(ShopOrderAftersale::getOriginalOrderId).collect(Collectors.toList());
            List<List<String>> partition = Lists.partition(orderIds, size);
            // 分页从ES查询订单数据
            for (int i = 0; i < partition.size(); i++) {
                List<String> partOrderIds = partition.get(i);
                orderIdAndEsModelMap.putAll(orderEsService.queryOrderByOrderIds(partOrderIds, 0, size));
            }

            // 构造列表响应数据
            for (ShopOrderAftersale afterSale : orderAfterSales) {
                AfterSaleExportRespDto respDto = new AfterSaleExportRespDto();
                // Ids are written as strings so long numbers keep every digit in the spreadsheet.
                respDto.setAfterSaleOrderId(String.valueOf(afterSale.getAftersaleOrderId()));
                respDto.setCreateTime(DateUtil.dateToDateString(afterSale.getCreateTime(), "yyyy-MM-dd HH:mm:ss"));
                respDto.setSkuCount(afterSale.getSkuCount());
                // Type, reason and status codes are turned into readable text through enum
                // lookups.
                respDto.setRefundType(WxShopAfterSaleType.getDescByType(afterSale.getType()));
                respDto.setRefundReason(WxShopAfterSaleReason.getReasonByType(afterSale.getReason()));
                // 分为单位转元
                respDto.setRefundAmount(String.valueOf(afterSale.getRefundAmount().doubleValue() / 100));
                respDto.setRefundStatus(WxShopAfterSaleStatus.getDescByStatus(afterSale.getStatus()));

                OrderEsModel orderEsModel = orderIdAndEsModelMap.get(afterSale.getOriginalOrderId());
                // Unlike list, a row whose order is missing from the index is kept, with its
                // order, price and product columns left blank.
                if (orderEsModel != null) {
                    respDto.setOrderId(String.valueOf(orderEsModel.getOrderId()));
                    OrderDetailDto orderDetail = orderEsModel.getOrderDetail();
                    PriceInfoDto priceInfo = orderDetail.getPriceInfo();
                    if (priceInfo != null) {
                        // Product amount and paid amount use the same fen-to-yuan conversion as
                        // the refund amount.
                        respDto.setProductAmount(String.valueOf(priceInfo.getProductPrice().doubleValue() / 100)); // 商品金额
                        respDto.setPaidAmount(String.valueOf(priceInfo.getOrderPrice().doubleValue() / 100)); // 订单实付金额
                    }
                    List<ProductInfo> productInfos = orderDetail.getProductInfos();
                    //按售后单的商品id设置商品名称、商品属性
                    for (ProductInfo productInfo : productInfos) {
                        // Matches on sku id; when several products match, the last one's name and
                        // attributes win.
                        if (afterSale.getSkuId().equals(productInfo.getSkuId())) {
                            respDto.setProductName(productInfo.getTitle());
                            // Attribute values are joined without a separator, so "red" and "XL"
                            // become "redXL".
                            respDto.setProductAttrs(productInfo.getSkuAttrs().stream().map(AttrItem::getAttrValue).collect(Collectors.joining()));
                        }
                    }
                }
                respDtoList.add(respDto);
            }
        }
        try {

            // Headers are set before the body is written because they cannot change once the
            // output stream is committed.
            response.setContentType("application/vnd.ms-excel");
            response.setCharacterEncoding("utf-8");

            // 这里URLEncoder.encode可以防止中文乱码 当然和easyexcel没有关系
            String fileName = URLEncoder.encode("售后导出_" + System.currentTimeMillis() + ".xlsx", "UTF-8");
            response.setHeader("Content-disposition", "attachment;filename=" + fileName);

            // EasyExcel builds the header row from the fields of AfterSaleExportRespDto and writes
            // all rows into one sheet.
            EasyExcel.write(response.getOutputStream(), AfterSaleExportRespDto.class)
                    .sheet("售后数据")
                    .doWrite(respDtoList);
        } catch (Exception e) {
            // Exceptions are only logged, so the caller sees no error and the client may receive
            // an empty or partial response.
            log.error("导出小商店售后数据异常",e);
        }
    }

}
