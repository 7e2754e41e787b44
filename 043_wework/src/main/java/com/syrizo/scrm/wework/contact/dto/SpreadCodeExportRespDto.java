/*
 * EasyExcel row model. Column 0 holds the name and column 1 the code image, and every content row
 * is 100 high.
 */
package com.syrizo.scrm.wework.contact.dto;

import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.annotation.write.style.ColumnWidth;
import com.alibaba.excel.annotation.write.style.ContentRowHeight;

import java.net.URL;

import lombok.Data;

/**
 * 推广码导出的一行：名称和推广码图片（按地址取图写入单元格）
 */
@Data
@ContentRowHeight(100)
public class SpreadCodeExportRespDto {

    @ColumnWidth(30)
    @ExcelProperty(value = "名称", index = 0)
    private String name;

    /**
     * EasyExcel writes a URL field as an image, so the cell shows the picture.
     */
    @ColumnWidth(20)
    @ExcelProperty(value = "推广码", index = 1)
    private URL url;
}
