/*
 * Carries one customer order between layers as a mutable bean: identifiers, customer and SKU
 * details, amounts, status codes, payment, logistics and refund request objects, dynamic fields
 * and paging. Apart from plain accessors, handleOrderPayRecords is the only logic. It drops pay
 * records that lack a pay amount, so it must run after setOrderRecordReqs and before
 * getOrderRecordReqs is read, if callers want only records with an amount. No setter validates,
 * converts or cross-checks values. Related fields, such as a code and its name or a single value
 * and its list form, stay consistent only if callers set both.
 */
package com.syrizo.scrm.wework.contact.dto;

import cn.mirevo.customer.center.dto.req.ExtendFieldDto;
import cn.mirevo.customer.center.dto.req.order.LogisticsReq;
import cn.mirevo.customer.center.dto.req.order.OrderRecordReq;
import cn.mirevo.customer.center.dto.req.order.OrderSkuListReq;
import cn.mirevo.customer.center.dto.req.order.SetOrderRefundInfoReq;
import cn.mirevo.customer.center.dto.resp.DynamicFieldDto;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Implements Serializable. The fields hold references to lists, Dates and request objects exactly
 * as passed, and the getters return those same references, so changes made through them alter this
 * instance.
 */
public class CustomerOrderDto implements Serializable {
    /**
     * 主键id
     */
    private String id;
    /**
     * 业务id
     */
    private Long bizId;
    /**
     * 企业
     */
    private String corpId;
    /**
     * 来源
     */
    private String source;
    /**
     * 用户id
     */
    private Long userId;
    /**
     * 手机号码
     */
    private String userMobile;
    /**
     * 客户编号
     */
    protected String customerNum;
    /**
     * 订单号
     */
    private String orderNo;

    /**
     * 订单sku类型列表
     */
    private List<String> skuNames;

    /**
     * 商品编号
     */
    private String skuNo;
    /**
     * 订单商品名称
     */
    private String skuName;
    /**
     * 商品图片
     */
    private String skuImgUrl;
    /**
     * 商品金额
     */
    private Long skuAmount;
    /**
     * 订单金额
     */
    private Long orderAmount;
    /**
     * 应付总金额
     */
    private Long shouldPayAmount;
    /**
     * 实付总金额
     */
    private Long paidAmount;
    /**
     * 订单状态
     */
    private Integer orderStatus;
    /**
     * 支付状态
     */
    private Integer payStatus;
    /**
     * 下单时间
     */
    private Date orderCreateTime;
    /**
     * 操作人id
     */
    private Long createBy;

    /**
     * 创建者名称
     */
    private String creatorName;
    /**
     * 备注
     */
    private String remark;

    /**
     * 删除标记(1删除，0正常
     */
    private Integer isDeleted;
    /**
     * 支付凭证
     */
    private String paymentVoucherUrl;

    /**
     * 支付凭证List
     */
    private List<String> paymentVoucherUrlList;
    /**
     * 达成部门
     */
    private Long achieveDepartId;
    /**
     * 优惠金额
     */
    private Long discountAmount;

    /**
     * 支付单号
     */
    private String payNo;

    /**
     * 支付渠道
     */
    private Integer paidChannelType;

    /**
     * 支付渠道名称
     */
    private String paidChannelTypeName;

    /**
     * 客户手机
     */
    private String customerMobile;

    /**
     * 客户名称
     */
    private String customerName;

    /**
     * 分页参数
     */
    private PageDto pageDto;

    /**
     * Kept as a raw Integer; nothing in this class maps it to a meaning, and it is null when never
     * set.
     */
    private Integer entryMethod;

    private String refundWayName;

    /**
     * Holds field definitions, while dynamicFieldValue holds values of a different element type;
     * no code here pairs or validates the two lists against each other.
     */
    private List<DynamicFieldDto> dynamicField;
    private List<ExtendFieldDto> dynamicFieldValue;

    private String receiveAddress;

    /**
     * This per-item request list is kept separate from the single skuNo, skuName and skuAmount
     * fields and from skuNames; nothing derives one from another.
     */
    private List<OrderSkuListReq> orderSkuListReqs;

    /**
     * A single object, not a list; it stays null unless setLogisticsReq is called.
     */
    private LogisticsReq logisticsReq;

    /**
     * The only field any method of this class rewrites: handleOrderPayRecords may replace it with
     * a filtered copy.
     */
    private List<OrderRecordReq> orderRecordReqs;

    /**
     * The refund request list is stored as passed; unlike orderRecordReqs, no method filters it.
     */
    private List<SetOrderRefundInfoReq> orderRefundInfoReqs;

    /**
     * 交易额
     */
    private Long tradeAmount;

    /**
     * 网校ID
     */
    private Long netSchoolId;

    /**
     * 区域ID
     */
    private Long regionId;

    /**
     * 支付组编码
     */
    private String payGroupKey;



    /**
     * 实用周期
     */
    private Integer realServicePeriod;

    /**
     * 实用周期时间
     */
    private Date realServicePeriodTime;

    /**
     * 免费周期
     */
    private Integer freeServicePeriod;

    /**
     * 免费周期时间
     */
    private Date freeServicePeriodTime;

    /**
     * Keeps only pay records whose getPayAmount is non-null and stores the result back in
     * orderRecordReqs. Example: three records with pay amounts 100, null and 50 leave two records,
     * 100 and 50, in their original order. A null or empty list is left untouched, so the field
     * stays null or stays the same empty list. A second call changes nothing.
     */
    public void handleOrderPayRecords() {
        // CollectionUtils.isNotEmpty is false for both null and an empty list, which avoids
        // streaming a null field.
        if(CollectionUtils.isNotEmpty(orderRecordReqs)){
            // Collects into a new list and reassigns the field instead of removing in place, so a
            // list the caller passed to setOrderRecordReqs keeps all its records. Each element
            // must be non-null because getPayAmount is called on it. If every record lacks a pay
            // amount, the field becomes an empty list, not null.
            orderRecordReqs = orderRecordReqs.stream().filter(orr -> Objects.nonNull(orr.getPayAmount())).collect(Collectors.toList());
        }
    }


    /**
     * A plain string with no format check, set and read only through its accessors.
     */
    private String qqWechat;

    /**
     * 课程顾问id
     */
    private Long consultantId;

    /**
     * Paired by name with validateDateEnd, but nothing here checks their order or that both are
     * set.
     */
    private Date validateDateBegin;

    private Date validateDateEnd;


    public void setId(final String id) {
        this.id = id;
    }

    public void setBizId(final Long bizId) {
        this.bizId = bizId;
    }

    public void setCorpId(final String corpId) {
        this.corpId = corpId;
    }

    public void setSource(final String source) {
        this.source = source;
    }

    public void setUserId(final Long userId) {
        this.userId = userId;
    }

    public void setUserMobile(final String userMobile) {
        this.userMobile = userMobile;
    }

    /**
     * customerNum is the one protected field, so subclasses and this package can also write it
     * directly without going through this setter.
     */
    public void setCustomerNum(final String customerNum) {
        this.customerNum = customerNum;
    }

    public void setOrderNo(final String orderNo) {
        this.orderNo = orderNo;
    }

    public void setSkuNo(final String skuNo) {
        this.skuNo = skuNo;
    }

    public void setSkuName(final String skuName) {
        this.skuName = skuName;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through getSkuNames.
     */
    public void setSkuNames(final List<String> skuNames) {
        this.skuNames = skuNames;
    }

    public void setSkuImgUrl(final String skuImgUrl) {
        this.skuImgUrl = skuImgUrl;
    }

    public void setSkuAmount(final Long skuAmount) {
        this.skuAmount = skuAmount;
    }

    /**
     * Amounts are stored as whole Long values. No setter computes orderAmount, shouldPayAmount,
     * paidAmount or discountAmount from the others, so any relation among them is the caller's to
     * keep.
     */
    public void setOrderAmount(final Long orderAmount) {
        this.orderAmount = orderAmount;
    }

    public void setShouldPayAmount(final Long shouldPayAmount) {
        this.shouldPayAmount = shouldPayAmount;
    }

    public void setPaidAmount(final Long paidAmount) {
        this.paidAmount = paidAmount;
    }

    public void setOrderStatus(final Integer orderStatus) {
        this.orderStatus = orderStatus;
    }

    public void setPayStatus(final Integer payStatus) {
        this.payStatus = payStatus;
    }

    public void setOrderCreateTime(final Date orderCreateTime) {
        this.orderCreateTime = orderCreateTime;
    }

    public void setCreateBy(final Long createBy) {
        this.createBy = createBy;
    }

    public void setCreatorName(final String creatorName) {
        this.creatorName = creatorName;
    }

    public void setRemark(final String remark) {
        this.remark = remark;
    }

    /**
     * Accepts any Integer, not only the two values the field comment lists, and null is allowed.
     */
    public void setIsDeleted(final Integer isDeleted) {
        this.isDeleted = isDeleted;
    }

    public void setPaymentVoucherUrl(final String paymentVoucherUrl) {
        this.paymentVoucherUrl = paymentVoucherUrl;
    }

    /**
     * Independent of setPaymentVoucherUrl: setting the list does not update the single URL field,
     * and setting the URL does not update the list.
     */
    public void setPaymentVoucherUrlList(final List<String> paymentVoucherUrlList) {
        this.paymentVoucherUrlList = paymentVoucherUrlList;
    }

    public void setAchieveDepartId(final Long achieveDepartId) {
        this.achieveDepartId = achieveDepartId;
    }

    public void setDiscountAmount(final Long discountAmount) {
        this.discountAmount = discountAmount;
    }

    public void setPayNo(final String payNo) {
        this.payNo = payNo;
    }

    public void setPaidChannelType(final Integer paidChannelType) {
        this.paidChannelType = paidChannelType;
    }

    /**
     * The name is stored separately from paidChannelType; changing the code leaves this name as it
     * was.
     */
    public void setPaidChannelTypeName(final String paidChannelTypeName) {
        this.paidChannelTypeName = paidChannelTypeName;
    }

    public void setCustomerMobile(final String customerMobile) {
        this.customerMobile = customerMobile;
    }

    public void setCustomerName(final String customerName) {
        this.customerName = customerName;
    }

    /**
     * The paging object is held by reference, and this class never reads its contents.
     */
    public void setPageDto(final PageDto pageDto) {
        this.pageDto = pageDto;
    }

    public void setEntryMethod(final Integer entryMethod) {
        this.entryMethod = entryMethod;
    }

    public void setRefundWayName(final String refundWayName) {
        this.refundWayName = refundWayName;
    }

    public void setDynamicField(final List<DynamicFieldDto> dynamicField) {
        this.dynamicField = dynamicField;
    }

    public void setDynamicFieldValue(final List<ExtendFieldDto> dynamicFieldValue) {
        this.dynamicFieldValue = dynamicFieldValue;
    }

    public void setReceiveAddress(final String receiveAddress) {
        this.receiveAddress = receiveAddress;
    }

    public void setOrderSkuListReqs(final List<OrderSkuListReq> orderSkuListReqs) {
        this.orderSkuListReqs = orderSkuListReqs;
    }

    public void setLogisticsReq(final LogisticsReq logisticsReq) {
        this.logisticsReq = logisticsReq;
    }

    /**
     * Stores the list as given, including records without a pay amount, until
     * handleOrderPayRecords filters it.
     */
    public void setOrderRecordReqs(final List<OrderRecordReq> orderRecordReqs) {
        this.orderRecordReqs = orderRecordReqs;
    }

    public void setOrderRefundInfoReqs(final List<SetOrderRefundInfoReq> orderRefundInfoReqs) {
        this.orderRefundInfoReqs = orderRefundInfoReqs;
    }

    public void setTradeAmount(final Long tradeAmount) {
        this.tradeAmount = tradeAmount;
    }

    public void setNetSchoolId(final Long netSchoolId) {
        this.netSchoolId = netSchoolId;
    }

    public void setRegionId(final Long regionId) {
        this.regionId = regionId;
    }

    public void setPayGroupKey(final String payGroupKey) {
        this.payGroupKey = payGroupKey;
    }

    public void setRealServicePeriod(final Integer realServicePeriod) {
        this.realServicePeriod = realServicePeriod;
    }

    /**
     * realServicePeriodTime is not derived from realServicePeriod, so each must be set on its own;
     * the same holds for the free-period pair.
     */
    public void setRealServicePeriodTime(final Date realServicePeriodTime) {
        this.realServicePeriodTime = realServicePeriodTime;
    }

    public void setFreeServicePeriod(final Integer freeServicePeriod) {
        this.freeServicePeriod = freeServicePeriod;
    }

    public void setFreeServicePeriodTime(final Date freeServicePeriodTime) {
        this.freeServicePeriodTime = freeServicePeriodTime;
    }

    public void setQqWechat(final String qqWechat) {
        this.qqWechat = qqWechat;
    }

    public void setConsultantId(final Long consultantId) {
        this.consultantId = consultantId;
    }

    public void setValidateDateBegin(final Date validateDateBegin) {
        this.validateDateBegin = validateDateBegin;
    }

    public void setValidateDateEnd(final Date validateDateEnd) {
        this.validateDateEnd = validateDateEnd;
    }

    public String getId() {
        return this.id;
    }

    public Long getBizId() {
        return this.bizId;
    }

    public String getCorpId() {
        return this.corpId;
    }

    public String getSource() {
        return this.source;
    }

    public Long getUserId() {
        return this.userId;
    }

    public String getUserMobile() {
        return this.userMobile;
    }

    public String getCustomerNum() {
        return this.customerNum;
    }

    public String getOrderNo() {
        return this.orderNo;
    }

    public String getSkuNo() {
        return this.skuNo;
    }

    public String getSkuName() {
        return this.skuName;
    }

    /**
     * Returns the stored list or null, not a copy.
     */
    public List<String> getSkuNames() {
        return this.skuNames;
    }

    public String getSkuImgUrl() {
        return this.skuImgUrl;
    }

    public Long getSkuAmount() {
        return this.skuAmount;
    }

    public Long getOrderAmount() {
        return this.orderAmount;
    }

    public Long getShouldPayAmount() {
        return this.shouldPayAmount;
    }

    public Long getPaidAmount() {
        return this.paidAmount;
    }

    public Integer getOrderStatus() {
        return this.orderStatus;
    }

    public Integer getPayStatus() {
        return this.payStatus;
    }

    /**
     * Returns the mutable Date instance held by this object, so calling setTime on it changes the
     * stored order time.
     */
    public Date getOrderCreateTime() {
        return this.orderCreateTime;
    }

    public Long getCreateBy() {
        return this.createBy;
    }

    public String getCreatorName() {
        return this.creatorName;
    }

    public String getRemark() {
        return this.remark;
    }

    public Integer getIsDeleted() {
        return this.isDeleted;
    }

    public String getPaymentVoucherUrl() {
        return this.paymentVoucherUrl;
    }

    public List<String> getPaymentVoucherUrlList() {
        return this.paymentVoucherUrlList;
    }

    public Long getAchieveDepartId() {
        return this.achieveDepartId;
    }

    public Long getDiscountAmount() {
        return this.discountAmount;
    }

    public String getPayNo() {
        return this.payNo;
    }

    public Integer getPaidChannelType() {
        return this.paidChannelType;
    }

    public String getPaidChannelTypeName() {
        return this.paidChannelTypeName;
    }

    public String getCustomerMobile() {
        return this.customerMobile;
    }

    public String getCustomerName() {
        return this.customerName;
    }

    /**
     * Null unless setPageDto was called, so callers that page must check it.
     */
    public PageDto getPageDto() {
        return this.pageDto;
    }

    public Integer getEntryMethod() {
        return this.entryMethod;
    }

    public String getRefundWayName() {
        return this.refundWayName;
    }

    public List<DynamicFieldDto> getDynamicField() {
        return this.dynamicField;
    }

    public List<ExtendFieldDto> getDynamicFieldValue() {
        return this.dynamicFieldValue;
    }

    public String getReceiveAddress() {
        return this.receiveAddress;
    }

    public List<OrderSkuListReq> getOrderSkuListReqs() {
        return this.orderSkuListReqs;
    }

    public LogisticsReq getLogisticsReq() {
        return this.logisticsReq;
    }

    /**
     * Before handleOrderPayRecords runs, this returns the list exactly as set; afterwards it
     * returns the filtered copy.
     */
    public List<OrderRecordReq> getOrderRecordReqs() {
        return this.orderRecordReqs;
    }

    public List<SetOrderRefundInfoReq> getOrderRefundInfoReqs() {
        return this.orderRefundInfoReqs;
    }

    public Long getTradeAmount() {
        return this.tradeAmount;
    }

    public Long getNetSchoolId() {
        return this.netSchoolId;
    }

    public Long getRegionId() {
        return this.regionId;
    }

    public String getPayGroupKey() {
        return this.payGroupKey;
    }

    public Integer getRealServicePeriod() {
        return this.realServicePeriod;
    }

    public Date getRealServicePeriodTime() {
        return this.realServicePeriodTime;
    }

    public Integer getFreeServicePeriod() {
        return this.freeServicePeriod;
    }

    public Date getFreeServicePeriodTime() {
        return this.freeServicePeriodTime;
    }

    public String getQqWechat() {
        return this.qqWechat;
    }

    public Long getConsultantId() {
        return this.consultantId;
    }

    public Date getValidateDateBegin() {
        return this.validateDateBegin;
    }

    /**
     * Returns the stored end date, or null; no default is filled in.
     */
    public Date getValidateDateEnd() {
        return this.validateDateEnd;
    }
}
