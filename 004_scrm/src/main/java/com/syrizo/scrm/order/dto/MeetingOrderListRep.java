/*
 * One row of the live-room order list, also used as the Excel export row. Fields marked
 * ExcelIgnore stay out of the sheet, and ExcelProperty gives each exported column's header. The
 * raw amounts are Long values, while the BigDecimal export fields hold the amounts written to the
 * sheet.
 */
package com.syrizo.scrm.order.dto;

import com.alibaba.excel.annotation.ExcelIgnore;
import com.alibaba.excel.annotation.ExcelProperty;

import java.math.BigDecimal;

import lombok.Data;

/**
 * 直播订单列表项(也是导出的行)
 */
@Data
public class MeetingOrderListRep {
    @ExcelProperty("订单号")
    private String orderNo;
    @ExcelProperty("客户")
    private String name;
    @ExcelProperty("手机号")
    private String customerMobile;
    @ExcelIgnore
    private String avatar;
    @ExcelProperty("企微客户")
    private String weworkContactName;
    @ExcelIgnore
    private String customerNum;
    @ExcelProperty("商品")
    private String skuName;
    /**
     * These three Long amounts are hidden from export; the sheet carries the export-prefixed
     * BigDecimal columns instead.
     */
    @ExcelIgnore
    private Long orderAmount;
    @ExcelIgnore
    private Long discountAmount;
    @ExcelIgnore
    private Long paidAmount;
    @ExcelProperty("订单金额")
    private BigDecimal exportOrderAmount;
    @ExcelProperty("优惠金额")
    private BigDecimal exportDiscountAmount;
    @ExcelProperty("实付金额")
    private BigDecimal exportPaidAmount;
    @ExcelProperty("支付方式")
    private String payTypeDesc;
    @ExcelIgnore
    private Long userId;
    @ExcelProperty("业绩归属")
    private String userName;
    @ExcelProperty("推广人")
    private String promoterName;
    @ExcelIgnore
    private Integer status;
    @ExcelProperty("订单状态")
    private String statusDesc;
}
