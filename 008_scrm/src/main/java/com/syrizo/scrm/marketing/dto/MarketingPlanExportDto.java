/*
 * Defines one EasyExcel row for exporting channel QR codes: four columns in index order 0 to 3,
 * with every content row 200 high. qrCode is a File, which EasyExcel writes into its cell as an
 * image.
 */
package com.syrizo.scrm.marketing.dto;

import com.alibaba.excel.annotation.ExcelIgnore;
import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.annotation.write.style.ColumnWidth;
import com.alibaba.excel.annotation.write.style.ContentRowHeight;

import io.swagger.annotations.ApiModelProperty;

import java.io.File;
import java.io.Serializable;

import lombok.Data;

@Data
@ContentRowHeight(200)
public class MarketingPlanExportDto implements Serializable {
    /**
     * num is kept on the object but never written to the sheet.
     */
    @ExcelIgnore
    private String num;

    @ColumnWidth(30)
    @ExcelProperty(value = "渠道活码名称", index = 0)
    @ApiModelProperty("渠道活码名称")
    private String name;

    @ColumnWidth(30)
    @ExcelProperty(value = "渠道名称", index = 1)
    @ApiModelProperty("渠道名称")
    private String channelName;

    @ColumnWidth(40)
    @ExcelProperty(value = "二维码", index = 2)
    @ApiModelProperty("二维码")
    private File qrCode;

    @ColumnWidth(45)
    @ExcelProperty(value = "渠道链接", index = 3)
    @ApiModelProperty("渠道链接")
    private String inviteUrl;
}
