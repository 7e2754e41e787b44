/*
 * Reconciles the stored SKU rows of one product with the SKU list the WeChat shop SKU API returns
 * for it. syncSku fetches the remote list, loads the stored rows by appId and productId, and
 * splits the SKU IDs into three sets: remote-only IDs are inserted, IDs on both sides are updated,
 * and stored-only IDs are deleted row by row. buildShopSku turns API items into ShopSku entities
 * for both the insert and the update batch.
 */
package com.syrizo.scrm.shop.service.datasync;

import cn.mirevo.scrm.weixin.sdk.api.shop.WxShopSkuAPI;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.SkuItem;
import cn.mirevo.scrm.weixin.sdk.entity.shop.req.SkuGetListReq;
import cn.mirevo.scrm.weixin.sdk.entity.shop.resp.SkuGetListResp;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.syrizo.scrm.applet.service.AppletAccessTokenService;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.dal.shop.entity.ShopSku;
import com.syrizo.scrm.dal.shop.mapper.ShopSkuMapper;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SkuCreatePullServcie {
    private static final Logger log = LoggerFactory.getLogger(SkuCreatePullServcie.class);
    @Autowired
    WxShopSkuAPI wxShopSkuAPI;

    @Autowired
    AppletAccessTokenService appletAccessTokenService;

    @Autowired
    private ShopSkuMapper skuMapper;

    @Autowired
    private IdGen idGen;

    /**
     * draft picks the request: true asks for edit SKUs without real stock, false for the live SKUs
     * with real stock.
     */
    public void syncSku(String appId, Long productId, boolean draft) {
        String accessToken = appletAccessTokenService.getAccessToken(appId);
        SkuGetListReq req = new SkuGetListReq();
        req.setProductId(productId);
        if (draft) {
            req.setNeedEditSku(1);
            req.setNeedRealStock(0);
        } else {
            req.setNeedEditSku(0);
            req.setNeedRealStock(1);
        }
        SkuGetListResp skuGetBatchResp = wxShopSkuAPI.skuGetBatch(accessToken, req);
        // A null getSkus() is treated as an empty list, as in the null check further down.
        List<Long> skuIds = CollectionUtils.emptyIfNull(skuGetBatchResp.getSkus())
                .stream()
                .map(a -> a.getSkuId())
                .collect(Collectors.toList());

        // Stored skuId is a string, so it is parsed to Long to compare with the remote IDs; a
        // non-numeric stored value throws NumberFormatException.
        List<ShopSku> existSkus = skuMapper.queryByProductId(appId, productId);
        Set<Long> existSkuIds = existSkus.stream()
                .map(a -> Long.valueOf(a.getSkuId()))
                .collect(Collectors.toSet());

        List<SkuItem> updateList = Lists.newArrayList();
        List<SkuItem> insertList = Lists.newArrayList();
        // E.g. remote {1,2,3} and stored {2,3,4} give insert {1}, delete {4}, update {2,3}; if the
        // API returns no SKUs, every stored SKU of the product falls into the delete set.
        Set<Long> needInsertSkuIds = Sets.newHashSet(CollectionUtils.subtract(skuIds, existSkuIds));
        Set<Long> needDeleteSkuIds = Sets.newHashSet(CollectionUtils.subtract(existSkuIds, skuIds));
        Set<Long> needUpdateSkuIds = Sets.newHashSet(CollectionUtils.intersection(skuIds, existSkuIds));
        if (CollectionUtils.isNotEmpty(skuGetBatchResp.getSkus())) {
            // Walks the remote items rather than the ID sets so the full item is kept; an item
            // whose skuId repeats is added once per occurrence.
            for (SkuItem skuItem : skuGetBatchResp.getSkus()) {
                if (needInsertSkuIds.contains(skuItem.getSkuId())) {
                    insertList.add(skuItem);
                } else if (needUpdateSkuIds.contains(skuItem.getSkuId())){
                    updateList.add(skuItem);
                }
            }
        }

        // 新增
        if (CollectionUtils.isNotEmpty(insertList)) {
            List<ShopSku> skus = buildShopSku(appId, insertList);
            skuMapper.batchInsert(skus);
        }

        // 更新
        if (CollectionUtils.isNotEmpty(updateList)) {
            List<ShopSku> skus = buildShopSku(appId, updateList);
            // Update entities are built like new rows, so they also carry a fresh num from idGen
            // and the current time as createTime.
            skuMapper.batchUpdate(skus);
        }

        // 删除
        if (CollectionUtils.isNotEmpty(needDeleteSkuIds) && CollectionUtils.isNotEmpty(existSkus)) {
            // Rows are removed one call at a time by their own id, not by skuId.
            for (ShopSku sku : existSkus) {
                if (needDeleteSkuIds.contains(Long.valueOf(sku.getSkuId()))) {
                    skuMapper.deleteByPrimaryKey(sku.getId());
                }
            }
        }
    }

    /**
     * Copies the API item's fields, stores the whole item as JSON in skuBody, and fixes createBy
     * and bizId at -1 and source at 1; skuId and productId are stored as strings.
     */
    private List<ShopSku> buildShopSku(String appId, List<SkuItem> insertList) {
        List<ShopSku> skus = Lists.newArrayList();
        for (SkuItem skuItem : insertList) {
            ShopSku sku = new ShopSku();
            sku.setCreateBy(-1L);
            sku.setCreateTime(new Date());
            sku.setSkuId(String.valueOf(skuItem.getSkuId()));
            sku.setOutSkuId(skuItem.getOutSkuId());
            sku.setSkuBody(JSON.toJSONString(skuItem));
            sku.setAppId(appId);
            sku.setMarketPrice(skuItem.getMarketPrice());
            sku.setNum(idGen.getNum());
            sku.setStatus(skuItem.getStatus());
            sku.setStockNum(skuItem.getStockNum());
            sku.setOutProductId(skuItem.getOutProductId());
            sku.setProductId(String.valueOf(skuItem.getProductId()));
            sku.setSalePrice(skuItem.getSalePrice());
            sku.setBizId(-1L);
            sku.setSource(1);
            skus.add(sku);
        }
        return skus;
    }
}
