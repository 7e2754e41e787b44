/*
 * EasyExcel row hook that merges cells in column 0 downward. After each data row is written, it
 * builds a key from that row's name, order count and amount cells. It then looks the key up in a
 * map supplied by the caller. If a positive count is found, it spans the name cell over that many
 * following rows.
 */
package com.syrizo.scrm.wework.contact.service.impl;

import com.alibaba.excel.write.handler.RowWriteHandler;
import com.alibaba.excel.write.metadata.holder.WriteSheetHolder;
import com.alibaba.excel.write.metadata.holder.WriteTableHolder;

import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * 回款单报表：商品的合计行写完后，把商品名称单元格向下合并到它的各部门行。
 * skuNameRowMap 的键为 商品名称 + 订单数（按单元格读出的 double）+ 总订单金额，值为其后的部门行数。
 */
public class CustomPayReportRowWriteHandler implements RowWriteHandler {

    private static final int SKU_NAME_COLUMN = 0;
    private static final int ORDER_COUNT_COLUMN = 2;
    private static final int TOTAL_ORDER_AMOUNT_COLUMN = 3;

    /**
     * Supplied by the caller and only read here. A missing key or a count of zero means no merge.
     */
    private final Map<String, Integer> skuNameRowMap;

    public CustomPayReportRowWriteHandler(Map<String, Integer> skuNameRowMap) {
        this.skuNameRowMap = skuNameRowMap;
    }

    @Override
    public void afterRowDispose(WriteSheetHolder writeSheetHolder, WriteTableHolder writeTableHolder, Row row,
                                Integer relativeRowIndex, Boolean isHead) {
        // Header rows are skipped, so they never produce a key.
        if (Boolean.TRUE.equals(isHead)) {
            return;
        }
        Cell skuName = row.getCell(SKU_NAME_COLUMN);
        Cell orderCount = row.getCell(ORDER_COUNT_COLUMN);
        Cell totalOrderAmount = row.getCell(TOTAL_ORDER_AMOUNT_COLUMN);
        // Rows with a missing cell, a non-text name or a non-numeric order count are left
        // unmerged.
        if (skuName == null || orderCount == null || totalOrderAmount == null
                || skuName.getCellType() != CellType.STRING || orderCount.getCellType() != CellType.NUMERIC) {
            return;
        }
        // The double is concatenated in Java's text form. For example, name "A", count 3 and
        // amount "10.00" give "A3.010.00", so the map keys must be built the same way.
        String key = skuName.getStringCellValue() + orderCount.getNumericCellValue() + totalOrderAmount.getStringCellValue();
        Integer depCount = skuNameRowMap.get(key);
        if (depCount != null && depCount > 0) {
            // Spans from this row down depCount more rows. For example, row 5 with depCount 2
            // merges rows 5 to 7. addMergedRegionUnsafe skips POI's overlap check.
            writeSheetHolder.getSheet().addMergedRegionUnsafe(new CellRangeAddress(row.getRowNum(),
                    row.getRowNum() + depCount, SKU_NAME_COLUMN, SKU_NAME_COLUMN));
        }
    }
}
