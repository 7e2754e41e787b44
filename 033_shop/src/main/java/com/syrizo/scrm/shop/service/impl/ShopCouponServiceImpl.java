/*
 * Manages a business's shop coupons, keeping a local coupon table and a coupon-to-product link
 * table alongside the WeChat shop coupon API. Listing reads only local rows. Create, edit and
 * status change call the remote API first and write locally only after it returns errCode 0.
 * Status changes first reload the remote coupon and adopt its status if it differs from the local
 * one. The user's-coupon lookup joins remote coupon items with local rows by coupon id. An access
 * token is fetched per appId from AppletAccessTokenService before each remote call.
 */
package com.syrizo.scrm.shop.service.impl;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.mirevo.scrm.weixin.sdk.api.shop.WxShopCouponAPI;
import cn.mirevo.scrm.weixin.sdk.entity.ErrorCode;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.ValidInfoByCreate;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.coupon.CouponDto;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.coupon.DiscountCondition;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.coupon.DiscountInfo;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.coupon.ExtInfoByCreate;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.coupon.PromoteInfo;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.coupon.ReceiveInfoByCreate;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.coupon.UserCouponItem;
import cn.mirevo.scrm.weixin.sdk.entity.shop.req.CouponCreateReq;
import cn.mirevo.scrm.weixin.sdk.entity.shop.req.CouponGetReq;
import cn.mirevo.scrm.weixin.sdk.entity.shop.req.CouponGetUserListReq;
import cn.mirevo.scrm.weixin.sdk.entity.shop.req.CouponUpdateStatusReq;
import cn.mirevo.scrm.weixin.sdk.entity.shop.resp.CouponCreateResp;
import cn.mirevo.scrm.weixin.sdk.entity.shop.resp.CouponGetResp;
import cn.mirevo.scrm.weixin.sdk.entity.shop.resp.CouponGetUserListResp;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.applet.service.AppletAccessTokenService;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.GoodsOrderSource;
import com.syrizo.scrm.common.enums.applet.AppletAuthStatus;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.shop.dto.coupon.CouponListQueryParams;
import com.syrizo.scrm.dal.shop.entity.AppletInfo;
import com.syrizo.scrm.dal.shop.entity.ShopCoupon;
import com.syrizo.scrm.dal.shop.entity.ShopCouponProduct;
import com.syrizo.scrm.dal.shop.mapper.AppletInfoMapper;
import com.syrizo.scrm.dal.shop.mapper.ShopCouponMapper;
import com.syrizo.scrm.dal.shop.mapper.ShopCouponProductMapper;
import com.syrizo.scrm.enums.AppletUseBusinessType;
import com.syrizo.scrm.coupon.req.CouponCreateOrUpdateReq;
import com.syrizo.scrm.coupon.dto.CouponDiscountInfoDto;
import com.syrizo.scrm.coupon.dto.CouponExtInfoDto;
import com.syrizo.scrm.coupon.req.CouponListReq;
import com.syrizo.scrm.coupon.resp.CouponListResp;
import com.syrizo.scrm.coupon.dto.CouponPromoteInfoDto;
import com.syrizo.scrm.coupon.dto.CouponReceiveInfoDto;
import com.syrizo.scrm.coupon.dto.CouponStockInfoDto;

import com.syrizo.scrm.coupon.dto.CouponValidInfoDto;
import com.syrizo.scrm.shop.dto.coupon.GetUserCouponListReqDto;
import com.syrizo.scrm.shop.dto.coupon.UserCouponListResp;
import com.syrizo.scrm.shop.enums.WxShopCouponStatus;
import com.syrizo.scrm.shop.enums.WxShopPromoteType;
import com.syrizo.scrm.shop.enums.WxShopValidType;
import com.syrizo.scrm.shop.service.ShopCouponService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * 小商店优惠券 服务实现类
 * </p>
 */
@Service
@Slf4j
public class ShopCouponServiceImpl implements ShopCouponService {

    /**
     * Local coupon rows, each keyed by a primary id and by the remote couponId stored as a string.
     */
    @Resource
    private ShopCouponMapper shopCouponMapper;
    /**
     * Client for the remote coupon endpoints: create, update, get, status update and the per-user
     * coupon list.
     */
    @Resource
    private WxShopCouponAPI wxShopCouponAPI;
    /**
     * Supplies the access token for an appId; each remote call here fetches one first.
     */
    @Resource
    private AppletAccessTokenService appletAccessTokenService;
    /**
     * Used to find the authorized shop applet of a business, or the applet of a given appId.
     */
    @Resource
    private AppletInfoMapper appletInfoMapper;
    /**
     * Supplies the `num` value given to each newly inserted coupon and coupon-product row.
     */
    @Resource
    private IdGen idGen;
    /**
     * Link rows between a coupon and the product ids it applies to, scoped by bizId and couponId.
     */
    @Resource
    private ShopCouponProductMapper shopCouponProductMapper;


    /**
     * Returns the current business's non-deleted coupons from the local table only, with no remote
     * call, optionally paged.
     */
    @Override
    public List<CouponListResp> list(CouponListReq dto) {
        log.info("list,dto:{}", dto);

        // Preconditions.checkArgument throws IllegalArgumentException with the message when no
        // user is logged in.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(userInfo != null, "用户未登录");

        CouponListQueryParams params = new CouponListQueryParams();
        params.setBizId(userInfo.getBizId());
        params.setIsDeleted(0);
        // The total is counted only when the caller sent a page object. It is written back into
        // that same object, so the caller reads it from its own request. It counts rows by bizId
        // and isDeleted=0.
        if (dto.getPageDto() != null) {
            ShopCoupon selectCount = new ShopCoupon();
            selectCount.setBizId(params.getBizId());
            selectCount.setIsDeleted(params.getIsDeleted());
            int total = shopCouponMapper.selectCount(selectCount);
            dto.getPageDto().setCount(total);
        }
        params.setPageDto(dto.getPageDto());
        // The list query is further limited to coupons whose source is the WeChat shop.
        params.setSource(GoodsOrderSource.WX_SHOP.getSource());
        List<ShopCoupon> shopCoupons = shopCouponMapper.selectListByParams(params);
        // An empty result returns a new empty list, not null.
        if (CollectionUtils.isEmpty(shopCoupons)) {
            return Lists.newArrayList();
        }
        List<CouponListResp> respDtoList = new ArrayList<>(shopCoupons.size());
        for (ShopCoupon shopCoupon : shopCoupons) {
            CouponListResp respDto = buildRespDto(shopCoupon);
            respDtoList.add(respDto);
        }
        return respDtoList;
    }

    /**
     * Copies one local row into the nested response DTOs. It runs one product-id query per coupon,
     * so list() issues one extra query per returned row. totalNum is copied into both the receive
     * info and the stock info.
     */
    public CouponListResp buildRespDto(ShopCoupon shopCoupon) {
        CouponListResp respDto = new CouponListResp();
        respDto.setName(shopCoupon.getName());
        respDto.setCouponId(shopCoupon.getCouponId());
        respDto.setType(shopCoupon.getType());
        respDto.setStatus(shopCoupon.getStatus());

        CouponValidInfoDto validInfoDto = new CouponValidInfoDto();
        validInfoDto.setValidType(shopCoupon.getValidType());
        validInfoDto.setValidDayNum(shopCoupon.getValidDayNum());
        // Null valid times become empty strings, so a day-count coupon without fixed dates reads
        // as "" rather than null.
        validInfoDto.setValidStartTime(shopCoupon.getValidStartTime() != null ? DateUtil.format(shopCoupon.getValidStartTime(), "yyyy-MM-dd HH:mm:ss") : "");
        validInfoDto.setValidEndTime(shopCoupon.getValidEndTime() != null ? DateUtil.format(shopCoupon.getValidEndTime(),"yyyy-MM-dd HH:mm:ss") : "");
        respDto.setValidInfo(validInfoDto);

        CouponPromoteInfoDto promoteInfoDto = new CouponPromoteInfoDto();
        promoteInfoDto.setPromoteType(shopCoupon.getPromoteType());
        promoteInfoDto.setCustomizeChannel(shopCoupon.getCustomizeChannel());
        respDto.setPromoteInfo(promoteInfoDto);

        CouponDiscountInfoDto discountInfoDto = new CouponDiscountInfoDto();
        discountInfoDto.setDiscountNum(shopCoupon.getDiscountNum());
        discountInfoDto.setDiscountFee(shopCoupon.getDiscountFee());
        discountInfoDto.setProductCnt(shopCoupon.getProductCnt());
        discountInfoDto.setProductPrice(shopCoupon.getProductPrice());

        List<String> productIds = shopCouponProductMapper.selectProductIdsByCouponId(shopCoupon.getBizId(), shopCoupon.getCouponId());
        discountInfoDto.setProductIds(productIds);
        respDto.setDiscountInfo(discountInfoDto);

        CouponReceiveInfoDto receiveInfoDto = new CouponReceiveInfoDto();
        receiveInfoDto.setStartTime(DateUtil.format(shopCoupon.getReceiveStartTime(), "yyyy-MM-dd HH:mm:ss"));
        receiveInfoDto.setEndTime(DateUtil.format(shopCoupon.getReceiveEndTime(), "yyyy-MM-dd HH:mm:ss"));
        receiveInfoDto.setTotalNum(shopCoupon.getTotalNum());
        receiveInfoDto.setLimitNumOnePerson(shopCoupon.getLimitNumOnePerson());
        respDto.setReceiveInfo(receiveInfoDto);

        CouponStockInfoDto stockInfoDto = new CouponStockInfoDto();
        stockInfoDto.setReceiveNum(shopCoupon.getReceiveNum());
        stockInfoDto.setTotalNum(shopCoupon.getTotalNum());
        stockInfoDto.setUsedNum(shopCoupon.getUsedNum());
        respDto.setStockInfo(stockInfoDto);

        CouponExtInfoDto extInfoDto = new CouponExtInfoDto();
        extInfoDto.setNotes(shopCoupon.getNotes());
        extInfoDto.setJumpProductId(shopCoupon.getJumpProductId());
        respDto.setExtInfo(extInfoDto);

        return respDto;
    }

    /**
     * Creates a coupon when couponId is blank and edits it otherwise. Both paths call the remote
     * API before any local write. Because the method is transactional for any exception, a failure
     * after the remote call rolls back only the local rows.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void createOrUpdate(CouponCreateOrUpdateReq dto) {
        log.info("createOrUpdate,dto:{}", dto);

        // Request validation runs before the login and shop checks, so a malformed request fails
        // first.
        dto.validate();

        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(userInfo != null, "用户未登录");

        //小商店未授权直接报错
        AppletInfo shopExist = new AppletInfo();
        // The business must have an applet that is both authorized and of the WeChat shop business
        // type; its appId selects the access token.
        shopExist.setBizId(userInfo.getBizId());
        shopExist.setAuthStatus(AppletAuthStatus.AUTHORIZED.getStatus());
        shopExist.setBusinessType(AppletUseBusinessType.WX_SHOP.getType());
        AppletInfo appletInfo = appletInfoMapper.selectOne(shopExist);
        Preconditions.checkArgument(appletInfo != null, "小商店不存在或已取消授权");

        //判断编辑还是添加
        if (StringUtils.isNotBlank(dto.getCouponId())) {
            //编辑 只有未生效的优惠券可编辑 已删除，已过期 生效中，已作废都不能编辑
            ShopCoupon exist = new ShopCoupon();
            // The edit lookup matches couponId and bizId without an isDeleted filter.
            exist.setCouponId(dto.getCouponId());
            exist.setBizId(userInfo.getBizId());
            ShopCoupon shopCoupon = shopCouponMapper.selectOne(exist);
            Preconditions.checkArgument(shopCoupon != null, "优惠券不存在");
            // Only a coupon whose local status is NOT_EFFECT_EDITING may be edited; any other
            // status fails here before the remote call.
            Preconditions.checkArgument(WxShopCouponStatus.NOT_EFFECT_EDITING.getStatus().equals(shopCoupon.getStatus()),
                    "非未生效的优惠券不可编辑");

            //先请求微信接口编辑优惠券，成功后再编辑存库的优惠券
            CouponCreateReq couponCreateReq = dtoToCouponCreateReq(dto);
            // The stored string id is parsed to Long for the remote request; a non-numeric value
            // throws NumberFormatException.
            couponCreateReq.setCouponId(Long.valueOf(shopCoupon.getCouponId()));
            log.info("edit coupon req:{}", couponCreateReq);
            CouponCreateResp createCouponResp;
            // Any exception from the remote call is logged and replaced by a generic
            // BusinessException, so the caller sees no remote detail.
            try {
                createCouponResp = wxShopCouponAPI.updateCoupon(appletAccessTokenService.getAccessToken(appletInfo.getAppId()), couponCreateReq);
            } catch (Exception e) {
                log.error("createOrUpdate,请求微信接口编辑优惠券异常", e);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR);
            }
            log.info("edit coupon resp:{}", createCouponResp);
            // The call can return without throwing yet still fail; a non-zero errCode is surfaced
            // with the remote error message.
            if (createCouponResp.getErrCode() != 0) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, createCouponResp.getErrMsg());
            }

            // Passing null ids and isInsert=false leaves num, counters, source, creator and
            // isDeleted unset, so the selective update below does not overwrite them.
            ShopCoupon updateShopCoupon = couponCreateReqToShopCoupon(couponCreateReq, userInfo, null, null, false);
            updateShopCoupon.setUpdateBy(userInfo.getId());
            updateShopCoupon.setUpdateTime(new Date());

            // The primary key comes from the loaded row, because the converted entity has only the
            // business fields.
            updateShopCoupon.setId(shopCoupon.getId());
            shopCouponMapper.updateByPrimaryKeySelective(updateShopCoupon);
            // Product links are synced with the stored appId, not the current applet's appId.
            updateCouponProduct(shopCoupon.getCouponId(), userInfo, shopCoupon.getAppId(), dto.getDiscountInfo().getProductIds());

        } else {
            CouponCreateReq couponCreateReq = dtoToCouponCreateReq(dto);
            log.info("add coupon req:{}", couponCreateReq);
            CouponCreateResp createCouponResp;
            try {
                createCouponResp = wxShopCouponAPI.createCoupon(appletAccessTokenService.getAccessToken(appletInfo.getAppId()), couponCreateReq);
            } catch (Exception e) {
                log.error("createOrUpdate,请求微信接口创建优惠券异常", e);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR);
            }
            log.info("add coupon resp:{}", createCouponResp);
            if (createCouponResp.getErrCode() != 0) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, createCouponResp.getErrMsg());
            }

            // The remote service assigns the coupon id; it is stored locally as a string.
            String couponId = String.valueOf(createCouponResp.getData().getCouponId());

            //创建成功后，保存到本地
            ShopCoupon shopCoupon = couponCreateReqToShopCoupon(couponCreateReq, userInfo, couponId, appletInfo.getAppId(), true);
            shopCouponMapper.insert(shopCoupon);
            // Link rows are written only after the coupon row, under the same remote couponId.
            handleBatchInsertCouponProduct(dto.getDiscountInfo().getProductIds(), shopCoupon.getCouponId(), userInfo, shopCoupon.getAppId());
        }
    }



    /**
     * Makes the link rows for a coupon match productIds by a set difference. Example: stored [A,B]
     * and incoming [B,C] deletes A and inserts C, leaving B untouched. An empty or null productIds
     * returns at once, so existing links stay as they are.
     */
    private void updateCouponProduct(String couponId, CurrentUserInfo userInfo, String appId,List<String> productIds) {
        if (CollectionUtils.isEmpty(productIds)) {
            return;
        }
        ShopCouponProduct exist = new ShopCouponProduct();
        exist.setBizId(userInfo.getBizId());
        exist.setCouponId(couponId);
        // Existing links are read by bizId and couponId only, with no isDeleted filter.
        List<ShopCouponProduct> existsRelation = shopCouponProductMapper.select(exist);
        // With no existing links, the whole incoming list is inserted without diffing.
        if (CollectionUtils.isEmpty(existsRelation)) {
            //不存在才直接插入
            handleBatchInsertCouponProduct(productIds, couponId, userInfo, appId);
            return;
        }
        List<String> existProductIds = existsRelation.stream().map(ShopCouponProduct::getProductId).collect(Collectors.toList());
        //传过来的productIds与数据库中的productIds对比，查询出要删除的productIds 批量删除
        List<String> delProducts = existProductIds.stream().filter(productId -> !productIds.contains(productId)).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(delProducts)) {
            log.info("updateCouponProduct delProducts:{}", delProducts);
            // This delete is scoped by bizId, couponId and product id.
            shopCouponProductMapper.deleteByProductIds(delProducts, userInfo.getBizId(), couponId);
        }
        //传过来的productIds与数据库中的productIds对比，查询出要新增的productIds 批量新增
        List<String> insertProducts = productIds.stream().filter(productId -> !existProductIds.contains(productId)).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(insertProducts)) {
            handleBatchInsertCouponProduct(insertProducts, couponId, userInfo, appId);
        }
    }

    /**
     * Builds one link row per product id and inserts them in a single batch call. All rows share
     * one timestamp, and each gets its own num. Duplicate ids in the input become duplicate rows.
     * An empty list returns without calling the mapper.
     */
    private void handleBatchInsertCouponProduct(List<String> productIds, String couponId, CurrentUserInfo userInfo, String appId) {
        if (CollectionUtils.isEmpty(productIds)) {
            return;
        }
        Date now = new Date();
        ShopCouponProduct product;
        List<ShopCouponProduct> list = new ArrayList<>();
        for (String productId : productIds) {
            product = new ShopCouponProduct();
            product.setNum(idGen.getNum());
            product.setBizId(userInfo.getBizId());
            product.setCorpId(userInfo.getCorpId());
            product.setProductId(productId);
            product.setCouponId(couponId);
            product.setAppId(appId);
            product.setCreateBy(userInfo.getId());
            product.setCreateTime(now);
            product.setUpdateBy(userInfo.getId());
            product.setUpdateTime(now);
            product.setIsDeleted(0);
            list.add(product);
        }
        shopCouponProductMapper.batchInsert(list);
    }

    /**
     * Turns the request just sent to the remote API back into a local entity. This makes the
     * stored values match what the remote side received, not the raw input DTO. The status is
     * reset to NOT_EFFECT_EDITING on both insert and edit.
     */
    private ShopCoupon couponCreateReqToShopCoupon(CouponCreateReq couponCreateReq, CurrentUserInfo userInfo, String couponId, String appId, boolean isInsert) {
        Date now = new Date();
        ShopCoupon shopCoupon = new ShopCoupon();
        shopCoupon.setBizId(userInfo.getBizId());
        shopCoupon.setCorpId(userInfo.getCorpId());
        PromoteInfo promoteInfo = couponCreateReq.getPromoteInfo();
        // The remote request carries the promotion type as an English description; it is mapped
        // back to the local type code.
        shopCoupon.setPromoteType(WxShopPromoteType.getTypeByEnDesc(promoteInfo.getPromoteType()));
        shopCoupon.setCustomizeChannel(promoteInfo.getCustomizeChannel());
        shopCoupon.setName(couponCreateReq.getName());
        shopCoupon.setType(couponCreateReq.getType());
        DiscountInfo discountInfo = couponCreateReq.getDiscountInfo();
        // Missing numeric discount fields are stored as 0 rather than null.
        shopCoupon.setDiscountNum(discountInfo.getDiscountNum() != null ? discountInfo.getDiscountNum().intValue() : 0);
        shopCoupon.setDiscountFee(discountInfo.getDiscountFee() != null ? discountInfo.getDiscountFee().longValue() : 0);
        DiscountCondition discountCondition = discountInfo.getDiscountCondition();
        shopCoupon.setProductCnt(discountCondition.getProductCnt() != null ? discountCondition.getProductCnt().intValue() : 0);
        shopCoupon.setProductPrice(discountCondition.getProductPrice() != null ? discountCondition.getProductPrice().longValue() : 0);
        ReceiveInfoByCreate receiveInfo = couponCreateReq.getReceiveInfo();
        // Receive times in the request are epoch seconds, so they are multiplied by 1000. Example:
        // 1700000000 becomes 1700000000000 ms.
        shopCoupon.setReceiveStartTime(new Date(receiveInfo.getStartTime() * 1000));
        shopCoupon.setReceiveEndTime(new Date(receiveInfo.getEndTime() * 1000));
        ValidInfoByCreate validInfo = couponCreateReq.getValidInfo();
        shopCoupon.setValidType(validInfo.getValidType());
        shopCoupon.setValidDayNum(validInfo.getValidDayNum() != null ? validInfo.getValidDayNum() : 0);
        shopCoupon.setTotalNum(receiveInfo.getTotalNum());
        shopCoupon.setLimitNumOnePerson(receiveInfo.getLimitNumOnePerson());
        ExtInfoByCreate extInfo = couponCreateReq.getExtInfo();
        // When the request has no explicit valid start or end, the ext-info times are used. Those
        // are already milliseconds, so they are not multiplied.
        shopCoupon.setValidStartTime(validInfo.getStartTime() != null ? new Date(validInfo.getStartTime() * 1000) : new Date(extInfo.getValidTime()));
        shopCoupon.setValidEndTime(validInfo.getEndTime() != null ? new Date(validInfo.getEndTime() * 1000) : new Date(extInfo.getInvalidTime()));
        shopCoupon.setNotes(extInfo.getNotes());
        shopCoupon.setJumpProductId(String.valueOf(extInfo.getJumpProductId()));
        shopCoupon.setStatus(WxShopCouponStatus.NOT_EFFECT_EDITING.getStatus());
        shopCoupon.setUpdateBy(userInfo.getId());
        shopCoupon.setUpdateTime(now);

        // Only inserts set identity, counters, owner and source; edits leave those columns to the
        // selective update.
        if (isInsert) {
            shopCoupon.setNum(idGen.getNum());
            shopCoupon.setReceiveNum(0);
            shopCoupon.setUsedNum(0);
            shopCoupon.setCouponId(couponId);
            shopCoupon.setAppId(appId);
            shopCoupon.setSource(GoodsOrderSource.WX_SHOP.getSource());
            shopCoupon.setCreateBy(userInfo.getId());
            shopCoupon.setCreateTime(now);
            shopCoupon.setIsDeleted(0);
        }

        return shopCoupon;
    }

    /**
     * Builds the remote create/update request from the input DTO. Receive and valid times are sent
     * as epoch seconds. The ext-info valid/invalid times are sent as epoch milliseconds.
     */
    private CouponCreateReq dtoToCouponCreateReq(CouponCreateOrUpdateReq dto) {
        CouponCreateReq couponCreateReq = new CouponCreateReq();
        couponCreateReq.setType(dto.getType());
        couponCreateReq.setName(dto.getName());
        DiscountInfo discountInfo = new DiscountInfo();
        CouponDiscountInfoDto discountInfoDto = dto.getDiscountInfo();
        discountInfo.setDiscountFee(discountInfoDto.getDiscountFee());
        // A null discount count, product count or product price becomes 0. discountFee is passed
        // through unchanged.
        discountInfo.setDiscountNum(discountInfoDto.getDiscountNum() != null ? discountInfoDto.getDiscountNum().longValue() : 0);
        DiscountCondition discountCondition = new DiscountCondition();
        discountCondition.setProductCnt(discountInfoDto.getProductCnt() != null ? discountInfoDto.getProductCnt().longValue() : 0);
        discountCondition.setProductPrice(discountInfoDto.getProductPrice() != null ? discountInfoDto.getProductPrice().longValue() : 0);
        // Product ids arrive as strings and are parsed to Long; a non-numeric id throws
        // NumberFormatException.
        discountCondition.setProductIds(discountInfoDto.getProductIds().stream().map(Long::parseLong).collect(Collectors.toList()));
        discountInfo.setDiscountCondition(discountCondition);
        couponCreateReq.setDiscountInfo(discountInfo);
        ExtInfoByCreate extInfo = new ExtInfoByCreate();
        CouponExtInfoDto couponExtInfoDto = dto.getExtInfo();
        extInfo.setJumpProductId(Long.valueOf(couponExtInfoDto.getJumpProductId()));
        extInfo.setNotes(couponExtInfoDto.getNotes());
        CouponReceiveInfoDto receiveInfoDto = dto.getReceiveInfo();
        DateTime receiveStartTime = DateUtil.parse(receiveInfoDto.getStartTime(), "yyyy-MM-dd HH:mm:ss");
        DateTime receiveEndTime = DateUtil.parse(receiveInfoDto.getEndTime(), "yyyy-MM-dd HH:mm:ss");
        CouponValidInfoDto validInfoDto = dto.getValidInfo();
        // Unlike the receive times, the valid times are parsed without an explicit pattern,
        // relying on DateUtil's format detection.
        DateTime validStartTime = DateUtil.parse(validInfoDto.getValidStartTime());
        DateTime validEndTime = DateUtil.parse(validInfoDto.getValidEndTime());
        // For the fixed-time valid type, the ext-info window is the given valid start and end.
        // Otherwise it starts at receive start and ends validDayNum days after receive end.
        // Example: with validDayNum 7, invalidTime is seven days after the receive end time.
        if (WxShopValidType.COUPON_VALID_TYPE_TIME.getType().equals(validInfoDto.getValidType())) {
            extInfo.setValidTime(validStartTime.getTime());
            extInfo.setInvalidTime(validEndTime.getTime());
        } else {
            extInfo.setValidTime(receiveStartTime.getTime());
            DateTime endTime = DateUtil.offsetDay(receiveEndTime, validInfoDto.getValidDayNum());
            extInfo.setInvalidTime(endTime.getTime());
        }
        couponCreateReq.setExtInfo(extInfo);
        PromoteInfo promoteInfo = new PromoteInfo();
        CouponPromoteInfoDto promoteInfoDto = dto.getPromoteInfo();
        // The local promotion type code is converted to the English description the remote API
        // expects.
        promoteInfo.setPromoteType(WxShopPromoteType.getEnDescByType(promoteInfoDto.getPromoteType()));
        promoteInfo.setCustomizeChannel(promoteInfoDto.getCustomizeChannel());
        couponCreateReq.setPromoteInfo(promoteInfo);
        ReceiveInfoByCreate receiveInfo = new ReceiveInfoByCreate();
        // Milliseconds are divided by 1000 to get epoch seconds for the receive window.
        receiveInfo.setStartTime(DateUtil.parse(receiveInfoDto.getStartTime(), "yyyy-MM-dd HH:mm:ss").getTime() / 1000);
        receiveInfo.setEndTime(DateUtil.parse(receiveInfoDto.getEndTime(), "yyyy-MM-dd HH:mm:ss").getTime() / 1000);
        receiveInfo.setLimitNumOnePerson(receiveInfoDto.getLimitNumOnePerson());
        receiveInfo.setTotalNum(receiveInfoDto.getTotalNum());
        couponCreateReq.setReceiveInfo(receiveInfo);
        ValidInfoByCreate validInfo = new ValidInfoByCreate();
        validInfo.setValidType(validInfoDto.getValidType());
        validInfo.setValidDayNum(validInfoDto.getValidDayNum());
        // Valid start and end stay null when absent. couponCreateReqToShopCoupon then falls back
        // to the ext-info times.
        if (validInfoDto.getValidStartTime() != null) {
            validInfo.setStartTime(DateUtil.parse(validInfoDto.getValidStartTime(), "yyyy-MM-dd HH:mm:ss").getTime() / 1000);
        }
        if (validInfoDto.getValidEndTime() != null) {
            validInfo.setEndTime(DateUtil.parse(validInfoDto.getValidEndTime(), "yyyy-MM-dd HH:mm:ss").getTime() / 1000);
        }
        couponCreateReq.setValidInfo(validInfo);
        return couponCreateReq;
    }

    /**
     * Changes a coupon's status on the remote side and then locally, after checking the local
     * status against the remote one. The remote get, the remote update and the local write happen
     * in that order.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateStatus(com.syrizo.scrm.coupon.req.CouponUpdateStatusReq dto) {
        log.info("updateStatus,dto:{}", dto);

        dto.validate();

        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(userInfo != null, "用户未登录");

        ShopCoupon exist = new ShopCoupon();
        exist.setCouponId(dto.getCouponId());
        exist.setBizId(userInfo.getBizId());
        // Only non-deleted local rows are found; an already deleted coupon fails as not existing.
        exist.setIsDeleted(0);
        ShopCoupon shopCoupon = shopCouponMapper.selectOne(exist);

        Preconditions.checkArgument(shopCoupon != null, "优惠券不存在");
        Integer newStatus = dto.getStatus();

        CouponGetReq couponGetReq = new CouponGetReq();
        couponGetReq.setCouponId(Long.valueOf(shopCoupon.getCouponId()));
        CouponGetResp coupon;
        try {
            // The coupon is fetched remotely first, because its status can change there without a
            // local update.
            coupon = wxShopCouponAPI.getCoupon(appletAccessTokenService.getAccessToken(shopCoupon.getAppId()), couponGetReq);
        } catch (Exception e) {
            log.error("请求微信获取优惠券详情接口异常", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"获取优惠券状态失败");
        }
        log.info("updateStatus 从微信查询优惠券最新详情:{}", coupon);
        CouponDto couponDto = coupon.getCoupon();
        Integer status = couponDto.getStatus();
        // When the remote status differs from the local one, the local row takes the remote
        // status. The method then returns without applying the requested status and without an
        // error.
        if (!status.equals(shopCoupon.getStatus())) {
            updateCouponStatus(shopCoupon.getId(), status,userInfo.getId());
            return;
        }

        CouponUpdateStatusReq req = new CouponUpdateStatusReq();
        req.setCouponId(Long.valueOf(shopCoupon.getCouponId()));

        // Allowed moves: NOT_EFFECT_EDITING to EFFECTIVE or DELETED, EFFECTIVE to INVALIDATED, and
        // EXPIRED or INVALIDATED to DELETED. A current status outside these four is not checked.
        if (shopCoupon.getStatus().equals(WxShopCouponStatus.NOT_EFFECT_EDITING.getStatus())) {
            Preconditions.checkArgument(newStatus.equals(WxShopCouponStatus.EFFECTIVE.getStatus()) ||
                            newStatus.equals(WxShopCouponStatus.DELETED.getStatus()), "未生效的优惠券只能生效或删除");
        }
        if (shopCoupon.getStatus().equals(WxShopCouponStatus.EFFECTIVE.getStatus())) {
            Preconditions.checkArgument(newStatus.equals(WxShopCouponStatus.INVALIDATED.getStatus()), "生效的优惠券只能作废");
        }
        if (shopCoupon.getStatus().equals(WxShopCouponStatus.EXPIRED.getStatus()) ||
                shopCoupon.getStatus().equals(WxShopCouponStatus.INVALIDATED.getStatus())) {
            Preconditions.checkArgument(newStatus.equals(WxShopCouponStatus.DELETED.getStatus()), "当前状态的优惠券只能删除");
        }

        req.setStatus(newStatus);
        log.info("updateStatus,req:{}", req);
        ErrorCode errorCode;
        try {
            errorCode = wxShopCouponAPI.updateCouponStatus(appletAccessTokenService.getAccessToken(shopCoupon.getAppId()), req);
        } catch (Exception e) {
            log.error("请求微信更新优惠券状态接口异常", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR);
        }
        log.info("updateStatus,resp:{}", errorCode);
        // A non-zero errCode aborts before the local write, so local status changes only after the
        // remote side accepts it.
        if (errorCode.getErrCode() != 0) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, errorCode.getErrMsg());
        }
        updateCouponStatus(shopCoupon.getId(), newStatus,userInfo.getId());
    }

    /**
     * Writes a status to one coupon row by primary key. DELETED calls the mapper's delete with
     * only the id set instead of storing a status value.
     */
    private void updateCouponStatus(Long id, Integer status,Long userId) {
        ShopCoupon update = new ShopCoupon();
        update.setId(id);
        if (WxShopCouponStatus.DELETED.getStatus().equals(status)) {
            shopCouponMapper.delete(update);
            return;
        }
        update.setStatus(status);
        update.setUpdateBy(userId);
        update.setUpdateTime(new Date());
        shopCouponMapper.updateByPrimaryKeySelective(update);
    }

    /**
     * Lists a user's coupons for an applet. It takes the remote coupon list for the openId and
     * keeps only items that have a local row of the applet's business. It reads no logged-in user;
     * the applet is found by appId and must have authStatus 1.
     */
    @Override
    public List<UserCouponListResp> getUserCouponList(GetUserCouponListReqDto dto) {
        log.info("getUserCouponList req:{}", dto);
        dto.validate();
        AppletInfo appletInfo = appletInfoMapper.queryByAppId(dto.getAppId());
        Preconditions.checkArgument(appletInfo != null && appletInfo.getAuthStatus() == 1, "小商店未授权");

        CouponGetUserListReq req = new CouponGetUserListReq();
        req.setOpenId(dto.getOpenId());
        req.setStatus(100);
        // Exceptions from this remote call are not caught here and reach the caller.
        CouponGetUserListResp couponUserList = wxShopCouponAPI.getCouponUserList(appletAccessTokenService.getAccessToken(dto.getAppId()), req);
        List<UserCouponItem> userCouponList = couponUserList.getUserCouponList();
        List<String> couponIds = userCouponList.stream().map(UserCouponItem::getCouponId).map(couponId -> String.valueOf(couponId)).collect(Collectors.toList());
        List<UserCouponListResp> respList = new ArrayList<>();
        List<ShopCoupon> shopCoupons;
        try {
            // A failure of the local lookup is logged and returns an empty list instead of
            // throwing.
            shopCoupons = shopCouponMapper.selectByCouponIds(appletInfo.getBizId(), couponIds, 0);
        } catch (Exception e) {
            log.error("请求微信获取用户优惠券异常,req:{}", req, e);
            return respList;
        }
        // Collectors.toMap throws IllegalStateException if two local rows share a couponId.
        Map<String, ShopCoupon> couponIdMap = shopCoupons.stream().collect(Collectors.toMap(ShopCoupon::getCouponId, Function.identity()));
        for (UserCouponItem item : userCouponList) {
            // Remote items with no local row are skipped; the output keeps the remote list's
            // order.
            ShopCoupon shopCoupon = couponIdMap.get(String.valueOf(item.getCouponId()));
            if (shopCoupon == null) {
                continue;
            }
            UserCouponListResp resp = new UserCouponListResp();
            resp.setCouponId(item.getCouponId());
            resp.setCouponName(shopCoupon.getName());
            // The end time comes from the remote user coupon item, not from the local coupon row.
            resp.setValidEndTime(item.getEndTime());
            respList.add(resp);
        }
        return respList;
    }

}
