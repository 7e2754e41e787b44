/*
 * One row of a payment-record spreadsheet export written through EasyExcel. Each field is bound to
 * a fixed column by its index, with a header title and a column width. Lombok generates the
 * getters the writer reads. Amounts are held as strings, so their cells hold text rather than
 * numbers. The single date column is formatted by a pattern.
 */
package com.syrizo.scrm.wework.contact.dto;

import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.annotation.format.DateTimeFormat;
import com.alibaba.excel.annotation.write.style.ColumnWidth;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import java.util.Date;

@Data
public class PayRecordExportDto {

    /**
     * Indexes run from 0 to 17 in declaration order with no gaps. To insert a column, keep every
     * index unique and shift all later indexes up by one.
     */
    @ColumnWidth(22)
    @ExcelProperty(value = "订单号", index = 0)
    @ApiModelProperty("订单号")
    private String orderNo;

    @ColumnWidth(22)
    @ExcelProperty(value = "订单来源", index = 1)
    @ApiModelProperty("订单来源")
    private String sourceDesc;

    @ColumnWidth(20)
    @ExcelProperty(value = "商品名称", index = 2)
    @ApiModelProperty("商品名称")
    private String skuName;

    /**
     * The amount columns at indexes 3 to 7 are strings, so any rounding or currency formatting
     * must be done before the row is filled.
     */
    @ColumnWidth(20)
    @ExcelProperty(value = "总金额", index = 3)
    @ApiModelProperty("总金额")
    private String totalAmount;

    @ColumnWidth(20)
    @ExcelProperty(value = "订单付款金额", index = 4)
    @ApiModelProperty("订单付款金额")
    private String paidAmount;

    @ColumnWidth(20)
    @ExcelProperty(value = "优惠金额", index = 5)
    @ApiModelProperty("优惠金额")
    private String discountAmount;

    @ColumnWidth(20)
    @ExcelProperty(value = "尾款", index = 6)
    @ApiModelProperty("尾款")
    private String totalRemainAmount;

    @ColumnWidth(15)
    @ExcelProperty(value = "支付金额", index = 7)
    @ApiModelProperty("支付金额")
    private String payAmount;

    @ColumnWidth(15)
    @ExcelProperty(value = "支付方式", index = 8)
    @ApiModelProperty("支付方式")
    private String typeDesc;

    @ColumnWidth(15)
    @ExcelProperty(value = "考试类型", index = 9)
    @ApiModelProperty("考试类型")
    private String examTypeName;

    @ColumnWidth(15)
    @ExcelProperty(value = "业绩归属架构", index = 10)
    @ApiModelProperty("业绩归属架构")
    private String salesNodeName;
    
    @ColumnWidth(20)
    @ExcelProperty(value = "客户编号", index = 11)
    @ApiModelProperty("客户编号")
    private String customerNum;

    @ColumnWidth(15)
    @ExcelProperty(value = "客户姓名", index = 12)
    @ApiModelProperty("客户姓名")
    private String customerName;

    @ColumnWidth(15)
    @ExcelProperty(value = "客户来源", index = 13)
    @ApiModelProperty("客户来源")
    private String studentTypeName;

    @ColumnWidth(15)
    @ExcelProperty(value = "客户渠道", index = 14)
    @ApiModelProperty("客户渠道")
    private String channelName;

    @ColumnWidth(15)
    @ExcelProperty(value = "客户手机", index = 15)
    @ApiModelProperty("客户手机")
    private String customerPhone;

    @ColumnWidth(15)
    @ExcelProperty(value = "成单人", index = 16)
    @ApiModelProperty("成单人")
    private String userName;

    /**
     * The payment time is written with a 24-hour, to-the-second pattern, so any fraction of a
     * second is not shown in the sheet.
     */
    @ColumnWidth(22)
    @DateTimeFormat("yyyy-MM-dd HH:mm:ss")
    @ExcelProperty(value = "支付时间", index = 17)
    private Date payTime;
}
