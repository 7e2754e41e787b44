/*
 * Holds one order row from an order query: identity, times, source, SKU names, money amounts,
 * payment data, customer and staff details, achievement department, extension fields, entry data
 * and delivery data. Like the query bean, it is a mutable bean with one setter and one getter per
 * field and no logic. Nothing here keeps amounts consistent or fills a description from its code.
 * Several values come both raw and as text (source with sourceDesc, paidChannelType with
 * paidTypeDesc, refundAmount with totalRefundPriceStr), and each of the pair must be set on its
 * own.
 */
package com.syrizo.scrm.wework.contact.remote;

import cn.mirevo.customer.center.dto.resp.ExtendFieldResp;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * The documented money fields are Long values in fen, so an orderAmount of 1999 stands for 19.99
 * yuan. Integer division when turning these into yuan would drop the fraction.
 */
public class ScrmOrderResp implements Serializable {


    /**
     * 订单id
     */
    private String id;

    /**
     * 订单号
     */
    private String orderNo;

    /**
     * 成交时间
     */
    private Date orderTime;

    /**
     * 订单来源
     */
    private String source;
    /**
     * Text for source, stored separately; setting source does not update this field.
     */
    private String sourceDesc;

    /**
     * 商品列表
     */
    private List<String> skuNames;

    /**
     * 交易金额,单位分
     */
    private Long orderAmount;

    /**
     * 优惠金额,单位分
     */
    private Long discountAmount;

    /**
     * 实付金额,单位分
     */
    private Long paidAmount;

    /**
     * 应付金额
     */
    private Long shouldPayAmount;

    /**
     * 支付方式
     */
    private Integer paidChannelType;

    /**
     * Text for paidChannelType, stored independently of the Integer code.
     */
    private String paidTypeDesc;

    /**
     * 支付流水号
     */
    private String payNo;

    /**
     * 支付凭证
     */
    private String paymentVoucherUrl;

    /**
     * 客户姓名
     */
    private String customerName;

    /**
     * 客户手机
     */
    private String customerMobile;

    /**
     * 成交离职员工
     */
    private Long userId;

    /**
     * 成交离职员工名字
     */
    private String userName;

    /**
     * 业绩部门id
     */
    private Long achieveDepartId;

    /**
     * 业绩部门
     */
    private String achieveDepartDesc;

    /**
     * 扩展字段
     */
    private List<ExtendFieldResp> extendFiled;

    /**
     * 录入人员
     */
    private String entryUser;

    /**
     * 录入时间
     */
    private Date entryTime;

    /**
     * 备注
     */
    private String remark;


    /**
     * Integer flag with no range check; null when unset.
     */
    private Integer isEntry;

    /**
     * Refund as a Long. Unlike orderAmount, discountAmount and paidAmount, no unit is stated for
     * it here.
     */
    private Long refundAmount;
    /**
     * Refund as preformatted text, set separately from refundAmount. If only one of them is
     * updated, the two can disagree.
     */
    private String totalRefundPriceStr;
    private String deliveryAddress;
    private String companyName;
    private String trackingNo;
    /**
     * Display names only. The response has no matching code fields, unlike the studentType and
     * channelNum filters of the query bean.
     */
    private String studentTypeName;
    private String channelName;

    /**
     * The order id is a String and is separate from orderNo. The query bean filters by orderNo,
     * not by this id.
     */
    public void setId(String id) {
        this.id = id;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public void setOrderTime(Date orderTime) {
        this.orderTime = orderTime;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setSourceDesc(String sourceDesc) {
        this.sourceDesc = sourceDesc;
    }

    public void setSkuNames(List<String> skuNames) {
        this.skuNames = skuNames;
    }

    /**
     * Amounts are stored independently. With orderAmount 10000 and discountAmount 2000, the bean
     * holds whatever paidAmount was set, not a derived 8000.
     */
    public void setOrderAmount(Long orderAmount) {
        this.orderAmount = orderAmount;
    }

    public void setDiscountAmount(Long discountAmount) {
        this.discountAmount = discountAmount;
    }

    public void setPaidAmount(Long paidAmount) {
        this.paidAmount = paidAmount;
    }

    public void setShouldPayAmount(Long shouldPayAmount) {
        this.shouldPayAmount = shouldPayAmount;
    }

    public void setPaidChannelType(Integer paidChannelType) {
        this.paidChannelType = paidChannelType;
    }

    public void setPaidTypeDesc(String paidTypeDesc) {
        this.paidTypeDesc = paidTypeDesc;
    }

    public void setPayNo(String payNo) {
        this.payNo = payNo;
    }

    public void setPaymentVoucherUrl(String paymentVoucherUrl) {
        this.paymentVoucherUrl = paymentVoucherUrl;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setCustomerMobile(String customerMobile) {
        this.customerMobile = customerMobile;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setAchieveDepartId(Long achieveDepartId) {
        this.achieveDepartId = achieveDepartId;
    }

    public void setAchieveDepartDesc(String achieveDepartDesc) {
        this.achieveDepartDesc = achieveDepartDesc;
    }

    /**
     * The property is spelled extendFiled in both accessors, so any mapping by property name uses
     * that spelling.
     */
    public void setExtendFiled(List<ExtendFieldResp> extendFiled) {
        this.extendFiled = extendFiled;
    }

    public void setEntryUser(String entryUser) {
        this.entryUser = entryUser;
    }

    public void setEntryTime(Date entryTime) {
        this.entryTime = entryTime;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setIsEntry(Integer isEntry) {
        this.isEntry = isEntry;
    }

    public void setRefundAmount(Long refundAmount) {
        this.refundAmount = refundAmount;
    }

    public void setTotalRefundPriceStr(String totalRefundPriceStr) {
        this.totalRefundPriceStr = totalRefundPriceStr;
    }

    public void setDeliveryAddress(String deliveryAddress) {
        this.deliveryAddress = deliveryAddress;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public void setTrackingNo(String trackingNo) {
        this.trackingNo = trackingNo;
    }

    public void setStudentTypeName(String studentTypeName) {
        this.studentTypeName = studentTypeName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getId() {
        return this.id;
    }

    public String getOrderNo() {
        return this.orderNo;
    }

    public Date getOrderTime() {
        return this.orderTime;
    }

    public String getSource() {
        return this.source;
    }

    public String getSourceDesc() {
        return this.sourceDesc;
    }

    public List<String> getSkuNames() {
        return this.skuNames;
    }

    public Long getOrderAmount() {
        return this.orderAmount;
    }

    public Long getDiscountAmount() {
        return this.discountAmount;
    }

    public Long getPaidAmount() {
        return this.paidAmount;
    }

    public Long getShouldPayAmount() {
        return this.shouldPayAmount;
    }

    public Integer getPaidChannelType() {
        return this.paidChannelType;
    }

    public String getPaidTypeDesc() {
        return this.paidTypeDesc;
    }

    public String getPayNo() {
        return this.payNo;
    }

    public String getPaymentVoucherUrl() {
        return this.paymentVoucherUrl;
    }

    public String getCustomerName() {
        return this.customerName;
    }

    public String getCustomerMobile() {
        return this.customerMobile;
    }

    public Long getUserId() {
        return this.userId;
    }

    public String getUserName() {
        return this.userName;
    }

    public Long getAchieveDepartId() {
        return this.achieveDepartId;
    }

    public String getAchieveDepartDesc() {
        return this.achieveDepartDesc;
    }

    public List<ExtendFieldResp> getExtendFiled() {
        return this.extendFiled;
    }

    public String getEntryUser() {
        return this.entryUser;
    }

    public Date getEntryTime() {
        return this.entryTime;
    }

    public String getRemark() {
        return this.remark;
    }

    public Integer getIsEntry() {
        return this.isEntry;
    }

    public Long getRefundAmount() {
        return this.refundAmount;
    }

    public String getTotalRefundPriceStr() {
        return this.totalRefundPriceStr;
    }

    public String getDeliveryAddress() {
        return this.deliveryAddress;
    }

    public String getCompanyName() {
        return this.companyName;
    }

    public String getTrackingNo() {
        return this.trackingNo;
    }

    public String getStudentTypeName() {
        return this.studentTypeName;
    }

    public String getChannelName() {
        return this.channelName;
    }
}
