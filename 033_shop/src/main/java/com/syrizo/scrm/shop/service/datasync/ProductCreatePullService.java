/*
 * Pulls product (SPU) pages from the WeChat shop SPU API for one app and stores them, filtered by
 * the status, source and needEditSpu values in paramMap. doPull fetches a page through buildReq.
 * save then runs the base class's save, syncs each product's SKUs through SkuCreatePullServcie,
 * and passes the page to ShopProductService for the database and Es checks. The running total
 * lives in a Redis hash named by appId, under a field built by getHashKey from the same filter
 * values, so each filter combination keeps its own count.
 */
package com.syrizo.scrm.shop.service.datasync;

import cn.mirevo.scrm.weixin.sdk.api.shop.WxShopSpuAPI;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.SpuItemDto;
import cn.mirevo.scrm.weixin.sdk.entity.shop.req.SpuListReq;
import cn.mirevo.scrm.weixin.sdk.entity.shop.resp.SpuListResp;

import com.google.common.collect.Lists;
import com.syrizo.scrm.applet.dto.PullResult;
import com.syrizo.scrm.applet.service.AppletAccessTokenService;
import com.syrizo.scrm.applet.service.shopdatasync.AbstractPullService;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.shop.service.ShopProductService;

import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each getBean call a fresh instance, so several pullers with different
 * paramMap values can exist side by side without overwriting each other's filters.
 */
@Component
@Scope(scopeName = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ProductCreatePullService extends AbstractPullService {
    private static final Logger log = LoggerFactory.getLogger(ProductCreatePullService.class);

    /**
     * Base name of the Redis hash field; getHashKey appends the filter values to it.
     */
    private static final String PRODUCT_CREATE_TOTAL_NUM = "productCreateTotalNum";
    @Autowired
    WxShopSpuAPI wxShopSpuAPI;

    @Autowired
    AppletAccessTokenService appletAccessTokenService;

    @Resource
    StringRedisTemplate stringRedisTemplate;

    @Autowired
    private ShopProductService shopProductService;

    @Autowired
    private SkuCreatePullServcie skuCreatePullServcie;

    @Autowired
    IdGen idGen;

    @Override
    public String getKey() {
        // With status 5 and needEditSpu 0 this yields productCreateproductCreateTotalNum:5:0, so
        // the key also varies with the filters.
        return "productCreate" + getHashKey();
    }

    @Override
    public String getStartTime(String appId) {
        // Null because the SPU list request carries no time window; pages are chosen only by page
        // number and the paramMap filters.
        return null;
    }

    public int getTotalNum(String appId) {
        // Reads the field from the hash named by appId; a missing or blank value gives 0, and a
        // non-numeric one makes Integer.valueOf throw NumberFormatException.
        String val = stringRedisTemplate.<String, String> opsForHash().get(appId, getHashKey());
        return StringUtils.isNotBlank(val) ? Integer.valueOf(val) : 0;
    }

    public void saveTotalNum(String appId, int newTotalNum) {
        String hashKey = getHashKey();
        // Writes to the same hash and field that getTotalNum reads, so the pair matches only while
        // paramMap stays the same between the two calls.
        stringRedisTemplate.opsForHash().put(appId, hashKey, String.valueOf(newTotalNum));
    }

    /**
     * Appends present filter values in the fixed order status, source, needEditSpu, each after a
     * colon, skipping absent ones; e.g. status 5 and needEditSpu 0 with no source gives
     * productCreateTotalNum:5:0. Values must be Integer or the cast fails.
     */
    private String getHashKey() {
        String hashKey = PRODUCT_CREATE_TOTAL_NUM;
        if (MapUtils.isNotEmpty(this.paramMap)) {
            Integer status = (Integer) this.paramMap.get("status");
            if (Objects.nonNull(status)) {
                hashKey = hashKey + ":" + status;
            }
            Integer source = (Integer) this.paramMap.get("source");
            if (Objects.nonNull(source)) {
                hashKey = hashKey + ":" + source;
            }

            Integer needEditSpu = (Integer) this.paramMap.get("needEditSpu");
            if (Objects.nonNull(needEditSpu)) {
                hashKey = hashKey + ":" + needEditSpu;
            }
        }
        return hashKey;
    }

    @Override
    public int getPageSize() {
        return 20;
    }

    /**
     * Gets the app's access token, sends one page request, and copies the returned SPU list and
     * the API's total count into the PullResult; startTime and endTime are not used.
     */
    @Override
    public PullResult doPull(String appId, String startTime, String endTime, int page, int pageSize) {

        String accessToken = appletAccessTokenService.getAccessToken(appId);
        SpuListReq req = buildReq(page, pageSize);

        SpuListResp spuListResp = wxShopSpuAPI.spuList(accessToken, req);

        PullResult pullResult = new PullResult();
        pullResult.setResultList(spuListResp.getSpus());
        pullResult.setTotalNum(spuListResp.getTotalNum());

        return pullResult;
    }

    private SpuListReq buildReq(int page, int pageSize) {
        SpuListReq req = new SpuListReq();
        req.setPage(page);
        req.setPageSize(pageSize);

        // Only filter keys present in paramMap are set, the same keys getHashKey folds into the
        // counter field.
        if (MapUtils.isNotEmpty(this.paramMap)) {
            Integer status = (Integer) this.paramMap.get("status");
            if (Objects.nonNull(status)) {
                req.setStatus(status);
            }
            Integer source = (Integer) this.paramMap.get("source");
            if (Objects.nonNull(source)) {
                req.setSource(source);
            }
            Integer needEditSpu = (Integer) this.paramMap.get("needEditSpu");
            if (Objects.nonNull(needEditSpu)) {
                req.setNeedEditSpu(needEditSpu);
            }
        }

        return req;
    }

    @Override
    protected void save(String appId, PullResult result) {
        // The base save runs before the per-product work below.
        super.save(appId, result);
        List<String> productIds = Lists.newArrayList();
        List<SpuItemDto> spuItemDtos = Lists.newArrayList();
        for (Object e : result.getResultList()) {
            SpuItemDto dto = (SpuItemDto) e;
            productIds.add(String.valueOf(dto.getProductId()));
            spuItemDtos.add(dto);
            // 同步全部商品sku
            boolean draft = !dto.getEditStatus().equals(4);
            // One SKU API call per product, made before the product rows themselves are checked.
            skuCreatePullServcie.syncSku(appId, dto.getProductId(), draft);
        }

        // Both lists get one entry per item, so both checks run together, and an empty page skips
        // both.
        if (CollectionUtils.isNotEmpty(productIds)) {
            // 查询数据库不存在的商品ID
            shopProductService.checkExistInDbAndInsert(appId, productIds, spuItemDtos);
        }

        if (CollectionUtils.isNotEmpty(spuItemDtos)) {
            shopProductService.checkExistInEsAndInsert(spuItemDtos, appId);
        }
    }

}
