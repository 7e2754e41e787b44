/*
 * Refreshes stored shop coupons from the WeChat shop coupon API for coupon ids queued in Redis.
 * sync lists the authorised shop app ids and runs doPull for each one. doPull empties that app's
 * Redis hash of pending coupon ids. For each id it loads the coupon row, fetches the remote detail
 * with an access token, and collects an update row; for product-bound coupon types it also
 * collects the remote product id list. After the loop the updates are written in one batch, and
 * handleCouponProducts reconciles the coupon–product link table against the collected lists, using
 * build to create new link rows.
 */
package com.syrizo.scrm.shop.service.datasync;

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
import cn.mirevo.scrm.weixin.sdk.entity.shop.req.CouponGetReq;
import cn.mirevo.scrm.weixin.sdk.entity.shop.resp.CouponGetResp;

import com.syrizo.scrm.applet.service.AppletAccessTokenService;
import com.syrizo.scrm.common.utils.IdGen;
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
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each injection point its own instance; the fields are only injected
 * collaborators, so no per-run state lives on the instance.
 */
@Component
@Scope("prototype")
public class CouponPullByCacheService {

    private static final Logger log = LoggerFactory.getLogger(CouponPullByCacheService.class);

    @Resource
    private StringRedisTemplate stringRedisTemplate;

    @Autowired
    private AppletAccessTokenService appletAccessTokenService;

    @Resource
    private WxShopCouponAPI wxShopCouponAPI;

    @Resource
    private ShopCouponMapper shopCouponMapper;

    @Resource
    private ShopCouponProductMapper shopCouponProductMapper;

    @Resource
    private AppletInfoMapper appletInfoMapper;

    @Resource
    private IdGen idGen;

    /**
     * The Redis hash for an app is this prefix plus the app id; its field names are the coupon ids
     * waiting for sync, and the field values are never read here.
     */
    private static final String KEY = "shop:waitSyncCouponIds:";

    public void sync(){
        log.info("CouponPull start");
        List<String> appIds = appletInfoMapper.queryAllAuthShopAppId();
        if(CollectionUtils.isNotEmpty(appIds)){
            for(String appId : appIds){
                // Apps are pulled one after another on the calling thread, so an exception thrown
                // out of doPull for one app stops the rest of the apps.
                doPull(appId);
            }
        }
        log.info("CouponPull end");
    }

    public void doPull(String appId) {
        // Only the hash field names are taken; each one is a coupon id to refresh.
        Set<Object> couponIds = stringRedisTemplate.opsForHash().keys(KEY+appId);
        if(org.apache.commons.collections.CollectionUtils.isEmpty(couponIds)){
            return;
        }
        // The fields just read are deleted before any remote fetch. Ids queued under new fields
        // after the keys call stay for the next run. An id whose fetch fails below is not put back
        // by this method.
        stringRedisTemplate.opsForHash().delete(KEY+appId,couponIds.toArray());
        List<ShopCoupon> updates = new ArrayList<>();
        Map<String,List<String>> couponIdAndProductIdsMap = new HashMap<>();
        long bizId = 0L;
        String corpId = "";
        for(Object couponIdObj : couponIds){
            String couponId = String.valueOf(couponIdObj);
            log.info("同步优惠券,appId:{},couponId:{}",appId,couponId);
            //获取优惠券
            ShopCoupon exist = new ShopCoupon();
            exist.setAppId(appId);
            exist.setCouponId(couponId);
            // The coupon is matched on app id plus coupon id. A queued id with no matching row is
            // skipped before any remote call is made.
            ShopCoupon shopCoupon = shopCouponMapper.selectOne(exist);
            if(shopCoupon == null){
                log.info("同步优惠券,通过couponId查询不到数据,{}",couponId);
                continue;
            }
            log.info("同步优惠券，db:{}",shopCoupon.toString());
            bizId = shopCoupon.getBizId();
            corpId = shopCoupon.getCorpId();
            //获取优惠券详情
            CouponGetReq req = new CouponGetReq();
            // Long.valueOf sits outside the try, so a non-numeric field throws
            // NumberFormatException and ends the whole pull for this app.
            req.setCouponId(Long.valueOf(couponId));
            CouponGetResp coupon;
            // The token lookup and the remote call share one try block, so a failure in either
            // logs the request and skips only this coupon.
            try{
                String accessToken = appletAccessTokenService.getAccessToken(appId);
                coupon = wxShopCouponAPI.getCoupon(accessToken, req);
            }catch (Exception e){
                log.error("获取优惠券详情异常,req:{}", req, e);
                continue;
            }
            log.info("请求微信获取优惠券详情,coupon:{}", coupon);
            CouponDto couponDto = coupon.getCoupon();
            if(couponDto == null){
                log.info("请求微信获取优惠券详情返回结果为空");
                continue;
            }
            // The update row is built before the type check, so every coupon with remote detail is
            // updated whatever its type.
            updates.add(buildUpdateShopCoupon(shopCoupon,couponDto));
            //组装优惠券对应商品关系
            if(WxShopCouponType.PRODUCT_CONDITION_DISCOUNT.getType().equals(couponDto.getType())
                    || WxShopCouponType.PRODUCT_FULL_DISCOUNT.getType().equals(couponDto.getType())
                    || WxShopCouponType.PRODUCT_FLAT_DISCOUNT.getType().equals(couponDto.getType())
                    || WxShopCouponType.PRODUCT_DIRECT_DISCOUNT.getType().equals(couponDto.getType())) {

                // Only the four product-bound types reach this point. Coupons of any other type
                // never enter the map, and their existing link rows are left untouched.
                CouponInfo couponInfo = couponDto.getCouponInfo();
                DiscountInfo discountInfo = couponInfo.getDiscountInfo();
                DiscountCondition discountCondition = discountInfo.getDiscountCondition();
                // Product ids are turned into strings so they can be compared with the productId
                // values of the stored links. Hash field names are unique, so each coupon id is
                // put into the map at most once.
                couponIdAndProductIdsMap.put(String.valueOf(couponDto.getCouponId()), discountCondition.getProductIds().stream().map(a -> String.valueOf(a)).collect(Collectors.toList()));
            }
        }
        //更新优惠券信息
        if(org.apache.commons.collections.CollectionUtils.isNotEmpty(updates)){
            // All coupon rows are written in one call, after every queued coupon has been fetched.
            shopCouponMapper.batchUpdateByCouponId(updates);
        }
        //处理优惠券商品关系信息
        if(couponIdAndProductIdsMap.size() > 0){
            // Product links are reconciled only after the coupon rows are updated, and only if at
            // least one product-bound coupon was fetched.
            handleCouponProducts(couponIdAndProductIdsMap,bizId,corpId,appId);
        }
    }

    /**
     * Works through each coupon separately. If no rows exist yet for that bizId and couponId,
     * every pulled product id is inserted. Otherwise it computes a two-way diff: existing [A,B,C]
     * and pulled [B,C,D] give delete [A] and insert [D], and B and C are left as they are.
     */
    private void handleCouponProducts(Map<String,List<String>> couponIdAndProductIdsMap, Long bizId, String corpId, String appId) {
        for (Map.Entry<String, List<String>> entry : couponIdAndProductIdsMap.entrySet()) {
            String couponId = entry.getKey();
            List<String> productIds = entry.getValue();
            //查询已存在的
            ShopCouponProduct select = new ShopCouponProduct();
            select.setBizId(bizId);
            select.setCouponId(couponId);
            // The lookup filters on bizId and couponId only; the app id is not part of the filter.
            List<ShopCouponProduct> existsCouponProducts = shopCouponProductMapper.select(select);
            if(org.apache.commons.collections.CollectionUtils.isEmpty(existsCouponProducts)){//不存在直接新增
                List<ShopCouponProduct> insertList = build(productIds,couponId,bizId,corpId,appId);
                if(org.apache.commons.collections.CollectionUtils.isNotEmpty(insertList)){
                    shopCouponProductMapper.batchInsert(insertList);
                }
            }else{//对比（是否存在删除的）

                //获取已存在的商品id集合
                List<String> existsProductIds = existsCouponProducts.stream().map(ShopCouponProduct::getProductId).collect(Collectors.toList());
                //找出存在当前数据库中并且，不在新拉取的数据中的是否有删除的
                List<String> delProductIds = existsProductIds.stream().filter(s -> !productIds.contains(s)).collect(Collectors.toList());
                // An empty pulled list deletes every stored link of the coupon and inserts none.
                if(org.apache.commons.collections.CollectionUtils.isNotEmpty(delProductIds)){
                    // The delete is scoped by product id, bizId and couponId, so links of other
                    // coupons of the same biz are kept.
                    shopCouponProductMapper.deleteByProductIds(delProductIds,bizId,couponId);
                }
                //在新拉取的数据中找出数据库不存在的
                List<String> insertProductIds = productIds.stream().filter(s -> !existsProductIds.contains(s)).collect(Collectors.toList());
                // Inserts run after deletes and cover only ids missing from the stored set, so a
                // product that is already linked is never inserted a second time here.
                if(org.apache.commons.collections.CollectionUtils.isNotEmpty(insertProductIds)){
                    List<ShopCouponProduct> insertList = build(insertProductIds,couponId,bizId,corpId,appId);
                    if(org.apache.commons.collections.CollectionUtils.isNotEmpty(insertList)){
                        shopCouponProductMapper.batchInsert(insertList);
                    }
                }
            }
        }
    }

    /**
     * Makes one new row per product id, each with a fresh number from idGen. All rows share one
     * timestamp for create and update time and carry -1 as creator and updater. A product id that
     * appears twice in the input gives two rows.
     */
    private List<ShopCouponProduct> build(List<String> productIds,String couponId,Long bizId,String corpId,String appId){
        List<ShopCouponProduct> list = new ArrayList<>();
        Date now = new Date();
        for(String productId : productIds){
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
     * The row id, bizId and couponId come from the stored row and the rest comes from the remote
     * detail. discountNum, productCnt, receiveNum and usedNum fall back to the stored values when
     * the remote side has none. Time strings are parsed with the pattern yyyy-MM-dd HH:mm:ss.
     */
    private ShopCoupon buildUpdateShopCoupon(ShopCoupon exist, CouponDto couponDto) {
        ShopCoupon update = new ShopCoupon();
        update.setId(exist.getId());
        update.setBizId(exist.getBizId());
        update.setType(couponDto.getType());
        update.setCouponId(exist.getCouponId());
        update.setStatus(couponDto.getStatus());
        update.setUpdateTime(DateUtil.parse(couponDto.getUpdateTime(),"yyyy-MM-dd HH:mm:ss"));
        CouponInfo couponInfo = couponDto.getCouponInfo();
        update.setName(couponInfo.getName());
        PromoteInfo promoteInfo = couponInfo.getPromoteInfo();
        // The remote promote type arrives as an English description and is mapped to the local
        // type code through WxShopPromoteType; validType is mapped the same way below.
        update.setPromoteType(WxShopPromoteType.getTypeByEnDesc(promoteInfo.getPromoteType()));
        update.setCustomizeChannel(promoteInfo.getCustomizeChannel());
        DiscountInfo discountInfo = couponInfo.getDiscountInfo();
        update.setDiscountNum(discountInfo.getDiscountNum() != null ? discountInfo.getDiscountNum().intValue() : exist.getDiscountNum().intValue());
        DiscountCondition discountCondition = discountInfo.getDiscountCondition();
        update.setProductCnt(discountCondition.getProductCnt() != null ? discountCondition.getProductCnt().intValue() : exist.getProductCnt().intValue());
        update.setProductPrice(discountCondition.getProductPrice());
        update.setDiscountFee(discountInfo.getDiscountFee());
        ReceiveInfo receiveInfo = couponInfo.getReceiveInfo();
        update.setReceiveStartTime(DateUtil.parse(receiveInfo.getStartTime(),"yyyy-MM-dd HH:mm:ss"));
        update.setReceiveEndTime(DateUtil.parse(receiveInfo.getEndTime(),"yyyy-MM-dd HH:mm:ss"));
        ValidInfo validInfo = couponInfo.getValidInfo();
        update.setValidType(WxShopValidType.getTypeByEnDesc(validInfo.getValidType()));
        update.setValidDayNum(validInfo.getValidDayNum());
        StockInfo stockInfo = couponDto.getStockInfo();
        // When stock info is missing, both counters keep their stored values instead of being
        // cleared.
        update.setReceiveNum(stockInfo != null ? stockInfo.getReceiveNum():exist.getReceiveNum());
        update.setUsedNum(stockInfo != null ? stockInfo.getUsedNum():exist.getUsedNum());
        ExtInfo extInfo = couponInfo.getExtInfo();
        update.setTotalNum(receiveInfo.getTotalNum());
        update.setLimitNumOnePerson(receiveInfo.getLimitNumOnePerson());
        update.setJumpProductId(String.valueOf(extInfo.getJumpProductId()));
        update.setNotes(extInfo.getNotes());
        // Valid start and end times are set only when the remote side sends them; otherwise they
        // stay unset on the update object.
        if(validInfo.getStartTime() != null){
            update.setValidStartTime(DateUtil.parse(validInfo.getStartTime(),"yyyy-MM-dd HH:mm:ss"));
        }
        if(validInfo.getEndTime() != null){
            update.setValidEndTime(DateUtil.parse(validInfo.getEndTime(),"yyyy-MM-dd HH:mm:ss"));
        }
        return update;
    }
}
