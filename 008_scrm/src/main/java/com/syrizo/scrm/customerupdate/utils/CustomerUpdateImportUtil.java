/*
 * Reads and writes the excel files used by customer-update imports. scan turns the rows after the
 * column-name row into ImportRow objects and drops fully blank ones. createWorkbook builds a
 * failure-report workbook with the same three-row header layout, so failed rows written from index
 * 3 can be re-imported. release closes the workbook and deletes the temp upload file, and should
 * run after scanning or on failure.
 */
package com.syrizo.scrm.customerupdate.utils;

import com.google.common.collect.ImmutableList;
import com.syrizo.common.utils.ExcelUtil;
import com.syrizo.scrm.customerupdate.dto.ImportRow;
import com.syrizo.scrm.customerupdate.enums.TaskTypeEnum;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 客户更新 excel 导入：模板表头、读数据行、失败记录文件
 * <p>
 * 模板的前三行是表头：第1行标题，第2行说明，第3行（下标2）列名；数据从第4行（下标3）起。
 */
public final class CustomerUpdateImportUtil {

    /**
     * Shared logger for scan counts and cleanup problems.
     */
    private static final Logger log = LoggerFactory.getLogger(CustomerUpdateImportUtil.class);

    /**
     * 企微客户更新模板的列
     */
    public static final List<String> WEWORK_CUSTOMER_EXCEL_HEADER = ImmutableList.of(
            "unionId", "手机号", "标签组名", "客户标签", "备注名", "客户描述", "客户阶段", "数据渠道", "互通手机号");

    /**
     * 手机线索更新模板的固定列，之后是销售线启用的业务字段
     */
    public static final List<String> MOBILE_CUSTOMER_EXCEL_FIXED_HEADER = ImmutableList.of(
            "手机号", "客户名称", "标签组名", "标签", "绑定人", "客户阶段", "数据渠道");

    /**
     * 列名所在行
     */
    public static final int NAME_ROW = 2;

    /**
     * Private constructor: all members are static.
     */
    private CustomerUpdateImportUtil() {
    }

    /**
     * 读列名行之后的数据行，每行恰好 columnSize 列；整行为空的行跳过
     */
    public static List<ImportRow> scan(File file, Workbook workbook, Sheet sheet, int columnSize) {
        // Rows come back in sheet order, and each keeps its zero-based sheet index for error
        // reporting.
        List<ImportRow> rows = new ArrayList<>();
        // Starts at index 3 and includes getLastRowNum(); a sheet holding only the three header
        // rows has last row 2, so nothing is read.
        for (int i = NAME_ROW + 1; i <= sheet.getLastRowNum(); i++) {
            List<Object> data = ExcelUtil.getRowDatas(sheet, i, columnSize);
            // A value counts as blank when null or when its string form is empty or whitespace.
            // Example: [null, " ", ""] is skipped, while [null, "0"] is kept.
            boolean blank = data.stream().allMatch(v -> Objects.isNull(v) || StringUtils.isBlank(String.valueOf(v)));
            if (!blank) {
                // Stores the sheet index i, so the fourth sheet row is reported as index 3.
                rows.add(new ImportRow(i, data));
            }
        }
        // Logs only the file name, and null when no file was given.
        log.info("scan file:{}, rows:{}", file == null ? null : file.getName(), rows.size());
        return rows;
    }

    /**
     * 失败记录文件：表头三行同模板，数据行由调用方从第4行起写入（失败原因在最后一列之后）
     */
    public static XSSFWorkbook createWorkbook(List<String> headers, int taskType) {
        // Creates the workbook in memory; the caller fills data rows and writes it out.
        XSSFWorkbook workbook = new XSSFWorkbook();
        XSSFSheet sheet = workbook.createSheet();
        TaskTypeEnum taskTypeEnum = TaskTypeEnum.get(taskType);
        // An unknown taskType makes TaskTypeEnum.get return null here, and the title then has no
        // type prefix.
        sheet.createRow(0).createCell(0).setCellValue((taskTypeEnum == null ? "" : taskTypeEnum.getDesc()) + "导入失败记录");
        sheet.createRow(1).createCell(0).setCellValue("每行最后一列为失败原因，修改后删除该列可重新导入");
        Row nameRow = sheet.createRow(NAME_ROW);
        // Only the given headers go into the name row at index 2; the failure-reason column is not
        // added here.
        for (int i = 0; i < headers.size(); i++) {
            nameRow.createCell(i).setCellValue(headers.get(i));
        }
        return workbook;
    }

    /**
     * 关闭工作簿并删除临时文件
     */
    public static void release(File file, Workbook workbook) {
        // A null workbook is skipped, so release can run after a failed open.
        if (workbook != null) {
            try {
                // A close failure is logged and swallowed so that deleting the temp file still
                // happens.
                workbook.close();
            } catch (IOException e) {
                log.info("关闭workbook发生异常:", e);
            }
        }
        // The exists check avoids a warning when the file is already gone; a failed delete is only
        // logged.
        if (file != null && file.exists() && !file.delete()) {
            log.warn("Delete file failed:{}", file.getName());
        }
    }
}
