/*
 * Carries the filters for an order query: single values, start/end pairs for order time, entry
 * time, paid amount and refund amount, list filters, paging and scope fields. It is a plain
 * mutable bean: each setter stores its argument and each getter returns it, with no defaults,
 * copying or checks, so any filter never set reads back as null. List arguments are kept by
 * reference, so a caller that later changes a list also changes this request. Because it is
 * Serializable, serializing it also requires the PageDto and the list contents to be serializable.
 */
package com.syrizo.scrm.wework.contact.remote;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class ScrmOrderQueryReq  implements Serializable {


    /**
     * A single business id filter, held apart from excludeBizIds; nothing in this class checks one
     * against the other.
     */
    private Long bizId;
    /**
     * 订单号
     */
    private String orderNo;

    /**
     * 商品名字
     */
    private String skuName;

    /**
     * 成交时间
     */
    private Date orderTimeStart;

    /**
     * Upper bound paired with orderTimeStart. Either bound may be null, and this class does not
     * require the start to come before the end.
     */
    private Date orderTimeEnd;

    /**
     * 录入时间
     */
    private Date addTimeStart;

    /**
     * Upper bound paired with addTimeStart, held the same way: independent of the start and null
     * until set.
     */
    private Date addTimeEnd;

    /**
     * 实付开始
     */
    private Long paidAmountStart;

    /**
     * 实付结束
     */
    private Long paidAmountEnd;

    /**
     * 姓名或者手机号
     */
    private String nameOrMobile;

    /**
     * 当前用户ID
     */
    private Long userId;

    /**
     * 订单来源
     */
    private String source;

    /**
     * Paging settings of the shared sqlbuilder type; null unless setPageDto is called.
     */
    private PageDto pageDto;

    /**
     * 退费开始
     */
    private Long refundAmountStart;

    /**
     * 退费结束
     */
    private Long refundAmountEnd;

    /**
     * 手机号
     */
    private List<String> mobiles;

    /**
     * 来源
     */
    private List<String> sources;

    /**
     * 店铺id
     */
    private List<String> shopId;

    /**
     * Integer status code. Its allowed values are not defined here, and null means no status was
     * given.
     */
    private Integer status;

    /**
     * An Integer rather than a Boolean, so any int can be stored; no range is checked here.
     */
    private Integer isDecode;


    /**
     * Integer code with no range check, stored like status and signStatus.
     */
    private Integer studentType;

    /**
     * A String rather than a number, so the value is kept exactly as passed in.
     */
    private String channelNum;

    private Integer signStatus;

    /**
     * 游客信息
     */
    private List<Long> queryNetSchoolIds;

    /**
     * A Boolean wrapper, so it has three states: true, false, or null when never set.
     */
    private Boolean isSystemAdmin;

    /***
     * 自定义权限范围需要排除的biz_id
     */
    private List<Long> excludeBizIds;

    public void setBizId(Long bizId) {
        this.bizId = bizId;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public void setSkuName(String skuName) {
        this.skuName = skuName;
    }

    public void setOrderTimeStart(Date orderTimeStart) {
        this.orderTimeStart = orderTimeStart;
    }

    public void setOrderTimeEnd(Date orderTimeEnd) {
        this.orderTimeEnd = orderTimeEnd;
    }

    public void setAddTimeStart(Date addTimeStart) {
        this.addTimeStart = addTimeStart;
    }

    public void setAddTimeEnd(Date addTimeEnd) {
        this.addTimeEnd = addTimeEnd;
    }

    public void setPaidAmountStart(Long paidAmountStart) {
        this.paidAmountStart = paidAmountStart;
    }

    public void setPaidAmountEnd(Long paidAmountEnd) {
        this.paidAmountEnd = paidAmountEnd;
    }

    public void setNameOrMobile(String nameOrMobile) {
        this.nameOrMobile = nameOrMobile;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setPageDto(PageDto pageDto) {
        this.pageDto = pageDto;
    }

    public void setRefundAmountStart(Long refundAmountStart) {
        this.refundAmountStart = refundAmountStart;
    }

    public void setRefundAmountEnd(Long refundAmountEnd) {
        this.refundAmountEnd = refundAmountEnd;
    }

    /**
     * Stores the list reference itself. A null and an empty list are both kept as passed, so code
     * reading getMobiles must handle both.
     */
    public void setMobiles(List<String> mobiles) {
        this.mobiles = mobiles;
    }

    public void setSources(List<String> sources) {
        this.sources = sources;
    }

    public void setShopId(List<String> shopId) {
        this.shopId = shopId;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setIsDecode(Integer isDecode) {
        this.isDecode = isDecode;
    }

    public void setStudentType(Integer studentType) {
        this.studentType = studentType;
    }

    public void setChannelNum(String channelNum) {
        this.channelNum = channelNum;
    }

    public void setSignStatus(Integer signStatus) {
        this.signStatus = signStatus;
    }

    public void setQueryNetSchoolIds(List<Long> queryNetSchoolIds) {
        this.queryNetSchoolIds = queryNetSchoolIds;
    }

    public void setIsSystemAdmin(Boolean isSystemAdmin) {
        this.isSystemAdmin = isSystemAdmin;
    }

    /**
     * Kept by reference like the other list filters; an empty list and null both stay as given.
     */
    public void setExcludeBizIds(List<Long> excludeBizIds) {
        this.excludeBizIds = excludeBizIds;
    }

    public Long getBizId() {
        return this.bizId;
    }

    public String getOrderNo() {
        return this.orderNo;
    }

    public String getSkuName() {
        return this.skuName;
    }

    public Date getOrderTimeStart() {
        return this.orderTimeStart;
    }

    public Date getOrderTimeEnd() {
        return this.orderTimeEnd;
    }

    public Date getAddTimeStart() {
        return this.addTimeStart;
    }

    public Date getAddTimeEnd() {
        return this.addTimeEnd;
    }

    public Long getPaidAmountStart() {
        return this.paidAmountStart;
    }

    public Long getPaidAmountEnd() {
        return this.paidAmountEnd;
    }

    public String getNameOrMobile() {
        return this.nameOrMobile;
    }

    public Long getUserId() {
        return this.userId;
    }

    public String getSource() {
        return this.source;
    }

    public PageDto getPageDto() {
        return this.pageDto;
    }

    public Long getRefundAmountStart() {
        return this.refundAmountStart;
    }

    public Long getRefundAmountEnd() {
        return this.refundAmountEnd;
    }

    public List<String> getMobiles() {
        return this.mobiles;
    }

    public List<String> getSources() {
        return this.sources;
    }

    public List<String> getShopId() {
        return this.shopId;
    }

    public Integer getStatus() {
        return this.status;
    }

    public Integer getIsDecode() {
        return this.isDecode;
    }

    public Integer getStudentType() {
        return this.studentType;
    }

    public String getChannelNum() {
        return this.channelNum;
    }

    public Integer getSignStatus() {
        return this.signStatus;
    }

    public List<Long> getQueryNetSchoolIds() {
        return this.queryNetSchoolIds;
    }

    public Boolean getIsSystemAdmin() {
        return this.isSystemAdmin;
    }

    public List<Long> getExcludeBizIds() {
        return this.excludeBizIds;
    }
}
