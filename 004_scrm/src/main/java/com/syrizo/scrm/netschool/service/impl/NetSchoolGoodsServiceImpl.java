/*
 * Syncs net-school goods into the shop SPU and SKU tables and the product search index, removes
 * them again, and backfills net-school marker fields. collectNeedUpdate derives one id per goods
 * and locks all of them. It loads the existing SPU and SKU rows, then builds each row through
 * buildSpu and buildSku, which reuse an existing row or create one. Finally it batch inserts,
 * batch updates and indexes the models from buildProductEsModel. delGoods deletes the SKU, the SPU
 * and the index entry, then closes any live-room links for that goods. fixNetSchool recomputes the
 * net-school fields of the SPUs returned by selectAll and pushes them to the index.
 */
package com.syrizo.scrm.netschool.service.impl;

import cn.mirevo.customer.center.service.YongYouService;
import cn.mirevo.scrm.netschool.config.NetSchoolProperties;

import com.google.common.collect.Lists;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.common.component.DistributedLock;
import com.syrizo.scrm.common.enums.GoodsOrderSource;
import com.syrizo.scrm.common.enums.YnEnum;
import com.syrizo.scrm.common.service.dto.NetSchoolGoodsDto;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.coupon.service.impl.HandleBjyApiService;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.meeting.dto.MeetingGoodsRelDto;
import com.syrizo.scrm.dal.meeting.entity.MeetingGoodsRel;
import com.syrizo.scrm.dal.meeting.mapper.MeetingGoodsRelMapper;
import com.syrizo.scrm.dal.shop.entity.ShopSku;
import com.syrizo.scrm.dal.shop.entity.ShopSpu;
import com.syrizo.scrm.dal.shop.mapper.ShopSkuMapper;
import com.syrizo.scrm.dal.shop.mapper.ShopSpuMapper;
import com.syrizo.scrm.shop.dto.spu.dto.SkuItemDto;
import com.syrizo.scrm.goods.enums.GoodsSpuStatus;
import com.syrizo.scrm.goods.model.ProductEsModel;
import com.syrizo.scrm.goods.req.SpuCreateReq;
import com.syrizo.scrm.goods.service.GoodsEsService;
import com.syrizo.scrm.goods.service.GoodsService;
import com.syrizo.scrm.netschool.service.NetSchoolGoodsService;
import com.syrizo.scrm.system.utils.NetSchoolGoodsId;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class NetSchoolGoodsServiceImpl implements NetSchoolGoodsService {
    private static final Logger log = LoggerFactory.getLogger(NetSchoolGoodsServiceImpl.class);

    /**
     * App id written on every SPU, SKU and index model created here, and used as a filter when
     * looking up existing rows.
     */
    public static final String DEFAULT_APP_ID = "-1";
    /**
     * Middle segment of each lock key; the full key is redisKeyPrefix, then this segment, then the
     * goods id.
     */
    private static final String NET_SCHOOL_COURSE_LOCK = ":nsc:lock:";
    @Value("${spring.redis.key.prefix}")
    private String redisKeyPrefix;

    @Autowired
    private DistributedLock distributedLock;
    @Autowired
    private ShopSpuMapper shopSpuMapper;
    @Autowired
    private ShopSkuMapper shopSkuMapper;
    @Autowired
    private NetSchoolProperties netSchoolProperties;
    @Autowired
    private IdGen idGen;
    @Autowired
    private GoodsEsService goodsEsService;
    @Autowired
    private GoodsService goodsService;
    @Autowired
    private MeetingGoodsRelMapper meetingGoodsRelMapper;
    @Autowired
    private HandleBjyApiService handleBjyApiService;
    @Autowired
    private BusinessCustomerMapper businessCustomerMapper;
    @Autowired
    private YongYouService yongYouService;

    /**
     * Upserts a batch of goods for one bizId while holding a lock on every goods id. Any failure
     * is rethrown as IllegalStateException naming the bizId.
     */
    @Override
    public void collectNeedUpdate(Long bizId, List<NetSchoolGoodsDto> goodsList) {
        log.info("collectNeedUpdate, bizId:{},courseList:{}", bizId, goodsList);
        // A null or empty list returns here, before any key is locked, so the finally block with
        // its unlock is never reached.
        if (CollectionUtils.isEmpty(goodsList)) {
            log.warn("course list is empty, bizId:{}", bizId);
            return;
        }

        // These ids drive both the lock keys and the existence queries; the loop below recomputes
        // them with the same NetSchoolGoodsId.getId call, so map lookups line up.
        List<String> outProductIds = goodsList.stream().map(it -> NetSchoolGoodsId.getId(bizId, it))
                .collect(Collectors.toList());
        log.info("collect outProductIds:{}", outProductIds);
        //采集按照课程ID加锁
        Set<String> keys = new HashSet<>();
        // Collecting into a set means two goods mapping to the same id produce a single lock key.
        for (String outProductId : outProductIds) {
            keys.add(redisKeyPrefix + NET_SCHOOL_COURSE_LOCK + outProductId);
        }
        try {
            log.info("lock keys:{}", keys);
            // The lock is taken inside try, so the finally block calls unlockMultiLock whether
            // locking, querying or writing throws.
            distributedLock.multiLock(keys);
            //查询出已经存在的课程 insert or update

            //SPU
            List<ShopSpu> existsSpuList = shopSpuMapper.queryNetSchoolCourse(bizId, DEFAULT_APP_ID,
                    outProductIds, GoodsOrderSource.NET_SCHOOL.getSource());
            // Existing rows are keyed by outProductId; if the query returned two rows with the
            // same id, the later one replaces the earlier.
            Map<String, ShopSpu> existsSpuMap = new HashMap<>();
            if (CollectionUtils.isNotEmpty(existsSpuList)) {
                existsSpuList.forEach(it -> existsSpuMap.put(it.getOutProductId(), it));
                log.info("found exists spu, count:{}, outProductIds:{}",
                        existsSpuList.size(), existsSpuMap.keySet());
            }
            //SKU
            List<ShopSku> existsSkuList = shopSkuMapper.queryNetSchoolCourse(bizId, DEFAULT_APP_ID,
                    outProductIds, GoodsOrderSource.NET_SCHOOL.getSource());
            // Same keying as the SPU map. SPU and SKU existence are checked separately, so a goods
            // can get an SPU update together with a SKU insert.
            Map<String, ShopSku> existsSkuMap = new HashMap<>();
            if (CollectionUtils.isNotEmpty(existsSkuList)) {
                existsSkuList.forEach(it -> existsSkuMap.put(it.getOutProductId(), it));
                log.info("found exists sku, count:{}, outProductIds:{}",
                        existsSkuList.size(), existsSkuMap.keySet());
            }

            //需要新增的SPU
            List<ShopSpu> needAddSpuList = Lists.newArrayList();
            //需要修改的SPU
            List<ShopSpu> needUpdateSpuList = Lists.newArrayList();
            //需要新增的SKU
            List<ShopSku> needAddSkuList = Lists.newArrayList();
            //需要修改的SKU
            List<ShopSku> needUpdateSkuList = Lists.newArrayList();
            //需要新增索引的ES数据
            List<ProductEsModel> needAddProductList = Lists.newArrayList();
            // Each goods is classified on its own into insert or update lists. For existing rows
            // the mutated object is the one taken from the map.
            for (NetSchoolGoodsDto goods : goodsList) {
                //商品ID
                String goodsId = NetSchoolGoodsId.getId(bizId, goods);
                //状态
                Integer status = convertStatus(goodsId, goods);

                //判断商品是否已经存在
                ShopSpu existsSpu = existsSpuMap.get(goodsId);
                ShopSku existsSku = existsSkuMap.get(goodsId);

                //构建SPU
                ShopSpu spu = buildSpu(bizId, goodsId, status, goods, existsSpu);
                // The SPU is added to the insert list before its external product id is set; the
                // list holds the same object, so batchInsert still sees the id.
                if (existsSpu == null) {
                    log.info("insert net school spu, goodsId:{}, data:{}", goodsId,
                            JacksonUtil.obj2Str(spu));
                    needAddSpuList.add(spu);
                    // Only newly inserted SPUs get this external product id, saved under the goods
                    // title and goods id.
                    Long yongYouProductId = yongYouService.productIdempotentSave(goods.getTitle(),goodsId);
                    spu.setYyProductId(yongYouProductId);
                } else {
                    log.info("update net school spu, goodsId:{}, data:{}", goodsId,
                            JacksonUtil.obj2Str(spu));
                    needUpdateSpuList.add(spu);
                }

                //构建SKU
                ShopSku sku = buildSku(bizId, goodsId, status, goods, existsSku);
                if (existsSku == null) {
                    log.info("insert net school sku, courseId:{}, data:{}", goodsId,
                            JacksonUtil.obj2Str(sku));
                    needAddSkuList.add(sku);
                } else {
                    log.info("update net school sku, courseId:{}, data:{}", goodsId,
                            JacksonUtil.obj2Str(sku));
                    needUpdateSkuList.add(sku);
                }

                //构建ES
                ProductEsModel productEsModel = buildProductEsModel(bizId, goods, spu, sku);
                // An index model is built for every goods, new or existing, so batchInsertProduct
                // receives all of them.
                needAddProductList.add(productEsModel);
            }

            {
                //批量新增SPU
                if (CollectionUtils.isNotEmpty(needAddSpuList)) {
                    log.info("batch insert net school spu, size:{}", needAddSpuList.size());
                    // Inserts run before updates, and SPU inserts before SKU inserts.
                    shopSpuMapper.batchInsert(needAddSpuList);
                }
            }
            {
                //批量新增SKU
                if (CollectionUtils.isNotEmpty(needAddSkuList)) {
                    log.info("batch insert net school sku, size:{}", needAddSkuList.size());
                    shopSkuMapper.batchInsert(needAddSkuList);
                }
            }
            {
                //批量更新SKU
                if (CollectionUtils.isNotEmpty(needUpdateSkuList)) {
                    log.info("batch update net school sku, size:{}", needUpdateSkuList.size());
                    // SKU updates run before SPU updates, so the SKU rows are written by the time
                    // the meeting goods below are refreshed.
                    shopSkuMapper.batchUpdate(needUpdateSkuList);
                }
            }
            {
                //批量更新SPU
                if (CollectionUtils.isNotEmpty(needUpdateSpuList)) {
                    log.info("batch update net school spu, size:{}", needUpdateSpuList.size());
                    shopSpuMapper.batchUpdate(needUpdateSpuList);

                    // Only updated SPUs are pushed to live-room goods; newly inserted ones cannot
                    // be in a room yet under this flow.
                    for (ShopSpu shopSpu : needUpdateSpuList) {
                        log.info("更新直播间商品信息productId:{}", shopSpu.getProductId());
                        goodsService.updateMeetingGoods(shopSpu.getProductId(), shopSpu);
                    }
                }
            }
            {
                //批量索引ES
                if (CollectionUtils.isNotEmpty(needAddProductList)) {
                    log.info("batch index net school ProductEsModel, size:{}", needAddProductList.size());
                    // The index is written last, after all table writes have succeeded.
                    goodsEsService.batchInsertProduct(needAddProductList);
                }
            }
        } catch (Exception e) {
            // The message says lock failed but any exception in the try lands here, including
            // mapper and index errors.
            log.error("lock failed", e);
            throw new IllegalStateException("net school goods sync failed, bizId:" + bizId, e);
        } finally {
            log.info("unlock keys:{}", keys);
            // Runs on success and failure alike, releasing the same key set that was locked.
            distributedLock.unlockMultiLock(keys);
        }
    }

    /**
     * Deletes one goods everywhere it was synced, then closes its live-room links. The id is
     * derived from the DTO's own bizId.
     */
    @Override
    public void delGoods(NetSchoolGoodsDto goodsDto) {
        log.info("delGoods,goodsDto:{}", goodsDto);
        if (goodsDto == null) {
            log.info("goodsDto is null");
            return;
        }
        // Must match the id used at sync time, or the deletes below match no row.
        String outProductId = NetSchoolGoodsId.getId(goodsDto.getBizId(), goodsDto);
        //删除SKU
        shopSkuMapper.deleteByProductId(outProductId);
        //删除SPU
        shopSpuMapper.deleteByProductId(outProductId);
        //删除ES
        goodsEsService.delProduct(outProductId, goodsDto.getBizId());
        //如果这个商品在直播间内，同步删除直播间对应商品
        List<MeetingGoodsRel> meetingGoodsRels = meetingGoodsRelMapper.queryByGoodsProductIdAndStatus(outProductId, YnEnum.YES.getValue());
        // Only links with status YES are considered; with none, there is nothing to close remotely
        // or in the table.
        if (CollectionUtils.isEmpty(meetingGoodsRels)) {
            log.info("网校商品outProductId:{}不在任务直播间中，不需要同步删除直播间商品", outProductId);
            return;
        }
        // The corp id comes from the first link's bizId and is used for every link in the loop.
        String corpId = businessCustomerMapper.getCorpIdById(meetingGoodsRels.get(0).getBizId());
        List<Long> meetingGoodsRelIds = Lists.newArrayList();
        // One DTO is reused for all links; roomId and bjyGoodsId are overwritten on each pass
        // before the remote delete.
        MeetingGoodsRelDto meetingGoodsRelDto = new MeetingGoodsRelDto();
        meetingGoodsRelDto.setCorpId(corpId);
        for (MeetingGoodsRel meetingGoodsRel:meetingGoodsRels) {
            meetingGoodsRelIds.add(meetingGoodsRel.getId());
            meetingGoodsRelDto.setRoomId(meetingGoodsRel.getRoomId());
            // Links without a remote goods id skip the remote delete but stay in the id list, so
            // they are still set to NO below.
            if (StringUtils.isBlank(meetingGoodsRel.getBjyGoodsId())) {
                log.info("meetingGoodsRelId:{}对应的bjyGoodsId为空", meetingGoodsRel.getId());
                continue;
            }
            meetingGoodsRelDto.setBjyGoodsId(meetingGoodsRel.getBjyGoodsId());
            //同步删除该直播商品
            handleBjyApiService.handDelBjyGoodsRoom(meetingGoodsRelDto);
        }
        // Every collected link is marked NO in one update, after all remote deletes have been
        // attempted.
        meetingGoodsRelMapper.updateStatusByIds(YnEnum.NO.getValue(), meetingGoodsRelIds);

    }

    /**
     * Recomputes netSchoolId, isNetSchoolGoods and netSchoolGoodsType for the SPUs returned by
     * selectAll, writes them back, and updates the matching index documents.
     */
    @Override
    public void fixNetSchool() {
        log.info("fixNetSchool, start");
        List<ShopSpu> shopSpuList = shopSpuMapper.selectAll();
        if (CollectionUtils.isEmpty(shopSpuList)) {
            return;
        }
        // One timestamp is shared by all SPU rows and index models updated in this run.
        Date now = new Date();
        List<ProductEsModel> productEsModelList = Lists.newArrayList();
        for (ShopSpu update : shopSpuList) {
            String productId = update.getProductId();
            // Rows with a blank productId are neither changed nor indexed, but they remain in
            // shopSpuList and are still passed to batchUpdate.
            if (StringUtils.isBlank(productId)) {
                log.error("fixNetSchool, productId is null, update:{}", update);
                continue;
            }
            // Net-school goods get school id and type parsed from productId and flag 1. All other
            // goods get DEFAULT_SCHOOL_ID, flag 0 and type 0.
            boolean isFromNetSchool = GoodsOrderSource.NET_SCHOOL.getSource() == update.getSource();
            Long netSchoolId = (long) NetSchoolGoodsId.DEFAULT_SCHOOL_ID;
            int isNetSchoolGoods = 0;
            int netSchoolGoodsType = 0;
            Integer realServicePeriod = update.getRealServicePeriod();
            Integer freeServicePeriod = update.getFreeServicePeriod();
            if (isFromNetSchool) {
                netSchoolId = (long) NetSchoolGoodsId.getSchoolId(productId);
                isNetSchoolGoods = 1;
                netSchoolGoodsType = NetSchoolGoodsId.getGoodsType(productId);
                // Null service periods become 0 only in the index model; the SPU's own period
                // fields are left unchanged.
                if (realServicePeriod == null) {
                    realServicePeriod = 0;
                }
                if (freeServicePeriod == null) {
                    freeServicePeriod = 0;
                }
            }
            update.setNetSchoolId(netSchoolId);
            update.setIsNetSchoolGoods(isNetSchoolGoods);
            update.setNetSchoolGoodsType(netSchoolGoodsType);
            update.setUpdateTime(now);

            ProductEsModel productEsModel = new ProductEsModel();
            productEsModel.setProductId(productId);
            productEsModel.setNetSchoolId(netSchoolId);
            productEsModel.setIsNetSchoolGoods(isNetSchoolGoods);
            productEsModel.setNetSchoolGoodsType(netSchoolGoodsType);
            productEsModel.setRealServicePeriod(realServicePeriod);
            productEsModel.setFreeServicePeriod(freeServicePeriod);
            productEsModel.setUpdateTime(now);
            productEsModelList.add(productEsModel);
        }
        log.info("fixNetSchool, size:{}, esSize:{}",
                shopSpuList.size(), productEsModelList.size());
        if (CollectionUtils.isNotEmpty(shopSpuList)) {
            // The whole list is written back, including the unchanged rows skipped above.
            shopSpuMapper.batchUpdate(shopSpuList);
        }
        if (CollectionUtils.isNotEmpty(productEsModelList)) {
            goodsEsService.batchUpdate(productEsModelList);
        }
        log.info("fixNetSchool, end");
    }

    /**
     * Maps the net-school status through the configured status map. A null status or one missing
     * from the map falls back to INIT with a warning; for example, with no entry for 5, status 5
     * returns INIT.
     */
    private Integer convertStatus(String goodsId, NetSchoolGoodsDto course) {
        Integer courseStatus = course.getStatus();
        Integer status = netSchoolProperties.getStatusMap().get(courseStatus);
        if (status == null) {
            status = GoodsSpuStatus.INIT.getStatus();
            log.warn("sku status mapping goodsId:{}, courseStatus:{}, status:{}",
                    goodsId, courseStatus, status);
        }
        return status;
    }

    /**
     * Treats the input as seconds since the epoch: 1700000000 becomes 1700000000000 ms.
     * Multiplication is done in long. A null input yields the current time, so create and update
     * times are never null.
     */
    private Date convertTimestamp(Long unixTimestamp) {
        if (unixTimestamp != null) {
            return new Date(unixTimestamp * 1000);
        } else {
            return new Date();
        }
    }

    /**
     * Builds the index document from the already built SPU and SKU plus a few DTO fields. The
     * price is the SKU sale price, already multiplied by 100, and editStatus simply copies status.
     * Both times fall back to now when the DTO lacks them.
     */
    public ProductEsModel buildProductEsModel(Long bizId, NetSchoolGoodsDto goodsDto, ShopSpu spu, ShopSku sku) {
        ProductEsModel model = new ProductEsModel();
        model.setBizId(bizId);
        model.setAppId(DEFAULT_APP_ID);
        model.setProductId(spu.getProductId());
        model.setOutProductId(spu.getOutProductId());
        model.setTitle(spu.getTitle());
        model.setSubTitle(StringUtils.isBlank(goodsDto.getIntro()) ? "" : goodsDto.getIntro());
        model.setStatus(spu.getStatus());
        model.setEditStatus(spu.getStatus());
        model.setPrice(sku.getSalePrice());
        model.setCategoryIdL1(goodsDto.getCourseClassifyId());
        model.setSource(spu.getSource());
        model.setShopId(spu.getShopId());
        model.setUpdateTime(convertTimestamp(goodsDto.getUpdatedAt()));
        model.setIsDeleted(0);
        model.setCreateTime(convertTimestamp(goodsDto.getCreatedAt()));
        model.setIsNetSchoolGoods(spu.getIsNetSchoolGoods());
        model.setNetSchoolGoodsType(spu.getNetSchoolGoodsType());
        model.setNetSchoolId(spu.getNetSchoolId());
        model.setExamType(goodsDto.getExamType());
        model.setSpecificExam(goodsDto.getSpecificExam());
        model.setNetSchoolSignTypeId(spu.getNetSchoolSignTypeId());
        return model;
    }


    /**
     * Builds the request-shaped body that buildSpu stores as JSON in spuBody. It holds a single
     * SKU whose sku id, product id and external ids all equal courseId. Prices are multiplied by
     * 100, so 199 becomes 19900. The price is unboxed, so a null price throws here.
     */
    public SpuCreateReq buildSpuBody(String courseId, NetSchoolGoodsDto course) {
        SpuCreateReq dto = new SpuCreateReq();
        dto.setSource(GoodsOrderSource.NET_SCHOOL.getSource());
        dto.setOutProductId(courseId);
        dto.setTitle(course.getTitle());
        dto.setSubTitle(StringUtils.isBlank(course.getIntro()) ? "" : course.getIntro());
        // The cover image becomes a one-element list; a null cover yields a list holding null.
        dto.setHeadImg(Collections.singletonList(course.getCoverImg()));
        dto.setNeedAddress(course.getIsMaterials());
        dto.setInitSaleCount((long) course.getSalesBase().intValue());
        dto.setHtmlDetails(course.getCourseDetails());
        // validTime is in seconds and converted with a long multiplier; a null value leaves the
        // field unset.
        if (course.getValidTime() != null) {
            dto.setValidTime(new Date(course.getValidTime() * 1000L));
        }
        dto.setValidType(course.getValidType());
        dto.setSectionNum(course.getSectionNum());
        dto.setDispatchType(course.getDispatchType());
        // Dispatch start and end times are optional and stay unset when null.
        if (course.getDispatchStartTime() != null) {
            dto.setDispatchStartTime(new Date(course.getDispatchStartTime() * 1000));
        }
        if (course.getDispatchEndTime() != null) {
            dto.setDispatchEndTime(new Date(course.getDispatchEndTime() * 1000));
        }
        dto.setClassPackItem(course.getClassPackItem());
        SkuItemDto sku = new SkuItemDto();
        sku.setSkuId(courseId);
        sku.setProductId(courseId);
        sku.setOutSkuId(courseId);
        sku.setOutProductId(courseId);
        sku.setThumbImg(course.getCoverImg());
        sku.setSalePrice(course.getPrice() * 100L);
        // A missing underlined price becomes 0 rather than null, as does a missing stock below.
        if (course.getUnderlinedPrice() != null) {
            sku.setMarketPrice(course.getUnderlinedPrice() * 100L);
        } else {
            sku.setMarketPrice(0L);
        }
        if (course.getStock() != null) {
            sku.setStockNum((long) course.getStock());
        } else {
            sku.setStockNum(0L);
        }
        dto.setSkus(Collections.singletonList(sku));
        // Net-school goods carry no attributes, so an empty list is stored.
        dto.setAttrs(Collections.emptyList());
        return dto;
    }

    /**
     * For new goods, creates an SPU with a generated num and productId equal to outProductId equal
     * to goodsId. It sets shopId from schoolId only when present, and creator -1. An existing row
     * is mutated in place. The fields after the branch are rewritten on every sync, so local edits
     * to them do not survive.
     */
    private ShopSpu buildSpu(Long bizId, String goodsId, Integer status,
                             NetSchoolGoodsDto goodsDto, ShopSpu existsSpu) {
        final ShopSpu shopSpu;
        if (existsSpu == null) {
            shopSpu = new ShopSpu();
            shopSpu.setNum(idGen.getNum());
            shopSpu.setBizId(bizId);
            shopSpu.setAppId(DEFAULT_APP_ID);
            shopSpu.setSource(GoodsOrderSource.NET_SCHOOL.getSource());
            shopSpu.setProductId(goodsId);
            shopSpu.setOutProductId(goodsId);
            if (goodsDto.getSchoolId() != null) {
                shopSpu.setShopId(String.valueOf(goodsDto.getSchoolId()));
            }
            shopSpu.setCreateBy(-1L);
            shopSpu.setCreateTime(convertTimestamp(goodsDto.getCreatedAt()));
        } else {
            shopSpu = existsSpu;
        }
        shopSpu.setTitle(goodsDto.getTitle());
        //构建SpuBody
        shopSpu.setSpuBody(JacksonUtil.obj2Str(buildSpuBody(goodsId, goodsDto)));
        shopSpu.setStatus(status);
        // Every synced SPU gets editStatus -1 and updater -1, new or existing.
        shopSpu.setEditStatus(-1);
        shopSpu.setUpdateBy(-1L);
        shopSpu.setUpdateTime(convertTimestamp(goodsDto.getUpdatedAt()));
        shopSpu.setIsDeleted(0);
        shopSpu.setNetSchoolId(goodsDto.getSchoolId());
        shopSpu.setNetSchoolRegionId(goodsDto.getRegionId());
        // Marks the SPU as net-school goods; fixNetSchool derives the same flag from the source
        // field.
        shopSpu.setIsNetSchoolGoods(1);
        shopSpu.setNetSchoolGoodsType(goodsDto.getGoodsType());
        shopSpu.setNetSchoolSignTypeId(goodsDto.getSignTypeId());
        shopSpu.setNetSchoolSignTypeName(goodsDto.getSignTypeName());
        shopSpu.setRealServicePeriod(goodsDto.getRealServicePeriod());
        shopSpu.setFreeServicePeriod(goodsDto.getFreeServicePeriod());
        shopSpu.setExamType(goodsDto.getExamType());
        shopSpu.setSpecificExam(goodsDto.getSpecificExam());
        return shopSpu;
    }

    /**
     * Same pattern as buildSpu. New SKUs get all four id fields equal to courseId; existing rows
     * are mutated in place. Price, market price, stock, status and body are rewritten on each
     * sync.
     */
    private ShopSku buildSku(Long bizId, String courseId, Integer status,
                             NetSchoolGoodsDto goodsDto, ShopSku existsSku) {
        final ShopSku shopSku;
        if (existsSku == null) {
            shopSku = new ShopSku();
            shopSku.setNum(idGen.getNum());
            shopSku.setBizId(bizId);
            shopSku.setAppId(DEFAULT_APP_ID);
            shopSku.setSource(GoodsOrderSource.NET_SCHOOL.getSource());
            shopSku.setProductId(courseId);
            shopSku.setSkuId(courseId);
            shopSku.setOutProductId(courseId);
            shopSku.setOutSkuId(courseId);
            shopSku.setCreateBy(-1L);
            shopSku.setCreateTime(convertTimestamp(goodsDto.getCreatedAt()));
        } else {
            shopSku = existsSku;
        }
        // The price is unboxed and multiplied by 100 in long, for example 50 becomes 5000; a null
        // price throws.
        shopSku.setSalePrice(goodsDto.getPrice() * 100L);
        if (goodsDto.getUnderlinedPrice() != null) {
            shopSku.setMarketPrice(goodsDto.getUnderlinedPrice() * 100L);
        } else {
            shopSku.setMarketPrice(0L);
        }
        if (goodsDto.getStock() != null) {
            shopSku.setStockNum((long) goodsDto.getStock());
        } else {
            shopSku.setStockNum(0L);
        }
        // The SKU body is the whole incoming DTO serialized as JSON, not the request body used for
        // the SPU.
        shopSku.setSkuBody(JacksonUtil.obj2Str(goodsDto));
        shopSku.setStatus(status);
        shopSku.setUpdateBy(-1L);
        shopSku.setUpdateTime(convertTimestamp(goodsDto.getUpdatedAt()));
        shopSku.setIsDeleted(0);
        return shopSku;
    }
}
