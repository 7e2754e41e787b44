/*
 * Holds the endpoint paths and feature switches used when talking to the external live-streaming
 * platform and when that platform calls back, each injected from Spring properties, with a
 * fallback wherever one follows the colon. Most members are plain getters and setters over these
 * strings. The one computed value is the goods detail URL, which joins the protocol, the manager
 * domain and either an override path or a built-in template. The template keeps its ${roomId},
 * ${productId} and ${meetingId} tokens, so they must be filled in after this class returns the
 * URL. As a default-scoped Spring component it is one shared bean, so a setter call changes the
 * value every caller sees.
 */
package com.syrizo.scrm.common.service.impl;

import com.syrizo.scrm.common.utils.UrlUtils;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 用户设置的scrm占位符，默认是占位符，当scrm端提供给百家云，提供真实参数值。
 *
 */
@Component
public class PlaceHolderService {

    /**
     * 百家云端关键字批量添加的url
     */
    @Value("${baijiayun.keyword.butchAdd.url:/openapi/live_chat_keyword/batchAddKeyword}")
    private String bjyKeywordAddUrl;

    /**
     * 百家云端关键字批量删除的url
     */
    @Value("${baijiayun.keyword.butchDel.url:/openapi/live_chat_keyword/batchDeleteKeyword}")
    private String bjyKeywordButchDelUrl;

    /**
     * 百家云添加商品的url
     */
    @Value("${baijiacloud.add.goods.url:/openapi/class_goods/addGoods}")
    private String addGoodsUrl;

    /**
     * 百家云删除商品的url
     */
    @Value("${baijiacloud.del.goods.url:/openapi/class_goods/deleteGoods}")
    private String delGoodsUrl;

    /**
     * 百家云编辑商品的url
     */
    @Value("${baijiacloud.edit.goods.url:/openapi/class_goods/editGoods}")
    private String editGoodsUrl;

    /**
     * scrm优惠券关联直播间的url
     */
    @Value("${bjy.coupon.associate.url:/openapi/lucky_bag/batchBindCouponToRoom}")
    private String couponAssociateWithRoomUrl;

    /**
     * 直播间取消关联scrm优惠券
     */
    @Value("${bjy.coupon.unassociate.url:/openapi/lucky_bag/batchUnbindCouponToRoom}")
    private String couponUnassociateUrl;
    /**
     * scrm优惠券创建时推送到百家云的url
     */
    @Value("${bjy.coupon.add.url:/openapi/lucky_bag/couponCreate}")
    private String couponAddUrl;
    /**
     * scrm优惠券编辑时推送到百家云的url
     */
    @Value("${bjy.coupon.edit.url:/openapi/lucky_bag/couponUpdate}")
    private String couponEditUrl;
    /**
     * scrm优惠券删除时推送到百家云的url
     */
    @Value("${bjy.coupon.del.url:/openapi/lucky_bag/couponDel}")
    private String couponDelUrl;

    /**
     * Passed as the first part to assembleUrl in getRealScrmGoodDetailUrl. It has an empty default
     * when the property is absent.
     */
    @Value("${scrm.domain.protocol:}")
    private String scrmProtocal;

    /**
     * scrm-job的域名
     */
    @Value("${scrm.domain.scrm-job:}")
    private String scrmJobDomain;

    /**
     * scrm从百家云接收优惠券的url,scrm-job 是根上下文
     */
    @Value("${scrm.callback.url:/callback/bjy/receiveCoupon}")
    private String scrmCallbackUrl;

    /**
     * scrm的域名
     */
    @Value("${scrm.domain.scrm-manager}")
    private String scrmDomain;
    /**
     * 会议端百家云回调地址
     */
    @Value("${scrm.meeting.bjy.callback}")
    private String scrmMeetingBjyCallback;
    /**
     * scrm商品的详情，scrm-manager的是根上下文
     */
    private static final String DEFALU_SCRM_GOODS_DETAIL = "/shopClient/shopOrder?roomId=${roomId}&payChannel=1&productId=${productId}&meetingId=${meetingId}";

    private String scrmGoodDetailUrl;

    /**
     * 查询指定直播间配置的url
     */
    @Value("${scrm.account.config:/scrm/account/config}")
    private String accountConfigUrl;

    /**
     * 百家云直播命中关键字的hook上抛地址
     */
    @Value("${live.chat.keyword.callback:/callback/bjy/hitKeyword}")
    private String liveChatKeywordCallBack;

    /**
     * This and the switches below are kept as raw strings defaulting to "1". This class never
     * parses them, so any comparison of their values happens in the code that reads them through
     * the getters.
     */
    @Value("${enable.live.chat.keyword:1}")
    private String enableLivechatKeyword;

    @Value("${enable.userevent.callback:1}")
    private String enableUseEventCallback;

    /**
     * A bare relative path like the other callback paths here. Nothing in this class joins it to a
     * domain.
     */
    @Value("${user.event.callback:/callback/bjy}")
    private String userEventCallbackUrl;

    @Value("${enable.live.sell.pc.student:1}")
    private String enableLiveSellPcStudent;

    @Value("${enable.user.lucky_bag:1}")
    private String enabelUserLuckyBag;

    /**
     * 获取真实的目的地址
     */
    public String getRealScrmGoodDetailUrl(){

        // Built once because both branches need it. The manager domain has no declared default, so
        // its value must come from configuration.
        String domain = UrlUtils.assembleUrl(scrmProtocal, scrmDomain);
        // isBlank treats null, empty and whitespace-only alike, so an override of "   " still
        // selects the template. With the override unset, the result is the domain joined to
        // "/shopClient/shopOrder?roomId=${roomId}&payChannel=1&productId=${productId}&meetingId=${meetingId}".
        if(StringUtils.isBlank(scrmGoodDetailUrl)){
            // No token substitution happens here; the ${...} markers are returned as they are.
            return UrlUtils.assembleUrl(domain,DEFALU_SCRM_GOODS_DETAIL);
        }else{
            // The override is used in place of the whole template path, query string included.
            return UrlUtils.assembleUrl(domain,scrmGoodDetailUrl);
        }
    }

    /**
     * Each getter returns its injected value unchanged. None of them prefixes a domain, so
     * platform paths such as the batch keyword add path come back relative.
     */
    public String getBjyKeywordAddUrl() {
        return bjyKeywordAddUrl;
    }

    public String getBjyKeywordButchDelUrl() {
        return bjyKeywordButchDelUrl;
    }

    public String getAddGoodsUrl() {
        return addGoodsUrl;
    }

    public String getDelGoodsUrl() {
        return delGoodsUrl;
    }

    public String getEditGoodsUrl() {
        return editGoodsUrl;
    }

    public String getCouponAssociateWithRoomUrl() {
        return couponAssociateWithRoomUrl;
    }

    public String getCouponUnassociateUrl() {
        return couponUnassociateUrl;
    }

    public String getCouponAddUrl() {
        return couponAddUrl;
    }

    public String getCouponEditUrl() {
        return couponEditUrl;
    }

    public String getCouponDelUrl() {
        return couponDelUrl;
    }

    public String getScrmProtocal() {
        return scrmProtocal;
    }

    public String getScrmJobDomain() {
        return scrmJobDomain;
    }

    public String getScrmCallbackUrl() {
        return scrmCallbackUrl;
    }

    public String getScrmDomain() {
        return scrmDomain;
    }

    public String getScrmMeetingBjyCallback() {
        return scrmMeetingBjyCallback;
    }

    /**
     * Returns only the raw override, which is null unless set, not the assembled address.
     * getRealScrmGoodDetailUrl gives the full URL.
     */
    public String getScrmGoodDetailUrl() {
        return scrmGoodDetailUrl;
    }

    public String getAccountConfigUrl() {
        return accountConfigUrl;
    }

    public String getLiveChatKeywordCallBack() {
        return liveChatKeywordCallBack;
    }

    public String getEnableLivechatKeyword() {
        return enableLivechatKeyword;
    }

    public String getEnableUseEventCallback() {
        return enableUseEventCallback;
    }

    public String getUserEventCallbackUrl() {
        return userEventCallbackUrl;
    }

    public String getEnableLiveSellPcStudent() {
        return enableLiveSellPcStudent;
    }

    public String getEnabelUserLuckyBag() {
        return enabelUserLuckyBag;
    }

    /**
     * The setters replace values injected at startup. Because the bean is shared, a change is seen
     * by every later call to the matching getter.
     */
    public void setBjyKeywordAddUrl(final String bjyKeywordAddUrl) {
        this.bjyKeywordAddUrl = bjyKeywordAddUrl;
    }

    public void setBjyKeywordButchDelUrl(final String bjyKeywordButchDelUrl) {
        this.bjyKeywordButchDelUrl = bjyKeywordButchDelUrl;
    }

    public void setAddGoodsUrl(final String addGoodsUrl) {
        this.addGoodsUrl = addGoodsUrl;
    }

    public void setDelGoodsUrl(final String delGoodsUrl) {
        this.delGoodsUrl = delGoodsUrl;
    }

    public void setEditGoodsUrl(final String editGoodsUrl) {
        this.editGoodsUrl = editGoodsUrl;
    }

    public void setCouponAssociateWithRoomUrl(final String couponAssociateWithRoomUrl) {
        this.couponAssociateWithRoomUrl = couponAssociateWithRoomUrl;
    }

    public void setCouponUnassociateUrl(final String couponUnassociateUrl) {
        this.couponUnassociateUrl = couponUnassociateUrl;
    }

    public void setCouponAddUrl(final String couponAddUrl) {
        this.couponAddUrl = couponAddUrl;
    }

    public void setCouponEditUrl(final String couponEditUrl) {
        this.couponEditUrl = couponEditUrl;
    }

    public void setCouponDelUrl(final String couponDelUrl) {
        this.couponDelUrl = couponDelUrl;
    }

    public void setScrmProtocal(final String scrmProtocal) {
        this.scrmProtocal = scrmProtocal;
    }

    public void setScrmJobDomain(final String scrmJobDomain) {
        this.scrmJobDomain = scrmJobDomain;
    }

    public void setScrmCallbackUrl(final String scrmCallbackUrl) {
        this.scrmCallbackUrl = scrmCallbackUrl;
    }

    public void setScrmDomain(final String scrmDomain) {
        this.scrmDomain = scrmDomain;
    }

    public void setScrmMeetingBjyCallback(final String scrmMeetingBjyCallback) {
        this.scrmMeetingBjyCallback = scrmMeetingBjyCallback;
    }

    /**
     * A non-blank value set here switches getRealScrmGoodDetailUrl from the template to this path
     * on its next call.
     */
    public void setScrmGoodDetailUrl(final String scrmGoodDetailUrl) {
        this.scrmGoodDetailUrl = scrmGoodDetailUrl;
    }

    public void setAccountConfigUrl(final String accountConfigUrl) {
        this.accountConfigUrl = accountConfigUrl;
    }

    public void setLiveChatKeywordCallBack(final String liveChatKeywordCallBack) {
        this.liveChatKeywordCallBack = liveChatKeywordCallBack;
    }

    public void setEnableLivechatKeyword(final String enableLivechatKeyword) {
        this.enableLivechatKeyword = enableLivechatKeyword;
    }

    public void setEnableUseEventCallback(final String enableUseEventCallback) {
        this.enableUseEventCallback = enableUseEventCallback;
    }

    public void setUserEventCallbackUrl(final String userEventCallbackUrl) {
        this.userEventCallbackUrl = userEventCallbackUrl;
    }

    public void setEnableLiveSellPcStudent(final String enableLiveSellPcStudent) {
        this.enableLiveSellPcStudent = enableLiveSellPcStudent;
    }

    public void setEnabelUserLuckyBag(final String enabelUserLuckyBag) {
        this.enabelUserLuckyBag = enabelUserLuckyBag;
    }
}
