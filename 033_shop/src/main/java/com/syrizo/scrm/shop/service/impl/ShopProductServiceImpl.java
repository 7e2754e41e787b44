/*
 * Manages shop products (SPUs) and their SKUs for an applet. It calls the remote shop SPU and SKU
 * APIs, then mirrors the results into local tables through the mappers and into a product search
 * index through ProductEsService. The write paths (add, update, listing, delisting, del) first
 * resolve the app id and access token, call the remote API, and only then touch local state.
 * Before add or update, image URLs that HttpHeadUtils.isWxResource rejects are uploaded
 * concurrently and replaced by the returned temporary URLs. The sync paths pull the remote copy
 * and split it into inserts, updates and deletes by comparing product or SKU ids, while list joins
 * the search index, the database and order statistics.
 */
package com.syrizo.scrm.shop.service.impl;

import cn.mirevo.scrm.weixin.sdk.api.shop.WxShopSkuAPI;
import cn.mirevo.scrm.weixin.sdk.api.shop.WxShopSpuAPI;
import com.syrizo.scrm.shop.dto.spu.dto.CategoryLevelDto;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.SkuItem;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.SpuItemDto;
import cn.mirevo.scrm.weixin.sdk.entity.shop.req.SkuAddReq;
import cn.mirevo.scrm.weixin.sdk.entity.shop.req.SkuBatchAddReq;
import cn.mirevo.scrm.weixin.sdk.entity.shop.req.SkuGetListReq;
import cn.mirevo.scrm.weixin.sdk.entity.shop.req.SkuIdReq;
import cn.mirevo.scrm.weixin.sdk.entity.shop.req.SkuUpdatePriceReq;
import cn.mirevo.scrm.weixin.sdk.entity.shop.req.SkuUpdateReq;
import cn.mirevo.scrm.weixin.sdk.entity.shop.req.SkuUpdateStockReq;
import cn.mirevo.scrm.weixin.sdk.entity.shop.req.SpuGetReq;
import cn.mirevo.scrm.weixin.sdk.entity.shop.resp.SkuBatchAddResp;
import cn.mirevo.scrm.weixin.sdk.entity.shop.resp.SkuGetListResp;
import cn.mirevo.scrm.weixin.sdk.entity.shop.resp.SpuAddResp;
import cn.mirevo.scrm.weixin.sdk.entity.shop.resp.SpuGetResp;
import cn.mirevo.scrm.weixin.sdk.entity.shop.resp.SpuUpdateResp;
import cn.mirevo.scrm.weixin.sdk.entity.shop.resp.UploadImgResp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.scrm.applet.service.AppletAccessTokenService;
import com.syrizo.scrm.applet.service.AppletCommonService;
import com.syrizo.scrm.common.component.DistributedLock;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.dto.StopWatchDto;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.ThreadTools;
import com.syrizo.scrm.dal.shop.dto.SkuStatisticResult;
import com.syrizo.scrm.dal.shop.dto.SpuProductIdReq;
import com.syrizo.scrm.dal.shop.entity.AppletInfo;
import com.syrizo.scrm.dal.shop.entity.ShopSku;
import com.syrizo.scrm.dal.shop.entity.ShopSpu;
import com.syrizo.scrm.dal.shop.mapper.AppletInfoMapper;
import com.syrizo.scrm.dal.shop.mapper.ShopSkuMapper;
import com.syrizo.scrm.dal.shop.mapper.ShopSpuMapper;
import com.syrizo.scrm.goods.model.ProductEsModel;
import com.syrizo.scrm.shop.dto.SaleStatisticDto;
import com.syrizo.scrm.shop.dto.spu.dto.CacheCategoryItem;
import com.syrizo.scrm.shop.dto.spu.dto.DescInfoDto;
import com.syrizo.scrm.shop.dto.spu.dto.SkuItemDto;
import com.syrizo.scrm.shop.dto.spu.req.SpuAddReq;
import com.syrizo.scrm.shop.dto.spu.req.SpuListQueryParam;
import com.syrizo.scrm.shop.dto.spu.req.SpuUpdateReq;
import com.syrizo.scrm.goods.resp.SpuListItem;
import com.syrizo.scrm.goods.resp.SpuStatusStatisticResp;
import com.syrizo.scrm.shop.enums.WxShopSpuEditStatus;
import com.syrizo.scrm.shop.enums.WxShopSpuStatus;
import com.syrizo.scrm.shop.enums.WxShopValidType;
import com.syrizo.scrm.shop.service.OrderEsService;
import com.syrizo.scrm.shop.service.ProductEsService;
import com.syrizo.scrm.shop.service.ShopCommonService;
import com.syrizo.scrm.shop.service.ShopProductService;
import com.syrizo.scrm.shop.service.datasync.CategoryPullService;
import com.syrizo.scrm.utils.HttpHeadUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring singleton whose fields are all injected collaborators, so each method builds its own
 * requests and reads the caller from LoginUtils or from its arguments.
 */
@Service
public class ShopProductServiceImpl implements ShopProductService {

    private static final Logger log = LoggerFactory.getLogger(ShopProductServiceImpl.class);

    @Autowired
    private ShopSpuMapper          shopSpuMapper;
    @Autowired
    private WxShopSpuAPI           wxShopSpuAPI;
    @Autowired
    private AppletAccessTokenService    appletAccessTokenService;
    @Autowired
    private AppletCommonService    appletCommonService;
    @Autowired
    private ShopCommonService      shopCommonService;
    @Autowired
    private IdGen                  idGen;
    @Autowired
    private ProductEsService       productEsService;
    @Autowired
    private OrderEsService         orderEsService;
    /**
     * Local SKU rows: filled and pruned by syncSkus, read for stock totals in list, and cleared
     * per product in del.
     */
    @Autowired
    private ShopSkuMapper          skuMapper;
    @Autowired
    private AppletInfoMapper       appletInfoMapper;
    /**
     * Remote SKU endpoints: price-only, stock-only and full updates, deletes and batch adds, plus
     * the batch read that every SKU comparison starts from.
     */
    @Autowired
    private WxShopSkuAPI           shopSkuAPI;
    /**
     * Resolves category ids to names when detail fills in category labels; an unknown id yields an
     * empty name.
     */
    @Autowired
    private CategoryPullService    categoryPullService;
    /**
     * Serialises updateLocalSpuByProductId per user name and product id.
     */
    @Autowired
    private DistributedLock        lock;

    /**
     * Creates a product remotely and returns the platform's editing view of it. Missing ids are
     * filled in before req.validate(), so validation sees the generated ids. Images are swapped
     * before the request is copied through a JSON round trip into the SDK's SpuAddReq. After
     * spuAdd, only the returned productId is used, to read the product back with needEditSpu=1.
     * Nothing is written to the local tables here.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public SpuItemDto add(SpuAddReq req) {
        log.info("add spu with req={}", req);
        final StopWatchDto timer = new StopWatchDto("skuAdd", true, log);
        timer.start("checkAndSetOutProductIdSkuId");
        checkAndSetOutProductIdSkuId(req);
        timer.stop();
        timer.start("validate");
        req.validate();
        timer.stop();
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        timer.start("getAccessToken");
        String appId = appletCommonService.getCurrentAppId();
        String accessToken = appletAccessTokenService.getAccessToken(appId);
        timer.stop();
        timer.start("exchangeWxImg");
        exchangeWxImg(req, currentUserInfo, appId);
        timer.stop();
        // Serialises the local request to JSON and parses it as the SDK request type, so only
        // properties whose names match carry over.
        cn.mirevo.scrm.weixin.sdk.entity.shop.req.SpuAddReq spuAddReq = JSONObject.parseObject(JSON.toJSONString(req),
                cn.mirevo.scrm.weixin.sdk.entity.shop.req.SpuAddReq.class);
        timer.start("add");
        SpuAddResp spuAddResp = wxShopSpuAPI.spuAdd(accessToken, spuAddReq);
        timer.stop();
        timer.start("spuGet");
        SpuGetReq spuGetReq = new SpuGetReq();
        spuGetReq.setProductId(spuAddResp.getData().getProductId());
        spuGetReq.setNeedEditSpu(1);
        SpuGetResp spuGetResp = wxShopSpuAPI.spuGet(accessToken, spuGetReq);
        timer.stop();
        timer.print();
        return spuGetResp.getData().getSpu();
    }

    /**
     * Fills missing external ids from idGen. A blank outProductId gets a new number. Each SKU with
     * a blank outSkuId gets a new number plus the product's outProductId, while SKUs that already
     * have an outSkuId keep whatever outProductId they carried. Example: outProductId blank and
     * SKUs [outSkuId "A", outSkuId blank] → the product gets id P, the second SKU gets a new id
     * and P, and the first SKU is unchanged.
     */
    private void checkAndSetOutProductIdSkuId(SpuAddReq req) {
        if (StringUtils.isBlank(req.getOutProductId())) {
            req.setOutProductId(idGen.getNum());
        }
        if (CollectionUtils.isNotEmpty(req.getSkus())) {
            for (SkuItemDto sku : req.getSkus()) {
                if (StringUtils.isBlank(sku.getOutSkuId())) {
                    sku.setOutSkuId(idGen.getNum());
                    sku.setOutProductId(req.getOutProductId());
                }
            }
        }
    }

    /**
     * Replaces the non-platform image URLs in req with temporary URLs from
     * shopCommonService.saveUploadImg. URLs are gathered into a set first, so an image used in
     * both the head and description lists is uploaded once. Uploads run in parallel on the IO
     * thread pool, and the caller blocks until every task ends, so changeImgs sees the complete
     * map. An IOException in one upload is logged and leaves that URL out of the map; any other
     * exception surfaces from join and aborts the call.
     */
    private void exchangeWxImg(SpuAddReq req, CurrentUserInfo currentUserInfo, String appId) {
        final StopWatchDto timer = new StopWatchDto("exchangeWxImg", true, log);
        Set<String> aliCloudImgUrls = Sets.newHashSet();
        timer.start("addImgs");
        addImgs(req, aliCloudImgUrls);
        timer.stop();
        // Nothing to upload: return early without starting any task, leaving req untouched.
        if (CollectionUtils.isEmpty(aliCloudImgUrls)) {
            timer.print();
            return;
        }
        timer.start("asynch execute");
        List<CompletableFuture<Void>> futureList = Lists.newArrayListWithExpectedSize(aliCloudImgUrls.size());
        // 多个异步任务并发写入
        Map<String, String> url2TempUrl = Collections.synchronizedMap(Maps.newHashMap());
        for (String aliCloudImgUrl : aliCloudImgUrls) {
            // 开启阿里云-微信图片互转 都是异步任务
            futureList.add(CompletableFuture.supplyAsync(() -> {
                try {
                    UploadImgResp uploadImgResp =
                            shopCommonService.saveUploadImg(appId, aliCloudImgUrl, currentUserInfo.getId(), false, true);
                    url2TempUrl.put(aliCloudImgUrl, uploadImgResp.getPicFile().getTempImgUrl());
                } catch (IOException e) {
                    log.error("saveUploadImg with error", e);
                }
                // The task exists only for its side effect on url2TempUrl, so it yields null.
                return null;
            }, ThreadTools.getIoTaskThreadPool()));
        }
        //3、等待所有图片上传完成
        CompletableFuture<Void> allFuture =
                CompletableFuture.allOf(futureList.toArray(new CompletableFuture[0]));
        //4、所有请求执行完毕后，组装执行结果
        CompletableFuture<List<Void>> resultList =
                allFuture.thenApplyAsync(value ->
                        futureList.stream().map(CompletableFuture::join).collect(Collectors.toList()), ThreadTools.getIoTaskThreadPool());
        // join waits for the combining stage, which runs only after allOf completes, so no upload
        // task is still writing to the map once this returns.
        resultList.join();
        timer.stop();
        timer.start("changeImgs");
        changeImgs(req, url2TempUrl);
        timer.stop();
        timer.print();
    }

    /**
     * Rewrites each image field from url2TempUrl. In the head and description lists, platform URLs
     * are kept, mapped URLs are replaced, and URLs with no map entry are dropped, so a list can
     * shrink while keeping its order. Example: headImg [wx1, a, b] with only a mapped to t → [wx1,
     * t]. A non-blank, non-platform SKU thumbnail is set to the map lookup, which is null when
     * that URL has no entry.
     */
    private void changeImgs(SpuAddReq req, Map<String, String> url2TempUrl) {
        if (CollectionUtils.isNotEmpty(req.getHeadImg())) {
            List<String> finalHeadImg = Lists.newArrayList();
            for (String img : req.getHeadImg()) {
                if (HttpHeadUtils.isWxResource(img)) {
                    finalHeadImg.add(img);
                    continue;
                }
                if (Objects.nonNull(url2TempUrl.get(img))) {
                    finalHeadImg.add(url2TempUrl.get(img));
                }
            }
            req.setHeadImg(finalHeadImg);
        }
        if (CollectionUtils.isNotEmpty(req.getDescInfo().getImgs())) {
            List<String> finalHeadImg = Lists.newArrayList();
            for (String img : req.getDescInfo().getImgs()) {
                if (HttpHeadUtils.isWxResource(img)) {
                    finalHeadImg.add(img);
                    continue;
                }
                if (Objects.nonNull(url2TempUrl.get(img))) {
                    finalHeadImg.add(url2TempUrl.get(img));
                }
            }
            req.getDescInfo().setImgs(finalHeadImg);
        }
        if (CollectionUtils.isNotEmpty(req.getSkus())) {
            for (SkuItemDto dto : req.getSkus()) {
                if (StringUtils.isNotBlank(dto.getThumbImg()) && !HttpHeadUtils.isWxResource(dto.getThumbImg())) {
                    dto.setThumbImg(url2TempUrl.get(dto.getThumbImg()));
                }
            }
        }
    }

    /**
     * Adds to aliCloudImgUrls every entry of imgs that HttpHeadUtils.isWxResource rejects; a null
     * or empty list adds nothing. In exchangeWxImg the target is a set, so repeated URLs collapse.
     */
    private void findExchangeImgs(List<String> imgs, Collection<String> aliCloudImgUrls) {
        if (CollectionUtils.isNotEmpty(imgs)) {
            List<String> needChangeImgs = imgs.stream().filter(img -> !HttpHeadUtils.isWxResource(img)).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(needChangeImgs)) {
                aliCloudImgUrls.addAll(needChangeImgs);
            }
        }
    }

    /**
     * Collects candidate URLs from the three image sources: head images, description images and
     * non-blank SKU thumbnails. getDescInfo() is read without a null check, so a request must
     * carry descInfo.
     */
    private void addImgs(SpuAddReq req, Collection<String> aliCloudImgUrls) {
        if (CollectionUtils.isNotEmpty(req.getHeadImg())) {
            findExchangeImgs(req.getHeadImg(), aliCloudImgUrls);
        }
        if (CollectionUtils.isNotEmpty(req.getDescInfo().getImgs())) {
            findExchangeImgs(req.getDescInfo().getImgs(), aliCloudImgUrls);
        }
        if (CollectionUtils.isNotEmpty(req.getSkus())) {
            // Blank thumbnails are filtered out here, matching changeImgs, which also leaves blank
            // thumbnails alone.
            List<String> thumbImgs = req.getSkus().stream().map(SkuItemDto::getThumbImg).
                    filter(StringUtils::isNotBlank).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(thumbImgs)) {
                findExchangeImgs(thumbImgs, aliCloudImgUrls);
            }
        }
    }

    /**
     * Updates an existing product remotely, applying SKU changes through separate SKU calls and
     * then sending the SPU without SKUs. The live editing view is read first. A missing product,
     * or one whose edit status is AUDITING, is rejected with IllegalArgumentException before
     * anything changes. exchangeWxImg accepts req because SpuUpdateReq is assignable to SpuAddReq.
     * SKU changes go out before spuUpdate, so if a SKU call throws, spuUpdate is never reached.
     */
    @Override
    public void update(SpuUpdateReq req) {
        log.info("update spu with req={}", req);
        req.validate();
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        String appId = appletCommonService.getCurrentAppId();
        String accessToken = appletAccessTokenService.getAccessToken(appId);
        // 判断是否能修改
        SpuGetReq spuGetReq = new SpuGetReq();
        // productId must be a numeric string; Long.valueOf throws NumberFormatException on
        // anything else, null included.
        spuGetReq.setProductId(Long.valueOf(req.getProductId()));
        spuGetReq.setOutProductId(req.getOutProductId());
        spuGetReq.setNeedEditSpu(1);
        SpuGetResp spuGetResp = wxShopSpuAPI.spuGet(accessToken, spuGetReq);
        Preconditions.checkArgument(Objects.nonNull(spuGetResp) && Objects.nonNull(spuGetResp.getData())
                && Objects.nonNull(spuGetResp.getData().getSpu()), "商品不存在");
        SpuItemDto spuItemDto = spuGetResp.getData().getSpu();
        Preconditions.checkArgument(!Objects.equals(spuItemDto.getEditStatus(), WxShopSpuEditStatus.AUDITING.getStatus()), "商品正在审核中,不能继续修改");
        // 修改图片
        exchangeWxImg(req, currentUserInfo, appId);
        String productId = req.getProductId();
        cn.mirevo.scrm.weixin.sdk.entity.shop.req.SpuUpdateReq spuUpdateReq = JSON.parseObject(JSON.toJSONString(req),
                cn.mirevo.scrm.weixin.sdk.entity.shop.req.SpuUpdateReq.class);
        // The SKUs are taken from the converted SDK request, so they already carry the thumbnails
        // swapped by exchangeWxImg.
        List<SkuItem> newSkuItem = spuUpdateReq.getSkus();
        // 读取当前sku并更新
        readAndUpdateSku(req, accessToken, productId, newSkuItem);
        // 不需要更新Sku
        spuUpdateReq.setSkus(null);
        SpuUpdateResp spuUpdateResp = wxShopSpuAPI.spuUpdate(accessToken, spuUpdateReq);
        log.info("spu update resp:{}", spuUpdateResp);
    }

    /**
     * 读取当前sku并更新 商品返回的skuId存在负数以及0值，当前的逻辑：
     * 1.将请求中的skuId对比当前的，被删除的skuId中进行删除
     * 2.skuId为空、等于0或者当前不存在时，添加
     * 3.skuId不等于0或者为负数，根据sku单独拎出来修改库存或者价格
     *
     * @param req         req
     * @param accessToken accessToken
     * @param productId   productId
     * @param newSkuItem  newSkuItem
     */
    private void readAndUpdateSku(SpuUpdateReq req, String accessToken, String productId, List<SkuItem> newSkuItem) {
        // Passed to getSkuItems as needEditSku=1 and needRealStock=0, so the request is compared
        // against the SKU list read with those flags.
        Integer editStatus = 1;
        Integer needRealStock = 0;
        List<SkuItem> oldSkuItem = getSkuItems(req.getProductId(), accessToken, editStatus, needRealStock);
        //1.计算当前sku和请求的交集和差集，修改、删除、添加
        List<Long> nowSkuIds = oldSkuItem.stream().map(SkuItem::getSkuId).collect(Collectors.toList());
        // Null and 0 ids are kept out of the comparison and treated as additions below; negative
        // ids stay in. Example: current [11,12,13] and request [12,13,14,0,null] → update {12,13},
        // delete {11}, add {14}, and addSkuItems holds the items with ids 14, 0 and null.
        List<Long> newSkuIds = newSkuItem.stream().map(SkuItem::getSkuId).
                filter(skuId -> Objects.nonNull(skuId) && skuId != 0).collect(Collectors.toList());
        //获取更新的商品skuId
        Set<Long> updateSkuIds = Sets.newHashSet(CollectionUtils.intersection(newSkuIds, nowSkuIds));
        //获取删除的skuId
        Set<Long> deleteSkuIds = Sets.newHashSet(CollectionUtils.subtract(nowSkuIds, newSkuIds));
        //获取添加的skuId
        Set<Long> addSkuIds = Sets.newHashSet(CollectionUtils.subtract(newSkuIds, nowSkuIds));

        // Updates run first, then deletes, then the batch add. Each remote call is made
        // separately, so a failure part way through leaves the earlier calls applied.
        collectUpdateItems(accessToken, newSkuItem, oldSkuItem, updateSkuIds);

        //删除sku
        if (CollectionUtils.isNotEmpty(deleteSkuIds)) {
            log.info("deleted sku = {}", deleteSkuIds);
            for (Long skuId : deleteSkuIds) {
                SkuIdReq skuIdReq = new SkuIdReq();
                skuIdReq.setSkuId(skuId);
                skuIdReq.setProductId(Long.valueOf(productId));
                // One remote delete per SKU; the productId comes from the request, not from the
                // SKU.
                shopSkuAPI.skuDel(accessToken, skuIdReq);
            }
        }
        //添加sku
        List<SkuItem> addSkuItems = newSkuItem.stream().
                filter(skuItem -> (addSkuIds.contains(skuItem.getSkuId()) ||
                        skuItem.getSkuId() == null || skuItem.getSkuId().equals(0L)))
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(addSkuItems)) {
            SkuBatchAddReq batchAddReq = new SkuBatchAddReq();
            List<SkuAddReq> skuAddReqs = Lists.newArrayList();
            for (SkuItem addSkuItem : addSkuItems) {
                // Each SkuItem is converted by a JSON round trip, which copies the properties
                // whose names match SkuAddReq.
                SkuAddReq skuAddReq = JSON.parseObject(JSON.toJSONString(addSkuItem), SkuAddReq.class);
                skuAddReqs.add(skuAddReq);
            }
            batchAddReq.setSkus(skuAddReqs);
            SkuBatchAddResp batchAddResp = shopSkuAPI.skuBatchAdd(accessToken, batchAddReq);
            log.info("sku batch add resp:{}", batchAddResp);
        }

    }

    /**
     * Makes the local SKU rows for one product match the remote list. Both sides are compared as
     * id strings; remote ids go through String.valueOf, so a null id becomes "null". Ids only
     * present locally are deleted, ids only present remotely are inserted, and shared ids are
     * updated with a freshly built row. Example: local {1,2} and remote {2,3} → insert 3, update
     * 2, delete 1. editStatus and needRealStock are forwarded to getSkuItems unchanged.
     */
    public void syncSkus(String appId, String productId, String accessToken, Integer editStatus, Integer needRealStock) {
        log.info("syncSkus with appId={},productId={},editStatus={},needRealStock={}", appId, productId, editStatus, needRealStock);
        List<ShopSku> shopSkus = skuMapper.queryByProductId(appId, productId);
        Set<String> oldSkuIds = shopSkus.stream().map(shopSku -> shopSku.getSkuId()).collect(Collectors.toSet());
        List<SkuItem> newAllSkuItems = getSkuItems(productId, accessToken, editStatus, needRealStock);
        Set<String> newSkuIds = newAllSkuItems.stream().map(item -> String.valueOf(item.getSkuId())).collect(Collectors.toSet());
        //获取删除的skuId
        Set<String> deletedSkuIds = Sets.newHashSet(CollectionUtils.subtract(oldSkuIds, newSkuIds));
        //获取添加的skuId
        Set<String> addSkuIds = Sets.newHashSet(CollectionUtils.subtract(newSkuIds, oldSkuIds));
        //获取修改的skuId
        Set<String> updateSkuIds = Sets.newHashSet(CollectionUtils.intersection(newSkuIds, oldSkuIds));
        List<ShopSku> updateSkus = Lists.newArrayList();
        List<ShopSku> addSkus = Lists.newArrayList();
        for (SkuItem item : newAllSkuItems) {
            // Each build draws a new num from idGen, also for rows that go to batchUpdate.
            ShopSku shopSku = getShopSku(appId, item);
            if (updateSkuIds.contains(String.valueOf(item.getSkuId()))) {
                updateSkus.add(shopSku);
            }
            if (addSkuIds.contains(String.valueOf(item.getSkuId()))) {
                addSkus.add(shopSku);
            }
        }
        if (CollectionUtils.isNotEmpty(addSkus)) {
            // Insert, update and delete run in that order, and each is skipped when its list is
            // empty.
            skuMapper.batchInsert(addSkus);
        }

        if (CollectionUtils.isNotEmpty(updateSkus)) {
            skuMapper.batchUpdate(updateSkus);
        }
        if (CollectionUtils.isNotEmpty(deletedSkuIds)) {
            skuMapper.deleteBySkuIds(String.valueOf(productId), deletedSkuIds);
        }
    }

    /**
     * Decides which remote update to send for each SKU id present on both sides. Price changes
     * (sale or market) and stock changes are tracked in their own sets. Every changed SKU,
     * whatever field changed, is also placed in updateSkuItems, which goes through updateSku with
     * all its fields. A missing entry defaults to an empty SkuItem, so the comparisons never see a
     * null item. toMap throws IllegalStateException if either list holds the same skuId twice.
     */
    private void collectUpdateItems(String accessToken, List<SkuItem> newSkuItem, List<SkuItem> oldSkuItem, Set<Long> updateSkuIds) {
        if (CollectionUtils.isNotEmpty(updateSkuIds)) {
            Set<SkuItem> updateSkuItems = Sets.newHashSet();
            Set<SkuItem> updateSkuPriceItems = Sets.newHashSet();
            Set<SkuItem> updateSkuStockItems = Sets.newHashSet();

            Map<Long, SkuItem> oldSkuId2Item = oldSkuItem.stream().
                    collect(Collectors.toMap(SkuItem::getSkuId, item -> item));
            Map<Long, SkuItem> newSkuId2Item = newSkuItem.stream().
                    filter(item -> updateSkuIds.contains(item.getSkuId())).
                    collect(Collectors.toMap(SkuItem::getSkuId, item -> item));
            updateSkuIds.forEach(skuId -> {
                SkuItem oldItem = oldSkuId2Item.getOrDefault(skuId, new SkuItem());
                SkuItem newItem = newSkuId2Item.getOrDefault(skuId, new SkuItem());
                // Example: old salePrice 100 and stock 5, new salePrice 120 and stock 5 → the SKU
                // goes into the price set and updateSkuItems, not the stock set.
                if (!Objects.equals(newItem.getSalePrice(), oldItem.getSalePrice()) ||
                        !Objects.equals(newItem.getMarketPrice(), oldItem.getMarketPrice())) {
                    updateSkuItems.add(newItem);
                    updateSkuPriceItems.add(newItem);
                }
                if (!Objects.equals(newItem.getStockNum(), oldItem.getStockNum())) {
                    updateSkuItems.add(newItem);
                    updateSkuStockItems.add(newItem);
                }
                // Changes to bar code, SKU code, thumbnail or attributes only go into
                // updateSkuItems. Attribute lists are compared ignoring order but counting
                // repeats.
                if (!Objects.equals(newItem.getBarCode(), oldItem.getBarCode()) ||
                        !Objects.equals(newItem.getSkuCode(), oldItem.getSkuCode()) ||
                        !Objects.equals(newItem.getThumbImg(), oldItem.getThumbImg()) ||
                        !CollectionUtils.isEqualCollection(newItem.getSkuAttrs(), oldItem.getSkuAttrs())) {
                    updateSkuItems.add(newItem);
                }
            });

            //移除对比出来的价格修改集合
            updateSkuPriceItems.removeAll(updateSkuItems);
            if (CollectionUtils.isNotEmpty(updateSkuPriceItems)) {
                // 只修改价格
                log.info("only change price,skuItems={}", updateSkuPriceItems);
                for (SkuItem item : updateSkuPriceItems) {
                    updateSkuPrice(accessToken, item);
                }
            }
            //移除对比出来的库存修改集合
            updateSkuStockItems.removeAll(updateSkuItems);
            if (CollectionUtils.isNotEmpty(updateSkuStockItems)) {
                // 只修改库存
                log.info("only change stock,skuItems={}", updateSkuStockItems);
                for (SkuItem item : updateSkuStockItems) {
                    updateSkuStockNum(accessToken, item);
                }
            }
            // 首先价格库存修改完毕
            if (CollectionUtils.isNotEmpty(updateSkuItems)) {
                for (SkuItem item : updateSkuItems) {
                    updateSku(accessToken, item);
                }
            }
        }
    }

    /**
     * Builds a local row from a remote SKU. Ids are stored as strings (a null id becomes "null"),
     * the whole item is kept as JSON in skuBody, and price and stock are copied into their own
     * columns. createBy and bizId are fixed at -1 and source at 1. createTime is the time of the
     * call, also for rows passed to batchUpdate.
     */
    private ShopSku getShopSku(String appId, SkuItem item) {
        ShopSku shopSku = new ShopSku();
        shopSku.setStatus(item.getStatus());
        shopSku.setProductId(String.valueOf(item.getProductId()));
        shopSku.setOutProductId(item.getOutProductId());
        shopSku.setSkuId(String.valueOf(item.getSkuId()));
        shopSku.setOutSkuId(item.getOutSkuId());
        shopSku.setSkuBody(JSON.toJSONString(item));
        shopSku.setAppId(appId);
        shopSku.setCreateTime(new Date());
        shopSku.setCreateBy(-1L);
        shopSku.setMarketPrice(item.getMarketPrice());
        shopSku.setSalePrice(item.getSalePrice());
        shopSku.setStockNum(item.getStockNum());
        shopSku.setNum(idGen.getNum());
        shopSku.setBizId(-1L);
        shopSku.setSource(1);
        return shopSku;
    }

    /**
     * Reads every SKU of one product in a single skuGetBatch call, with editStatus sent as
     * needEditSku. productId must parse as a long.
     */
    private List<SkuItem> getSkuItems(String productId, String accessToken, Integer editStatus, Integer needRealStock) {
        //请求所有的sku
        SkuGetListReq skuGetListReq = new SkuGetListReq();
        skuGetListReq.setProductId(Long.valueOf(productId));
        skuGetListReq.setNeedRealStock(needRealStock);
        skuGetListReq.setNeedEditSku(editStatus);
        SkuGetListResp skuGetListResp = shopSkuAPI.skuGetBatch(accessToken, skuGetListReq);
        return skuGetListResp.getSkus();
    }

    /**
     * Copies every field of the item into the full update request, nulls included, so the request
     * mirrors the item as given.
     */
    private void updateSku(String accessToken, SkuItem item) {
        SkuUpdateReq skuUpdateReq = new SkuUpdateReq();
        skuUpdateReq.setSkuId(item.getSkuId());
        skuUpdateReq.setProductId(item.getProductId());
        skuUpdateReq.setOutProductId(item.getOutProductId());
        skuUpdateReq.setStockNum(item.getStockNum());
        skuUpdateReq.setThumbImg(item.getThumbImg());
        skuUpdateReq.setBarCode(item.getBarCode());
        skuUpdateReq.setSkuCode(item.getSkuCode());
        skuUpdateReq.setMarketPrice(item.getMarketPrice());
        skuUpdateReq.setSalePrice(item.getSalePrice());
        skuUpdateReq.setSkuAttrs(item.getSkuAttrs());
        skuUpdateReq.setOutSkuId(item.getOutSkuId());
        shopSkuAPI.skuUpdate(accessToken, skuUpdateReq);
    }

    /**
     * Sets the stock to item.getStockNum() with type 1, passed as it stands. The product and the
     * SKU are identified by both platform and external ids.
     */
    private void updateSkuStockNum(String accessToken, SkuItem item) {
        SkuUpdateStockReq updateStockReq = new SkuUpdateStockReq();
        updateStockReq.setSkuId(item.getSkuId());
        updateStockReq.setStockNum(item.getStockNum());
        updateStockReq.setProductId(item.getProductId());
        updateStockReq.setOutProductId(item.getOutProductId());
        updateStockReq.setOutSkuId(item.getOutSkuId());
        updateStockReq.setType(1);
        shopSkuAPI.skuUpdateStock(accessToken, updateStockReq);
    }

    /**
     * Sends only the sale and market price, together with both platform and external ids.
     */
    private void updateSkuPrice(String accessToken, SkuItem item) {
        SkuUpdatePriceReq updatePriceReq = new SkuUpdatePriceReq();
        updatePriceReq.setProductId(item.getProductId());
        updatePriceReq.setOutProductId(item.getOutProductId());
        updatePriceReq.setSkuId(item.getSkuId());
        updatePriceReq.setOutSkuId(item.getOutSkuId());
        updatePriceReq.setSalePrice(item.getSalePrice());
        updatePriceReq.setMarketPrice(item.getMarketPrice());
        shopSkuAPI.skuUpdatePrice(accessToken, updatePriceReq);
    }

    /**
     * Reads the editing view of one product and returns the raw response unchanged; updateBy and
     * appId appear only in the log line.
     */
    @Override
    public SpuGetResp queryAndUpdateSpu(Long updateBy, String appId, String accessToken, String productId, String outProductId) {
        log.info("queryAndUpdateSpu with appId={}, updateBy={}, productId={}, outProductId={}", appId, updateBy, productId, outProductId);
        SpuGetReq spuGetReq = new SpuGetReq();
        spuGetReq.setProductId(Long.valueOf(productId));
        spuGetReq.setOutProductId(outProductId);
        spuGetReq.setNeedEditSpu(1);
        return wxShopSpuAPI.spuGet(accessToken, spuGetReq);
    }

    /**
     * Deletes a product remotely, then soft-deletes the local row, removes it from the search
     * index and deletes its local SKU rows. The remote delete is sent first. The row found by
     * queryByProductIdReq must exist, since its fields are read right after. Its ids then
     * overwrite the request's, so the index and SKU deletions use the stored productId even when
     * the caller gave only outProductId.
     */
    @Override
    public void del(SpuProductIdReq req) {
        log.info("del spu with req={}", req);
        req.validate();
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        String appId = appletCommonService.getCurrentAppId();
        String accessToken = appletAccessTokenService.getAccessToken(appId);
        cn.mirevo.scrm.weixin.sdk.entity.shop.req.SpuProductIdReq spuProductIdReq = new cn.mirevo.scrm.weixin.sdk.entity.shop.req.SpuProductIdReq();
        // productId is optional here: when it is blank, the remote call identifies the product by
        // outProductId alone.
        if (StringUtils.isNotBlank(req.getProductId())) {
            spuProductIdReq.setProductId(Long.valueOf(req.getProductId()));
        }
        spuProductIdReq.setOutProductId(req.getOutProductId());
        wxShopSpuAPI.spuDel(accessToken, spuProductIdReq);
        ShopSpu item = shopSpuMapper.queryByProductIdReq(req);
        req.setProductId(item.getProductId());
        req.setOutProductId(item.getOutProductId());
        //删除db商品
        deleteSpuDb(currentUserInfo, item);
        //删除es索引
        deleteSpuEs(req);
        //db删除sku
        skuMapper.deleteByProductId(req.getProductId());
    }

    /**
     * Soft delete: the row stays, flagged isDeleted=1 with the deleting user and the time.
     */
    private void deleteSpuDb(CurrentUserInfo currentUserInfo, ShopSpu item) {
        item.setUpdateBy(currentUserInfo.getId());
        item.setUpdateTime(new Date());
        item.setIsDeleted(1);
        shopSpuMapper.updateByPrimaryKeySelective(item);
    }

    /**
     * Removes the product from the search index by its platform productId.
     */
    private void deleteSpuEs(SpuProductIdReq req) {
        productEsService.deleteProduct(req.getProductId());
    }

    /**
     * Submits a product for listing. The live editing view must exist, must not be AUDITING, and
     * must not be both LISTING and AUDIT_SUCCESS; each check throws IllegalArgumentException.
     * After the remote spuListing call, the local row, if found, gets edit status AUDITING.
     */
    @Override
    public void listing(SpuProductIdReq req) {
        log.info("listing spu with req={}", req);
        req.validate();
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        String appId = appletCommonService.getCurrentAppId();
        String accessToken = appletAccessTokenService.getAccessToken(appId);
        SpuGetReq spuGetReq = new SpuGetReq();
        // This read parses productId without checking it, so listing needs a numeric productId
        // even though the later remote call could work from outProductId.
        spuGetReq.setProductId(Long.valueOf(req.getProductId()));
        spuGetReq.setOutProductId(req.getOutProductId());
        spuGetReq.setNeedEditSpu(1);
        // 查询实时状态
        SpuGetResp spuGetResp = wxShopSpuAPI.spuGet(accessToken, spuGetReq);
        Preconditions.checkArgument(Objects.nonNull(spuGetResp) && Objects.nonNull(spuGetResp.getData())
                && Objects.nonNull(spuGetResp.getData().getSpu()), "商品不存在");
        SpuItemDto spuItemDto = spuGetResp.getData().getSpu();
        Preconditions.checkArgument(!Objects.equals(spuItemDto.getEditStatus(), WxShopSpuEditStatus.AUDITING.getStatus()), "商品正在审核中,不能继续上架");
        // Example: status LISTING with edit status AUDIT_SUCCESS is rejected, while LISTING with
        // any other edit status is allowed.
        Preconditions.checkArgument(!(Objects.equals(spuItemDto.getStatus(),WxShopSpuStatus.LISTING.getStatus())
                && Objects.equals(spuItemDto.getEditStatus(), WxShopSpuEditStatus.AUDIT_SUCCESS.getStatus())), "商品已上架,不能继续上架");
        cn.mirevo.scrm.weixin.sdk.entity.shop.req.SpuProductIdReq spuProductIdReq = new cn.mirevo.scrm.weixin.sdk.entity.shop.req.SpuProductIdReq();
        if (StringUtils.isNotBlank(req.getProductId())) {
            spuProductIdReq.setProductId(Long.valueOf(req.getProductId()));
        }
        spuProductIdReq.setOutProductId(req.getOutProductId());
        wxShopSpuAPI.spuListing(accessToken, spuProductIdReq);
        ShopSpu shopSpu = shopSpuMapper.queryByProductIdReq(req);
        if (Objects.nonNull(shopSpu)) {
            shopSpu.setEditStatus(WxShopSpuEditStatus.AUDITING.getStatus());
            shopSpu.setUpdateBy(currentUserInfo.getId());
            shopSpu.setUpdateTime(new Date());
            // updateByPrimaryKey writes the whole loaded row back, with the three fields changed.
            shopSpuMapper.updateByPrimaryKey(shopSpu);
        }
    }

    /**
     * Takes a product off sale remotely, then marks the local row, if found, as SELF_DELISTING.
     * The local row is read before the remote call, and unlike listing, no state checks are made
     * first.
     */
    @Override
    public void delisting(SpuProductIdReq req) {
        log.info("delisting spu with req={}", req);
        req.validate();
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        String appId = appletCommonService.getCurrentAppId();
        String accessToken = appletAccessTokenService.getAccessToken(appId);
        ShopSpu shopSpu = shopSpuMapper.queryByProductIdReq(req);
        cn.mirevo.scrm.weixin.sdk.entity.shop.req.SpuProductIdReq spuProductIdReq = new cn.mirevo.scrm.weixin.sdk.entity.shop.req.SpuProductIdReq();
        if (StringUtils.isNotBlank(req.getProductId())) {
            spuProductIdReq.setProductId(Long.valueOf(req.getProductId()));
        }
        spuProductIdReq.setOutProductId(req.getOutProductId());
        wxShopSpuAPI.spuDelisting(accessToken, spuProductIdReq);
        if (Objects.nonNull(shopSpu)) {
            shopSpu.setStatus(WxShopSpuStatus.SELF_DELISTING.getStatus());
            shopSpu.setUpdateBy(currentUserInfo.getId());
            shopSpu.setUpdateTime(new Date());
            shopSpuMapper.updateByPrimaryKey(shopSpu);
        }
    }

    /**
     * Builds the product detail as a JSON object. It holds the editing view of the product, its
     * SKU list and category names, with the coupon validType replaced via WxShopValidType. Returns
     * null when spuGet returns null.
     */
    @Override
    public Map<String, Object> detail(SpuProductIdReq req) {
        log.info("detail with req={}", req);
        String appId = appletCommonService.getCurrentAppId();
        String accessToken = appletAccessTokenService.getAccessToken(appId);
        SpuGetReq getReq = new SpuGetReq();
        getReq.setProductId(Long.valueOf(req.getProductId()));
        getReq.setOutProductId(req.getOutProductId());
        getReq.setNeedEditSpu(1);
        SpuGetResp getResp = wxShopSpuAPI.spuGet(accessToken, getReq);
        if (Objects.nonNull(getResp)) {
            SpuItemDto result = getResp.getData().getSpu();
            SkuGetListReq skuGetListReq = new SkuGetListReq();
            skuGetListReq.setProductId(getResp.getData().getSpu().getProductId());
            // An edit status of 4 or above reads SKUs with needEditSku 0 and needRealStock 1;
            // lower values use 1 and 0. Example: editStatus 2 → needEditSku 1, needRealStock 0.
            if (getResp.getData().getSpu().getEditStatus() >= 4) {
                skuGetListReq.setNeedEditSku(0);
                skuGetListReq.setNeedRealStock(1);
            } else {
                skuGetListReq.setNeedEditSku(1);
                skuGetListReq.setNeedRealStock(0);
            }
            SkuGetListResp skuGetListResp = shopSkuAPI.skuGetBatch(accessToken, skuGetListReq);
            List<SkuItem> oldSkuItem = skuGetListResp.getSkus();
            result.setSkus(oldSkuItem);
            // Each category is looked up by id in categoryPullService; an unknown id gets an empty
            // name rather than null.
            for (CategoryLevelDto cat : result.getCats()) {
                CacheCategoryItem categoryItem = categoryPullService.getCategoryByCatId(appId, cat.getCatId());
                cat.setName(Objects.nonNull(categoryItem) ? categoryItem.getName() : "");
            }
            // The result is turned into a generic JSONObject so that validType can be replaced
            // with a value of another type. That JSONObject is the map returned.
            JSONObject jsonObject = JSONObject.parseObject(JSON.toJSONString(result));
            JSONObject couponcodeInfo = jsonObject.getJSONObject("couponcodeInfo");
            if (Objects.nonNull(couponcodeInfo)) {
                JSONObject validInfo = couponcodeInfo.getJSONObject("validInfo");
                // The string description is swapped for whatever WxShopValidType.getTypeByEnDesc
                // returns for it.
                String validTypeStr = validInfo.getString("validType");
                validInfo.remove("validType");
                validInfo.put("validType",WxShopValidType.getTypeByEnDesc(validTypeStr));
            }
            return jsonObject;
        }
        return null;
    }

    /**
     * Counts the current applet's products by status and folds the per-status counts into four
     * buckets plus a total: INIT to waiting, RECYCLE_BIN to deleted, LISTING to listed, and the
     * three delisting states to delisted. Example: {LISTING:3, SELF_DELISTING:2,
     * SOLD_OUT_DELISTING:1, INIT:4} → listed 3, delisted 3, waiting 4, total 10. Statuses that
     * fall to default are left out of the total too. AtomicInteger serves as a counter the lambda
     * can update.
     */
    @Override
    public SpuStatusStatisticResp statusCount() {
        log.info("query statusCount");
        String appId = appletCommonService.getCurrentAppId();
        Map<Integer, Integer> status2Count = shopSpuMapper.countByStatus(appId);
        SpuStatusStatisticResp resp = new SpuStatusStatisticResp();
        AtomicInteger totalCount = new AtomicInteger();
        status2Count.forEach((status, count) -> {
            switch (WxShopSpuStatus.getByStatus(status)) {
                case INIT:
                    resp.setWaitListCount(resp.getWaitListCount() + count);
                    totalCount.getAndAdd(count);
                    break;
                case RECYCLE_BIN:
                    resp.setDeleteCount(resp.getDeleteCount() + count);
                    totalCount.getAndAdd(count);
                    break;
                case LISTING:
                    resp.setListingCount(resp.getListingCount() + count);
                    totalCount.getAndAdd(count);
                    break;
                case SELF_DELISTING:
                case SOLD_OUT_DELISTING:
                case VIOLATION_DELISTING:
                    resp.setDelistCount(resp.getDelistCount() + count);
                    totalCount.getAndAdd(count);
                    break;
                default:
                    break;
            }
        });
        resp.setTotalCount(totalCount.get());
        return resp;
    }

    /**
     * Lists one page of products for an applet. The search index decides which products appear and
     * in what order. The database supplies the stored product body, local SKU rows supply stock
     * totals, and the order index supplies sales figures. Products found in the index but missing
     * from the database are skipped, so a page can hold fewer items than curPageCount reports.
     */
    @Override
    public List<SpuListItem> list(SpuListQueryParam param) {
        log.info("list with req={}", param);
        //1.参数非空校验
        param.validate();
        //2.校验小程序
        String appId = param.getAppId();
        // An explicit appId must belong to an applet with authStatus 1. Without one, the current
        // applet is used and written back into param.
        if (StringUtils.isNotBlank(appId)) {
            AppletInfo appletInfo = appletInfoMapper.queryByAppId(appId);
            Preconditions.checkArgument(Objects.nonNull(appletInfo) && appletInfo.getAuthStatus().equals(1), "小程序不存在或未授权");
        } else {
            appId = appletCommonService.getCurrentAppId();
            param.setAppId(appId);
        }
        //查询ES获取productId
        Pair<List<ProductEsModel>, Long> pair = productEsService.queryProductList(param, false);
        // The total hit count and the size of this page are copied into the caller's page object
        // when there is one.
        if (Objects.nonNull(param.getPageDto())) {
            param.getPageDto().setCount(pair.getRight().intValue());
            param.getPageDto().setCurPageCount(pair.getLeft().size());
        }
        List<ProductEsModel> productEsModels = pair.getLeft();

        List<String> productIds = productEsModels.stream().map(ProductEsModel::getProductId).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(productIds)) {
            return Lists.newArrayList();
        }
        //3.查询数据源
        List<ShopSpu> shopSpus = shopSpuMapper.queryByProductIds(appId, productIds);
        // Keyed by the productId string; toMap throws IllegalStateException if the database
        // returns two rows with the same productId.
        Map<String, ShopSpu> spuId2Spu = shopSpus.stream().collect(Collectors.toMap(ShopSpu::getProductId, shopSpu -> shopSpu));
        //4.查询数据源sku
        List<String> leftProductIds = shopSpus.stream().map(shopSpu -> String.valueOf(shopSpu.getProductId())).collect(Collectors.toList());
        List<SkuStatisticResult> resultList = skuMapper.statisticByProductIds(appId, leftProductIds);
        // Per-product stock totals; products with no SKU rows fall back to 0 below. A repeated
        // productId in the results would make toMap throw.
        Map<String, Integer> productId2StockNum = resultList.stream().collect(Collectors.toMap(SkuStatisticResult::getProductId, statistic -> statistic.getStockNum().intValue()));
        Map<String, SaleStatisticDto> productId2SaleCount = orderEsService.countStockNumByProductIds(productIds);
        List<SpuListItem> result = Lists.newArrayList();
        // Iterates in index order, so the result keeps the index's sort.
        for (ProductEsModel model : productEsModels) {
            ShopSpu spu = spuId2Spu.get(model.getProductId());
            if (Objects.isNull(spu)) {
                continue;
            }
            SpuListItem item = new SpuListItem();
            SpuItemDto dto = JSON.parseObject(spu.getSpuBody(), SpuItemDto.class);
            DescInfoDto descInfoDto = new DescInfoDto();
            // descInfo is copied property by property into the response DTO. dto.getDescInfo()
            // must be non-null, since BeanUtils.copyProperties rejects a null source.
            BeanUtils.copyProperties(dto.getDescInfo(), descInfoDto);
            item.setDescInfo(descInfoDto);
            item.setProductId(spu.getProductId());
            item.setAuditStatus(spu.getEditStatus());
            item.setEditStatus(spu.getStatus());
            item.setOutProductId(spu.getOutProductId());
            item.setHeadImg(dto.getHeadImg());
            item.setTitle(dto.getTitle());
            item.setSubTitle(dto.getSubTitle());
            item.setPrice(dto.getMinPrice());
            SaleStatisticDto saleStatisticDto = productId2SaleCount.get(spu.getProductId());
            // Products with no order statistics report 0 for sale count, distinct openId count and
            // order count.
            item.setSaleCount(Objects.nonNull(saleStatisticDto) ? saleStatisticDto.getTotalSaleCount().longValue() : 0L);
            item.setOpenIdCount(Objects.nonNull(saleStatisticDto) ? saleStatisticDto.getDistinctOpenIdCount().longValue() : 0L);
            item.setOrderCount(Objects.nonNull(saleStatisticDto) ? saleStatisticDto.getOrderCount().longValue() : 0L);
            item.setStockNum(productId2StockNum.getOrDefault(spu.getProductId(), 0));
            item.setUpdateTime(spu.getUpdateTime());
            result.add(item);
        }
        return result;
    }

    /**
     * Splits the given products by whether the search index already holds them, then batch-inserts
     * the new ones and batch-updates the rest. Index ids are parsed to Long to match
     * SpuItemDto.getProductId(), so a non-numeric id in the index throws NumberFormatException.
     * Each batch is skipped when it is empty.
     */
    @Override
    public void checkExistInEsAndInsert(List<SpuItemDto> spuItemDtos, String appId) {
        Set<ProductEsModel> existsProducts = productEsService.existsProducts(spuItemDtos);
        List<SpuItemDto> newSpuItemList = Lists.newArrayList();
        List<SpuItemDto> updateSpuList = Lists.newArrayList();
        Set<Long> existsProductIds = existsProducts.stream().map(model -> Long.valueOf(model.getProductId())).collect(Collectors.toSet());
        for (SpuItemDto spuItemDto : spuItemDtos) {
            //如果存在则更新
            if (existsProductIds.contains(spuItemDto.getProductId())) {
                updateSpuList.add(spuItemDto);
            } else {
                newSpuItemList.add(spuItemDto);
            }
        }
        if (CollectionUtils.isNotEmpty(newSpuItemList)) {
            productEsService.batchInsertProduct(newSpuItemList, appId);
        }
        if (CollectionUtils.isNotEmpty(updateSpuList)) {
            productEsService.batchUpdateProduct(updateSpuList, appId);
        }
    }

    /**
     * Makes the same split against the local table, comparing ids as strings. New products are
     * inserted and known ones overwritten through batchUpdate, both from convertToShopSpu rows.
     * Returns only the products that were inserted.
     */
    @Override
    public List<SpuItemDto> checkExistInDbAndInsert(String appId, List<String> productIds, List<SpuItemDto> spuItemDtos) {
        log.info("checkExistInDbAndInsert with appId={}, productIds={}", appId, productIds);

        Set<String> existsProductIds = shopSpuMapper.existsProductIds(appId, productIds);
        List<SpuItemDto> newSpuItemList = Lists.newArrayList();
        List<SpuItemDto> updateSpulist = Lists.newArrayList();
        for (SpuItemDto spuItemDto : spuItemDtos) {
            //如果存在则更新
            if (existsProductIds.contains(String.valueOf(spuItemDto.getProductId()))) {
                updateSpulist.add(spuItemDto);
            } else {
                newSpuItemList.add(spuItemDto);
            }
        }
        if (CollectionUtils.isNotEmpty(newSpuItemList)) {
            List<ShopSpu> list = convertToShopSpu(appId, newSpuItemList);
            shopSpuMapper.batchInsert(list);
        }
        if (CollectionUtils.isNotEmpty(updateSpulist)) {
            List<ShopSpu> list = convertToShopSpu(appId, updateSpulist);
            shopSpuMapper.batchUpdate(list);
        }
        return newSpuItemList;
    }

    /**
     * Maps each product to a row that keeps the whole product as JSON in spuBody, alongside its
     * status fields. Every row gets createBy and updateBy -1, isDeleted 0, a fresh num and the
     * current time, including rows headed for batchUpdate.
     */
    private List<ShopSpu> convertToShopSpu(String appId, List<SpuItemDto> spuItemDtos) {
        List<ShopSpu> list = Lists.newArrayList();
        for (SpuItemDto spuItemDto : spuItemDtos) {
            ShopSpu shopSpu = new ShopSpu();
            shopSpu.setCreateBy(-1L);
            shopSpu.setCreateTime(new Date());
            shopSpu.setProductId(String.valueOf(spuItemDto.getProductId()));
            shopSpu.setAppId(appId);
            shopSpu.setOutProductId(spuItemDto.getOutProductId());
            shopSpu.setNum(idGen.getNum());
            shopSpu.setUpdateBy(-1L);
            shopSpu.setIsDeleted(0);
            shopSpu.setStatus(spuItemDto.getStatus());
            shopSpu.setEditStatus(spuItemDto.getEditStatus());
            shopSpu.setSpuBody(JSON.toJSONString(spuItemDto));
            list.add(shopSpu);
        }
        return list;
    }

    /**
     * Refreshes the local copy of one product under a distributed lock keyed by
     * userName$$productId. It resolves the appId from the user name and reads the live (non-edit)
     * SPU. It then writes the SPU to the table and the search index, and syncs its SKUs. Any
     * exception is logged and swallowed. The lock is released in finally, including on the early
     * return for an unknown user name.
     */
    @Override
    public void updateLocalSpuByProductId(String userName, String productId) {
        log.info("updateLocalSpuByProductId with userName={}, productId={}", userName, productId);
        String key = userName + "$$" + productId;
        try {
            lock.lock(key, 20L, 40L, TimeUnit.SECONDS);
            String appId = appletInfoMapper.queryAppIdByUserName(userName);
            if (StringUtils.isBlank(appId)) {
                log.warn("userName={} not found appId", userName);
                return;
            }
            String accessToken = appletAccessTokenService.getAccessToken(appId);
            SpuGetReq spuGetReq = new SpuGetReq();
            spuGetReq.setProductId(Long.valueOf(productId));
            spuGetReq.setNeedEditSpu(0);
            //同步的时候不获取编辑状态的spu
            SpuGetResp spuGetResp = wxShopSpuAPI.spuGet(accessToken, spuGetReq);
            if (Objects.nonNull(spuGetResp) && Objects.nonNull(spuGetResp.getData()) && Objects.nonNull(spuGetResp.getData().getSpu())) {
                checkExistInDbAndInsert(appId, Lists.newArrayList(productId), Lists.newArrayList(spuGetResp.getData().getSpu()));
                checkExistInEsAndInsert(Lists.newArrayList(spuGetResp.getData().getSpu()), appId);
            }
            // By default, SKUs are synced with needEditSku 0 and needRealStock 1. A product whose
            // edit status is below AUDIT_SUCCESS syncs with 1 and 0 instead.
            int editStatus = 0;
            int needRealStock = 1;
            if (spuGetResp != null && spuGetResp.getData().getSpu().getEditStatus() < WxShopSpuEditStatus.AUDIT_SUCCESS.getStatus()) {
                editStatus = 1;
                needRealStock = 0;
            }
            syncSkus(appId, productId, accessToken, editStatus, needRealStock);
        } catch (Exception e) {
            log.error("updateLocalSpuByProductId with error", e);
        } finally {
            lock.unlock(key);
        }
    }
}
