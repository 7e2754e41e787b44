/*
 * One row of an EasyExcel after-sale export, where each @ExcelProperty gives the column header
 * text; amounts, times, type and status are carried as preformatted strings.
 */
package com.syrizo.scrm.shop.dto.aftersale;

import com.alibaba.excel.annotation.ExcelProperty;

import lombok.Data;

@Data
public class AfterSaleExportRespDto {

    @ExcelProperty(value = "售后单号")
    private String afterSaleOrderId;

    @ExcelProperty(value = "申请时间")
    private String createTime;

    @ExcelProperty(value = "订单编号")
    private String orderId;

    @ExcelProperty(value = "商品名称")
    private String productName;

    @ExcelProperty(value = "商品描述")
    private String productAttrs;

    @ExcelProperty(value = "商品价格")
    private String productAmount;

    /**
     * Purchase quantity is the only Integer field, so its cell holds a number while every other
     * column is text.
     */
    @ExcelProperty(value = "购买数量")
    private Integer skuCount;

    @ExcelProperty(value = "实付款")
    private String paidAmount;

    @ExcelProperty(value = "退款类型")
    private String refundType;

    @ExcelProperty(value = "退款原因")
    private String refundReason;

    @ExcelProperty(value = "退款金额")
    private String refundAmount;

    @ExcelProperty(value = "退款状态")
    private String refundStatus;
}
