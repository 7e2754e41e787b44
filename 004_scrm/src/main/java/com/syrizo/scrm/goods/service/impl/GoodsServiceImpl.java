/*
 * Manages goods, each a product (spu) with priced variants (sku), for the logged-in user: create,
 * edit, soft delete, delist, detail and list, plus lookups of exam types, course formats and live
 * platforms. Each write goes to the database through the mappers first and then to the search
 * index through GoodsEsService, so the index mirrors each product's title, lowest price and
 * status. The full create or update request is stored as JSON in spuBody and skuBody, and the
 * detail and list views rebuild most fields from that JSON. Edits are pushed to live rooms still
 * bound to the product, and deletion is refused while such a binding exists. The configured main
 * business sees every business's goods except the excluded ones.
 */
package com.syrizo.scrm.goods.service.impl;

import cn.mirevo.customer.center.service.YongYouService;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.dto.IdDto;
import com.syrizo.scrm.common.enums.GoodsOrderSource;
import com.syrizo.scrm.common.enums.NetSchoolGoodsTypeEnum;
import com.syrizo.scrm.common.enums.YnEnum;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.coupon.service.impl.HandleBjyApiService;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.meeting.dto.MeetingGoodsRelDto;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.MeetingGoodsRel;
import com.syrizo.scrm.dal.meeting.mapper.MeetingGoodsRelMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingMapper;
import com.syrizo.scrm.dal.shop.dto.GoodsListQueryParam;
import com.syrizo.scrm.dal.shop.dto.SpuProductIdReq;
import com.syrizo.scrm.dal.shop.entity.ShopSku;
import com.syrizo.scrm.dal.shop.entity.ShopSpu;
import com.syrizo.scrm.dal.shop.mapper.ShopSkuMapper;
import com.syrizo.scrm.dal.shop.mapper.ShopSpuMapper;
import com.syrizo.scrm.shop.dto.spu.dto.SkuItemDto;
import com.syrizo.scrm.goods.enums.GoodsSkuStatus;
import com.syrizo.scrm.goods.enums.GoodsSpuStatus;
import com.syrizo.scrm.goods.model.ProductEsModel;
import com.syrizo.scrm.goods.req.DetailByMeetingReq;
import com.syrizo.scrm.goods.req.SpuCreateReq;
import com.syrizo.scrm.goods.req.SpuDetailReq;
import com.syrizo.scrm.goods.req.SpuListQueryParam;
import com.syrizo.scrm.goods.req.SpuUpdateReq;
import com.syrizo.scrm.goods.resp.SpuDetailResp;
import com.syrizo.scrm.goods.resp.SpuListItem;
import com.syrizo.scrm.goods.resp.SpuStatusStatisticResp;
import com.syrizo.scrm.goods.service.GoodsEsService;
import com.syrizo.scrm.goods.service.GoodsService;
import com.syrizo.scrm.order.service.GoodsOrderEsService;
import com.syrizo.scrm.system.dto.request.ExamTypeReq;
import com.syrizo.scrm.system.dto.response.ExamTypeDto;
import com.syrizo.scrm.system.dto.response.SchoolInfo;
import com.syrizo.scrm.system.dto.response.SchoolListRespDto;
import com.syrizo.scrm.system.dto.response.SchoolRegionDto;
import com.syrizo.scrm.system.service.ScrmNetSchoolService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
public class GoodsServiceImpl implements GoodsService {
    /**
     * nextId supplies the productId and skuId values, and getNum supplies the num column and any
     * generated outProductId or outSkuId.
     */
    @Resource
    private IdGen idGen;
    @Resource
    private ShopSpuMapper shopSpuMapper;

    @Resource
    private ShopSkuMapper skuMapper;

    @Resource
    private MeetingMapper meetingMapper;

    @Resource
    private GoodsEsService goodsEsService;

    @Resource
    private GoodsOrderEsService goodsOrderEsService;
    @Resource
    private MeetingGoodsRelMapper meetingGoodsRelMapper;

    @Resource
    private ScrmNetSchoolService scrmNetSchoolService;

    @Resource
    private BusinessCustomerMapper businessCustomerMapper;

    @Resource
    private YongYouService yongYouService;
    /**
     * Business id of the main account; create reassigns its goods to a regional business, and
     * queryList lets it see all businesses.
     */
    @Value("${main.biz.id}")
    private Long mainBizId;
    /**
     * Businesses hidden from the main account's unfiltered list; they are passed as excludeBizIds
     * only when the caller is the main business.
     */
    @Value("${exclude.biz.ids}")
    private List<Long> excludeBizIds;

    /**
     * Comma-separated list from configuration; getCourseFormat splits it on commas and returns
     * each piece as an option.
     */
    @Value("${course.formats}")
    private String courseFormatsConfig;

    /**
     * Comma-separated list from configuration; getLivePlatform splits it the same way as the
     * course formats.
     */
    @Value("${live.platforms}")
    private String livebackPlatformsConfig;

    /**
     * Sku sources whose prices count when updateMeetingGoods picks the cheapest sku to show in a
     * live room; skus with a null source or any other source are ignored.
     */
    private static final Set<Integer> MEETING_GOODS_SOURCES = Sets.newHashSet(GoodsOrderSource.MEETING_COMMERCE.getSource(), GoodsOrderSource.NET_SCHOOL.getSource());

    @Resource
    private HandleBjyApiService handleBjyApiService;

    /**
     * Runs in one transaction in this order: fill missing outside ids, resolve the owning
     * business, insert the spu, insert its skus, then index the product. An index failure throws,
     * and rollbackFor = Exception.class rolls the database inserts back with it.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void create(SpuCreateReq req) {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(currentUserInfo != null, "用户未登录");
        Long bizId = currentUserInfo.getBizId();
        Long operatorId = currentUserInfo.getId();
        log.info("create spu with req={}", req);
        // Validation runs before any id is generated, so a rejected request consumes no ids and
        // writes nothing.
        req.validate();
        // Must run before insertSpuDb, so the generated outProductId and outSkuIds are part of the
        // JSON saved as spuBody and are copied onto the spu.
        checkAndSetOutProductIdSkuId(req);
        // A request with no source is treated as meeting commerce; the spu and all of its new skus
        // get this same source.
        if(req.getSource() == null){
            req.setSource(GoodsOrderSource.MEETING_COMMERCE.getSource());
        }
        //如果是主账号 则根据学校所在区域设置商品归属的bizId
        if(mainBizId.equals(bizId)){
            // Only the first region returned is used. If there is no region, or the region has no
            // business mapped to it, bizId stays the main business id.
            List<SchoolRegionDto> schoolRegionDtos = scrmNetSchoolService.getSchoolRegionBySchoolIds(Collections.singletonList(req.getNetSchoolId()), bizId);
            if(CollectionUtils.isEmpty(schoolRegionDtos)){
                log.info("根据校区id:{}未查询到区域信息", req.getNetSchoolId());
            }else{
                Long regionId = schoolRegionDtos.get(0).getId();
                Long regionBizId = businessCustomerMapper.queryBizIdByRegionId(regionId);
                if(Objects.nonNull(regionBizId)){
                    bizId = regionBizId;
                }
            }
        }
        // The spu row is inserted before the skus because each sku row needs the productId
        // generated inside insertSpuDb.
        ShopSpu shopSpu = insertSpuDb(req, bizId, operatorId);
        // The returned value is the lowest sale price among the newly inserted skus, and it
        // becomes the indexed price; it is null when every sku already had a skuId.
        Long minPrice = batchInsertSkuDb(
                shopSpu.getProductId(),
                req.getOutProductId(),
                req.getSkus(),
                bizId,
                operatorId,
                req.getSource());

        // Title and subtitle come from the request, because insertSpuDb stores them only inside
        // spuBody and not on the ShopSpu fields.
        ProductEsModel model = shopSpuToEsModel(shopSpu, minPrice, req.getTitle(), req.getSubTitle());
        // The ES write is the last step, so an IOException here arrives after the database inserts
        // and is turned into a BusinessException, which rolls them back.
        try {
            goodsEsService.writeProduct(model);
        } catch (IOException e) {
            log.error("create spu error", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "网络异常，请稍后再试");
        }

        log.info("create spu finish");
    }

    /**
     * Copies the spu columns into the search-index model. The price, title and subtitle are passed
     * in separately, and the category levels are cleared.
     */
    private ProductEsModel shopSpuToEsModel(ShopSpu shopSpu, Long minPrice, String title, String subTitle) {
        ProductEsModel model = new ProductEsModel();
        model.setAppId("-1");
        model.setProductId(shopSpu.getProductId());
        model.setOutProductId(shopSpu.getOutProductId());
        model.setTitle(title);
        model.setSubTitle(subTitle);
        model.setPrice(minPrice);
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

        model.setIsNetSchoolGoods(shopSpu.getIsNetSchoolGoods());
        model.setNetSchoolId(shopSpu.getNetSchoolId());
        model.setNetSchoolGoodsType(shopSpu.getNetSchoolGoodsType());

        model.setRealServicePeriod(shopSpu.getRealServicePeriod());
        model.setFreeServicePeriod(shopSpu.getFreeServicePeriod());

        model.setExamType(shopSpu.getExamType());
        model.setSpecificExam(shopSpu.getSpecificExam());

        // Comma-joined columns become lists, e.g. "video,live" gives ["video","live"]; a blank
        // column leaves the model field unset instead of setting an empty list.
        if (StringUtils.isNotBlank(shopSpu.getCourseFormat())) {
            model.setCourseFormat(Arrays.asList(shopSpu.getCourseFormat().split(",")));
        }

        if (StringUtils.isNotBlank(shopSpu.getLivePlatform())) {
            model.setLivePlatform(Arrays.asList(shopSpu.getLivePlatform().split(",")));
        }

        return model;
    }

    /**
     * Builds and batch-inserts only the skus that have no skuId yet, and returns their lowest sale
     * price. Update reuses this method to add the new skus of an edit.
     */
    private Long batchInsertSkuDb(String productId,
                                  String outProductId,
                                  List<SkuItemDto> skus,
                                  Long bizId,
                                  Long operatorId, Integer source) {
        Long minPrice = null;
        Date now = new Date();
        List<ShopSku> addSkus = new ArrayList<>();
        for (SkuItemDto skuItemDto : skus) {
            // 已有skuId的sku不再新增
            if (StringUtils.isNotBlank(skuItemDto.getSkuId())) {
                continue;
            }
            ShopSku sku = buildShopSku(productId, outProductId, now, skuItemDto, bizId, operatorId, source);
            // Tracks the lowest price as it goes. Example: skus priced 300, 200, and 100 with an
            // existing skuId give 200, because the third sku is skipped above.
            if (minPrice == null || sku.getSalePrice() < minPrice) {
                minPrice = sku.getSalePrice();
            }
            addSkus.add(sku);
        }
        // An empty batch is never sent to the mapper, for example when every sku already existed.
        if (CollectionUtils.isNotEmpty(addSkus)) {
            skuMapper.batchInsert(addSkus);
        }
        return minPrice;
    }

    /**
     * New skus always start listed. The whole request item is kept as JSON in skuBody, and the
     * detail view later parses it back.
     */
    private ShopSku buildShopSku(String productId, String outProductId, Date now, SkuItemDto skuItemDto, Long bizId, Long operatorId, Integer source) {
        ShopSku shopSku = new ShopSku();
        shopSku.setStatus(GoodsSkuStatus.LISTING.getStatus());
        shopSku.setProductId(productId);
        shopSku.setOutProductId(outProductId);
        // The skuId is always generated here; any skuId on the request item is never copied,
        // because items with one are skipped before this call.
        shopSku.setSkuId(String.valueOf(idGen.nextId()));
        shopSku.setOutSkuId(skuItemDto.getOutSkuId());
        shopSku.setSkuBody(JSON.toJSONString(skuItemDto));
        shopSku.setAppId("-1");
        shopSku.setCreateTime(now);
        shopSku.setCreateBy(operatorId);
        // A null market price is stored as 0. entityConvertToDto later treats 0 as missing and
        // shows the sale price instead.
        shopSku.setMarketPrice(skuItemDto.getMarketPrice() != null ? skuItemDto.getMarketPrice().longValue() : 0L);
        shopSku.setSalePrice(skuItemDto.getSalePrice());
        shopSku.setStockNum(skuItemDto.getStockNum());
        shopSku.setNum(idGen.getNum());
        shopSku.setBizId(bizId);
        shopSku.setSource(source);
        return shopSku;
    }

    /**
     * Generates the productId, registers the product with YongYouService under the title and that
     * id, and inserts a spu that starts listed and not deleted.
     */
    private ShopSpu insertSpuDb(SpuCreateReq req, Long bizId, Long operatorId) {
        String productId = String.valueOf(idGen.nextId());
        // The returned id is stored on the spu as yyProductId. The call happens before the
        // database insert.
        Long yyProductId = yongYouService.productIdempotentSave(req.getTitle(), productId);
        Date now = new Date();
        ShopSpu item = new ShopSpu();
        item.setYyProductId(yyProductId);
        item.setNum(idGen.getNum());
        item.setAppId("-1");
        item.setProductId(productId);
        item.setOutProductId(req.getOutProductId());//自定义商品编号
        // Serialises the request after checkAndSetOutProductIdSkuId has run, so the stored body
        // includes the generated outside ids.
        item.setSpuBody(JSON.toJSONString(req));
        item.setCreateBy(operatorId);
        item.setCreateTime(now);
        item.setUpdateTime(now);
        item.setIsDeleted(0);
        item.setStatus(GoodsSpuStatus.LISTING.getStatus());//新建商品默认上架
        item.setEditStatus(-1);
        item.setBizId(bizId);
        item.setSource(req.getSource());
        item.setIsNetSchoolGoods(0);
        item.setNetSchoolId(req.getNetSchoolId());
        item.setNetSchoolGoodsType(0);

        item.setRealServicePeriod(req.getRealServicePeriod());
        item.setFreeServicePeriod(req.getFreeServicePeriod());

        item.setExamType(req.getExamType());
        item.setSpecificExam(req.getSpecificExam());
        // Lists are stored as comma-joined strings, e.g. ["video","live"] becomes "video,live";
        // shopSpuToEsModel and buildSpuDetailResp split them back.
        item.setCourseFormat(String.join(",", req.getCourseFormat()));
        item.setLivePlatform(String.join(",", req.getLivePlatform()));
        shopSpuMapper.insert(item);
        return item;
    }

    /**
     * Fills a blank outProductId with a generated number. Each sku with a blank outSkuId gets a
     * generated one and the product's outProductId; skus that already have an outSkuId keep their
     * own values.
     */
    private void checkAndSetOutProductIdSkuId(SpuCreateReq req) {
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
     * Syncs the stored skus with the request by skuId, rewrites the spu fields and spuBody, pushes
     * the change to bound live rooms, then re-indexes the product with its new lowest listed
     * price.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void update(SpuUpdateReq req) {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(currentUserInfo != null, "用户未登录");
        log.info("update spu with req={}", req);
        req.validate();
        // 查询数据库中是否存在
        ShopSpu existSpu = new ShopSpu();
        // The lookup is by both productId and source, so a request carrying a different source
        // finds no product and fails the check below.
        existSpu.setProductId(req.getProductId());
        existSpu.setSource(req.getSource());
        ShopSpu shopSpu = shopSpuMapper.selectOne(existSpu);
        Preconditions.checkArgument(shopSpu != null, "商品不存在");
        //前端传回来的skuId
        Set<String> reqSkuIds = req.getSkus().stream().map(SkuItemDto::getSkuId)
                .filter(StringUtils::isNotBlank).collect(Collectors.toSet());
        // reqSkuIds holds only the non-blank skuIds; items with a blank skuId are new skus and are
        // inserted by batchInsertSkuDb instead.
        log.info("update goods,reqSkuIds:{}", reqSkuIds);

        ShopSku existSkus = new ShopSku();
        existSkus.setProductId(shopSpu.getProductId());
        existSkus.setSource(shopSpu.getSource());
        List<ShopSku> shopSkus = skuMapper.select(existSkus);
        // Example: stored skus A, B, C and request skus A, C plus one without an id give delSkuIds
        // {B}, a new inserted sku, and updateSkuIds {A, C}.
        Set<String> delSkuIds = shopSkus.stream().map(ShopSku::getSkuId)
                .filter(skuId -> ! reqSkuIds.contains(skuId)).collect(Collectors.toSet());
        log.info("update goods,delSkuIds:{}", delSkuIds);
        //现在有的所有skuId中，不在reqSkuIds里边的skuId，直接删了
        if (CollectionUtils.isNotEmpty(delSkuIds)) {
            skuMapper.deleteByStringSkuIds(shopSpu.getProductId(), delSkuIds);
        }
        // The returned minimum is not used here; the indexed price is read from the database after
        // all sku changes are applied.
        batchInsertSkuDb(shopSpu.getProductId(), shopSpu.getOutProductId(),
                req.getSkus(), shopSpu.getBizId(), currentUserInfo.getId(), req.getSource());

        // Computed from the skus loaded before the deletion and insertion, so the newly inserted
        // skus are never part of this set.
        Set<String> updateSkuIds = shopSkus.stream().map(ShopSku::getSkuId)
                .filter(reqSkuIds::contains).collect(Collectors.toSet());
        log.info("update goods,updateSkuIds:{}", updateSkuIds);

        if (CollectionUtils.isNotEmpty(updateSkuIds)) {
            //更新数据库中现存的sku
            updateSku(updateSkuIds, req, currentUserInfo);
        }
        // These edits go to the in-memory spu that updateSpu copies from and that is later
        // indexed; the netSchoolId is kept when the request omits it.
        shopSpu.setUpdateTime(new Date());
        shopSpu.setUpdateBy(currentUserInfo.getId());
        //处理编辑商品
        if (req.getNetSchoolId() != null) {
            shopSpu.setNetSchoolId(req.getNetSchoolId());
        }
        shopSpu.setTitle(req.getTitle());
        shopSpu.setRealServicePeriod(req.getRealServicePeriod());
        shopSpu.setFreeServicePeriod(req.getFreeServicePeriod());

        shopSpu.setExamType(req.getExamType());
        shopSpu.setSpecificExam(req.getSpecificExam());
        shopSpu.setCourseFormat(String.join(",", req.getCourseFormat()));
        shopSpu.setLivePlatform(String.join(",", req.getLivePlatform()));

        //更新数据库spu商品
        ShopSpu updatedSpu = updateSpu(req, shopSpu, currentUserInfo);

        //如果是直播商品需要及时调百家云更新
        updateMeetingGoods(shopSpu.getProductId(), updatedSpu);


        // 新的skus中最低的价格
        Long minPrice = skuMapper.queryMinPrice(shopSpu.getBizId(), GoodsSkuStatus.LISTING.getStatus(), shopSpu.getProductId());
        // 更新es数据
        ProductEsModel model = shopSpuToEsModel(shopSpu, minPrice, req.getTitle(), req.getSubTitle());
        // The price comes from queryMinPrice over listed skus, so it reflects the deletions,
        // insertions and updates above rather than the request alone.
        goodsEsService.updateProduct(model);
    }

    /**
     * For each live room still bound to the product (not closed), sends the product's name, first
     * image, detail link and cheapest price to the room through handleEditBjyGoodsRoom.
     */
    @Override
    public void updateMeetingGoods(String productId, ShopSpu shopSpu){
        // Passing null as the meeting id makes the query match every non-closed meeting of this
        // business that includes the product.
        List<MeetingGoodsRel> meetingGoodsRels = meetingGoodsRelMapper.selNotCloseMeetingByMeetingIdAndProductIds(shopSpu.getBizId(),
                null, Lists.newArrayList(productId));
        if(CollectionUtils.isEmpty(meetingGoodsRels)){
            return;
        }
        // Collected only for logging.
        List<Long> collect = meetingGoodsRels.stream().map(MeetingGoodsRel::getMeetingId).collect(Collectors.toList());
        log.info("商品编辑页，编辑商品需要同步到直播间的直播主题有:productIds:{},meetingIds:{}", productId, JSON.toJSONString(collect));

        // Looked up once for the business and attached to every room update.
        String corpId = businessCustomerMapper.getCorpIdById(shopSpu.getBizId());
        for (MeetingGoodsRel meetingGoodsRel : meetingGoodsRels) {
            //1、查询数据库中对应价格最低的sku
            List<ShopSku> shopSkus = skuMapper.queryByStringProductId(productId);
            // Keeps meeting-commerce and net-school skus only and sorts them by sale price
            // ascending, so the first one is the cheapest, e.g. 990 before 1990.
            List<ShopSku> sortedShopSkus = shopSkus.stream().filter(item -> Objects.nonNull(item.getSource()) && MEETING_GOODS_SOURCES.contains(item.getSource()))
                    .sorted(Comparator.comparing(ShopSku::getSalePrice))
                    .collect(Collectors.toList());
            // With no matching sku an empty ShopSku is used, so the room gets null prices instead
            // of an exception.
            ShopSku shopSku = org.apache.commons.collections.CollectionUtils.isNotEmpty(sortedShopSkus) ? sortedShopSkus.get(0) : new ShopSku();
            //2、调用百家云更新直播间商品信息
            MeetingGoodsRelDto meetingGoodsRelDto = entityConvertToDto(shopSpu, shopSku, meetingGoodsRel);
            meetingGoodsRelDto.setCorpId(corpId);
            // The call happens inside the caller's transaction, so a failure thrown here also
            // rolls back an update.
            handleBjyApiService.handleEditBjyGoodsRoom(meetingGoodsRelDto);
        }
    }

    /**
     * Asks the school service for exam types of the current business with examType set to zero,
     * while getSpecificExams passes the chosen exam type id instead.
     */
    @Override
    public List<ExamTypeDto> getExamTypes() {
        ExamTypeReq req = new ExamTypeReq();
        req.setBizId(LoginUtils.getCurrentUserBizId());
        req.setExamType(NumberUtils.LONG_ZERO);
        return scrmNetSchoolService.getExamTypeList(req);
    }

    /**
     * Same query as getExamTypes, but with the caller's id as examType.
     */
    @Override
    public List<ExamTypeDto> getSpecificExams(IdDto req) {
        ExamTypeReq examTypeReq = new ExamTypeReq();
        examTypeReq.setBizId(LoginUtils.getCurrentUserBizId());
        examTypeReq.setExamType(req.getId());
        return scrmNetSchoolService.getExamTypeList(examTypeReq);
    }

    /**
     * Returns an empty list when the setting is blank. Otherwise it returns one entry per
     * comma-separated piece, e.g. "video,live" gives ["video","live"]. The list is fixed-size, so
     * callers can't add to it.
     */
    @Override
    public List<String> getCourseFormat() {
        if (StringUtils.isBlank(courseFormatsConfig)) {
            return Collections.emptyList();
        }
        return Arrays.asList(courseFormatsConfig.split(","));
    }

    @Override
    public List<String> getLivePlatform() {
        if (StringUtils.isBlank(livebackPlatformsConfig)) {
            return Collections.emptyList();
        }
        return Arrays.asList(livebackPlatformsConfig.split(","));
    }

    /**
     * Sends every exam type and specific exam id of the given spus to the school service in one
     * call, and maps each id to its name for display.
     */
    private Map<Long, String> buildExamTypeIdToNameMap(List<ShopSpu> shopSpus, CurrentUserInfo currentUserInfo) {
        List<Long> examTypeIds = Lists.newArrayList();
        for (ShopSpu shopSpu : shopSpus) {
            if (Objects.nonNull(shopSpu.getExamType())) {
                examTypeIds.add(shopSpu.getExamType());
            }
            if (Objects.nonNull(shopSpu.getSpecificExam())) {
                examTypeIds.add(shopSpu.getSpecificExam());
            }
        }
        // Returns early when no spu has either id, so the school service is never called with an
        // empty list.
        if (CollectionUtils.isEmpty(examTypeIds)) {
            return Collections.emptyMap();
        }
        List<ExamTypeDto> examTypes = scrmNetSchoolService.getExamTypeByIds(currentUserInfo.getBizId(), examTypeIds);
        // If the service returns the same id twice, the names are joined, e.g. "Math" and "Math
        // II" become "Math,Math II" instead of failing on a duplicate key.
        return examTypes.stream().collect(Collectors.toMap(ExamTypeDto::getId, ExamTypeDto::getExamTypeName,(value1, value2) -> value1 + "," + value2));
    }

    /**
     * Builds the room update from the spuBody JSON (title, subTitle, first headImg) plus the sku's
     * prices and the binding's meeting, room and goods ids.
     */
    public MeetingGoodsRelDto entityConvertToDto(ShopSpu shopSpu, ShopSku shopSku, MeetingGoodsRel meetingGoodsRel) {
        MeetingGoodsRelDto meetingGoodsRelDto = new MeetingGoodsRelDto();
        //1、 获取直播商品的主图、 标题、副标题
        String spuBody = shopSpu.getSpuBody();
        // Reads fields by name from the stored request JSON, so it works for bodies saved by
        // either create or update.
        JSONObject jsonObject = JSON.parseObject(spuBody);
        String subTitle = jsonObject.getString("subTitle");
        String title = jsonObject.getString("title");
        JSONArray headImgs = jsonObject.getJSONArray("headImg");
        // An empty or missing headImg array gives an empty image URL.
        String goodsUrl = org.apache.commons.collections.CollectionUtils.isNotEmpty(headImgs) ? (String) headImgs.get(0) : "";

        //2、 构建meetingGoodsDto对象用于调用百家云接口更新直播间商品信息
        if(Objects.isNull(shopSku.getMarketPrice()) || shopSku.getMarketPrice() == 0){
            // A missing or zero market price falls back to the sale price, e.g. market 0 and sale
            // 1990 give an original price of 1990. This changes the passed ShopSku itself.
            shopSku.setMarketPrice(shopSku.getSalePrice());
        }
        meetingGoodsRelDto.setGoodsDiscountPrice(shopSku.getSalePrice());
        meetingGoodsRelDto.setGoodsOriginPrice(shopSku.getMarketPrice());

        meetingGoodsRelDto.setGoodsDes(subTitle);
        meetingGoodsRelDto.setGoodsName(title);
        meetingGoodsRelDto.setMeetingId(meetingGoodsRel.getMeetingId());
        meetingGoodsRelDto.setRoomId(meetingGoodsRel.getRoomId());

        meetingGoodsRelDto.setGoodsUrl(goodsUrl);
        meetingGoodsRelDto.setGoodsDetailUrl(meetingGoodsRel.getGoodsDetailUrl());
        meetingGoodsRelDto.setGoodsSource(shopSpu.getSource());
        meetingGoodsRelDto.setBizId(shopSpu.getBizId());
        meetingGoodsRelDto.setGoodsProductId(shopSpu.getProductId());
        meetingGoodsRelDto.setBjyGoodsId(meetingGoodsRel.getBjyGoodsId());
        return meetingGoodsRelDto;
    }

    /**
     * Copies the edited fields onto a fresh ShopSpu and saves it through batchUpdate. The request
     * itself becomes the new spuBody, so list and detail views read the edited title and images
     * from it.
     */
    private ShopSpu updateSpu(SpuUpdateReq req, ShopSpu shopSpu, CurrentUserInfo userInfo) {
        ShopSpu update = new ShopSpu();
        update.setTitle(shopSpu.getTitle());
        update.setProductId(shopSpu.getProductId());
        update.setSpuBody(JSON.toJSONString(req));
        update.setUpdateBy(userInfo.getId());
        update.setStatus(shopSpu.getStatus());
        update.setEditStatus(shopSpu.getEditStatus());
        update.setUpdateBy(shopSpu.getUpdateBy());
        update.setUpdateTime(shopSpu.getUpdateTime());
        update.setBizId(shopSpu.getBizId());
        update.setNetSchoolId(shopSpu.getNetSchoolId());
        update.setRealServicePeriod(shopSpu.getRealServicePeriod());
        update.setFreeServicePeriod(shopSpu.getFreeServicePeriod());
        update.setExamType(shopSpu.getExamType());
        update.setSpecificExam(shopSpu.getSpecificExam());
        update.setCourseFormat(shopSpu.getCourseFormat());
        update.setLivePlatform(shopSpu.getLivePlatform());
        // Returns the copy so updateMeetingGoods reads the new spuBody, not the body loaded before
        // the edit.
        shopSpuMapper.batchUpdate(Collections.singletonList(update));
        return update;
    }

    /**
     * Overwrites body, prices, stock and status of each existing sku the request still lists.
     * Every updated sku is set back to listed.
     */
    private void updateSku(Set<String> updateSkuIds, SpuUpdateReq req, CurrentUserInfo userInfo) {
        List<SkuItemDto> skus = req.getSkus();
        // Only items with a skuId can match a stored sku. Two items with the same skuId would make
        // toMap throw.
        Map<String, SkuItemDto> skuItemDtoMap = skus.stream()
                .filter(x -> StringUtils.isNotBlank(x.getSkuId()))
                .collect(Collectors.toMap(SkuItemDto::getSkuId, Function.identity()));
        List<ShopSku> updateSkus = new ArrayList<>();
        for (String skuId : updateSkuIds) {
            SkuItemDto skuItemDto = skuItemDtoMap.get(skuId);
            // Skips ids that have no matching request item.
            if (skuItemDto == null) {
                continue;
            }
            ShopSku shopSku = new ShopSku();
            shopSku.setStatus(GoodsSkuStatus.LISTING.getStatus());
            shopSku.setSkuId(skuItemDto.getSkuId());
            shopSku.setSkuBody(JSON.toJSONString(skuItemDto));
            shopSku.setUpdateBy(userInfo.getId());
            // Same null-to-zero rule for market price as buildShopSku.
            shopSku.setMarketPrice(skuItemDto.getMarketPrice() != null ? skuItemDto.getMarketPrice().longValue() : 0L);
            shopSku.setSalePrice(skuItemDto.getSalePrice());
            shopSku.setStockNum(skuItemDto.getStockNum());
            updateSkus.add(shopSku);
        }
        if (CollectionUtils.isNotEmpty(updateSkus)) {
            skuMapper.batchUpdate(updateSkus);
        }
    }



    /**
     * Refuses while any non-closed live room of the current business is bound to the product, then
     * soft-deletes the spu, deletes its skus by productId, and removes it from the index.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void del(SpuProductIdReq req) {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(currentUserInfo != null, "用户未登录");
        log.info("del spu with req={}", req);
        req.validate();
        // The error message lists the bound rooms' titles in brackets, e.g. 【Room A,Room B】, so
        // the user knows which bindings to remove first.
        List<MeetingGoodsRel> meetingGoodsRels = meetingGoodsRelMapper.selNotCloseMeetingByMeetingIdAndProductIds(LoginUtils.getCurrentUserBizId(),
                null, Lists.newArrayList(req.getProductId()));
        if(CollectionUtils.isNotEmpty(meetingGoodsRels)){
            List<String> meetings = meetingGoodsRels.stream().map(MeetingGoodsRel::getMeetingTitle).collect(Collectors.toList());
            String meetingTitles = String.join(",", meetings);
            meetingTitles = "【" + meetingTitles + "】";
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前直播间已绑定" + meetingTitles + "; 请到直播间移除绑定,再删除");
        }
        ShopSpu item = shopSpuMapper.queryByProductIdReq(req);
        Preconditions.checkArgument(item != null, "商品不存在");
        // Replaces the ids on the request with the stored ones, so the sku deletion below uses the
        // product's real productId.
        req.setProductId(item.getProductId());
        req.setOutProductId(item.getOutProductId());
        deleteSpuDb(currentUserInfo, item);
        // Runs after the spu update in the same transaction, so an exception thrown here rolls
        // back the spu change too.
        skuMapper.deleteByProductId(req.getProductId());
        goodsEsService.delProduct(item.getProductId(), item.getBizId());
    }

    /**
     * Marks the spu deleted with isDeleted = 1 and LOGIC_DELETED status and records who did it.
     * updateByPrimaryKeySelective writes only the non-null fields.
     */
    private void deleteSpuDb(CurrentUserInfo currentUserInfo, ShopSpu item) {
        item.setUpdateBy(currentUserInfo.getId());
        item.setUpdateTime(new Date());
        item.setIsDeleted(1);
        item.setStatus(GoodsSpuStatus.LOGIC_DELETED.getStatus());
        shopSpuMapper.updateByPrimaryKeySelective(item);
    }

    /**
     * Sets the spu to self-delisted, saves the whole row, then updates only the status in the
     * index.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deListing(SpuProductIdReq req) {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(currentUserInfo != null, "用户未登录");
        log.info("deListing spu with req={}", req);
        req.validate();
        ShopSpu shopSpu = shopSpuMapper.queryByProductIdReq(req);
        Preconditions.checkArgument(shopSpu != null, "商品不存在");
        shopSpu.setStatus(GoodsSpuStatus.SELF_DELISTING.getStatus());
        shopSpu.setUpdateBy(currentUserInfo.getId());
        shopSpu.setUpdateTime(new Date());
        // updateByPrimaryKey writes every column of the loaded row, not only the changed status
        // and audit fields.
        shopSpuMapper.updateByPrimaryKey(shopSpu);
        goodsEsService.updateProductStatus(shopSpu.getProductId(), shopSpu.getBizId(), shopSpu.getStatus());
    }

    /**
     * Detail lookup for a product shown in a live room. Requires the room to exist and the product
     * to be bound to it with status YES before loading the spu and skus.
     */
    @Override
    public SpuDetailResp detailByMeeting(DetailByMeetingReq req) {
        log.info("detailByRoom spu with req={}", req);
        // 校验入参
        req.validate();
        // 校验直播是否存在
        List<Meeting> meetings = meetingMapper.selectByRoomIdUseMeeting(req.getRoomId());
        // Only the first meeting for the room is used, and its business scopes the binding check.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(meetings), "直播不存在");
        //校验直播是否用有该商品
        MeetingGoodsRel select = new MeetingGoodsRel();
        select.setBizId(meetings.get(0).getBizId());
        select.setGoodsProductId(String.valueOf(req.getProductId()));
        select.setRoomId(req.getRoomId());
        select.setStatus(YnEnum.YES.getValue());
        // The binding filter is bizId, productId, roomId and YES status together; a product
        // removed from the room fails here even if the product itself still exists.
        MeetingGoodsRel meetingGoodsRel = meetingGoodsRelMapper.selectOne(select);
        Preconditions.checkArgument(meetingGoodsRel != null, "商品不存在");

        String productId = req.getProductId().toString();
        ShopSpu shopSpu = shopSpuMapper.queryByProductId(productId);
        Preconditions.checkArgument(shopSpu != null, "商品不存在");

        // A product with no sku rows is reported as not existing.
        List<ShopSku> shopSkus = skuMapper.queryByStringProductId(shopSpu.getProductId());
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(shopSkus), "商品不存在");

        return buildSpuDetailResp(shopSpu, shopSkus);
    }

    /**
     * Starts from the stored request JSON and overlays the row columns: status and ids, sale
     * count, school name, per-sku ids, service periods, exam names, and the split format and
     * platform lists.
     */
    private SpuDetailResp buildSpuDetailResp(ShopSpu shopSpu, List<ShopSku> shopSkus) {
        // Bodies saved by update are parsed with this same class, so field names shared by the two
        // requests must stay compatible.
        SpuCreateReq spuCreateReq = JSON.parseObject(shopSpu.getSpuBody(), SpuCreateReq.class);
        SpuDetailResp resp = new SpuDetailResp();

        resp.setSpuStatus(shopSpu.getStatus());
        resp.setOutProductId(shopSpu.getOutProductId());
        resp.setProductId(shopSpu.getProductId());
        resp.setTitle(spuCreateReq.getTitle());
        resp.setSubTitle(spuCreateReq.getSubTitle());
        resp.setHeadImg(spuCreateReq.getHeadImg());
        resp.setDescInfo(spuCreateReq.getDescInfo());
        resp.setAttrs(spuCreateReq.getAttrs());
        resp.setModel(spuCreateReq.getModel());
        resp.setSource(shopSpu.getSource());
        // A missing product type defaults to 1.
        resp.setProductType(spuCreateReq.getProductType() == null ? 1 : spuCreateReq.getProductType());
        resp.setSkus(spuCreateReq.getSkus());
        resp.setCouponcodeInfo(spuCreateReq.getCouponcodeInfo());
        resp.setNeedAddress(spuCreateReq.getNeedAddress());

        // 销量 = 实际订单数 + 初始销量
        resp.setInitSaleCount(spuCreateReq.getInitSaleCount());
        Long realSaleCount = goodsOrderEsService.selectCountByProductId(Long.parseLong(shopSpu.getProductId()));
        // Example: 12 orders in the order index plus an initial sale count of 100 gives a sale
        // count of 112.
        resp.setSaleCount(realSaleCount + spuCreateReq.getInitSaleCount());

        String netSchoolName = "";
        // The school name stays an empty string when there is no school id or the school service
        // returns no data.
        if (shopSpu.getNetSchoolId() != null) {
            SchoolListRespDto schoolListRespDto = scrmNetSchoolService.schoolSimpleInfo(shopSpu.getBizId(), Sets.newHashSet(shopSpu.getNetSchoolId()));
            if (schoolListRespDto != null && CollectionUtils.isNotEmpty(schoolListRespDto.getData())) {
                netSchoolName = schoolListRespDto.getData().get(0).getOrgName();
            }
        }

        // The skus taken from spuBody above are replaced by skus built from the current sku rows,
        // so deleted skus don't reappear.
        if (shopSkus != null) {
            List<SkuItemDto> skus = new ArrayList<>();
            for (ShopSku shopSku : shopSkus) {
                SkuItemDto skuItemDto = JSON.parseObject(shopSku.getSkuBody(), SkuItemDto.class);
                skuItemDto.setProductId(shopSpu.getProductId());
                skuItemDto.setSkuId(shopSku.getSkuId());
                // Only net-school skus take their prices from the row; the others keep the prices
                // stored in skuBody.
                if (GoodsOrderSource.NET_SCHOOL.getSource() == shopSku.getSource()) {
                    skuItemDto.setMarketPrice(shopSku.getMarketPrice());
                    skuItemDto.setSalePrice(shopSku.getSalePrice());
                }
                skuItemDto.setNetSchoolId(shopSpu.getNetSchoolId());
                skuItemDto.setNetSchoolName(netSchoolName);
                skus.add(skuItemDto);
            }
            resp.setSkus(skus);
        }

        resp.setNetSchoolId(shopSpu.getNetSchoolId());
        resp.setNetSchoolName(netSchoolName);

        resp.setRealServicePeriod(shopSpu.getRealServicePeriod());
        resp.setFreeServicePeriod(shopSpu.getFreeServicePeriod());

        resp.setExamType(shopSpu.getExamType());
        resp.setSpecificExam(shopSpu.getSpecificExam());
        // Exam type names are looked up under the logged-in user's business, not the product's
        // business.
        Map<Long, String> examTypeIdToNameMap = buildExamTypeIdToNameMap(Lists.newArrayList(shopSpu), LoginUtils.getCurrentUser());
        resp.setExamTypeName(examTypeIdToNameMap.get(shopSpu.getExamType()));
        resp.setSpecificExamName(examTypeIdToNameMap.get(shopSpu.getSpecificExam()));
        // A blank column gives an empty, modifiable list instead of null.
        List<String> courseFormatList = StringUtils.isNotBlank(shopSpu.getCourseFormat()) ? Arrays.asList(shopSpu.getCourseFormat().split(",")) : new ArrayList<>();
        resp.setCourseFormat(courseFormatList);
        List<String> livePlatformList = StringUtils.isNotBlank(shopSpu.getLivePlatform()) ? Arrays.asList(shopSpu.getLivePlatform().split(",")) : new ArrayList<>();
        resp.setLivePlatform(livePlatformList);
        return resp;
    }

    /**
     * Loads the spu by productId alone, then the skus, and fails as not existing when either is
     * missing.
     */
    @Override
    public SpuDetailResp detail(SpuDetailReq req) {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(currentUserInfo != null, "用户未登录");
        log.info("detail spu with req={}", req);
        req.validate();
        ShopSpu shopSpu = shopSpuMapper.queryByBizIdAndProductId(req.getProductId());
        Preconditions.checkArgument(shopSpu != null, "商品不存在");
        List<ShopSku> shopSkus = skuMapper.queryByStringProductId(shopSpu.getProductId());
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(shopSkus), "商品不存在");
        return buildSpuDetailResp(shopSpu, shopSkus);
    }

    /**
     * Finds one page of product ids, through the database when there are no text or price filters
     * and through the search index otherwise, then builds each row from the database spu and its
     * stored JSON.
     */
    @Override
    public List<SpuListItem> queryList(SpuListQueryParam param) {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(currentUserInfo != null, "用户未登录");
        log.info("queryList spu with param={}", param);
        param.validate();
        // The main business queries all businesses except excludeBizIds; any other business is
        // limited to its own goods.
        if (currentUserInfo.getBizId().equals(mainBizId)) {
            param.setBizId(null);
            param.setExcludeBizIds(excludeBizIds);
        } else {
            param.setBizId(currentUserInfo.getBizId());
        }


        List<String> selectProductIds;
        // No search text and no price bounds means a plain status and type filter, which the
        // database pages directly.
        if (StringUtils.isBlank(param.getProductCodeQuery()) && StringUtils.isBlank(param.getProductNameQuery()) && param.getMaxPrice() == null && param.getMinPrice() == null) {
            //1. select list
            GoodsListQueryParam queryParam = new GoodsListQueryParam();
            queryParam.setBizId(param.getBizId());
            queryParam.setExcludeBizIds(param.getExcludeBizIds());
            queryParam.setAppId("-1");
            queryParam.setSource(param.getSource());
            queryParam.setStatus(param.getRealStatus());
            queryParam.setGoodsType(param.getGoodsType());
            queryParam.setSignTypeId(param.getSignTypeId());
            queryParam.setPageDto(param.getPageDto());
            log.info("queryList spu from db, queryParam:{}", queryParam);
            selectProductIds = shopSpuMapper.queryProductIdsByStatusAndPage(queryParam);
            //2. select count
            int count = shopSpuMapper.countByStatusAndPage(queryParam);
            if (Objects.nonNull(param.getPageDto())) {
                param.getPageDto().setCount(count);
                param.getPageDto().setCurPageCount(selectProductIds.size());
            }
        } else {//有搜索条件时从es查询
            // The index returns this page's models and the total hit count, which fill pageDto.
            Pair<List<ProductEsModel>, Long> pair = goodsEsService.queryProductList(param, false);
            if (Objects.nonNull(param.getPageDto())) {
                param.getPageDto().setCount(pair.getRight().intValue());
                param.getPageDto().setCurPageCount(pair.getLeft().size());
            }
            List<ProductEsModel> goodsEsModels = pair.getLeft();
            selectProductIds = goodsEsModels.stream().map(ProductEsModel::getProductId).collect(Collectors.toList());
        }
        // When nothing matched and a name was given, the same search runs again with the name used
        // as a product code.
        if (CollectionUtils.isEmpty(selectProductIds)) { //商品名称也可以是编号
            if (StringUtils.isNotBlank(param.getProductNameQuery())) {
                SpuListQueryParam queryByProductId = new SpuListQueryParam();
                // The copy keeps every other filter and paging setting, so only the field that
                // gets the text changes.
                BeanUtils.copyProperties(param, queryByProductId);
                queryByProductId.setProductCodeQuery(param.getProductNameQuery()); //商品名称也可以是商品ID
                queryByProductId.setProductNameQuery(null);
                Pair<List<ProductEsModel>, Long> pair = goodsEsService.queryProductList(queryByProductId, false);
                List<ProductEsModel> goodsEsModels = pair.getLeft();
                selectProductIds = goodsEsModels.stream().map(ProductEsModel::getProductId).collect(Collectors.toList());
            }
            if (CollectionUtils.isEmpty(selectProductIds)) {
                log.error("通过商品编号没有查到商品信息");
                return Lists.newArrayList();
            }
        }
        // 从数据库获取spu信息
        List<ShopSpu> shopSpus = shopSpuMapper.queryByProductIds("-1", selectProductIds);
        // productIds are expected unique here; a duplicate would make toMap throw.
        Map<String, ShopSpu> spuId2Spu = shopSpus.stream().collect(Collectors.toMap(ShopSpu::getProductId, Function.identity()));
        // Resolved once for the whole page, so each row's names come from a single school-service
        // call.
        Map<Long, String> examTypeIdToNameMap = buildExamTypeIdToNameMap(shopSpus, currentUserInfo);

        Set<Long> schoolIds = Sets.newHashSet();
        Map<String, Long> productId2SchoolIdMap = Maps.newHashMap();
        Map<Long, String> schoolId2NameMap = null;
        // Collects each spu's school so all names can be fetched in one call; products without a
        // school are left out of productId2SchoolIdMap.
        for (ShopSpu shopSpu : shopSpus) {
            Long schoolId = shopSpu.getNetSchoolId();
            if (schoolId != null) {
                schoolIds.add(schoolId);
                productId2SchoolIdMap.put(shopSpu.getProductId(), schoolId);
            }
        }
        if (CollectionUtils.isNotEmpty(schoolIds)) {
            SchoolListRespDto schoolListRespDto = scrmNetSchoolService.schoolSimpleInfo(currentUserInfo.getBizId(), schoolIds);
            // Names are used only when the service flags isMoreSchool as 1; otherwise
            // schoolId2NameMap stays null and titles are not prefixed.
            if (schoolListRespDto != null && CollectionUtils.isNotEmpty(schoolListRespDto.getData())
                    && NumberUtils.INTEGER_ONE.equals(schoolListRespDto.getIsMoreSchool())) {
                // Ids are turned into long through int so they match the Long keys stored in
                // productId2SchoolIdMap.
                schoolId2NameMap = schoolListRespDto.getData().stream().collect(Collectors.toMap(schoolInfo -> (long) schoolInfo.getId().intValue(), SchoolInfo::getOrgName));
            }
        }
        List<SpuListItem> result = Lists.newArrayList();
        // Rows follow the order of selectProductIds, which is the database or index order; ids
        // with no spu row are skipped.
        for (String productId : selectProductIds) {
            ShopSpu spu = spuId2Spu.get(productId);
            if (Objects.isNull(spu)) {
                continue;
            }
            // Most display fields come from the stored request JSON, not from spu columns.
            SpuCreateReq spuCreateReq = JSON.parseObject(spu.getSpuBody(), SpuCreateReq.class);
            List<SkuItemDto> skus = spuCreateReq.getSkus();
            // The shown price is the lowest sale price among the skus in spuBody, e.g. skus at
            // 1990 and 990 show 990.
            SkuItemDto minPriceSkuItemDto = skus.stream().min(Comparator.comparing(SkuItemDto::getSalePrice)).get();
            SpuListItem item = new SpuListItem();
            item.setBizId(spu.getBizId());
            item.setDescInfo(spuCreateReq.getDescInfo());
            item.setProductId(productId);
            item.setAuditStatus(spu.getEditStatus());
            item.setEditStatus(spu.getStatus());
            item.setOutProductId(spu.getOutProductId());
            item.setHeadImg(spuCreateReq.getHeadImg());
            item.setTitle(spuCreateReq.getTitle());
            item.setSubTitle(spuCreateReq.getSubTitle());
            item.setPrice(minPriceSkuItemDto.getSalePrice());
            // Each row makes its own order-count query. Unlike the detail view, the sale count
            // here is the order count alone, without the initial count.
            Long orderCount = goodsOrderEsService.selectCountByProductId(Long.parseLong(productId));
            item.setOrderCount(orderCount);
            item.setSaleCount(orderCount);
            item.setUpdateTime(spu.getUpdateTime());
            item.setSource(spu.getSource());

            if (MapUtils.isNotEmpty(schoolId2NameMap) && productId2SchoolIdMap.containsKey(spu.getProductId())) {
                Long schoolId = productId2SchoolIdMap.get(spu.getProductId());
                String schoolName = schoolId2NameMap.get(schoolId);
                if (StringUtils.isNotBlank(schoolName)) {
                    // Example: school "North" and title "Math" give "【North】Math".
                    item.setTitle("【" + schoolName + "】" + item.getTitle());
                }
                item.setNetSchoolId(schoolId);
                item.setNetSchoolName(schoolName);
            }
            item.setNeedAddress(spuCreateReq.getNeedAddress());
            item.setSectionNum(spuCreateReq.getSectionNum());
            item.setSignTypeId(spu.getNetSchoolSignTypeId());
            item.setSignTypeName(spu.getNetSchoolSignTypeName());
            item.setDispatchType(spuCreateReq.getDispatchType());
            item.setDispatchStartTime(spuCreateReq.getDispatchStartTime());
            item.setDispatchEndTime(spuCreateReq.getDispatchEndTime());
            item.setHtmlDetails(spuCreateReq.getHtmlDetails());

            item.setGoodsType(spu.getNetSchoolGoodsType());
            // The type description is looked up only when the type is set.
            if (spu.getNetSchoolGoodsType() != null) {
                item.setGoodsTypeDesc(NetSchoolGoodsTypeEnum.getDesc(spu.getNetSchoolGoodsType()));
            }

            item.setClassPackItem(spuCreateReq.getClassPackItem());

            item.setValidType(spuCreateReq.getValidType());
            item.setValidTime(spuCreateReq.getValidTime());

            item.setRealServicePeriod(spu.getRealServicePeriod());
            item.setFreeServicePeriod(spu.getFreeServicePeriod());

            // These fields hold names, not ids; an id missing from the map gives null.
            item.setExamType(examTypeIdToNameMap.get(spu.getExamType()));
            item.setSpecificExam(examTypeIdToNameMap.get(spu.getSpecificExam()));

            item.setCourseFormat(spuCreateReq.getCourseFormat());
            item.setLivePlatform(spuCreateReq.getLivePlatform());

            result.add(item);
        }
        return result;
    }

    /**
     * Counts the current business's spus by status and folds several statuses into one bucket,
     * e.g. {LISTING:5, SELF_DELISTING:2, SOLD_OUT_DELISTING:1} gives listing 5, delisted 3, total
     * 8.
     */
    @Override
    public SpuStatusStatisticResp statusCount() {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(currentUserInfo != null, "用户未登录");
        // The mapper returns status to count for the caller's business only; the main business
        // gets no cross-business view here.
        Map<Integer, Integer> status2Count = shopSpuMapper.countByStatusWithBizId(currentUserInfo.getBizId());
        SpuStatusStatisticResp resp = new SpuStatusStatisticResp();
        // A counter is needed because a plain local int can't be changed inside the forEach
        // lambda.
        AtomicInteger totalCount = new AtomicInteger();
        status2Count.forEach((status, count) -> {
            switch (GoodsSpuStatus.getByStatus(status)) {
                case INIT:
                    // 待审核
                    resp.setWaitListCount(resp.getWaitListCount() + count);
                    totalCount.getAndAdd(count);
                    break;
                case RECYCLE_BIN:
                    // 已删除(逻辑删除)
                    resp.setDeleteCount(resp.getDeleteCount() + count);
                    totalCount.getAndAdd(count);
                    break;
                case LISTING:
                    // 已上架
                    resp.setListingCount(resp.getListingCount() + count);
                    totalCount.getAndAdd(count);
                    break;
                case SELF_DELISTING:
                case SOLD_OUT_DELISTING:
                case VIOLATION_DELISTING:
                    // 已下架
                    resp.setDelistCount(resp.getDelistCount() + count);
                    totalCount.getAndAdd(count);
                    break;
                // Statuses outside these cases are added neither to a bucket nor to the total.
                default:
                    break;
            }
        });
        resp.setTotalCount(totalCount.get());
        return resp;
    }
}
