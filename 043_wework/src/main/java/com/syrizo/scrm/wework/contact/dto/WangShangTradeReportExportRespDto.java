/*
 * Describes one row of a trade-record spreadsheet export for EasyExcel: each field becomes a
 * column headed by its Chinese label, and Lombok supplies the accessors used to fill rows.
 */
package com.syrizo.scrm.wework.contact.dto;

import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.annotation.format.DateTimeFormat;
import com.alibaba.excel.annotation.write.style.ColumnWidth;

import lombok.Data;

import java.util.Date;

/**
 * The class-level ColumnWidth gives every column the same width of 25.
 */
@Data
@ColumnWidth(25)
public class WangShangTradeReportExportRespDto {

    @ExcelProperty("审批单号")
    private String bizTransNum;

    @ExcelProperty("交易单号")
    private String transNum;

    @ExcelProperty("账户流水号")
    private String acSrlNo;

    @ExcelProperty("支付公司")
    private String payCompany;

    /**
     * Amounts and balance are Strings, so they land as text cells rather than numeric ones.
     */
    @ExcelProperty("费用金额")
    private String tradeAmt;

    @ExcelProperty("余额")
    private String balAmt;

    @ExcelProperty("交易类型")
    private String tradeInOutFlag;

    @ExcelProperty("对方户名")
    private String oppositeName;

    @ExcelProperty("对方卡号")
    private String oppositeCardNo;

    @ExcelProperty("对方机构")
    private String oppositeOrgName;

    /**
     * Dates are written using this pattern instead of the default format.
     */
    @DateTimeFormat("yyyy-MM-dd HH:mm:ss")
    @ExcelProperty("提交时间")
    private Date commitTime;

    @DateTimeFormat("yyyy-MM-dd HH:mm:ss")
    @ExcelProperty("交易时间")
    private Date tradeTime;

    @ExcelProperty("交易名称")
    private String tradeName;

    @ExcelProperty("备注")
    private String tradeRemark;

    @ExcelProperty("凭证")
    private String fileUrl;

}
