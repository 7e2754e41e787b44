/*
 * Manages which shop goods are attached to a live room (a Meeting) and keeps the Bjy side in step
 * through HandleBjyApiService. Listing, adding and deleting each look up the product's SPU and
 * pick its cheapest SKU from the allowed sources. They then turn the result into a DTO with
 * entityConvertToDto, which takes the name, description and first image from the SPU's JSON body.
 * Adding inserts an active link row, pushes the goods to Bjy and saves the returned Bjy goods id.
 * It then links the room to any still-valid meeting coupons of that product that the room lacks.
 * Deleting marks the row inactive and, only when a Bjy goods id was saved, removes the goods on
 * the Bjy side.
 */
package com.syrizo.scrm.meeting.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.GoodsOrderSource;
import com.syrizo.scrm.common.enums.YnEnum;
import com.syrizo.scrm.common.service.impl.PlaceHolderService;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.coupon.enums.CouponUsageScenario;
import com.syrizo.scrm.coupon.resp.BjyGoodsResp;
import com.syrizo.scrm.coupon.service.impl.HandleBjyApiService;
import com.syrizo.scrm.dal.meeting.dto.MeetingGoodsRelDto;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.MeetingCouponRel;
import com.syrizo.scrm.dal.meeting.entity.MeetingCouponRelCriteria;
import com.syrizo.scrm.dal.meeting.entity.MeetingGoodsRel;
import com.syrizo.scrm.dal.meeting.entity.MeetingGoodsRelCriteria;
import com.syrizo.scrm.dal.meeting.mapper.MeetingCouponRelMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingGoodsRelMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingMapper;
import com.syrizo.scrm.dal.shop.entity.ShopCoupon;
import com.syrizo.scrm.dal.shop.entity.ShopCouponProduct;
import com.syrizo.scrm.dal.shop.entity.ShopSku;
import com.syrizo.scrm.dal.shop.entity.ShopSpu;
import com.syrizo.scrm.dal.shop.mapper.ShopCouponMapper;
import com.syrizo.scrm.dal.shop.mapper.ShopCouponProductMapper;
import com.syrizo.scrm.dal.shop.mapper.ShopSkuMapper;
import com.syrizo.scrm.dal.shop.mapper.ShopSpuMapper;
import com.syrizo.scrm.meeting.dto.request.MeetingGoodsAddParam;
import com.syrizo.scrm.meeting.service.MeetingGoodsRelService;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MeetingGoodsRelServiceImpl implements MeetingGoodsRelService {

    private static final Logger log = LoggerFactory.getLogger(MeetingGoodsRelServiceImpl.class);

    @Resource
    private MeetingGoodsRelMapper meetingGoodsRelMapper;

    @Resource
    private ShopCouponProductMapper shopCouponProductMapper;

    @Resource
    private ShopCouponMapper shopCouponMapper;


    @Autowired
    private IdGen idGen;

    @Resource
    private MeetingMapper meetingMapper;

    @Resource
    private MeetingCouponRelMapper meetingCouponRelMapper;

    @Resource
    private ShopSpuMapper shopSpuMapper;

    @Autowired
    private HandleBjyApiService handleBjyApiService;
    @Autowired
    private PlaceHolderService placeHolderService;

    /**
     * SKU source codes used for pricing; SKUs whose source is null or outside this set are ignored
     * when picking the price to show.
     */
    private static final Set<Integer> MEETING_GOODS_SOURCES = Sets.newHashSet(GoodsOrderSource.MEETING_COMMERCE.getSource(), GoodsOrderSource.NET_SCHOOL.getSource());
    @Resource
    private ShopSkuMapper skuMapper;

    @Override
    public List<MeetingGoodsRelDto> listByMeetingId(MeetingGoodsRelDto dto) {
        // Throws IllegalArgumentException when no meeting id is given, before any query runs.
        Preconditions.checkArgument(Objects.nonNull(dto.getMeetingId()), "直播间Id不能为空");
        MeetingGoodsRelCriteria criteria = new MeetingGoodsRelCriteria();
        // Scoped to the caller's bizId, and only rows whose status is YES, so soft-deleted links
        // are never listed.
        criteria.createCriteria().andBizIdEqualTo(LoginUtils.getCurrentUserBizId()).andMeetingIdEqualTo(dto.getMeetingId())
                .andStatusEqualTo(YnEnum.YES.getValue());
        List<MeetingGoodsRel> meetingGoodsRels = meetingGoodsRelMapper.selectByExample(criteria);
        if (CollectionUtils.isEmpty(meetingGoodsRels)) {
            return Lists.newArrayList();
        }

        // Each link costs one SPU query and one SKU query; the DTO comes from the SPU, the chosen
        // SKU and the link row.
        return meetingGoodsRels.stream().map(item ->{
            // 查询商品
            ShopSpu shopSpu = shopSpuMapper.queryByProductId(item.getGoodsProductId());
            // 价钱填充
            List<ShopSku> shopSkus = skuMapper.queryByStringProductId(item.getGoodsProductId());
            // Sorted by sale price ascending, so the first element is the cheapest allowed SKU;
            // e.g. SKUs at 500 and 300 give 300.
            List<ShopSku> sortedShopSkus = shopSkus.stream().filter(sku -> Objects.nonNull(sku.getSource()) && MEETING_GOODS_SOURCES.contains(sku.getSource()))
                    .sorted(Comparator.comparing(ShopSku::getSalePrice)).collect(Collectors.toList());
            // With no allowed SKU a blank ShopSku is used, so the DTO's discount and origin prices
            // both end up null.
            ShopSku shopSku = CollectionUtils.isNotEmpty(sortedShopSkus) ? sortedShopSkus.get(0) : new ShopSku();

            return entityConvertToDto(shopSpu, shopSku, item);
        }).collect(Collectors.toList());
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void addMeetingGoods(MeetingGoodsAddParam param) {
        // check param
        Meeting meeting = addMeetingGoodsParamCheck(param.getMeetingGoodsDtoList(), param.getMeetingId(), LoginUtils.getCurrentUserBizId());
        // 逐个关联商品
        for (MeetingGoodsRelDto dto : param.getMeetingGoodsDtoList()) {
            // Validation above covers the whole list before the first insert; inside this
            // transaction, a later item that throws rolls back the database rows written for
            // earlier items.
            addMeetingGoodsItem(dto, meeting);
        }
    }

    /**
     * 添加商品参数校验
     */
    private Meeting addMeetingGoodsParamCheck(List<MeetingGoodsRelDto> dtos, Long meetingId, Long bizId){
        // Both checks throw IllegalArgumentException before the database is touched.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(dtos), "关联商品信息不能为空");
        Preconditions.checkArgument(Objects.nonNull(meetingId), "直播间Id不能为空");
        // check param
        Meeting meeting = meetingMapper.selectByPrimaryKey(meetingId);
        if (Objects.isNull(meeting)) {
            // An unknown meeting id aborts the whole batch with a business error.
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未找到id 为" + meetingId + "的直播间");
        }
        for (MeetingGoodsRelDto dto : dtos) {
            // Every product id must be non-null, because the list of ids is passed straight to the
            // duplicate query below.
            Preconditions.checkArgument(Objects.nonNull(dto.getGoodsProductId()), "商品productId 不能为空");
        }
        // 查询商品有无重复
        List<String> goodsProductIds = dtos.stream().map(MeetingGoodsRelDto::getGoodsProductId).collect(Collectors.toList());
        // Any existing link between this meeting and one of the given products rejects the whole
        // request, not only that item.
        List<MeetingGoodsRel> meetingGoodsRels = meetingGoodsRelMapper.seleByMeetingIdAndProductIds(bizId,
                meeting.getId(), goodsProductIds);
        if (CollectionUtils.isNotEmpty(meetingGoodsRels)) {
            // Despite the variable name, the message lists product ids, not goods names.
            List<String> goodsNames = meetingGoodsRels.stream().map(MeetingGoodsRel::getGoodsProductId).collect(Collectors.toList());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "直播间:" + meeting.getTitle() + "已添加商品: " + JSON.toJSONString(goodsNames) + " 无法重复添加");
        }
        return meeting;
    }

    /**
     * 添加商品
     */
    public void addMeetingGoodsItem(MeetingGoodsRelDto dto, Meeting meeting) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        // The link row is built with a generated num, the room id and a filled-in detail URL, and
        // is inserted first; the later update reads the id back from this same object.
        MeetingGoodsRel goodsRel = buildAddParam(dto, currentUser, meeting);
        meetingGoodsRelMapper.insert(goodsRel);
        // 调用同步商品直播间接口
        ShopSpu shopSpu = shopSpuMapper.queryByProductId(dto.getGoodsProductId());
        // 价钱填充
        List<ShopSku> shopSkus = skuMapper.queryByStringProductId(dto.getGoodsProductId());
        List<ShopSku> sortedShopSkus = shopSkus.stream().filter(item -> Objects.nonNull(item.getSource()) && MEETING_GOODS_SOURCES.contains(item.getSource()))
                .sorted(Comparator.comparing(ShopSku::getSalePrice)).collect(Collectors.toList());
        ShopSku shopSku = CollectionUtils.isNotEmpty(sortedShopSkus) ? sortedShopSkus.get(0) : new ShopSku();
        // Built from the inserted row, so the detail URL is included, but bjyGoodsId is still
        // empty at this point.
        MeetingGoodsRelDto goodsRelDto = entityConvertToDto(shopSpu, shopSku, goodsRel);

        // If Bjy returns a non-blank goods id, a selective update writes only that column onto the
        // new row; otherwise the row keeps no Bjy id, and a later delete then skips the Bjy call.
        BjyGoodsResp goodsSyncResp = handleBjyApiService.handleAddBjyGoodsRoom(goodsRelDto);
        if (StringUtils.isNotBlank(goodsSyncResp.getGoodsId())) {
            MeetingGoodsRel update = new MeetingGoodsRel();
            update.setId(goodsRel.getId());
            update.setBjyGoodsId(goodsSyncResp.getGoodsId());
            meetingGoodsRelMapper.updateByPrimaryKeySelective(update);
        }

        // 用商品id查询优惠券，校验商品id是否关联了优惠券
        List<ShopCouponProduct> shopCouponProducts = shopCouponProductMapper.selectCouponByProductIds(
                currentUser.getBizId(), Lists.newArrayList(goodsRel.getGoodsProductId()));
        // 商品未关联优惠券
        if (CollectionUtils.isEmpty(shopCouponProducts)) {
            // The product has no coupons, so no room-coupon links are needed.
            return;
        }
        List<String> couponIds = shopCouponProducts.stream().map(ShopCouponProduct::getCouponId).collect(Collectors.toList());
        // Logged before filtering so the raw coupon ids can be compared with the usable ones.
        log.info("【直播间关联商品】biId:{}, productId:{}, 待关联优惠券ids:{}", currentUser.getBizId(),
                goodsRel.getGoodsProductId(), JSON.toJSONString(couponIds));
        // 查询商品关联的优惠券
        List<ShopCoupon> unOvertimeCoupon = shopCouponMapper.selectByIdsAndHadButchNo(
                currentUser.getBizId(), couponIds, CouponUsageScenario.MEETING.getType(), new Date());
        // 不存在可用优惠券
        if (CollectionUtils.isEmpty(unOvertimeCoupon)) {
            // Coupons are kept only for the meeting usage scenario, checked against the current
            // time; when none pass, the product is linked without coupons.
            log.warn("【直播间关联商品】 商品绑定优惠券无效, couponIds:{},goodProductId:{},goodName:{}", JSON.toJSONString(couponIds),
                    goodsRel.getGoodsProductId(), goodsRelDto.getGoodsName());
            return;
        }
        // Batch numbers are what Bjy and the room-coupon table use to identify a coupon.
        List<String> couponButchNoList = unOvertimeCoupon.stream().map(ShopCoupon::getCouponButchNo).collect(Collectors.toList());

        // 查询优惠券有无和当前直播间关联，若已经关联，则剔除
        MeetingCouponRelCriteria couponRelCriteria = new MeetingCouponRelCriteria();
        // Matched by room id rather than meeting id, and only on active links.
        couponRelCriteria.createCriteria().andCouponBatchNoIn(couponButchNoList)
                .andBizIdEqualTo(currentUser.getBizId()).andStatusEqualTo(YnEnum.YES.getValue())
                .andRoomIdEqualTo(meeting.getRoomId());
        List<MeetingCouponRel> meetingCouponRels = meetingCouponRelMapper.selectByExample(couponRelCriteria);
        if (CollectionUtils.isNotEmpty(meetingCouponRels)) {
            List<String> exitCouponBatchNo = meetingCouponRels.stream().map(MeetingCouponRel::getCouponBatchNo).collect(Collectors.toList());
            // Batches the room already has are dropped; e.g. [A, B, C] with B already linked
            // leaves [A, C].
            couponButchNoList.removeAll(exitCouponBatchNo);
        }
        if (CollectionUtils.isEmpty(couponButchNoList)) {
            // Every usable batch is already linked to this room, so there is nothing to add.
            return;
        }
        // 在比邻天下添加优惠券和直播间的关联关系
        handleBjyApiService.handleBjyCouponAssociateMeeting(meeting.getRoomId(), couponButchNoList);
        // 将优惠券和直播间的关联存在数据库
        for (ShopCoupon shopCoupon : unOvertimeCoupon) {
            // Only coupons whose batch number is still in the list get a row, so rows already
            // linked are not duplicated.
            if (!couponButchNoList.contains(shopCoupon.getCouponButchNo())) {
                continue;
            }
            MeetingCouponRel meetingCouponRel = new MeetingCouponRel();
            // Each link row gets its own number from IdGen.
            meetingCouponRel.setNum(idGen.getNum());
            meetingCouponRel.setMeetingId(meeting.getId());
            meetingCouponRel.setRoomId(meeting.getRoomId());
            meetingCouponRel.setBizId(currentUser.getBizId());
            meetingCouponRel.setCreateBy(currentUser.getId());
            meetingCouponRel.setUpdateTime(new Date());
            meetingCouponRel.setCreateTime(new Date());
            meetingCouponRel.setUpdateBy(currentUser.getId());
            meetingCouponRel.setCouponId(shopCoupon.getCouponId());
            meetingCouponRel.setCouponBatchNo(shopCoupon.getCouponButchNo());
            meetingCouponRel.setStatus(YnEnum.YES.getValue());
            try {
                // A failed insert is logged and swallowed, so the loop and the surrounding
                // transaction go on. Bjy is then asked to unlink the whole remaining batch list,
                // not just this coupon.
                meetingCouponRelMapper.insert(meetingCouponRel);
            } catch (Exception e) {
                log.error("插入优惠券与直播间的关联关系失败：roomId :{}; couponButchList:{}" , meeting.getRoomId(), JSON.toJSONString(couponButchNoList));
                // 调用比邻天下取消关联关系
                handleBjyApiService.handBjyCouponUnAssociateMeeting(meeting.getRoomId(), couponButchNoList);
            }

        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void delMeetingGoods(MeetingGoodsRelDto dto) {
        // Both ids are needed to find the single active link to remove.
        Preconditions.checkArgument(Objects.nonNull(dto.getMeetingId()), "直播间Id不能为空");
        Preconditions.checkArgument(Objects.nonNull(dto.getGoodsProductId()), "商品sku 不能为空");
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        MeetingGoodsRel condition = new MeetingGoodsRel();
        condition.setGoodsProductId(dto.getGoodsProductId());
        condition.setMeetingId(dto.getMeetingId());
        condition.setStatus(YnEnum.YES.getValue());
        condition.setBizId(currentUser.getBizId());
        // Non-null fields of the condition act as filters: product, meeting, active status and the
        // caller's bizId.
        MeetingGoodsRel goodsRel = meetingGoodsRelMapper.selectOne(condition);
        if (Objects.isNull(goodsRel)) {
            // A missing link is logged and the call returns normally, so deleting twice does not
            // throw.
            log.error("【直播间关联商品】删除直播间关联商品失败：param:{},当前sku 未关联直播间", JSON.toJSONString(dto));
            return;
        }
        // The condition object is reused as the update; with its id set, the selective update
        // writes status NO and a new update time, and the other fields it writes keep their
        // current values.
        condition.setId(goodsRel.getId());
        condition.setStatus(YnEnum.NO.getValue());
        condition.setUpdateTime(new Date());
        meetingGoodsRelMapper.updateByPrimaryKeySelective(condition);

        // 若比邻商品Id为空，直接返回
        if (StringUtils.isBlank(goodsRel.getBjyGoodsId())) {
            // No Bjy goods id means the goods never reached Bjy, so only the local soft delete is
            // needed.
            return;
        }
        // 查询商品
        ShopSpu shopSpu = shopSpuMapper.queryByProductId(dto.getGoodsProductId());
        // Same cheapest-allowed-SKU choice as listing, so Bjy receives the same view of the goods
        // it got when they were added.
        List<ShopSku> shopSkus = skuMapper.queryByStringProductId(dto.getGoodsProductId());
        List<ShopSku> sortedShopSkus = shopSkus.stream().filter(item -> Objects.nonNull(item.getSource()) && MEETING_GOODS_SOURCES.contains(item.getSource()))
                .sorted(Comparator.comparing(ShopSku::getSalePrice)).collect(Collectors.toList());
        ShopSku shopSku = CollectionUtils.isNotEmpty(sortedShopSkus) ? sortedShopSkus.get(0) : new ShopSku();
        // Built from the stored row, so it carries the Bjy goods id that the delete call needs.
        MeetingGoodsRelDto meetingGoodsRelDto = entityConvertToDto(shopSpu, shopSku, goodsRel);

        // corpId is set only here, for the Bjy delete call.
        meetingGoodsRelDto.setCorpId(currentUser.getCorpId());
        handleBjyApiService.handDelBjyGoodsRoom(meetingGoodsRelDto);
    }


    /**
     * 构造关联直播间商品数据
     */
    public MeetingGoodsRel buildAddParam(MeetingGoodsRelDto dto, CurrentUserInfo userInfo, Meeting meeting) {
        // Fields copied from the DTO are then overwritten by the values below, which come from the
        // caller and the meeting.
        MeetingGoodsRel goodsRel = dtoConvertToEntity(dto);
        goodsRel.setBizId(userInfo.getBizId());
        goodsRel.setMeetingId(meeting.getId());
        goodsRel.setRoomId(meeting.getRoomId());
        goodsRel.setNum(idGen.getNum());
        goodsRel.setCreateBy(userInfo.getId());
        goodsRel.setCreateTime(new Date());
        goodsRel.setUpdateTime(new Date());
        goodsRel.setRoomId(meeting.getRoomId());
        goodsRel.setGoodsProductId(dto.getGoodsProductId());
        // Placeholders in the configured template are filled one by one; e.g.
        // "x?room=${roomId}&pid=${productId}" with room r1 and product p9 gives
        // "x?room=r1&pid=p9".
        String scrmGoodDetailUrl = placeHolderService.getRealScrmGoodDetailUrl();
        if (scrmGoodDetailUrl.contains("${roomId}")) {
            scrmGoodDetailUrl = scrmGoodDetailUrl.replace("${roomId}", meeting.getRoomId());
        }
        if (scrmGoodDetailUrl.contains("${productId}")) {
            scrmGoodDetailUrl = scrmGoodDetailUrl.replace("${productId}", dto.getGoodsProductId());
        }
        if (scrmGoodDetailUrl.contains("${meetingId}")) {
            // ${meetingId} is filled with the meeting's num, not its primary key.
            scrmGoodDetailUrl = scrmGoodDetailUrl.replace("${meetingId}", meeting.getNum());
        }
        goodsRel.setGoodsDetailUrl(scrmGoodDetailUrl);
        // New links start active, which is what listing, the duplicate check and delete look for.
        goodsRel.setStatus(YnEnum.YES.getValue());
        return goodsRel;
    }

    public MeetingGoodsRel dtoConvertToEntity(MeetingGoodsRelDto dto) {
        MeetingGoodsRel goodsRel = new MeetingGoodsRel();
        // Copies properties whose names and types match from the DTO; anything else stays unset.
        BeanUtils.copyProperties(dto, goodsRel);
        return goodsRel;
    }

    /**
     * 实体转dto
     */
    public MeetingGoodsRelDto entityConvertToDto(ShopSpu shopSpu, ShopSku shopSku, MeetingGoodsRel meetingGoodsRel) {

        MeetingGoodsRelDto meetingGoodsRelDto = new MeetingGoodsRelDto();
        // The SPU body is a JSON object; title, subTitle and the headImg array are read from it.
        String spuBody = shopSpu.getSpuBody();
        JSONObject jsonObject = JSON.parseObject(spuBody);
        String subTitle = jsonObject.getString("subTitle");
        String title = jsonObject.getString("title");
        JSONArray headImgs = jsonObject.getJSONArray("headImg");
        // Only the first head image is used; with no images the URL is an empty string.
        String goodsUrl = CollectionUtils.isNotEmpty(headImgs) ? (String) headImgs.get(0) : "";
        // A missing or zero market price falls back to the sale price; e.g. sale 300 and market 0
        // give origin price 300.
        if (Objects.isNull(shopSku.getMarketPrice()) || shopSku.getMarketPrice() == 0L) {
            shopSku.setMarketPrice(shopSku.getSalePrice());
        }
        // The origin price is raised to the sale price when lower; e.g. sale 300 and market 200
        // give 300, while market 500 stays 500.
        if (Objects.nonNull(shopSku.getMarketPrice()) && shopSku.getMarketPrice() < shopSku.getSalePrice()) {
            shopSku.setMarketPrice(shopSku.getSalePrice());
        }
        // The SKU's sale price becomes the discount price and its adjusted market price the origin
        // price, so origin is never below discount when a sale price exists.
        meetingGoodsRelDto.setGoodsDiscountPrice(shopSku.getSalePrice());
        meetingGoodsRelDto.setGoodsOriginPrice(shopSku.getMarketPrice());
        meetingGoodsRelDto.setGoodsDes(subTitle);
        meetingGoodsRelDto.setGoodsName(title);
        meetingGoodsRelDto.setMeetingId(meetingGoodsRel.getMeetingId());
        meetingGoodsRelDto.setRoomId(meetingGoodsRel.getRoomId());
        meetingGoodsRelDto.setGoodsUrl(goodsUrl);
        meetingGoodsRelDto.setGoodsDetailUrl(meetingGoodsRel.getGoodsDetailUrl());
        // Source, bizId and product id come from the SPU, while meeting, room, detail URL and Bjy
        // goods id come from the link row.
        meetingGoodsRelDto.setGoodsSource(shopSpu.getSource());
        meetingGoodsRelDto.setBizId(shopSpu.getBizId());
        meetingGoodsRelDto.setGoodsProductId(shopSpu.getProductId());
        meetingGoodsRelDto.setBjyGoodsId(meetingGoodsRel.getBjyGoodsId());
        return meetingGoodsRelDto;
    }
}
