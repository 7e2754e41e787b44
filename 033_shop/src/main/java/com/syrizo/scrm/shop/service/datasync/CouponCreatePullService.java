/*
 * Pulls mini-shop coupons from the WeChat shop coupon API in pages, filtered by creation time and
 * optionally by status, and stores them as ShopCoupon rows with their ShopCouponProduct links. The
 * inherited pull flow asks getStartTime for the window start, calls doPull for each page of
 * getPageSize coupons, and hands each result to save. save upserts the coupons and then moves a
 * per-app creation-time watermark in a Redis hash, which getStartTime reads on the next run. The
 * optional "status" entry of paramMap is added to the sync key, the Redis hash field and the API
 * request, so each status keeps its own watermark.
 */
package com.syrizo.scrm.shop.service.datasync;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.mirevo.scrm.weixin.sdk.api.shop.WxShopCouponAPI;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.ValidInfo;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.coupon.CouponDto;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.coupon.CouponInfo;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.coupon.DiscountCondition;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.coupon.DiscountInfo;
import com.syrizo.scrm.order.dto.ExtInfo;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.coupon.PromoteInfo;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.coupon.ReceiveInfo;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.coupon.StockInfo;
import cn.mirevo.scrm.weixin.sdk.entity.shop.req.CouponGetListReq;
import cn.mirevo.scrm.weixin.sdk.entity.shop.resp.CouponGetListResp;

import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.applet.dto.PullResult;
import com.syrizo.scrm.applet.service.AppletAccessTokenService;
import com.syrizo.scrm.applet.service.shopdatasync.AbstractPullService;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.dal.shop.entity.AppletInfo;
import com.syrizo.scrm.dal.shop.entity.ShopCoupon;
import com.syrizo.scrm.dal.shop.entity.ShopCouponProduct;
import com.syrizo.scrm.dal.shop.mapper.AppletInfoMapper;
import com.syrizo.scrm.dal.shop.mapper.ShopCouponMapper;
import com.syrizo.scrm.dal.shop.mapper.ShopCouponProductMapper;
import com.syrizo.scrm.shop.enums.WxShopCouponType;
import com.syrizo.scrm.shop.enums.WxShopPromoteType;
import com.syrizo.scrm.shop.enums.WxShopValidType;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * 根据createTime同步的优惠券
 */
@Component
@Scope("prototype")
public class CouponCreatePullService extends AbstractPullService {

    private static final Logger log = LoggerFactory.getLogger(CouponCreatePullService.class);

    /**
     * Redis hash keyed by appId, whose field (see getHashKey) holds the creation-time watermark
     * for the next pull.
     */
    @Resource
    private StringRedisTemplate stringRedisTemplate;
    @Autowired
    private AppletAccessTokenService appletAccessTokenService;
    @Resource
    private WxShopCouponAPI wxShopCouponAPI;
    @Resource
    private AppletInfoMapper appletInfoMapper;
    @Resource
    private ShopCouponMapper shopCouponMapper;
    @Resource
    private IdGen idGen;
    @Resource
    private ShopCouponProductMapper shopCouponProductMapper;

    /**
     * Base name of the Redis hash field. getHashKey appends ":<status>" when a status filter is
     * set, giving separate watermarks such as "couponCreateLastCreateTime:2".
     */
    private static final String COUPON_CREATE_LAST_CREATE_TIME_KEY = "couponCreateLastCreateTime";

    /**
     * The key is "couponCreate", or "couponCreate:<status>" when paramMap carries a status. Unlike
     * getHashKey, it reads paramMap without first checking that it is non-empty.
     */
    @Override
    public String getKey() {
        String key =  "couponCreate";
        Integer status = (Integer) paramMap.get("status");
        if (Objects.nonNull(status)) {
            key += ":" + status;
        }
        return key;
    }

    @Override
    public String getStartTime(String appId) {
        // Returns the stored watermark for this app and status. A missing or blank value falls
        // back to "1970-01-02 00:00:00", so the first run asks for every coupon created since
        // then.
        String value = (String) stringRedisTemplate.opsForHash().get(appId, getHashKey());
        return StringUtils.isNotBlank(value)? value : "1970-01-02 00:00:00";
    }

    /**
     * Always 0. getTotalNum and saveTotalNum keep no stored count, and doPull reports the total
     * from the API response instead.
     */
    @Override
    public int getTotalNum(String appId) {
        return 0;
    }

    /**
     * Gives the same field name to getStartTime, which reads it, and to save, which writes it, so
     * both always touch the same watermark. With no status the plain constant is used.
     */
    private String getHashKey() {
        String hashKey = COUPON_CREATE_LAST_CREATE_TIME_KEY;
        if (MapUtils.isNotEmpty(paramMap)) {
            Integer status = (Integer) paramMap.get("status");
            if (Objects.nonNull(status)) {
                hashKey += ":" + status;
            }
        }
        return hashKey;
    }

    @Override
    public void saveTotalNum(String appId, int newTotalNum) {

    }

    /**
     * Each page request asks the API for 30 coupons.
     */
    @Override
    public int getPageSize() {
        return 30;
    }

    /**
     * Runs once for each page. The access token is fetched on every call rather than cached here,
     * and the coupons and total count from the API are passed on unchanged in the PullResult.
     */
    @Override
    public PullResult doPull(String appId, String startTime, String endTime, int
            page, int pageSize) {

        String accessToken = appletAccessTokenService.getAccessToken(appId);

        CouponGetListReq req = buildReq(page, pageSize, startTime, endTime);

        CouponGetListResp couponList = getCouponList(accessToken, req);

        // Logs the full response via toString. This also means a null response from getCouponList
        // would fail here, before any result is built.
        log.info("根据createTime同步小商店优惠券，startTime:{}，endTime:{}，req:{}，resp:{}",
                startTime, endTime, req, couponList.toString());

        PullResult pullResult = new PullResult();
        pullResult.setResultList(couponList.getCoupons());
        pullResult.setTotalNum(couponList.getTotalNum());
        return pullResult;
    }

    /**
     * The window filters on the coupon's creation time, not its update time. A status from
     * paramMap is copied into the request only when present, and otherwise the request carries no
     * status.
     */
    private CouponGetListReq buildReq(int page, int pageSize, String startTime, String endTime) {
        CouponGetListReq req = new CouponGetListReq();
        req.setStartCreateTime(startTime);
        req.setEndCreateTime(endTime);
        req.setPage(page);
        req.setPageSize(pageSize);

        if (MapUtils.isNotEmpty(paramMap)) {
            Integer status = (Integer) paramMap.get("status");
            if (Objects.nonNull(status)) {
                req.setStatus(status);
            }
        }
        return req;
    }

    /**
     * Makes at most three attempts. Trace: retry goes from 3 to 2, 1 and 0 as each call throws,
     * and the loop then ends and throws BusinessException. The first call that succeeds returns at
     * once, and there is no delay between attempts.
     */
    private CouponGetListResp getCouponList(String accessToken, CouponGetListReq req) {
        int retry = 3;
        while (retry != 0) {
            try {
                return wxShopCouponAPI.getCouponList(accessToken, req);
            } catch (Exception e) {
                retry--;
                log.error("同步优惠券数据，请求微信异常，剩余重试次数:{}", retry, e);
            }
        }
        log.error("同步优惠券数据，请求微信异常");
        throw new BusinessException(CommonErrorCode.BUSINESS_ERROR);
    }

    @Override
    protected void save(String appId, PullResult result) {
        // The parent's save runs first, and the database work and watermark update for this class
        // follow.
        super.save(appId, result);
        // 数据入库
        List<CouponDto> couponList = new ArrayList<>();
        List<String> couponIds = new ArrayList<>();
        DateTime lastCreateTime = null;
        Map<String, CouponDto> couponIdAndDtoMap = new HashMap<>();
        for (Object item : result.getResultList()) {
            CouponDto couponDto = (CouponDto) item;

            couponList.add(couponDto);
            couponIds.add(String.valueOf(couponDto.getCouponId()));
            couponIdAndDtoMap.put(String.valueOf(couponDto.getCouponId()), couponDto);

            // Creation times must use the "yyyy-MM-dd HH:mm:ss" format. The loop keeps the latest
            // one, which is later used to advance the watermark.
            DateTime createTime = DateUtil.parse(couponDto.getCreateTime(), "yyyy-MM-dd HH:mm:ss");
            if (lastCreateTime == null) {
                lastCreateTime = createTime;
            } else {
                if (createTime.getTime() > lastCreateTime.getTime()) {
                    lastCreateTime = createTime;
                }
            }
        }

        // An empty page writes nothing and leaves the watermark unchanged.
        if (CollectionUtils.isNotEmpty(couponList)) {
            // The store step runs before the Redis write. If it throws, for example because the
            // applet is unknown, the watermark is not advanced.
            handleCouponDtos(couponList, appId, couponIds, couponIdAndDtoMap);

            // 更新最大createTime，减1s后保存
            lastCreateTime = DateUtil.offsetSecond(lastCreateTime, -1);
            // One second is taken off the latest creation time before it is saved. For example,
            // 10:15:30 is stored as 10:15:29, so coupons created in that same second but not yet
            // seen are fetched again by the next window. Coupons fetched twice are found as
            // existing rows and skipped by updateCoupons when their update time has not changed.
            stringRedisTemplate.opsForHash().put(appId, getHashKey(), DateUtil.format(lastCreateTime,
                    "yyyy-MM-dd HH:mm:ss"));
        }
    }

    /**
     * Splits the page into coupons that already exist and new ones by matching their ids against
     * the rows stored for this applet's bizId. It updates the existing ones, inserts the new ones,
     * and then syncs the product links that both steps collected.
     */
    private void handleCouponDtos(List<CouponDto> couponList, String appId,
                                  List<String> couponIds, Map<String, CouponDto> couponIdAndDtoMap) {

        AppletInfo appletInfo = appletInfoMapper.getByAppId(appId);
        // Every coupon row needs the applet's bizId and corpId, so a missing applet stops the
        // whole page.
        if (appletInfo == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "小商店不存在");
        }

        // 查询已经存在的couponIds
        List<ShopCoupon> existCoupons = shopCouponMapper.selectByCouponIds(appletInfo.getBizId(),
                couponIds, 0);
        // The coupon id from the DTO is turned into a string so it can be compared with the stored
        // string ids. Each new coupon in the page is checked against this list with a linear
        // contains.
        List<String> existCouponIds = existCoupons.stream().map(ShopCoupon::getCouponId).collect(Collectors.toList());

        // 本次需要插入的优惠券列表
        List<CouponDto> insertCouponList = couponList.stream().filter(c -> !existCouponIds.contains(String.valueOf(c.getCouponId()))).collect(Collectors.toList());

        // This map only holds coupons that were inserted or changed, so the product links of
        // unchanged coupons are not touched.
        Map<String, List<String>> couponIdAndProductIdsMap = new HashMap<>();

        // 修改
        if (CollectionUtils.isNotEmpty(existCoupons)) {
            Map<String, List<String>> couponIdAndProductIdsMapByUpdate = updateCoupons(existCoupons, couponIdAndDtoMap, appId);

            couponIdAndProductIdsMap.putAll(couponIdAndProductIdsMapByUpdate);
        }

        // 插入
        if (CollectionUtils.isNotEmpty(insertCouponList)) {
            Map<String, List<String>> couponIdAndProductIdsMapByInsert = insertCoupons(insertCouponList, appletInfo.getBizId(), appletInfo.getCorpId(), appId);

            couponIdAndProductIdsMap.putAll(couponIdAndProductIdsMapByInsert);
        }

        handleCouponProducts(couponIdAndProductIdsMap, appletInfo.getBizId(), appletInfo.getCorpId(), appId);
    }

    private void handleCouponProducts(Map<String, List<String>> couponIdAndProductIdsMap, Long bizId,
                                      String corpId, String appId) {
        // Each coupon's product list is compared with the links stored under the same bizId and
        // couponId.
        for (Map.Entry<String, List<String>> entry : couponIdAndProductIdsMap.entrySet()) {
            String couponId = entry.getKey();
            List<String> productIds = entry.getValue();

            ShopCouponProduct select = new ShopCouponProduct();
            select.setBizId(bizId);
            select.setCouponId(couponId);
            List<ShopCouponProduct> existsCouponProducts = shopCouponProductMapper.select(select);
            // When a coupon has no links yet, every product id is inserted. An empty product list
            // builds nothing, and the insert is skipped.
            if (CollectionUtils.isEmpty(existsCouponProducts)) {
                List<ShopCouponProduct> insertList = build(productIds, couponId, bizId, corpId, appId);
                if (CollectionUtils.isNotEmpty(insertList)) {
                    shopCouponProductMapper.batchInsert(insertList);
                }
            } else {
                // 细粒度更新
                // 计算哪些商品需要删除
                List<String> existsProductIds = existsCouponProducts.stream().map(ShopCouponProduct::getProductId)
                        .collect(Collectors.toList());

                // Works out a two-way difference. For example, stored {A,B} and incoming {B,C}
                // delete A and insert C, while B stays untouched. Both contains checks are linear
                // scans of the lists.
                List<String> delProductIds = existsProductIds.stream().filter(s -> !productIds.contains(s))
                        .collect(Collectors.toList());

                if (CollectionUtils.isNotEmpty(delProductIds)) {
                    // The delete is scoped by product id, bizId and couponId, so links of other
                    // coupons of the same biz are kept.
                    shopCouponProductMapper.deleteByProductIds(delProductIds, bizId, couponId);
                }

                // 计算哪些商品需要插入
                List<String> insertProductIds = productIds.stream().filter(s -> !existsProductIds.contains(s))
                        .collect(Collectors.toList());

                if (CollectionUtils.isNotEmpty(insertProductIds)) {
                    List<ShopCouponProduct> insertList = build(insertProductIds, couponId,
                            bizId, corpId, appId);
                    if (CollectionUtils.isNotEmpty(insertList)) {
                        shopCouponProductMapper.batchInsert(insertList);
                    }
                }
            }
        }
    }

    /**
     * Builds one new link row per product id. Each row gets its own id from idGen but shares one
     * timestamp, and -1 is used as the creator and updater. An empty input gives an empty list.
     */
    private List<ShopCouponProduct> build(List<String> productIds, String couponId, Long bizId,
                                          String corpId, String appId) {
        List<ShopCouponProduct> list = new ArrayList<>();
        Date now = new Date();
        for (String productId : productIds) {
            ShopCouponProduct shopCouponProduct = new ShopCouponProduct();
            shopCouponProduct.setAppId(appId);
            shopCouponProduct.setNum(idGen.getNum());
            shopCouponProduct.setBizId(bizId);
            shopCouponProduct.setCorpId(corpId);
            shopCouponProduct.setProductId(productId);
            shopCouponProduct.setCouponId(couponId);
            shopCouponProduct.setCreateBy(-1L);
            shopCouponProduct.setCreateTime(now);
            shopCouponProduct.setUpdateBy(-1L);
            shopCouponProduct.setUpdateTime(now);
            shopCouponProduct.setIsDeleted(0);
            list.add(shopCouponProduct);
        }
        return list;
    }

    /**
     * Fills in the fields that only a new row needs: bizId, corpId, a generated num and -1 as
     * creator and updater. Product ids are collected only for the four product-scoped coupon
     * types, and other types get no product links.
     */
    private Map<String, List<String>> insertCoupons(List<CouponDto> insertCouponList, Long bizId,
            String corpId, String appId) {
        List<ShopCoupon> couponList = new ArrayList<>();

        Map<String, List<String>> couponIdAndProductIdsMap = new HashMap<>();
        for (CouponDto couponDto : insertCouponList) {
            DateTime dtoUpdateTime = DateUtil.parse(couponDto.getUpdateTime(), "yyyy-MM-dd HH:mm:ss");
            ShopCoupon shopCoupon = couponDtoToShopCoupon(couponDto, dtoUpdateTime, appId);
            shopCoupon.setBizId(bizId);
            shopCoupon.setCorpId(corpId);
            shopCoupon.setNum(idGen.getNum());
            shopCoupon.setCreateBy(-1L);
            shopCoupon.setUpdateBy(-1L);
            couponList.add(shopCoupon);

            if (WxShopCouponType.PRODUCT_CONDITION_DISCOUNT.getType().equals(couponDto.getType()) ||
                    WxShopCouponType.PRODUCT_FULL_DISCOUNT.getType().equals(couponDto.getType()) ||
                    WxShopCouponType.PRODUCT_FLAT_DISCOUNT.getType().equals(couponDto.getType()) ||
                    WxShopCouponType.PRODUCT_DIRECT_DISCOUNT.getType().equals(couponDto.getType())) {

                CouponInfo couponInfo = couponDto.getCouponInfo();
                DiscountInfo discountInfo = couponInfo.getDiscountInfo();
                // For these product-scoped types the discount condition and its product id list
                // must be present, or this chain throws.
                DiscountCondition discountCondition = discountInfo.getDiscountCondition();
                couponIdAndProductIdsMap.put(String.valueOf(couponDto.getCouponId()),
                        discountCondition.getProductIds().stream().map(a -> String.valueOf(a))
                                .collect(Collectors.toList()));
            }
        }

        // A failed batch insert is logged and not rethrown. The product-id map is still returned,
        // so handleCouponProducts goes on to write links for these coupons.
        try {
            shopCouponMapper.batchInsert(couponList);
        } catch (Exception e) {
            log.error("同步优惠券数据，处理插入逻辑异常", e);
        }
        return couponIdAndProductIdsMap;
    }

    /**
     * Builds updates only for stored coupons whose update time from the API differs from the
     * stored one. It returns the product ids of those changed coupons that are of a product-scoped
     * type.
     */
    private Map<String, List<String>> updateCoupons(List<ShopCoupon> existCoupons, Map<String, CouponDto> couponIdAndDtoMap, String appId) {
        Map<String, List<String>> couponIdAndProductIdsMap = new HashMap<>();

        List<ShopCoupon> updateCoupons = new ArrayList<>();
        for (ShopCoupon coupon : existCoupons) {
            CouponDto couponDto = couponIdAndDtoMap.get(coupon.getCouponId());
            if (couponDto != null) {
                DateTime dtoUpdateTime = DateUtil.parse(couponDto.getUpdateTime(), "yyyy-MM-dd HH:mm:ss");
                Date updateTime = coupon.getUpdateTime();
                // Compares at millisecond precision. The stored updateTime is always set from the
                // parsed API value, so a coupon that has not changed on the API side matches
                // exactly and is skipped. A null stored updateTime would throw here.
                if (dtoUpdateTime.getTime() == updateTime.getTime()) {
                    continue;
                }

                // The conversion sets no corpId or num, and the stored bizId is copied over the
                // row. What the batch update then does with these fields is decided by
                // batchUpdateByCouponId.
                ShopCoupon shopCoupon = couponDtoToShopCoupon(couponDto, dtoUpdateTime, appId);
                // 不允许更新bizId
                shopCoupon.setBizId(coupon.getBizId());

                updateCoupons.add(shopCoupon);

                if (WxShopCouponType.PRODUCT_CONDITION_DISCOUNT.getType().equals(couponDto.getType()) ||
                        WxShopCouponType.PRODUCT_FULL_DISCOUNT.getType().equals(couponDto.getType()) ||
                        WxShopCouponType.PRODUCT_FLAT_DISCOUNT.getType().equals(couponDto.getType()) ||
                        WxShopCouponType.PRODUCT_DIRECT_DISCOUNT.getType().equals(couponDto.getType())) {

                    CouponInfo couponInfo = couponDto.getCouponInfo();
                    DiscountInfo discountInfo = couponInfo.getDiscountInfo();
                    DiscountCondition discountCondition = discountInfo.getDiscountCondition();
                    couponIdAndProductIdsMap.put(String.valueOf(couponDto.getCouponId()),
                            discountCondition.getProductIds().stream().map(a -> String.valueOf(a))
                                    .collect(Collectors.toList()));
                }
            }
        }

        // If every matched coupon is unchanged, no update is issued and an empty map is returned.
        if (CollectionUtils.isNotEmpty(updateCoupons)) {
            shopCouponMapper.batchUpdateByCouponId(updateCoupons);
        }
        return couponIdAndProductIdsMap;
    }

    /**
     * Maps an API coupon into a ShopCoupon row for both the insert and update paths. It expects
     * couponInfo, promoteInfo, discountInfo, discountCondition, receiveInfo, validInfo and extInfo
     * to be present. Only a null stockInfo is handled, as zero receive and use counts, and a null
     * discountNum or productCnt becomes 0.
     */
    private ShopCoupon couponDtoToShopCoupon(CouponDto couponDto, DateTime dtoUpdateTime, String appId) {
        log.info("couponDtoToShopCoupon dto:{}", couponDto);
        ShopCoupon shopCoupon = new ShopCoupon();
        shopCoupon.setAppId(appId);
        shopCoupon.setCouponId(String.valueOf(couponDto.getCouponId()));
        // 记录原始type
        shopCoupon.setType(couponDto.getType());
        shopCoupon.setStatus(couponDto.getStatus());
        CouponInfo couponInfo = couponDto.getCouponInfo();
        PromoteInfo promoteInfo = couponInfo.getPromoteInfo();
        shopCoupon.setPromoteType(WxShopPromoteType.getTypeByEnDesc(promoteInfo.getPromoteType()));
        shopCoupon.setCustomizeChannel(promoteInfo.getCustomizeChannel());
        shopCoupon.setName(couponInfo.getName());
        DiscountInfo discountInfo = couponInfo.getDiscountInfo();
        shopCoupon.setDiscountNum(discountInfo.getDiscountNum() != null? discountInfo.getDiscountNum().intValue() : 0);
        DiscountCondition discountCondition = discountInfo.getDiscountCondition();
        shopCoupon.setProductCnt(discountCondition.getProductCnt() != null? discountCondition.getProductCnt().intValue() : 0);
        shopCoupon.setProductPrice(discountCondition.getProductPrice());
        shopCoupon.setDiscountFee(discountInfo.getDiscountFee());
        ReceiveInfo receiveInfo = couponInfo.getReceiveInfo();
        shopCoupon.setReceiveStartTime(DateUtil.parse(receiveInfo.getStartTime(), "yyyy-MM-dd HH:mm:ss"));
        shopCoupon.setReceiveEndTime(DateUtil.parse(receiveInfo.getEndTime(), "yyyy-MM-dd HH:mm:ss"));

        ValidInfo validInfo = couponInfo.getValidInfo();
        shopCoupon.setValidType(WxShopValidType.getTypeByEnDesc(validInfo.getValidType()));
        shopCoupon.setValidDayNum(validInfo.getValidDayNum());

        StockInfo stockInfo = couponDto.getStockInfo();
        // When stockInfo is present, its receiveNum and usedNum must both be non-null, or intValue
        // throws.
        shopCoupon.setReceiveNum(stockInfo != null? stockInfo.getReceiveNum().intValue() : 0);
        shopCoupon.setUsedNum(stockInfo != null? stockInfo.getUsedNum().intValue() : 0);
        ExtInfo extInfo = couponInfo.getExtInfo();
        shopCoupon.setTotalNum(receiveInfo.getTotalNum());
        shopCoupon.setLimitNumOnePerson(receiveInfo.getLimitNumOnePerson());
        shopCoupon.setJumpProductId(String.valueOf(extInfo.getJumpProductId()));
        shopCoupon.setNotes(extInfo.getNotes());

        shopCoupon.setIsDeleted(0);
        // Creation time is taken from the API rather than the local clock. That keeps it lined up
        // with the creation-time window and watermark used for pulling.
        shopCoupon.setCreateTime(DateUtil.parse(couponDto.getCreateTime(), "yyyy-MM-dd HH:mm:ss"));
        shopCoupon.setUpdateTime(dtoUpdateTime);
        // The validity start and end are parsed only when present, so a coupon without fixed dates
        // keeps those fields null.
        if (validInfo.getStartTime() != null) {
            shopCoupon.setValidStartTime(DateUtil.parse(validInfo.getStartTime(), "yyyy-MM-dd HH:mm:ss"));
        }
        if (validInfo.getEndTime() != null) {
            shopCoupon.setValidEndTime(DateUtil.parse(validInfo.getEndTime(), "yyyy-MM-dd HH:mm:ss"));
        }
        return shopCoupon;
    }
}
