/*
 * Manages meeting-commerce coupons for the logged-in user's business. It lists them as nested
 * response objects, creates or updates them with their product links, and changes their status. It
 * also lists a live-room customer's usable coupons for a product and counts receipts reported from
 * outside. Create and update turn the request into a ShopCoupon row through one shared converter
 * and write it and its product rows. For the meeting usage scenario they also mirror the change to
 * the Bjy coupon service through HandleBjyApiService, and on create they link the returned batch
 * number to the rooms selling those products. list, couponCreateOrUpdate and updateStatus need a
 * current user from LoginUtils and scope rows by its bizId, while customerCouponList takes bizId
 * from the room's goods relations and handleMeetingCouponGet takes it as an argument.
 */
package com.syrizo.scrm.coupon.service.impl;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.syrizo.scrm.common.component.RedisDistributeLock;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.GoodsOrderSource;
import com.syrizo.scrm.common.enums.GoodsValidType;
import com.syrizo.scrm.common.enums.RedissonLockType;
import com.syrizo.scrm.common.enums.YnEnum;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.coupon.dto.CouponDiscountInfoDto;
import com.syrizo.scrm.coupon.dto.CouponExtInfoDto;
import com.syrizo.scrm.coupon.dto.CouponPromoteInfoDto;
import com.syrizo.scrm.coupon.dto.CouponReceiveInfoDto;
import com.syrizo.scrm.coupon.dto.CouponStockInfoDto;
import com.syrizo.scrm.coupon.dto.CouponValidInfoDto;
import com.syrizo.scrm.coupon.enums.CouponStatus;
import com.syrizo.scrm.coupon.enums.CouponUsageScenario;
import com.syrizo.scrm.coupon.req.CouponCreateOrUpdateReq;
import com.syrizo.scrm.coupon.req.CouponListReq;
import com.syrizo.scrm.coupon.req.CouponUpdateStatusReq;
import com.syrizo.scrm.coupon.req.CustomerCouponReq;
import com.syrizo.scrm.coupon.resp.BjyCouponResp;
import com.syrizo.scrm.coupon.resp.CouponListResp;
import com.syrizo.scrm.coupon.resp.CustomerCouponResp;
import com.syrizo.scrm.coupon.service.CouponService;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.MeetingCouponRel;
import com.syrizo.scrm.dal.meeting.entity.MeetingCustomerCoupon;
import com.syrizo.scrm.dal.meeting.entity.MeetingCustomerInfo;
import com.syrizo.scrm.dal.meeting.entity.MeetingCustomerParamEncryRelation;
import com.syrizo.scrm.dal.meeting.entity.MeetingGoodsRel;
import com.syrizo.scrm.dal.meeting.mapper.MeetingCouponRelMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingCustomerCouponMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingCustomerInfoMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingCustomerParamEncryRelationMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingGoodsRelMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingMapper;
import com.syrizo.scrm.dal.shop.dto.coupon.CouponListQueryParams;
import com.syrizo.scrm.dal.shop.entity.ShopCoupon;
import com.syrizo.scrm.dal.shop.entity.ShopCouponProduct;
import com.syrizo.scrm.dal.shop.mapper.ShopCouponMapper;
import com.syrizo.scrm.dal.shop.mapper.ShopCouponProductMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CouponServiceImpl implements CouponService {

    private static final Logger log = LoggerFactory.getLogger(CouponServiceImpl.class);

    @Resource
    private ShopCouponMapper shopCouponMapper;

    @Resource
    private ShopCouponProductMapper shopCouponProductMapper;

    @Resource
    private MeetingCustomerCouponMapper meetingCustomerCouponMapper;

    @Resource
    private MeetingCustomerInfoMapper meetingCustomerInfoMapper;

    @Resource
    private MeetingGoodsRelMapper meetingGoodsRelMapper;

    @Resource
    private IdGen idGen;

    /**
     * Remote side of the meeting scenario: adds, edits and deletes the Bjy coupon, and associates
     * or unassociates its batch number with rooms.
     */
    @Autowired
    private HandleBjyApiService handleBjyApiService;

    @Resource
    private MeetingCouponRelMapper meetingCouponRelMapper;

    /**
     * Used only by handleMeetingCouponGet, so that receive-count increments for one bizId and Bjy
     * coupon number run one at a time.
     */
    @Resource
    private RedisDistributeLock lock;

    @Resource
    private MeetingMapper meetingMapper;

    @Resource
    private MeetingCustomerParamEncryRelationMapper meetingCustomerParamEncryRelationMapper;

    @Override
    public List<CouponListResp> list(CouponListReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(userInfo != null, "用户未登录");
        log.info("list,req:{}", req);
        CouponListQueryParams params = new CouponListQueryParams();
        params.setBizId(userInfo.getBizId());
        params.setIsDeleted(0);
        params.setSource(GoodsOrderSource.MEETING_COMMERCE.getSource());
        // The total is counted only when the request carries a page object. The count uses the
        // same bizId, isDeleted 0 and source filters that go into the list query, and is written
        // back into that page object before the list query runs.
        if (null != req.getPageDto()) {
            ShopCoupon selectCount = new ShopCoupon();
            selectCount.setBizId(params.getBizId());
            selectCount.setIsDeleted(0);
            selectCount.setSource(GoodsOrderSource.MEETING_COMMERCE.getSource());
            int total = shopCouponMapper.selectCount(selectCount);
            req.getPageDto().setCount(total);
        }
        params.setPageDto(req.getPageDto());
        List<ShopCoupon> shopCoupons = shopCouponMapper.selectListByParams(params);
        // An empty result gives a new empty list rather than null, so callers can always iterate.
        if (CollectionUtils.isEmpty(shopCoupons)) {
            return Lists.newArrayList();
        }


        List<CouponListResp> respDtoList = new ArrayList<>(shopCoupons.size());
        for (ShopCoupon shopCoupon : shopCoupons) {
            respDtoList.add(buildResp(shopCoupon));
        }
        return respDtoList;
    }

    /**
     * Copies one coupon row into the nested response DTOs. It runs one product-id query per
     * coupon, so a page of 20 coupons from list costs 20 extra queries.
     */
    public CouponListResp buildResp(ShopCoupon shopCoupon) {
        CouponListResp respDto = new CouponListResp();
        respDto.setName(shopCoupon.getName());
        respDto.setCouponId(shopCoupon.getCouponId());
        respDto.setType(shopCoupon.getType());
        respDto.setStatus(shopCoupon.getStatus());
        respDto.setUsageScenario(shopCoupon.getUsageScenario());
        CouponValidInfoDto validInfoDto = new CouponValidInfoDto();
        validInfoDto.setValidType(shopCoupon.getValidType());
        validInfoDto.setValidDayNum(shopCoupon.getValidDayNum());
        // Valid times are null-checked and become an empty string when absent. The receive times
        // below go to DateUtil without such a check.
        validInfoDto.setValidStartTime(shopCoupon.getValidStartTime() != null ? DateUtil.dateToDateString(shopCoupon.getValidStartTime()) : StringUtils.EMPTY);
        validInfoDto.setValidEndTime(shopCoupon.getValidEndTime() != null ? DateUtil.dateToDateString(shopCoupon.getValidEndTime()) : StringUtils.EMPTY);
        respDto.setValidInfo(validInfoDto);

        CouponPromoteInfoDto promoteInfoDto = new CouponPromoteInfoDto();
        promoteInfoDto.setPromoteType(shopCoupon.getPromoteType());
        promoteInfoDto.setCustomizeChannel(shopCoupon.getCustomizeChannel());
        respDto.setPromoteInfo(promoteInfoDto);

        CouponDiscountInfoDto discountInfoDto = new CouponDiscountInfoDto();
        discountInfoDto.setDiscountNum(shopCoupon.getDiscountNum());
        discountInfoDto.setDiscountFee(shopCoupon.getDiscountFee());
        discountInfoDto.setProductCnt(shopCoupon.getProductCnt());
        discountInfoDto.setProductPrice(shopCoupon.getProductPrice());
        // Product ids come from the coupon-product link table, keyed by the coupon's bizId and
        // couponId, not from a column of the coupon row.
        List<String> productIds = shopCouponProductMapper.selectProductIdsByCouponId(shopCoupon.getBizId(), shopCoupon.getCouponId());
        discountInfoDto.setProductIds(productIds);
        respDto.setDiscountInfo(discountInfoDto);

        CouponReceiveInfoDto receiveInfoDto = new CouponReceiveInfoDto();
        receiveInfoDto.setStartTime(DateUtil.dateToDateString(shopCoupon.getReceiveStartTime()));
        receiveInfoDto.setEndTime(DateUtil.dateToDateString(shopCoupon.getReceiveEndTime()));
        receiveInfoDto.setTotalNum(shopCoupon.getTotalNum());
        receiveInfoDto.setLimitNumOnePerson(shopCoupon.getLimitNumOnePerson());
        respDto.setReceiveInfo(receiveInfoDto);

        CouponStockInfoDto stockInfoDto = new CouponStockInfoDto();
        stockInfoDto.setReceiveNum(shopCoupon.getReceiveNum());
        stockInfoDto.setTotalNum(shopCoupon.getTotalNum());
        stockInfoDto.setUsedNum(shopCoupon.getUsedNum());
        respDto.setStockInfo(stockInfoDto);

        CouponExtInfoDto extInfoDto = new CouponExtInfoDto();
        extInfoDto.setNotes(shopCoupon.getNotes());
        extInfoDto.setJumpProductId(shopCoupon.getJumpProductId());
        respDto.setExtInfo(extInfoDto);
        respDto.setUsageScenario(shopCoupon.getUsageScenario());
        return respDto;
    }

    /**
     * A blank couponId creates a coupon and any other value updates one. The transaction rolls
     * back only database writes on any exception, so Bjy calls already made before a failure stay
     * in effect.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void couponCreateOrUpdate(CouponCreateOrUpdateReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(userInfo != null, "用户未登录");
        log.info("createOrUpdate,dto:{}", req);
        // Request validation runs before the create/update branch, so both paths see an
        // already-checked request.
        req.validate();
        boolean isUpdate = StringUtils.isNotBlank(req.getCouponId());

        if (isUpdate) {
            updateCoupon(userInfo,req);
        } else {
            createCoupon(userInfo, req);
        }
    }

    /**
     * Insert order matters: the coupon row is written first, then the Bjy batch number is stored
     * on it, then the product links, then the room links. Room links need a non-empty product list
     * and a non-blank batch number, so non-meeting coupons stop after the product links.
     */
    private void createCoupon(CurrentUserInfo userInfo, CouponCreateOrUpdateReq req) {
        // The same generated couponId is stored on the row and used as the key for its product
        // links and room links.
        String couponId = idGen.getNum();
        ShopCoupon shopCoupon = couponCreateReqToShopCoupon(req, userInfo, true, couponId);
        shopCouponMapper.insert(shopCoupon);
        String couponBatchNo=null;
        // 当该优惠券使用场合为会议的时候，创建和修改要同步请求到Bjy的优惠券接口
        if (CouponUsageScenario.MEETING.getType().equals(shopCoupon.getUsageScenario())) {
           BjyCouponResp bjyCouponResp = handleBjyApiService.handleBjyCouponAdd(shopCoupon);
            // Only a non-blank batch number from Bjy is saved. Otherwise couponBatchNo stays null
            // and the room-linking part below returns early.
            if(Objects.nonNull(bjyCouponResp) && StringUtils.isNotBlank(bjyCouponResp.getCouponBatchNo())){
                ShopCoupon updateCoupon = new ShopCoupon();
                // The follow-up write is selective and keyed by the id the inserted shopCoupon
                // holds, so only the batch number and update audit fields change.
                updateCoupon.setId(shopCoupon.getId());
                couponBatchNo=bjyCouponResp.getCouponBatchNo();
                updateCoupon.setCouponButchNo(couponBatchNo);
                updateCoupon.setUpdateBy(LoginUtils.getCurrentUserId());
                updateCoupon.setUpdateTime(new Date());
                shopCouponMapper.updateByPrimaryKeySelective(updateCoupon);
            }
        }
        // Product links are written for every usage scenario, before the meeting-only room
        // linking.
        handleBatchInsertCouponProduct(req.getDiscountInfo().getProductIds(), shopCoupon.getCouponId(), userInfo);
        List<String> productIds = req.getDiscountInfo().getProductIds();
       if(CollectionUtils.isEmpty(productIds)){
           return;
       }
       if(StringUtils.isBlank(couponBatchNo)){
           return;
       }
       List<String> productIdStrs = productIds.stream().map(String::valueOf).collect(Collectors.toList());
        // A null meeting id is passed together with the current bizId and the product ids, so
        // matching goods relations come from any meeting rather than one.
        List<MeetingGoodsRel> meetingGoodsRels = meetingGoodsRelMapper.selNotCloseMeetingByMeetingIdAndProductIds(LoginUtils.getCurrentUserBizId(), null, productIdStrs);
        if(CollectionUtils.isEmpty(meetingGoodsRels)){
            return;
        }
        // Relations with a blank roomId are dropped, and the rest are grouped so each room is
        // linked once. For example, relations (r1,p1), (r1,p2), (r2,p1) give r1 with two entries
        // and r2 with one, which means two Bjy calls and two link rows.
        Map<String, List<MeetingGoodsRel>> roomIdMap = meetingGoodsRels.stream().filter(item -> StringUtils.isNotBlank(item.getRoomId())).collect(Collectors.groupingBy(MeetingGoodsRel::getRoomId));
        log.info("需要关联优惠券：bathNo{} 的直播间有：{},bizId:{}", couponBatchNo, JSON.toJSONString(roomIdMap),LoginUtils.getCurrentUserBizId());
        for (Map.Entry<String, List<MeetingGoodsRel>> mapEntry : roomIdMap.entrySet()) {
           // The remote association happens before the local link row is inserted, so a failed
           // insert leaves a remote link that the catch block below then tries to remove.
           handleBjyApiService.handleBjyCouponAssociateMeeting(mapEntry.getKey(), Lists.newArrayList(couponBatchNo));
            MeetingCouponRel meetingCouponRel=new MeetingCouponRel();
            meetingCouponRel.setCouponBatchNo(couponBatchNo);
            meetingCouponRel.setCouponId(shopCoupon.getCouponId());
            meetingCouponRel.setStatus(YnEnum.YES.getValue());
            meetingCouponRel.setRoomId(mapEntry.getKey());
            meetingCouponRel.setCreateBy(userInfo.getId());
            meetingCouponRel.setUpdateTime(new Date());
            meetingCouponRel.setCreateTime(new Date());
            meetingCouponRel.setUpdateBy(userInfo.getId());
            // Each room link gets its own generated num, separate from the coupon's num and
            // couponId.
            meetingCouponRel.setNum(idGen.getNum());
            meetingCouponRel.setBizId(LoginUtils.getCurrentUserBizId());
            // The meeting id is taken from the first relation in the room's group, so a room whose
            // products sit under several meetings records only one of them.
            meetingCouponRel.setMeetingId(mapEntry.getValue().get(0).getMeetingId());
           // An insert failure is logged and not rethrown, so the loop goes on with the next room
           // and the method still returns normally.
           try {
               meetingCouponRelMapper.insert(meetingCouponRel);
           }catch (Exception e){
              log.error("插入失败，数据回滚,param:{}",JSON.toJSONString(mapEntry),e);
               handleBjyApiService.handBjyCouponUnAssociateMeeting(mapEntry.getKey(),Lists.newArrayList());
           }

        }
    }

    /**
     * Loads the undeleted coupon by couponId within the user's bizId and fails with
     * IllegalArgumentException if it is missing. It then overwrites the editable fields and syncs
     * product links.
     */
    private void updateCoupon(CurrentUserInfo userInfo, CouponCreateOrUpdateReq req) {
        ShopCoupon exist = new ShopCoupon();
        exist.setCouponId(req.getCouponId());
        exist.setBizId(userInfo.getBizId());
        exist.setIsDeleted(0);
        ShopCoupon shopCoupon = shopCouponMapper.selectOne(exist);
        Preconditions.checkArgument(shopCoupon != null, "优惠券不存在");
        // With isInsert false the converter leaves num, couponId, counters, creator and source
        // null, so the selective update keeps their stored values. It still writes status
        // EFFECTIVE, so every update sets the coupon to effective.
        ShopCoupon updateShopCoupon = couponCreateReqToShopCoupon(req, userInfo, false, null);
        updateShopCoupon.setUpdateBy(userInfo.getId());
        updateShopCoupon.setUpdateTime(new Date());
        updateShopCoupon.setId(shopCoupon.getId());
        // 当该优惠券使用场合为会议的时候，创建和修改要同步请求到Bjy的优惠券接口
        if (CouponUsageScenario.MEETING.getType().equals(shopCoupon.getUsageScenario())) {
            // Bjy is sent the update object before the local write. That object carries the row id
            // and new values but not the stored batch number.
            handleBjyApiService.handleBjyCouponEdit(updateShopCoupon);
        }
        shopCouponMapper.updateByPrimaryKeySelective(updateShopCoupon);
        updateCouponProduct(shopCoupon.getCouponId(), userInfo, req.getDiscountInfo().getProductIds());
    }

    /**
     * Makes the coupon's product links match productIds by deleting links no longer requested and
     * inserting new ones. Links present in both are left untouched.
     */
    private void updateCouponProduct(String couponId, CurrentUserInfo userInfo, List<String> productIds) {
        // A null or empty list keeps the current links; this path cannot clear all products from a
        // coupon.
        if (CollectionUtils.isEmpty(productIds)) {
            return;
        }
        ShopCouponProduct exist = new ShopCouponProduct();
        exist.setBizId(userInfo.getBizId());
        exist.setCouponId(couponId);
        List<ShopCouponProduct> existsRelation = shopCouponProductMapper.select(exist);
        if (CollectionUtils.isEmpty(existsRelation)) {
            handleBatchInsertCouponProduct(productIds, couponId, userInfo);
        } else {
            List<String> existProductIds = existsRelation.stream().map(ShopCouponProduct::getProductId).collect(Collectors.toList());
            // The difference is worked out both ways from the stored list. For example, stored
            // [p1,p2] and requested [p2,p3] delete p1, insert p3 and keep p2.
            List<String> delProducts = existProductIds.stream().filter(p -> !productIds.contains(p)).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(delProducts)) {
                log.info("updateCouponProduct delProducts:{}", delProducts);
                // The delete is keyed by product id, bizId and couponId.
                shopCouponProductMapper.deleteByProductIds(delProducts, userInfo.getBizId(), couponId);
            }
            List<String> insertProducts = productIds.stream().filter(p -> !existProductIds.contains(p)).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(insertProducts)) {
                handleBatchInsertCouponProduct(insertProducts, couponId, userInfo);
            }
        }
    }

    /**
     * Builds one link row per product id, each with its own generated num and one shared
     * timestamp, and writes them all in a single batch insert. It does nothing for a null or empty
     * list.
     */
    private void handleBatchInsertCouponProduct(List<String> productIds, String couponId, CurrentUserInfo userInfo) {
        if (CollectionUtils.isEmpty(productIds)) {
            return;
        }
        Date now = new Date();
        List<ShopCouponProduct> list = new ArrayList<>();
        for (String productId : productIds) {
            ShopCouponProduct product = new ShopCouponProduct();
            product.setNum(idGen.getNum());
            product.setBizId(userInfo.getBizId());
            product.setCorpId(userInfo.getCorpId());
            product.setProductId(productId);
            product.setCouponId(couponId);
            // appId "-1" matches the value the converter puts on new coupon rows.
            product.setAppId("-1");
            product.setCreateBy(userInfo.getId());
            product.setCreateTime(now);
            product.setUpdateBy(userInfo.getId());
            product.setUpdateTime(now);
            product.setIsDeleted(0);
            list.add(product);
        }
        shopCouponProductMapper.batchInsert(list);
    }

    /**
     * Converts the request into a ShopCoupon for insert or for a selective update. Fields that
     * only belong to a new row are filled only when isInsert is true, and couponId is used only
     * then.
     */
    private ShopCoupon couponCreateReqToShopCoupon(CouponCreateOrUpdateReq req, CurrentUserInfo userInfo, boolean isInsert, String couponId) {
        Date now = new Date();
        ShopCoupon shopCoupon = new ShopCoupon();
        shopCoupon.setUsageScenario(req.getUsageScenario());
        shopCoupon.setBizId(userInfo.getBizId());
        shopCoupon.setCorpId(userInfo.getCorpId());
        CouponPromoteInfoDto promoteInfo = req.getPromoteInfo();
        shopCoupon.setPromoteType(promoteInfo.getPromoteType());
        shopCoupon.setCustomizeChannel(promoteInfo.getCustomizeChannel());
        shopCoupon.setName(req.getName());
        shopCoupon.setType(req.getType());
        CouponDiscountInfoDto discountInfo = req.getDiscountInfo();
        // A null discount number, fee or product price becomes 0 rather than null, so an update
        // writes 0 over the stored value instead of skipping the column.
        shopCoupon.setDiscountNum(discountInfo.getDiscountNum() != null ? discountInfo.getDiscountNum().intValue() : 0);
        shopCoupon.setDiscountFee(discountInfo.getDiscountFee() != null ? discountInfo.getDiscountFee().longValue() : 0L);
        // productCnt is always set to 0, whatever the request holds.
        shopCoupon.setProductCnt(0);
        shopCoupon.setProductPrice(discountInfo.getProductPrice() != null ? discountInfo.getProductPrice().longValue() : 0L);
        CouponReceiveInfoDto receiveInfo = req.getReceiveInfo();
        // Receive times must be in "yyyy-MM-dd HH:mm:ss" form; the valid times at the time-window
        // branch use the same pattern.
        Date receiveStartTime = DateUtil.getDate(receiveInfo.getStartTime(), "yyyy-MM-dd HH:mm:ss");
        Date receiveEndTime = DateUtil.getDate(receiveInfo.getEndTime(), "yyyy-MM-dd HH:mm:ss");
        shopCoupon.setReceiveStartTime(receiveStartTime);
        shopCoupon.setReceiveEndTime(receiveEndTime);
        CouponValidInfoDto validInfo = req.getValidInfo();
        shopCoupon.setValidType(validInfo.getValidType());
        shopCoupon.setValidDayNum(validInfo.getValidDayNum() != null ? validInfo.getValidDayNum().intValue() : 0);
        shopCoupon.setTotalNum(receiveInfo.getTotalNum());
        shopCoupon.setLimitNumOnePerson(receiveInfo.getLimitNumOnePerson());
        CouponExtInfoDto extInfo = req.getExtInfo();

        // For the time-window type, the valid window comes straight from the request. For any
        // other type, it starts at the receive start and ends validDayNum days after the receive
        // end, so a receive end plus a validDayNum of 7 gives an end seven days later.
        if (GoodsValidType.COUPON_VALID_TYPE_TIME.getType().equals(validInfo.getValidType())) {
            shopCoupon.setValidStartTime(DateUtil.getDate(validInfo.getValidStartTime(), "yyyy-MM-dd HH:mm:ss"));
            shopCoupon.setValidEndTime(DateUtil.getDate(validInfo.getValidEndTime(), "yyyy-MM-dd HH:mm:ss"));
        } else {
            shopCoupon.setValidStartTime(receiveStartTime);
            // This reads the raw validDayNum from the request, while the stored validDayNum above
            // turns null into 0.
            shopCoupon.setValidEndTime(DateUtil.getDateAddDay(receiveEndTime, validInfo.getValidDayNum()));
        }
        // The extension block is optional. Without it, notes and jumpProductId stay null and a
        // selective update keeps their stored values.
        if (extInfo != null) {
            shopCoupon.setNotes(extInfo.getNotes());
            shopCoupon.setJumpProductId(extInfo.getJumpProductId());
        }
        shopCoupon.setStatus(CouponStatus.EFFECTIVE.getStatus());

        shopCoupon.setUpdateBy(userInfo.getId());
        shopCoupon.setUpdateTime(now);
        // Counters start at 0 on insert, so handleMeetingCouponGet can add 1 to receiveNum without
        // hitting a null.
        if (isInsert) {
            shopCoupon.setNum(idGen.getNum());
            shopCoupon.setReceiveNum(0);
            shopCoupon.setUsedNum(0);
            shopCoupon.setCouponId(couponId);
            shopCoupon.setAppId("-1");
            shopCoupon.setCreateBy(userInfo.getId());
            shopCoupon.setCreateTime(now);
            shopCoupon.setIsDeleted(0);
            shopCoupon.setSource(GoodsOrderSource.MEETING_COMMERCE.getSource());
        }


        return shopCoupon;
    }

    @Override
    public void updateStatus(CouponUpdateStatusReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(userInfo != null, "用户未登录");
        log.info("updateStatus,dto:{}", req);
        req.validate();
        ShopCoupon exist = new ShopCoupon();
        exist.setCouponId(req.getCouponId());
        exist.setBizId(userInfo.getBizId());
        exist.setIsDeleted(0);
        ShopCoupon shopCoupon = shopCouponMapper.selectOne(exist);
        Preconditions.checkArgument(shopCoupon != null, "优惠券不存在");
        Integer status = req.getStatus();
        // The early return also skips the Bjy calls, so sending the same status twice does not
        // repeat the remote delete.
        if (shopCoupon.getStatus().equals(status)) {
            return;
        }
        ShopCoupon update = new ShopCoupon();
        update.setId(shopCoupon.getId());
        if (CouponStatus.DELETED.getStatus().equals(status)) {
            update.setIsDeleted(1);
            // The remote delete is called here without checking the coupon's usage scenario,
            // unlike create and update.
            handleBjyApiService.handleBjyCouponDel(shopCoupon);
            handUnAssociateCoupon(shopCoupon);
        } else if (CouponStatus.INVALIDATED.getStatus().equals(status)){
            handleBjyApiService.handleBjyCouponDel(shopCoupon);
            handUnAssociateCoupon(shopCoupon);
        }
        update.setStatus(status);
        update.setUpdateBy(userInfo.getId());
        update.setUpdateTime(new Date());
        shopCouponMapper.updateByPrimaryKeySelective(update);
    }

    /**
     * Unlinks a coupon's batch number from every room recorded for it: Bjy first, then the local
     * link row is set to status NO. Coupons with no batch number, such as those never synced to
     * Bjy, are skipped.
     */
    public void handUnAssociateCoupon(ShopCoupon shopCoupon){
        if(Objects.isNull(shopCoupon)){
            return;
        }
        if(StringUtils.isBlank(shopCoupon.getCouponButchNo())){
            return;
        }
         // The lookup uses the current user's bizId, so this method needs a logged-in context even
         // though it is public.
         List<MeetingCouponRel> meetingCouponRels = meetingCouponRelMapper.selectByCouponBatchNoAndBizid(LoginUtils.getCurrentUserBizId(), shopCoupon.getCouponButchNo());
        for (MeetingCouponRel meetingCouponRel:meetingCouponRels){
            handleBjyApiService.handBjyCouponUnAssociateMeeting(meetingCouponRel.getRoomId(),Lists.newArrayList(meetingCouponRel.getCouponBatchNo()));
            MeetingCouponRel updateCouponRel = new MeetingCouponRel();
            updateCouponRel.setId(meetingCouponRel.getId());
            updateCouponRel.setUpdateBy(LoginUtils.getCurrentUserId());
            updateCouponRel.setUpdateTime(new Date());
            updateCouponRel.setStatus(YnEnum.NO.getValue());
            // Rows are soft-unlinked by status only, through a selective update keyed by id.
            meetingCouponRelMapper.updateByPrimaryKeySelective(updateCouponRel);
        }

    }

    @Override
    public List<CustomerCouponResp> customerCouponList(CustomerCouponReq req) {
        log.info("customerCouponList req:{}", req);
        req.validate();
        // At least one of customerStr and userNumber must be non-blank; with both blank the result
        // is empty, not an error.
        if(StringUtils.isAllBlank(req.getCustomerStr(),req.getUserNumber())){
            return Collections.emptyList();
        }
        MeetingGoodsRel selectRelation = new MeetingGoodsRel();
        selectRelation.setRoomId(req.getRoomId());
        List<MeetingGoodsRel> meetingGoodsRels = meetingGoodsRelMapper.select(selectRelation);
        Set<String> productIds = meetingGoodsRels.stream().map(MeetingGoodsRel::getGoodsProductId).collect(Collectors.toSet());
        // The product must be one of the goods linked to the room, which also ensures
        // meetingGoodsRels is non-empty before get(0) below.
        if (!productIds.contains(req.getProductId())) {
            log.warn("customerCouponList 当前直播间没有与该商品关联 与直播间{}关联的商品有{}",req.getRoomId(),productIds);
            return Collections.emptyList();
        }
        // bizId comes from the room's first goods relation and scopes the coupon queries below.
        Long bizId = meetingGoodsRels.get(0).getBizId();

        MeetingCustomerInfo selectInfo = new MeetingCustomerInfo();

        List<String> customerInfoNums = new ArrayList<>();
        // A user number takes precedence over customerStr and collects the num of every matching
        // customer record in the room.
        if(StringUtils.isNotBlank(req.getUserNumber())){
            selectInfo = new MeetingCustomerInfo();
            selectInfo.setRoomId(req.getRoomId());
            selectInfo.setBizId(selectRelation.getBizId());
            selectInfo.setBjyNumber(req.getUserNumber());
            List<MeetingCustomerInfo> meetingCustomerInfos = meetingCustomerInfoMapper.select(selectInfo);
            if(CollectionUtils.isEmpty(meetingCustomerInfos)){
                log.info("customerCouponList 根据bjyNumber查询不到用户信息 customerStr:{} bjyNumber:{}",req.getCustomerStr(),req.getUserNumber());
                return Collections.emptyList();
            }
            customerInfoNums.addAll(meetingCustomerInfos.stream().map(MeetingCustomerInfo::getNum).collect(Collectors.toList()));

        }else {
            selectInfo.setCustomerStr(req.getCustomerStr());
            selectInfo.setRoomId(req.getRoomId());
            selectInfo.setBizId(bizId);
            List<MeetingCustomerInfo> customerInfos = meetingCustomerInfoMapper.select(selectInfo);

            // When customerStr matches no customer record directly, the fallback goes through the
            // room's meetings and their encrypted-parameter relations. It takes the Bjy number of
            // the first relation and looks customers up by that number.
            if (CollectionUtils.isEmpty(customerInfos)) {
                List<Meeting> meetings = meetingMapper.selectByRoomId(req.getRoomId());
                if (CollectionUtils.isEmpty(meetings)) {
                    log.error("customerCouponList 根据roomId查询不到会议信息 roomId:{}", req.getRoomId());
                    return Collections.emptyList();
                }
                List<Long> meetingIds = meetings.stream().map(Meeting::getId).collect(Collectors.toList());
                List<MeetingCustomerParamEncryRelation> relations = meetingCustomerParamEncryRelationMapper.queryByCustomerStrAndMeetingIds(bizId, req.getCustomerStr(), meetingIds);
                if (CollectionUtils.isEmpty(relations)) {
                    return Collections.emptyList();
                }
                selectInfo = new MeetingCustomerInfo();
                selectInfo.setRoomId(req.getRoomId());
                selectInfo.setBizId(selectRelation.getBizId());

                selectInfo.setBjyNumber(relations.get(0).getBjyNumber());
                List<MeetingCustomerInfo> meetingCustomerInfos = meetingCustomerInfoMapper.select(selectInfo);
                if (CollectionUtils.isEmpty(meetingCustomerInfos)) {
                    log.info("customerCouponList 根据customerStr查询不到用户信息 根据bjyNumber也查询不到用户信息 customerStr:{} bjyNumber:{}", req.getCustomerStr(), relations.get(0).getBjyNumber());
                    return Collections.emptyList();
                }
                customerInfoNums.addAll(meetingCustomerInfos.stream().map(MeetingCustomerInfo::getNum).collect(Collectors.toList()));

            } else {
                // A direct customerStr match uses only the first record's num, while the
                // number-based lookups keep every match.
                customerInfoNums.add(customerInfos.get(0).getNum());
            }
        }

        if(CollectionUtils.isEmpty(customerInfoNums)){
            log.info("customerCouponList customerStr:{} bjyNumber:{} customerInfoNums isEmpty", req.getCustomerStr(), req.getUserNumber());
            return Collections.emptyList();
        }

        // Unused coupons are fetched for all collected customer nums at once; the null third
        // argument is passed as is.
        List<MeetingCustomerCoupon> meetingCustomerCoupons = meetingCustomerCouponMapper.queryUnUseByMeetingCustomerNums(bizId, customerInfoNums, null);
        if (CollectionUtils.isEmpty(meetingCustomerCoupons)) {
            log.info("customerCouponList customerStr:{} bjyNumber:{} 用户没有优惠券 customerNums:{}", req.getCustomerStr(), req.getUserNumber(), customerInfoNums);
            return Collections.emptyList();
        }
        // Coupons apply to the product through the coupon-product link table, and the result is
        // the coupon ids linked to this one product.
        List<String> couponIds = shopCouponProductMapper.selectCouponIdsByProductIds(bizId, Collections.singletonList(req.getProductId()));
        if (CollectionUtils.isEmpty(couponIds)) {
            log.info("customerCouponList customerStr:{} bjyNumber:{} 当前商品没有关联的优惠券 productId:{}", req.getCustomerStr(), req.getUserNumber(), req.getProductId());

            return Collections.emptyList();
        }

        List<ShopCoupon> shopCoupons = shopCouponMapper.selectByCouponIds(bizId, couponIds, null);
        if (CollectionUtils.isEmpty(shopCoupons)) {
            log.info("customerCouponList customerStr:{} bjyNumber:{} 通过优惠券id 查不到优惠券信息 couponIds:{}", req.getCustomerStr(), req.getUserNumber(), couponIds);
            return Collections.emptyList();
        }
        // Received coupons refer to coupons by num, not couponId, so the filter and the lookup map
        // both key on num. Duplicate nums in shopCoupons would make toMap throw
        // IllegalStateException.
        Set<String> couponNums = shopCoupons.stream().map(ShopCoupon::getNum).collect(Collectors.toSet());
        Map<String, ShopCoupon> couponMap = shopCoupons.stream().collect(Collectors.toMap(ShopCoupon::getNum, Function.identity()));
        log.info("customerCouponList customerStr:{} bjyNumber:{} 与商品有关的优惠券couponNums:{}", req.getCustomerStr(), req.getUserNumber(), couponNums);

        List<CustomerCouponResp> respList = new ArrayList<>();
        for (MeetingCustomerCoupon meetingCustomerCoupon : meetingCustomerCoupons) {
            if (!couponNums.contains(meetingCustomerCoupon.getCouponNum())) {
                log.info("customerCouponList customerStr:{} bjyNumber:{} 用户领取的该优惠券 与当前商品无关 当前优惠券:{}", req.getCustomerStr(), req.getUserNumber(), meetingCustomerCoupon.getCouponNum());
                continue;
            }
            CustomerCouponResp resp = new CustomerCouponResp();
            // The response's couponId holds the coupon num from the received record.
            resp.setCouponId(meetingCustomerCoupon.getCouponNum());
            ShopCoupon shopCoupon = couponMap.get(meetingCustomerCoupon.getCouponNum());
            if (shopCoupon == null) {
                log.info("customerCouponList customerStr:{} bjyNumber:{} 用户领取的该优惠券 查询不到优惠券信息 当前优惠券:{}", req.getCustomerStr(), req.getUserNumber(), meetingCustomerCoupon.getCouponNum());
                continue;
            }

            Integer validType = shopCoupon.getValidType();
            Date now = new Date();
            // For the time-window type, the coupon is usable from its valid start to its valid
            // end; a time equal to either bound is still accepted.
            if (GoodsValidType.COUPON_VALID_TYPE_TIME.getType().equals(validType)) {
                Date validStartTime = shopCoupon.getValidStartTime();
                if (now.before(validStartTime)) {
                    log.info("customerCouponList customerStr:{} bjyNumber:{} 优惠券暂未生效 无法使用 now:{} validStartTime:{} 优惠券couponNum:{}", req.getCustomerStr(), req.getUserNumber(), now, validStartTime, shopCoupon.getCouponId());
                    continue;
                }
                Date validEndTime = shopCoupon.getValidEndTime();
                if (now.after(validEndTime)) {
                    log.info("customerCouponList customerStr:{} bjyNumber:{} 优惠券已过生效时间 无法使用 now:{} validEndTime:{} 优惠券couponNum:{}", req.getCustomerStr(), req.getUserNumber(), now, validEndTime, shopCoupon.getCouponId());
                    continue;
                }
            } else {
                // For any other type, validity counts from when this customer received the coupon,
                // not from the stored valid end. Only a day count strictly greater than
                // validDayNum drops it, so with 7 valid days a count of 7 passes and 8 is skipped.
                Date createTime = meetingCustomerCoupon.getCreateTime();
                Integer validDayNum = shopCoupon.getValidDayNum();
                int quotByDays = DateUtil.getQuotByDays(createTime, now);
                if (quotByDays > validDayNum) {
                    log.info("customerCouponList customerStr:{} bjyNumber:{} 优惠券已过生效时间 无法使用 now:{} 领取时间createTime:{}  {}天内有效  优惠券couponNum:{}",
                            req.getCustomerStr(), req.getUserNumber(), now, createTime, validDayNum, shopCoupon.getCouponId());
                    continue;
                }

            }

            resp.setName(shopCoupon.getName());
            resp.setProductPrice(shopCoupon.getProductPrice());
            resp.setDiscountFee(shopCoupon.getDiscountFee());
            resp.setType(shopCoupon.getType());
            // The coupon code comes from the customer's received record, so two customers holding
            // the same coupon get different codes.
            resp.setCouponCode(meetingCustomerCoupon.getCouponCode());
            respList.add(resp);
        }

        log.info("customerCouponList,resp:{}", respList);
        return respList;
    }

    @Override
    public void handleMeetingCouponGet(Long bizId, String bjyCouponNo) {
        log.info("handleMeetingCouponGet bizId:{} bjyCouponNo:{}", bizId, bjyCouponNo);
        // This lookup outside the lock only finds the primary key; the count itself is read again
        // under the lock.
        ShopCoupon shopCoupon = shopCouponMapper.queryCouponByBjyCouponNo(bizId, bjyCouponNo);
        if (shopCoupon == null) {
            log.error("handleMeetingCouponGet 查询不到优惠券");
            return;
        }

        // The lock key combines bizId and Bjy coupon number, so receipts of the same coupon are
        // serialized while different coupons proceed in parallel.
        String key = "handleMeetingCouponGet:" + bizId + ":" + bjyCouponNo;
        try {
            lock.lock(key, RedissonLockType.REENTRANT_LOCK, 15 * 1000L, 5 * 1000L);
            // Re-reading under the lock makes the increment start from the latest stored count, so
            // two receipts take 10 to 11 and then to 12 instead of both writing 11.
            ShopCoupon coupon = shopCouponMapper.selectByPrimaryKey(shopCoupon.getId());
            if (coupon == null) {
                log.error("handleMeetingCouponGet 查询不到优惠券 couponId:{}", shopCoupon.getId());
                return;
            }
            // 直播间用户领取优惠券后 领取总数加1
            coupon.setReceiveNum(coupon.getReceiveNum() + 1);
            coupon.setUpdateTime(new Date());
            // This is a full-row update of the re-read coupon, not a selective one.
            shopCouponMapper.updateByPrimaryKey(coupon);
        } catch (Exception e) {
            log.error("handleMeetingCouponGet error couponId:{}", shopCoupon.getId(), e);
        } finally {
            // The unlock runs in finally, so it also runs after the early return for a missing
            // coupon.
            lock.unlock(key);
        }

    }
}
