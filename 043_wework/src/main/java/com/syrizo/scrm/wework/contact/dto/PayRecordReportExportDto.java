/*
 * Row of a payment-record summary export giving, for each product and department or total line,
 * the order count and the total, received and outstanding amounts. With no indexes set, columns
 * follow declaration order.
 */
package com.syrizo.scrm.wework.contact.dto;

import com.alibaba.excel.annotation.ExcelProperty;

import lombok.Data;

/**
 * <p>
 * 支付记录报表导出DTO
 * </p>
 */
@Data
public class PayRecordReportExportDto {

    @ExcelProperty(value = "商品名称")
    private String skuName;

    @ExcelProperty(value = "合计/部门")
    private String departName;

    @ExcelProperty(value = "订单数")
    private Integer orderCount;

    @ExcelProperty(value = "总订单金额")
    private String totalOrderAmount;

    @ExcelProperty(value = "已收金额")
    private String totalPayAmount;

    @ExcelProperty(value = "待收金额")
    private String totalRemainAmount;
}
