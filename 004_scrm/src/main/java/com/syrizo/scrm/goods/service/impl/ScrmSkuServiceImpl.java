/*
 * Stores products as SPU rows with their SKU rows in the database, and mirrors each product into a
 * search index through GoodsEsService. add fills in missing outProductId and outSkuId values with
 * generated numbers. It then either updates every SPU matching that outProductId, or creates a new
 * SPU, its SKUs and a search document, unless an SPU of the same bizId and source already has the
 * title in its JSON body. The spuBody column holds the whole add request as JSON, and the query
 * methods parse it back for titles, images and SKUs. Both add paths share batchInsertSkuDb, which
 * returns the lowest sale price among the SKU rows it builds.
 */
package com.syrizo.scrm.goods.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.enums.GoodsOrderSource;
import com.syrizo.scrm.common.service.ScrmSkuService;
import com.syrizo.scrm.common.service.dto.req.ScrmProductQueryReq;
import com.syrizo.scrm.common.service.dto.req.ScrmSkuAddReq;
import com.syrizo.scrm.common.service.dto.req.ScrmSkuItemDto;
import com.syrizo.scrm.common.service.dto.req.ScrmSkuProductReq;
import com.syrizo.scrm.common.service.dto.resp.ScrmSkuProductResp;
import com.syrizo.scrm.common.service.dto.resp.SpuSimpleInfoResp;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.dal.shop.entity.ShopSku;
import com.syrizo.scrm.dal.shop.entity.ShopSpu;
import com.syrizo.scrm.dal.shop.entity.ShopSpuCriteria;
import com.syrizo.scrm.dal.shop.mapper.ShopSkuMapper;
import com.syrizo.scrm.dal.shop.mapper.ShopSpuMapper;
import com.syrizo.scrm.goods.enums.GoodsSkuStatus;
import com.syrizo.scrm.goods.enums.GoodsSpuStatus;
import com.syrizo.scrm.goods.model.ProductEsModel;
import com.syrizo.scrm.goods.req.SpuCreateReq;
import com.syrizo.scrm.goods.service.GoodsEsService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * The four injected collaborators below are the class's only fields, so no request data is kept
 * between calls.
 */
@Service
public class ScrmSkuServiceImpl implements ScrmSkuService {

    private static final Logger log = LoggerFactory.getLogger(ScrmSkuServiceImpl.class);

    /**
     * Supplies two kinds of identifiers: getNum for the num, outProductId and outSkuId strings,
     * and nextId for the numeric productId and skuId.
     */
    @Resource
    private IdGen idGen;

    @Resource
    private ShopSpuMapper shopSpuMapper;

    @Resource
    private ShopSkuMapper skuMapper;

    /**
     * New products go through writeProduct, which can throw IOException; existing ones go through
     * updateProduct.
     */
    @Resource
    private GoodsEsService goodsEsService;


    @Override
    public void add(ScrmSkuAddReq req) {
        log.info("add sku, req={}", req);

        Preconditions.checkArgument(req != null, "params is null");
        Preconditions.checkArgument(req.getBizId() != null, "bizId is null");

        if (StringUtils.isBlank(req.getOutProductId())) {
            //如果外部的商品ID是空，则自己生成一个
            req.setOutProductId(idGen.getNum());
        }

        // A generated outSkuId also stamps the request's outProductId on the item, while items
        // sent with their own outSkuId keep their own outProductId. This must run before the
        // writes below, because the items are serialized into spuBody and skuBody there.
        if (CollectionUtils.isNotEmpty(req.getSkus())) {
            for (ScrmSkuItemDto sku : req.getSkus()) {
                if (StringUtils.isBlank(sku.getOutSkuId())) {
                    sku.setOutSkuId(idGen.getNum());
                    sku.setOutProductId(req.getOutProductId());
                }
            }
        }

        // Looks up SPUs by outProductId only, with productIds passed as null, within the request's
        // bizId and source.
        List<ShopSpu> spuList = shopSpuMapper.queryByProductsBy(req.getBizId(), null, Lists.newArrayList(req.getOutProductId()), req.getSource());
        if (CollectionUtils.isNotEmpty(spuList)) {
            // Update path: the SPU row, its SKUs (new ones inserted, those with a known outSkuId
            // updated) and its ES document change; the ES price is left unset because minPrice is
            // passed as null.
            for (ShopSpu spu : spuList) {
                //有数据则更新
                updateSpuDb(req, spu);
                // The outProductId passed here equals the SPU's own, because the lookup matched on
                // it; the returned minimum price is discarded.
                batchInsertSkuDb(spu, req.getOutProductId(), req.getSkus(), req.getBizId());
                //写入ES
                ProductEsModel model = shopSpuToEsModel(spu, null, req.getTitle(), req.getSubTitle());
                goodsEsService.updateProduct(model);
            }
            // Returning here skips the duplicate-title check, so an existing outProductId is
            // updated even if another SPU of the same source has that title.
            return;
        }

        // The title check runs only on the create path; when it matches, nothing is written and no
        // exception is thrown, so the void return looks the same as a successful add.
        if (checkSpuBy(req)) {
            //重复判断商品名称是否存在
            log.info("title:{} source:{} is exist, return", req.getTitle(), req.getSource());
            return;
        }

        //写入数据库
        ShopSpu shopSpu = insertSpuDb(req);
        // minPrice is null when every SKU already carries a skuId or the SKU list is empty, in
        // which case the ES document gets no price. A null skus list is treated as empty by
        // batchInsertSkuDb.
        Long minPrice = batchInsertSkuDb(shopSpu, req.getOutProductId(), req.getSkus(), req.getBizId());

        //写入ES
        ProductEsModel model = shopSpuToEsModel(shopSpu, minPrice, req.getTitle(), req.getSubTitle());
        // The IOException from the index write is logged and rethrown as a BusinessException; the
        // SPU and SKU rows inserted above are not touched here.
        try {
            goodsEsService.writeProduct(model);
        } catch (IOException e) {
            log.error("create spu error", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "网络异常，请稍后再试");
        }
        log.info("create spu finish");
    }

    /**
     * Paged listing: the count query runs only when the page is non-empty, so an empty result
     * returns without setting count or curPageCount on the request's PageDto. The caller reads the
     * totals from that DTO, which is mutated in place.
     */
    @Override
    public List<ScrmSkuProductResp> queryProductInfoList(ScrmSkuProductReq req) {
        log.info("queryProductInfoList req: {}", req);
        req.validate();
        List<ShopSpu> spuList = shopSpuMapper.queryProductList(req.getBizId(), req.getShopId(), req.getTitle(),
                req.getStatus(), req.getPlatform(), req.getPageDto().getOffset(), req.getPageDto().getPageSize());
        log.info("queryProductInfoList get spuList size: {}", spuList.size());

        if (CollectionUtils.isEmpty(spuList)) {
            return Collections.emptyList();
        }
        Integer count = shopSpuMapper.queryProductListCount(req.getBizId(), req.getShopId(), req.getTitle(),
                req.getStatus(), req.getPlatform());
        req.getPageDto().setCount(count);
        req.getPageDto().setCurPageCount(spuList.size());

        // Only plain SPU columns are copied here; spuBody is not parsed, unlike in
        // queryProductListById, so headImgs and skus stay unset.
        List<ScrmSkuProductResp> resps = Lists.newArrayList();
        for (ShopSpu spu : spuList) {
            ScrmSkuProductResp resp = new ScrmSkuProductResp();
            resp.setProductId(spu.getProductId());
            resp.setOutProductId(spu.getOutProductId());
            resp.setTitle(spu.getTitle());
            resp.setSource(spu.getSource());
            resp.setStatus(spu.getStatus());
            resps.add(resp);
        }

        return resps;
    }

    @Override
    public List<ScrmSkuProductResp> queryProductListById(ScrmProductQueryReq req) {
        log.info("queryProductListById req: {}", req);
        req.validate();
        // Both id collections are merged into one list and passed to
        // queryByProductIdsOrOutProductId; ids present in both collections are added twice.
        Collection<String> outProductIds = req.getOutProductIds();
        Collection<String> productIds = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(outProductIds)) {
            productIds.addAll(outProductIds);
        }
        if (CollectionUtils.isNotEmpty(req.getProductIds())) {
            productIds.addAll(req.getProductIds());
        }
        List<ShopSpu> spuList = shopSpuMapper.queryByProductIdsOrOutProductId(req.getBizId(), productIds, req.getSource());
        log.info("queryProductListById spuList: {}", spuList);

        List<ScrmSkuProductResp> resps = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(spuList)) {
            for (ShopSpu shopSpu : spuList) {
                ScrmSkuProductResp resp = new ScrmSkuProductResp();
                resp.setProductId(shopSpu.getProductId());
                resp.setOutProductId(shopSpu.getOutProductId());
                resp.setSource(shopSpu.getSource());
                resp.setCreateTime(shopSpu.getCreateTime());
                resp.setUpdateTime(shopSpu.getUpdateTime());
                resp.setStatus(shopSpu.getStatus());

                // insertSpuDb and updateSpuDb write spuBody as a serialized ScrmSkuAddReq, so it
                // is parsed back into that type; a blank body leaves title, head images and SKUs
                // unset.
                String spuBody = shopSpu.getSpuBody();
                if (StringUtils.isNotBlank(spuBody)) {
                    ScrmSkuAddReq addReq = JSONObject.parseObject(spuBody, ScrmSkuAddReq.class);
                    resp.setTitle(addReq.getTitle());
                    resp.setHeadImgs(addReq.getHeadImg());
                    resp.setSkus(addReq.getSkus());
                }
                resps.add(resp);
            }
        }
        return resps;
    }

    /**
     * Returns one identifier per matched SPU: productId when GoodsOrderSource.isFromSystem accepts
     * the source, otherwise outProductId, falling back to productId when that is blank. For
     * example, an external SPU with outProductId A1 yields A1, and one with a blank outProductId
     * yields its productId.
     */
    @Override
    public List<String> querySkuNoByProductIds(ScrmProductQueryReq req) {
        log.info("querySkuNoByProductIds req: {}", req);
        Preconditions.checkArgument(req.getBizId() != null, "bizId不能为空");
        Collection<String> productIds = req.getProductIds();
        Collection<String> outProductIds = req.getOutProductIds();
        // With both id collections empty, a new empty list is returned without touching the
        // database.
        if (CollectionUtils.isEmpty(productIds) && CollectionUtils.isEmpty(outProductIds)) {
            return Lists.newArrayList();
        }
        List<ShopSpu> spuList = shopSpuMapper.queryByProductsBy(req.getBizId(), productIds, outProductIds, req.getSource());
        if (CollectionUtils.isEmpty(spuList)) {
            return Lists.newArrayList();
        }
        List<String> skuNos = Lists.newArrayList();
        for (ShopSpu spu : spuList) {
            if (GoodsOrderSource.isFromSystem(spu.getSource())) {
                skuNos.add(spu.getProductId());
            } else {
                if (StringUtils.isNotBlank(spu.getOutProductId())) {
                    skuNos.add(spu.getOutProductId());
                } else {
                    skuNos.add(spu.getProductId());
                }
            }
        }
        return skuNos;
    }

    /**
     * Requires a positive bizId and a non-blank productId, then loads the SPU including deleted
     * rows, so a removed product still resolves. Title and subTitle come from spuBody parsed as
     * SpuCreateReq; a blank body leaves them null.
     */
    @Override
    public SpuSimpleInfoResp querySpuSimpleInfo(Long bizId, String productId) {
        log.info("querySpuSimpleInfo,bizId:{},productId:{}", bizId, productId);
        if (bizId == null || bizId <= 0) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "bizId参数不能为空");
        }
        if (StringUtils.isBlank(productId)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "productId参数不能为空");
        }
        ShopSpu shopSpu = shopSpuMapper.queryByBizIdAndProductIdIncludeDeleted(bizId, productId);
        if (shopSpu == null) {
            log.warn("根据bizId:{},productId:{}未查询到shopSpu", bizId, productId);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "商品不存在");
        }
        SpuSimpleInfoResp resp = new SpuSimpleInfoResp();
        SpuCreateReq spuCreateReq = null;
        if (StringUtils.isNotBlank(shopSpu.getSpuBody())) {
            spuCreateReq = JSON.parseObject(shopSpu.getSpuBody(), SpuCreateReq.class);
        }
        resp.setOutProductId(shopSpu.getOutProductId());
        resp.setProductId(shopSpu.getProductId());
        if (spuCreateReq != null) {
            resp.setTitle(spuCreateReq.getTitle());
            resp.setSubTitle(spuCreateReq.getSubTitle());
        }
        resp.setSource(shopSpu.getSource());
        return resp;
    }

    @Override
    public List<String> querySkuOutSkuIdsByProductIds(List<String> productIds) {
        log.info("querySkuOutSkuIdsByProductIds,productIds:{}", productIds);
        if (CollectionUtils.isEmpty(productIds)) {
            return Lists.newArrayList();
        }
        // Each SKU contributes two entries, its skuId then its outSkuId. For example, two SKUs
        // give four strings in the order skuId1, outSkuId1, skuId2, outSkuId2.
        List<ShopSku> shopSkus = skuMapper.selectByProductIds(productIds);
        List<String> skuOutSkuIds = Lists.newArrayList();
        for (ShopSku shopSku : shopSkus) {
            skuOutSkuIds.add(shopSku.getSkuId());
            skuOutSkuIds.add(shopSku.getOutSkuId());
        }
        return skuOutSkuIds;
    }

    /**
     * Builds a LIKE pattern for the JSON text "title":"<title>" anywhere in spuBody; for example,
     * the title Pen gives %"title":"Pen"%. This matches because fastjson's toJSONString writes no
     * space after the colon, which is how insertSpuDb and updateSpuDb store the request.
     */
    private boolean checkSpuBy(ScrmSkuAddReq req) {
        String title = "%\"title\":\"STR\"%";
        ShopSpuCriteria shopSpuCriteria = new ShopSpuCriteria();
        shopSpuCriteria.createCriteria()
                .andBizIdEqualTo(req.getBizId())
                .andSourceEqualTo(req.getSource())
                .andSpuBodyLike(title.replace("STR", req.getTitle()));
        int count = shopSpuMapper.selectCountByExample(shopSpuCriteria);
        return count > 0;
    }

    /**
     * Creates the SPU with a fresh productId from nextId, a num from getNum, status LISTING and
     * fixed values: -1 for appId, createBy and editStatus, and 0 for the deleted and net-school
     * flags. add passes the returned entity on to batchInsertSkuDb and shopSpuToEsModel, which
     * read its productId, source, status and times.
     */
    private ShopSpu insertSpuDb(ScrmSkuAddReq req) {
        Date now = new Date();
        ShopSpu item = new ShopSpu();
        item.setNum(idGen.getNum());
        item.setAppId("-1");
        String productId = String.valueOf(idGen.nextId());
        item.setProductId(productId);
        item.setOutProductId(req.getOutProductId());
        item.setSpuBody(JSON.toJSONString(req));
        item.setCreateBy(-1L);
        item.setCreateTime(now);
        item.setUpdateTime(now);
        item.setIsDeleted(0);
        item.setStatus(GoodsSpuStatus.LISTING.getStatus());
        item.setEditStatus(-1);
        item.setBizId(req.getBizId());
        item.setSource(req.getSource());
        item.setShopId(req.getShopId());
        item.setTitle(req.getTitle());
        item.setIsNetSchoolGoods(0);
        item.setNetSchoolGoodsType(0);
        shopSpuMapper.insert(item);
        return item;
    }

    /**
     * Overwrites only spuBody, title and updateTime on the loaded row; the selective update writes
     * the entity's non-null fields, so ids, status and source keep the values they were read with.
     */
    private void updateSpuDb(ScrmSkuAddReq req, ShopSpu spu) {
        Date now = new Date();
        spu.setSpuBody(JSON.toJSONString(req));
        spu.setUpdateTime(now);
        spu.setTitle(req.getTitle());
        shopSpuMapper.updateByPrimaryKeySelective(spu);
    }

    /**
     * Indexes the SPU's existing SKUs by outSkuId. Then, for each request item without a skuId, it
     * builds a row and either copies body, prices and stock onto the matching existing row or
     * queues the new row for insert. Items that already carry a skuId are skipped and do not count
     * toward minPrice. Example: two items with sale prices 300 and 200 and no skuId return 200; if
     * both had skuIds, the result is null.
     */
    private Long batchInsertSkuDb(ShopSpu shopSpu, String outProductId, List<ScrmSkuItemDto> skus, Long bizId) {
        Long minPrice = null;
        Date now = new Date();
        List<ShopSku> addSkus = new ArrayList<>();
        List<ShopSku> updateSkus = new ArrayList<>();
        // 商品已有的sku按outSkuId更新，其余新增
        Map<String, ShopSku> existSkus = new HashMap<>();
        // If two stored SKUs share an outSkuId, the later one in the query result replaces the
        // earlier in the map, and only that one can be updated.
        for (ShopSku exist : skuMapper.queryByStringProductId(shopSpu.getProductId())) {
            existSkus.put(exist.getOutSkuId(), exist);
        }
        for (ScrmSkuItemDto skuItemDto : CollectionUtils.emptyIfNull(skus)) {
            if (StringUtils.isNotBlank(skuItemDto.getSkuId())) {
                //已经有ID了，不需要添加
                continue;
            }
            ShopSku sku = buildShopSku(shopSpu, outProductId, now, skuItemDto, bizId);
            if (minPrice == null || sku.getSalePrice() < minPrice) {
                minPrice = sku.getSalePrice();
            }
            // When called from add, a blank outSkuId was already replaced by a fresh number, so
            // such items find no existing row and are inserted.
            ShopSku exist = existSkus.get(sku.getOutSkuId());
            if (exist != null) {
                exist.setSkuBody(sku.getSkuBody());
                exist.setMarketPrice(sku.getMarketPrice());
                exist.setSalePrice(sku.getSalePrice());
                exist.setStockNum(sku.getStockNum());
                exist.setUpdateTime(now);
                updateSkus.add(exist);
            } else {
                addSkus.add(sku);
            }
        }

        if (CollectionUtils.isNotEmpty(addSkus)) {
            skuMapper.batchInsert(addSkus);
        }
        // The updated rows are the stored entities, so their skuId, createTime and num are kept;
        // only the copied fields and updateTime change.
        skuMapper.batchUpdate(updateSkus);

        return minPrice;
    }

    /**
     * Every built row gets a new skuId from nextId and a num from getNum, even when an existing
     * row matches and this object is discarded. A null market price becomes 0, while the sale
     * price is copied unchanged.
     */
    private ShopSku buildShopSku(ShopSpu shopSpu, String outProductId, Date now, ScrmSkuItemDto skuItemDto, Long bizId) {
        ShopSku shopSku = new ShopSku();
        shopSku.setStatus(GoodsSkuStatus.LISTING.getStatus());
        shopSku.setProductId(shopSpu.getProductId());
        shopSku.setOutProductId(outProductId);
        shopSku.setSkuId(String.valueOf(idGen.nextId()));
        shopSku.setOutSkuId(skuItemDto.getOutSkuId());
        shopSku.setSkuBody(JSON.toJSONString(skuItemDto));
        shopSku.setAppId("-1");
        shopSku.setCreateTime(now);
        shopSku.setCreateBy(-1L);
        shopSku.setMarketPrice(skuItemDto.getMarketPrice() != null ? skuItemDto.getMarketPrice().longValue() : 0L);
        shopSku.setSalePrice(skuItemDto.getSalePrice());
        shopSku.setStockNum(skuItemDto.getStockNum());
        shopSku.setNum(idGen.getNum());
        shopSku.setBizId(bizId);
        shopSku.setSource(shopSpu.getSource());
        return shopSku;
    }

    /**
     * Title and subTitle come from the caller rather than the SPU row, and all three category
     * levels are set to null. When minPrice is null, the price setter is never called, so the
     * model keeps its default price, as on the update path in add.
     */
    private ProductEsModel shopSpuToEsModel(ShopSpu shopSpu, Long minPrice, String title, String subTitle) {
        ProductEsModel model = new ProductEsModel();
        model.setAppId("-1");
        model.setProductId(shopSpu.getProductId());
        model.setOutProductId(shopSpu.getOutProductId());
        //商品名称
        model.setTitle(title);
        model.setSubTitle(subTitle);
        if (minPrice != null) {
            model.setPrice(minPrice);
        }
        model.setCategoryIdL1(null);
        model.setCategoryIdL2(null);
        model.setCategoryIdL3(null);
        model.setStatus(shopSpu.getStatus());
        model.setEditStatus(shopSpu.getEditStatus());
        model.setCreateTime(shopSpu.getCreateTime());
        model.setUpdateTime(shopSpu.getUpdateTime());
        model.setIsDeleted(shopSpu.getIsDeleted());
        model.setSource(shopSpu.getSource());
        model.setBizId(shopSpu.getBizId());
        model.setNetSchoolId(shopSpu.getNetSchoolId());
        model.setIsNetSchoolGoods(shopSpu.getIsNetSchoolGoods());
        model.setNetSchoolGoodsType(shopSpu.getNetSchoolGoodsType());
        return model;
    }

}
