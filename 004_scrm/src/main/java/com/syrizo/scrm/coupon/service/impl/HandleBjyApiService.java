/*
 * Wraps outbound calls to the external coupon and goods API. Each method builds a string parameter
 * map with BaijiacloudParamBuildUtils, picks an endpoint URL from PlaceHolderService, and posts it
 * through CommonBjyApiService. Each post passes a TypeReference for the expected payload, a corp
 * id, and action and subject labels, and gets back the unwrapped payload. Coupon calls and goods
 * add take the corp id from LoginUtils, while goods delete and edit take it from the relation DTO.
 * Only coupon add and edit send a callback URL, and only edit writes the returned batch number
 * back onto its argument.
 */
package com.syrizo.scrm.coupon.service.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.syrizo.common.utils.RestfulResult;
import com.syrizo.scrm.common.service.CommonBjyApiService;
import com.syrizo.scrm.common.service.impl.PlaceHolderService;
import com.syrizo.scrm.common.utils.BaijiacloudParamBuildUtils;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.UrlUtils;
import com.syrizo.scrm.coupon.resp.BjyCouponResp;
import com.syrizo.scrm.coupon.resp.BjyGoodsResp;
import com.syrizo.scrm.coupon.resp.BjyMeetingCouponResp;
import com.syrizo.scrm.dal.meeting.dto.MeetingGoodsRelDto;
import com.syrizo.scrm.dal.shop.entity.ShopCoupon;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HandleBjyApiService {
    private static final Logger log = LoggerFactory.getLogger(HandleBjyApiService.class);
    @Autowired
    private PlaceHolderService placeHolderService;
    @Autowired
    private CommonBjyApiService commonBjyApiService;

    /**
     * Anonymous TypeReference subclasses keep the full generic type RestfulResult<T> at runtime,
     * so Jackson can bind both the wrapper and its payload. The post call then returns the inner
     * payload. This one is shared by the coupon add, edit and delete calls.
     */
    TypeReference<RestfulResult<BjyCouponResp>> bjyCouponType =
            new TypeReference<RestfulResult<BjyCouponResp>>() {
            };
    //优惠卷回参
    TypeReference<RestfulResult<BjyMeetingCouponResp>> meetingCouponResp = new TypeReference<RestfulResult<BjyMeetingCouponResp>>() {
    };

    TypeReference<RestfulResult<BjyGoodsResp>> bjyGoodsResp= new TypeReference<RestfulResult<BjyGoodsResp>>() {
    };

    public BjyCouponResp handleBjyCouponAdd(ShopCoupon shopCoupon) {
        // The callback URL is built in two joins: the protocol with the meeting callback base,
        // then that result with the callback path. Edit repeats the same order, so both calls send
        // an identical callback.
        String callBackPreUrl = UrlUtils.assembleUrl(placeHolderService.getScrmProtocal(), placeHolderService.getScrmMeetingBjyCallback());
        String callBackUrl = UrlUtils.assembleUrl(callBackPreUrl, placeHolderService.getScrmCallbackUrl());
        Map<String, String> param = BaijiacloudParamBuildUtils.buildBjyCouponAddParam(shopCoupon,callBackUrl);
        // The payload goes straight back to the caller with no null or blank check, unlike edit,
        // which guards both before using the batch number.
        BjyCouponResp couponResp = commonBjyApiService.postBjyApi(bjyCouponType, placeHolderService.getCouponAddUrl(), param,
                LoginUtils.getCurrentUserCorpId(),"新增","优惠券");
        return couponResp;
    }

    public void handleBjyCouponEdit(ShopCoupon shopCoupon) {
        String callBackPreUrl = UrlUtils.assembleUrl(placeHolderService.getScrmProtocal(), placeHolderService.getScrmMeetingBjyCallback());
        String callBackUrl = UrlUtils.assembleUrl(callBackPreUrl, placeHolderService.getScrmCallbackUrl());
        Map<String, String> param = BaijiacloudParamBuildUtils.buildBjyCouponEditParam(shopCoupon,callBackUrl);
        BjyCouponResp couponResp = commonBjyApiService.postBjyApi(bjyCouponType, placeHolderService.getCouponAddUrl(),param,
                LoginUtils.getCurrentUserCorpId(),"编辑","优惠券");
        // A null payload leaves shopCoupon untouched. A blank batch number is skipped too, so an
        // existing value is not replaced by an empty one. Any update lands on the caller's object.
        if(Objects.isNull(couponResp)) return;
        if (StringUtils.isNotBlank(couponResp.getCouponBatchNo())) {
            shopCoupon.setCouponButchNo(couponResp.getCouponBatchNo());
        }
    }

    /**
     * Deletion sends no callback URL and discards the returned payload.
     */
    public void handleBjyCouponDel(ShopCoupon shopCoupon) {
        Map<String, String> param = BaijiacloudParamBuildUtils.buildBjyCouponDelParam(shopCoupon);
        commonBjyApiService.postBjyApi(bjyCouponType, placeHolderService.getCouponDelUrl(), param,
                LoginUtils.getCurrentUserCorpId(),"删除","优惠券");
    }

    /*
    优惠卷关联会，解绑
     */
    public BjyMeetingCouponResp handleBjyCouponAssociateMeeting(String roomId, List<String> batchNos) {
        // Both the bind builder and the unbind builder take the batch numbers first and the room
        // id second. Both calls share the meeting response type and differ only in builder,
        // endpoint and labels.
        Map<String, String> param = BaijiacloudParamBuildUtils.buildBjyAssociateCouponParam(batchNos, roomId);
        BjyMeetingCouponResp bjyMeetingCouponResp = commonBjyApiService.postBjyApi(meetingCouponResp, placeHolderService.getCouponAssociateWithRoomUrl(), param,
                LoginUtils.getCurrentUserCorpId(),"绑定","优惠券关联直播间");
        return bjyMeetingCouponResp;
    }

    /**
     * Mirror of the bind call: the same inputs and response type, with a different builder and the
     * unassociate endpoint.
     */
    public BjyMeetingCouponResp handBjyCouponUnAssociateMeeting(String roomId,List<String> batchNos) {
        Map<String, String> param = BaijiacloudParamBuildUtils.buildCouponUnAssociaRoom(batchNos,roomId);
        BjyMeetingCouponResp bjyMeetingCouponResp = commonBjyApiService.postBjyApi(meetingCouponResp, placeHolderService.getCouponUnassociateUrl(), param,
                LoginUtils.getCurrentUserCorpId(),"解绑","优惠券关联直播间");
        return bjyMeetingCouponResp;
    }

    public BjyGoodsResp handDelBjyGoodsRoom(MeetingGoodsRelDto relDto) {
        Map<String, String> param = BaijiacloudParamBuildUtils.buildDelBjyGoodsParam(relDto);
        // The corp id is read from relDto rather than LoginUtils, so this call does not rely on
        // the current user's corp id.
        BjyGoodsResp goodsResp = commonBjyApiService.postBjyApi(bjyGoodsResp,placeHolderService.getDelGoodsUrl(),param,
                relDto.getCorpId(),"删除","商品信息同步");
        return goodsResp;
    }

    public BjyGoodsResp handleAddBjyGoodsRoom(MeetingGoodsRelDto relDto) {
        Map<String, String> param = BaijiacloudParamBuildUtils.buildAddBjyGoodsParam(relDto);
        // Unlike goods delete and edit, add takes its corp id from the current user via
        // LoginUtils.
        BjyGoodsResp goodsResp = commonBjyApiService.postBjyApi(bjyGoodsResp,placeHolderService.getAddGoodsUrl(),param,
                LoginUtils.getCurrentUserCorpId(),"新增","商品信息同步");
        return goodsResp;
    }

    public BjyGoodsResp handleEditBjyGoodsRoom(MeetingGoodsRelDto relDto) {
        Map<String, String> param = BaijiacloudParamBuildUtils.buildEditGoods(relDto);
        BjyGoodsResp goodsResp = commonBjyApiService.postBjyApi(bjyGoodsResp,placeHolderService.getEditGoodsUrl(),param,
                relDto.getCorpId(),"编辑商品","商品信息同步");
        return goodsResp;
    }
}
