/*
 * Holds one customer order record as a serializable, mutable bean with no behaviour of its own:
 * identity, staff, order, payment, refund, logistics and service-period fields. Money fields are
 * Long counts of the smallest currency unit, so 1999 means 19.99. Voucher URLs appear both as a
 * comma-joined string and as a list, and nothing here keeps the two in step.
 */
package com.syrizo.scrm.wework.contact.dto;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over every field, including the
 * protected customerNum, so adding a field changes equality and logging output too.
 */
@Data
public class ExcelCustomerOrderDto  implements Serializable {

    /**
     * A fixed serialVersionUID keeps deserialization compatible across recompiles; changing it
     * makes previously serialized instances fail with InvalidClassException.
     */
    private static final long serialVersionUID = -3357891408235791205L;

    /**
     * Wrapper type, so an unset id stays null rather than 0, and the generated equals treats null
     * and 0 as different.
     */
    private Long bizId;

    /**
     * Both are free-form strings with no validation or defaults here.
     */
    private String corpId;
    private String source;

    /**
     * 员工id
     */
    private Long userId;

    /**
     * Kept as a String so leading zeros or a plus sign survive unchanged.
     */
    private String userMobile;
    /**
     * 客户编号
     */
    protected String customerNum;
    /**
     * 订单编号
     */
    private String orderNo;
    /**
     * 商品ID
     */
    private String skuNo;
    /**
     * 商品名称
     */
    private String skuName;
    /**
     * 实付金额（分）
     */
    private Long skuAmount;
    /**
     * 数量
     */
    private Long goodsNum;
    /**
     * 订单总金额
     */
    private Long orderAmount;
    /**
     * 已收款
     */
    private Long paidAmount;
    /**
     * 付款状态
     */
    private Integer payStatus;
    /**
     * 下单时间
     */
    private Date orderCreateTime;
    /**
     * 录入人id
     */
    private Long createBy;
    /**
     * 录入人
     */
    private String creatorName;
    /**
     * 备注
     */
    private String remark;
    /**
     * 付款凭证url 用逗号（,）分隔，保存数据库时用
     */
    private String paymentVoucherUrl;

    /**
     * 付款凭证url list，导入的时候使用
     */
    private List<String> paymentVoucherUrlList;
    /**
     * 业绩归属部门id
     */
    private Long achieveDepartId;
    /**
     * 减免金额，单位：分
     */
    private Long discountAmount;
    /**
     * 原价（列表上展示的金额），单位：分
     */
    private Long shouldPayAmount;
    /**
     * 收款单编号
     */
    private String payNo;
    /**
     * 收款方式
     */
    private Integer paidChannelType;
    /**
     * 收款方式
     */
    private String paidChannelTypeName;
    /**
     * 客户名称-录入的客户名字
     */
    private String customerName;
    /**
     * 客户手机号-录入的手机号
     */
    private String customerMobile;
    /**
     * 退款金额，单位：分
     */
    private Long refundAmount;
    /**
     * 退款单号
     */
    private String refundNo;
    /**
     * 退款方式-退款渠道
     */
    private Integer refundType;
    /**
     * 退款方式-退款渠道
     */
    private String refundTypeName;
    /**
     * 退款原因
     */
    private String refundReason;
    /**
     * 流水编号（外部）
     */
    private String refundSerialNo;
    /**
     * 物流收货地址
     */
    private String receiveAddress;
    /**
     * 物流公司名称
     */
    private String companyName;
    /**
     * 物流单号
     */
    private String trackingNo;
    /**
     * 退款方式
     */
    private String refundWay;
    /**
     * 实际服务期限，单位：月
     */
    private Integer realServicePeriod;
    /**
     * 赠送服务期限，单位：月
     */
    private Integer freeServicePeriod;
    /**
     * qq、微信号
     */
    private String qqWechat;
    /**
     * 有效期开始时间
     */
    private Date validateDateBegin;
    /**
     * 有效期结束时间
     */
    private Date validateDateEnd;
}
