/*
 * Mutable state for one excel import run: task, user and tenant ids, the open workbook and sheet,
 * the temp upload file, parsed rows and headers, the progress tracker, and the business custom
 * fields enabled for the product line.
 */
package com.syrizo.scrm.customerupdate.dto;

import cn.mirevo.crm.common.service.dto.resp.CrmLeadsConfigResp;

import java.io.File;
import java.util.List;

import lombok.Data;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * 一次 excel 导入的上下文
 */
@Data
public class ImportContext {

    private Long taskId;

    private String taskName;

    private Long importRecordId;

    private Long userId;

    private Long bizId;

    private String corpId;

    private Long productLineId;

    private ImportProgress progress;

    private Workbook workbook;

    private Sheet sheet;

    /**
     * 上传文件落盘的临时文件
     */
    private File file;

    private int columnSize;

    private List<ImportRow> data;

    private List<String> headers;

    /**
     * 销售线启用的业务自定义字段，列在固定列之后
     */
    private List<CrmLeadsConfigResp> businessFields;
}
