/*
 * Holds one order SKU line for a customer: the item's number, name, image, amount and remark, plus
 * scope fields for biz, user, member, customer and product line. Every method only stores or
 * returns a field; nothing validates, defaults or relates values.
 */
package com.syrizo.scrm.wework.contact.dto;

import java.util.List;

/**
 * The seven scope fields are protected, so subclasses and this package can reach them, while the
 * five SKU fields are private and reached only through the accessors. Unlike CustomerOrderDto,
 * this class does not implement Serializable.
 */
public class CustomerOrderSkuListDto {

    /**
     * 业务id
     */
    protected Long bizId;
    /**
     * 来源
     */
    protected String source;
    /**
     * 用户id
     */
    protected Long userId;
    /**
     * 成员编号
     */
    protected String weworkUserNum;
    /**
     * 客户编号
     */
    protected String customerNum;

    /**
     * 产品线
     */
    protected String productLineId;

    /**
     * 客户编号集合
     */
    protected List<String> customerNums;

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
     * 备注
     */
    private String remark;

    public void setBizId(final Long bizId) {
        this.bizId = bizId;
    }

    public void setSource(final String source) {
        this.source = source;
    }

    public void setUserId(final Long userId) {
        this.userId = userId;
    }

    public void setWeworkUserNum(final String weworkUserNum) {
        this.weworkUserNum = weworkUserNum;
    }

    public void setCustomerNum(final String customerNum) {
        this.customerNum = customerNum;
    }

    public void setProductLineId(final String productLineId) {
        this.productLineId = productLineId;
    }

    /**
     * Stores the caller's list by reference. It is kept apart from customerNum, and setting one
     * leaves the other unchanged.
     */
    public void setCustomerNums(final List<String> customerNums) {
        this.customerNums = customerNums;
    }

    public void setSkuNo(final String skuNo) {
        this.skuNo = skuNo;
    }

    public void setSkuName(final String skuName) {
        this.skuName = skuName;
    }

    public void setSkuImgUrl(final String skuImgUrl) {
        this.skuImgUrl = skuImgUrl;
    }

    /**
     * Accepts any Long, including null, with no range or sign check.
     */
    public void setSkuAmount(final Long skuAmount) {
        this.skuAmount = skuAmount;
    }

    public void setRemark(final String remark) {
        this.remark = remark;
    }

    public Long getBizId() {
        return this.bizId;
    }

    public String getSource() {
        return this.source;
    }

    public Long getUserId() {
        return this.userId;
    }

    public String getWeworkUserNum() {
        return this.weworkUserNum;
    }

    public String getCustomerNum() {
        return this.customerNum;
    }

    public String getProductLineId() {
        return this.productLineId;
    }

    /**
     * Returns the same list instance that was set, or null.
     */
    public List<String> getCustomerNums() {
        return this.customerNums;
    }

    public String getSkuNo() {
        return this.skuNo;
    }

    public String getSkuName() {
        return this.skuName;
    }

    public String getSkuImgUrl() {
        return this.skuImgUrl;
    }

    public Long getSkuAmount() {
        return this.skuAmount;
    }

    /**
     * Returns the remark as stored, or null when it was never set.
     */
    public String getRemark() {
        return this.remark;
    }
}
