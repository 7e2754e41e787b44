/*
 * Refreshes stored shop products (SPUs) and their SKUs from the remote SPU and SKU APIs, for each
 * authorized applet. doRun fans each appId out to the mixed-task pool, and run pages through
 * stored SPUs from the last 90 days that are in six statuses. For each SPU, collectNeedUpdate
 * fetches the remote product and keeps a rebuilt copy only if isEquals finds a difference.
 * collectSkuChange then diffs the remote SKU ids against the stored ones into update, insert and
 * delete lists. All of a page's lists are written before the next page is queried.
 */
package com.syrizo.scrm.shop.service.datasync.updateService;

import cn.mirevo.scrm.weixin.sdk.api.shop.WxShopSkuAPI;
import cn.mirevo.scrm.weixin.sdk.api.shop.WxShopSpuAPI;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.SkuItem;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.SpuItemDto;
import cn.mirevo.scrm.weixin.sdk.entity.shop.req.SkuGetListReq;
import cn.mirevo.scrm.weixin.sdk.entity.shop.req.SpuGetReq;
import cn.mirevo.scrm.weixin.sdk.entity.shop.resp.SkuGetListResp;
import cn.mirevo.scrm.weixin.sdk.entity.shop.resp.SpuGetResp;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.scrm.applet.service.AppletAccessTokenService;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.ThreadTools;
import com.syrizo.scrm.dal.shop.entity.ShopSku;
import com.syrizo.scrm.dal.shop.entity.ShopSpu;
import com.syrizo.scrm.dal.shop.mapper.AppletInfoMapper;
import com.syrizo.scrm.dal.shop.mapper.ShopSkuMapper;
import com.syrizo.scrm.dal.shop.mapper.ShopSpuMapper;
import com.syrizo.scrm.shop.enums.WxShopSpuStatus;
import com.syrizo.scrm.shop.service.ProductEsService;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SpuUpdateService {
    private static final Logger log = LoggerFactory.getLogger(SpuUpdateService.class);

    @Autowired
    private AppletInfoMapper appletInfoMapper;
    @Autowired
    private AppletAccessTokenService accessTokenService;
    @Autowired
    private WxShopSpuAPI shopSpuAPI;
    @Autowired
    private WxShopSkuAPI shopSkuAPI;
    @Autowired
    private ShopSpuMapper shopSpuMapper;
    @Autowired
    private ShopSkuMapper shopSkuMapper;
    @Autowired
    private IdGen idGen;
    @Autowired
    private ProductEsService productEsService;

    /**
     * Six statuses keep an SPU in the refresh set; SPUs in any other status are not queried.
     */
    private Set<Integer> needUpdateStatusList = Sets.newHashSet(
            WxShopSpuStatus.INIT.getStatus(),
            WxShopSpuStatus.LISTING.getStatus(),
            WxShopSpuStatus.RECYCLE_BIN.getStatus(),
            WxShopSpuStatus.SELF_DELISTING.getStatus(),
            WxShopSpuStatus.VIOLATION_DELISTING.getStatus(),
            WxShopSpuStatus.SOLD_OUT_DELISTING.getStatus());

    public Set<Integer> getNeedUpdateStatus() {
        return needUpdateStatusList;
    }

    /**
     * One pool task per appId, without waiting for the tasks to finish. Errors are caught and
     * logged inside each task, so one failing app does not stop the others.
     */
    public void doRun() {
        List<String> appIds = appletInfoMapper.queryAllAuthShopAppId();
        if (CollectionUtils.isNotEmpty(appIds)) {
            for (String appId : appIds) {
                ThreadTools.getMixTaskThreadPool().submit(() -> {
                    try {
                        this.run(appId);
                    } catch (Exception e) {
                        log.info("run with error", e);
                    }
                });
            }
        }
    }

    /**
     * Offset paging, 40 rows per page; the loop ends at the first page shorter than 40, so 95 rows
     * take queries at offsets 0, 40 and 80. The four lists start empty for each page.
     */
    public void run(String appId) {
        Date fromDate = DateUtils.addDays(new Date(), -90);
        AtomicInteger count = new AtomicInteger(0);
        AtomicInteger updateCount = new AtomicInteger(0);
        int start = 0;
        int pageSize = 40;
        boolean ifContinue = false;
        do {
            List<ShopSpu> shopSpus = shopSpuMapper.queryNotFinishedWithStatus(appId, fromDate, getNeedUpdateStatus(), start, pageSize);
            if (CollectionUtils.isNotEmpty(shopSpus)) {
                count.getAndAdd(shopSpus.size());
                String accessToken = accessTokenService.getAccessToken(appId);
                List<ShopSpu> needUpdateSpuList = Lists.newArrayList();
                List<ShopSku> needUpdateSkuList = Lists.newArrayList();
                List<ShopSku> needAddSkuList = Lists.newArrayList();
                List<Long> needDelSkuList = Lists.newArrayList();

                for (ShopSpu shopSpu : shopSpus) {
                    collectNeedUpdate(appId, accessToken, needUpdateSpuList, shopSpu, needUpdateSkuList, needAddSkuList, needDelSkuList);
                }

                if (CollectionUtils.isNotEmpty(needUpdateSpuList)) {
                    updateCount.getAndAdd(needUpdateSpuList.size());
                    shopSpuMapper.batchUpdate(needUpdateSpuList);
                    // Changed SPUs are written to the database first and then passed, as the same
                    // list, to productEsService.
                    productEsService.batchUpdateProduct(needUpdateSpuList);
                }

                if (CollectionUtils.isNotEmpty(needUpdateSkuList)) {
                    shopSkuMapper.batchUpdate(needUpdateSkuList);
                }

                if (CollectionUtils.isNotEmpty(needAddSkuList)) {
                    shopSkuMapper.batchInsert(needAddSkuList);
                }

                if (CollectionUtils.isNotEmpty(needDelSkuList)) {
                    // Deletes run after updates and inserts, using the SKU ids gathered from every
                    // SPU on the page.
                    shopSkuMapper.deleteBySkuIds(null, needDelSkuList);
                }
            }

            if (CollectionUtils.isNotEmpty(shopSpus) && shopSpus.size() == pageSize) {
                ifContinue = true;
                start = start + pageSize;
            } else {
                ifContinue = false;
            }
        } while (ifContinue);

        log.info("finish spu update with appId={}, total check size={}, update size={}", appId, count.get(), updateCount.get());
    }

    /**
     * If all 3 SPU fetches fail, dto stays null. The SPU is then left as stored and its SKU sync
     * is skipped.
     */
    private void collectNeedUpdate(String appId, String accessToken, List<ShopSpu> needUpdateSpus, ShopSpu shopSpu, List<ShopSku> updateSkus, List<ShopSku> addSkus, List<Long> deleteSkuIds) {
        SpuGetReq req = new SpuGetReq();
        req.setNeedEditSpu(0);
        req.setOutProductId(shopSpu.getOutProductId());
        req.setProductId(Long.valueOf(shopSpu.getProductId()));
        SpuItemDto dto = null;
        for (int i = 0; i < 3; i++) {
            try {
                SpuGetResp spuGetResp = shopSpuAPI.spuGet(accessToken, req);
                // If getData() returns null, the resulting exception counts as a failed attempt.
                // If getSpu() returns null without throwing, the loop still breaks and the null
                // check below ends the method.
                dto = spuGetResp.getData().getSpu();
                break;
            } catch (Exception e) {
                log.error("getSpu error, req={}", req, e);
            }
        }
        if (dto == null) {
            return;
        }

        ShopSpu newItem = buildShopSpu(shopSpu, dto);
        if (!isEquals(shopSpu, newItem)) {
            needUpdateSpus.add(newItem);
        }

        // SKU sync runs for every fetched SPU, whether or not the SPU itself changed.
        collectSkuChange(appId, accessToken, shopSpu, updateSkus, addSkus, deleteSkuIds, dto);
    }

    /**
     * Retries the SKU list call up to three times. The flag fetched separates a failed call from a
     * successful one that returned a null list, which is treated as no SKUs. Stored and remote ids
     * are compared as sets: stored {1,2,3} against remote {2,3,4} gives update {2,3}, delete {1}
     * and add {4}.
     */
    private void collectSkuChange(String appId, String accessToken, ShopSpu shopSpu, List<ShopSku> updateSkus, List<ShopSku> addSkus, List<Long> deleteSkuIds, SpuItemDto dto) {
        SkuGetListReq skuGetListReq = new SkuGetListReq();
        skuGetListReq.setProductId(dto != null ? dto.getProductId() : null);
        skuGetListReq.setNeedEditSku(0);
        skuGetListReq.setNeedRealStock(1);
        List<SkuItem> newSkuItems = null;
        boolean fetched = false;
        for (int i = 0; i < 3; i++) {
            try {
                SkuGetListResp skuGetListResp = shopSkuAPI.skuGetBatch(accessToken, skuGetListReq);
                newSkuItems = skuGetListResp.getSkus();
                fetched = true;
                break;
            } catch (Exception e) {
                log.error("getSku error, req={}", skuGetListReq, e);
            }
        }
        if (!fetched) {
            return;
        }

        Map<Long, SkuItem> skuId2Item = Maps.newHashMap();
        if (newSkuItems != null) {
            // Collectors.toMap throws IllegalStateException if the remote list repeats a skuId.
            // Nothing catches it before the task in doRun, so that app's run ends.
            skuId2Item = newSkuItems.stream().collect(Collectors.toMap(SkuItem::getSkuId, a -> a));
        }

        List<ShopSku> oldShopSkuList = shopSkuMapper.queryByProductId(appId, Long.valueOf(shopSpu.getProductId()));
        List<Long> newSkuIds = Lists.newArrayList();
        if (newSkuItems != null) {
            newSkuIds = newSkuItems.stream().map(SkuItem::getSkuId).collect(Collectors.toList());
        }
        // Stored skuIds are strings; a non-numeric one throws NumberFormatException here.
        List<Long> oldSkuIds = oldShopSkuList.stream().map(a -> Long.valueOf(a.getSkuId())).collect(Collectors.toList());

        // Failed fetches return early above. If the API returns no SKU list, newSkuIds is empty
        // and every stored SKU of this product falls into the delete set.
        Set<Long> updateSkuIds = Sets.newHashSet(CollectionUtils.intersection(newSkuIds, oldSkuIds));
        Set<Long> delSkuIds = Sets.newHashSet(CollectionUtils.subtract(oldSkuIds, newSkuIds));
        Set<Long> addSkuIds = Sets.newHashSet(CollectionUtils.subtract(newSkuIds, oldSkuIds));

        // Every SKU present on both sides is queued for update without comparing fields, so each
        // refresh rewrites it with the current stock and prices. These records get no num, appId
        // or creation fields.
        if (CollectionUtils.isNotEmpty(updateSkuIds)) {
            for (Long updateSkuId : updateSkuIds) {
                SkuItem skuItem = skuId2Item.get(updateSkuId);
                ShopSku shopSku = buildShopSku(skuItem, false, null);
                updateSkus.add(shopSku);
            }
        }

        if (CollectionUtils.isNotEmpty(addSkuIds)) {
            for (Long addSkuId : addSkuIds) {
                SkuItem skuItem = skuId2Item.get(addSkuId);
                // New SKUs also get a generated num, the creator fields and the appId.
                ShopSku shopSku = buildShopSku(skuItem, true, appId);
                addSkus.add(shopSku);
            }
        }

        if (CollectionUtils.isNotEmpty(delSkuIds)) {
            deleteSkuIds.addAll(delSkuIds);
        }
    }

    /**
     * Identity fields come from the stored row. Only status, editStatus and the whole dto,
     * serialized as JSON by fastjson, come from the API. Because spuBody holds the full JSON, a
     * change in any remote field makes isEquals report a difference.
     */
    private ShopSpu buildShopSpu(ShopSpu shopSpu, SpuItemDto dto) {
        ShopSpu newItem = new ShopSpu();
        newItem.setId(shopSpu.getId());
        newItem.setAppId(shopSpu.getAppId());
        newItem.setProductId(shopSpu.getProductId());
        newItem.setOutProductId(shopSpu.getOutProductId());
        newItem.setStatus(dto != null ? dto.getStatus() : null);
        newItem.setEditStatus(dto != null ? dto.getEditStatus() : null);
        newItem.setSpuBody(JSON.toJSONString(dto));
        return newItem;
    }

    /**
     * isNew controls whether num, the creation fields and appId are set. Both kinds get updateTime
     * set to now, bizId -1 and source 1, and skuBody holds the whole item as JSON. skuItem must
     * not be null; the callers take their ids from the remote map, which guarantees it.
     */
    private ShopSku buildShopSku(SkuItem skuItem, boolean isNew, String appId) {
        ShopSku shopSku = new ShopSku();
        if (isNew) {
            shopSku.setNum(idGen.getNum());
            shopSku.setUpdateBy(-1L);
            shopSku.setCreateBy(-1L);
            shopSku.setCreateTime(new Date());
            shopSku.setAppId(appId);
        }
        shopSku.setOutSkuId(skuItem.getOutSkuId());
        shopSku.setStockNum(skuItem.getStockNum());
        shopSku.setSkuId(String.valueOf(skuItem.getSkuId()));
        shopSku.setSalePrice(skuItem.getSalePrice());
        shopSku.setMarketPrice(skuItem.getMarketPrice());
        shopSku.setSkuBody(JSON.toJSONString(skuItem));
        shopSku.setStatus(skuItem.getStatus());
        shopSku.setProductId(String.valueOf(skuItem.getProductId()));
        shopSku.setOutProductId(skuItem.getOutProductId());
        shopSku.setUpdateTime(new Date());
        shopSku.setBizId(-1L);
        shopSku.setSource(1);
        return shopSku;
    }

    /**
     * Compares only editStatus, spuBody and status; the identity fields are copied from the stored
     * row, so they always match.
     */
    private boolean isEquals(ShopSpu oldItem, ShopSpu newItem) {
        if (!Objects.equals(oldItem.getEditStatus(), newItem.getEditStatus())) {
            return false;
        }
        if (!Objects.equals(oldItem.getSpuBody(), newItem.getSpuBody())) {
            return false;
        }
        if (!Objects.equals(oldItem.getStatus(), newItem.getStatus())) {
            return false;
        }
        return true;
    }

}
