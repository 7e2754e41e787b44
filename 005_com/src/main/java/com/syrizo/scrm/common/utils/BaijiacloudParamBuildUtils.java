/*
 * Builds the string form-parameter maps for a remote open API covering account settings, live-room
 * goods and coupons. Most builders skip null fields through putIfNotNull and turn Date fields into
 * Unix seconds. The edit builders reuse the matching add or delete builder and then add extra
 * keys. The maps have the shape of the params argument of BaijiacloudServiceUtil.postWithDefPara,
 * which drops null values, signs the rest and posts them.
 */
package com.syrizo.scrm.common.utils;

import com.syrizo.scrm.dal.meeting.dto.MeetingGoodsRelDto;
import com.syrizo.scrm.dal.shop.entity.ShopCoupon;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 百家云接口请求参数的组装
 */
public final class BaijiacloudParamBuildUtils {
    private BaijiacloudParamBuildUtils() {
    }

    /**
     * 账号配置：关键字回调、用户事件回调、PC端学生带货、福袋
     */
    public static Map<String, String> buildConfigParam(String keywordCallbackUrl, String enableLiveChatKeyword,
            String enableUserEventCallback, String userEventCallbackUrl, String enableLiveSellPcStudent,
            String enableUserLuckyBag) {
        // Unlike the coupon and goods builders, this one puts null arguments in as null values.
        // postWithDefPara drops them before signing, so a null setting is not sent.
        Map<String, String> param = new HashMap<>();
        param.put("live_chat_keyword_callback_url", keywordCallbackUrl);
        param.put("enable_live_chat_keyword", enableLiveChatKeyword);
        param.put("enable_user_event_callback", enableUserEventCallback);
        param.put("user_event_callback_url", userEventCallbackUrl);
        param.put("enable_live_sell_pc_student", enableLiveSellPcStudent);
        param.put("enable_user_lucky_bag", enableUserLuckyBag);
        return param;
    }

    /** 直播间新增商品 */
    public static Map<String, String> buildAddBjyGoodsParam(MeetingGoodsRelDto dto) {
        Map<String, String> param = new HashMap<>();
        param.put("room_id", dto.getRoomId());
        putGoods(param, dto);
        return param;
    }

    /** 直播间编辑商品 */
    public static Map<String, String> buildEditGoods(MeetingGoodsRelDto dto) {
        // Starts from the delete map, so room_id and goods_id identify the goods, then adds the
        // same fields an add would send.
        Map<String, String> param = buildDelBjyGoodsParam(dto);
        putGoods(param, dto);
        return param;
    }

    /** 直播间删除商品 */
    public static Map<String, String> buildDelBjyGoodsParam(MeetingGoodsRelDto dto) {
        Map<String, String> param = new HashMap<>();
        param.put("room_id", dto.getRoomId());
        param.put("goods_id", dto.getBjyGoodsId());
        return param;
    }

    /** 新建优惠券; 领取结果回调到 callBackUrl */
    public static Map<String, String> buildBjyCouponAddParam(ShopCoupon coupon, String callBackUrl) {
        Map<String, String> param = new HashMap<>();
        putIfNotNull(param, "name", coupon.getName());
        putIfNotNull(param, "type", coupon.getType());
        putIfNotNull(param, "discount_num", coupon.getDiscountNum());
        putIfNotNull(param, "discount_fee", coupon.getDiscountFee());
        putIfNotNull(param, "product_cnt", coupon.getProductCnt());
        putIfNotNull(param, "product_price", coupon.getProductPrice());
        putIfNotNull(param, "total_num", coupon.getTotalNum());
        putIfNotNull(param, "limit_num_one_person", coupon.getLimitNumOnePerson());
        // Times are sent as whole Unix seconds, truncated, so 1,999 ms after the epoch becomes 1.
        putIfNotNull(param, "receive_start_time", seconds(coupon.getReceiveStartTime()));
        putIfNotNull(param, "receive_end_time", seconds(coupon.getReceiveEndTime()));
        putIfNotNull(param, "valid_type", coupon.getValidType());
        putIfNotNull(param, "valid_day_num", coupon.getValidDayNum());
        putIfNotNull(param, "valid_start_time", seconds(coupon.getValidStartTime()));
        putIfNotNull(param, "valid_end_time", seconds(coupon.getValidEndTime()));
        putIfNotNull(param, "notes", coupon.getNotes());
        putIfNotNull(param, "callback_url", callBackUrl);
        return param;
    }

    /** 编辑优惠券(按批次号) */
    public static Map<String, String> buildBjyCouponEditParam(ShopCoupon coupon, String callBackUrl) {
        // Editing sends every add field plus the batch number, so any field left null on the
        // coupon is not sent.
        Map<String, String> param = buildBjyCouponAddParam(coupon, callBackUrl);
        putIfNotNull(param, "coupon_batch_no", coupon.getCouponButchNo());
        return param;
    }

    /** 删除优惠券(按批次号) */
    public static Map<String, String> buildBjyCouponDelParam(ShopCoupon coupon) {
        Map<String, String> param = new HashMap<>();
        putIfNotNull(param, "coupon_batch_no", coupon.getCouponButchNo());
        return param;
    }

    /** 优惠券批量关联直播间 */
    public static Map<String, String> buildBjyAssociateCouponParam(List<String> batchNos, String roomId) {
        Map<String, String> param = new HashMap<>();
        param.put("room_id", roomId);
        // The batch numbers are joined with commas, so [a, b] becomes "a,b". An empty list gives
        // an empty string, and a null list throws NullPointerException.
        param.put("coupon_batch_nos", String.join(",", batchNos));
        return param;
    }

    /** 优惠券批量解除关联直播间 */
    public static Map<String, String> buildCouponUnAssociaRoom(List<String> batchNos, String roomId) {
        // Unbinding sends exactly the same keys as binding.
        return buildBjyAssociateCouponParam(batchNos, roomId);
    }

    private static void putGoods(Map<String, String> param, MeetingGoodsRelDto dto) {
        putIfNotNull(param, "name", dto.getGoodsName());
        putIfNotNull(param, "description", dto.getGoodsDes());
        putIfNotNull(param, "cover", dto.getGoodsUrl());
        putIfNotNull(param, "url", dto.getGoodsDetailUrl());
        putIfNotNull(param, "price", dto.getGoodsDiscountPrice());
        putIfNotNull(param, "original_price", dto.getGoodsOriginPrice());
    }

    private static void putIfNotNull(Map<String, String> param, String key, Object value) {
        if (value != null) {
            // Values are sent as their String.valueOf text, so numeric types appear in Java's
            // default formatting.
            param.put(key, String.valueOf(value));
        }
    }

    private static Long seconds(Date date) {
        // A null date stays null, so putIfNotNull leaves the key out.
        return date == null ? null : date.getTime() / 1000;
    }
}
