/*
 * Reads sheets and rows of an Apache POI workbook into plain Java values. getSheet picks a sheet
 * by index. getRowDatas walks a row cell by cell through getCellValue, which maps each cell to a
 * String, Double, Date, Boolean or null. isBlank then trims trailing empty values when no column
 * count is given.
 */
package com.syrizo.common.utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * 读 excel 的工作表和行
 */
public final class ExcelUtil {

    private ExcelUtil() {
    }

    /**
     * 第 index 个工作表，没有时为 null
     */
    public static Sheet getSheet(Workbook workbook, int index) {
        if (workbook == null || index < 0 || index >= workbook.getNumberOfSheets()) {
            return null;
        }
        return workbook.getSheetAt(index);
    }

    /**
     * 一行各单元格的值：文本为 String，数值为 Double，日期格式的数值为 Date，布尔为 Boolean，空为 null。
     * columnSize 为 null 时读到行的最后一个非空单元格；给定时恰好读 columnSize 列（不足补 null）。
     * 行不存在时返回空列表。
     */
    public static List<Object> getRowDatas(Sheet sheet, int rowIndex, Integer columnSize) {
        List<Object> values = new ArrayList<>();
        Row row = sheet == null ? null : sheet.getRow(rowIndex);
        if (row == null) {
            return values;
        }
        // getLastCellNum is one past the last cell index and -1 for a row with no cells, hence the
        // max with 0. For example, cells in columns 0 to 4 give size 5.
        int size = columnSize != null ? columnSize : Math.max(row.getLastCellNum(), 0);
        for (int i = 0; i < size; i++) {
            values.add(getCellValue(row.getCell(i)));
        }
        if (columnSize == null) {
            // Only in the open-ended case are trailing nulls and whitespace-only strings dropped,
            // so [a, "", null] becomes [a]. A given columnSize keeps its exact length, including
            // blank cells.
            while (!values.isEmpty() && isBlank(values.get(values.size() - 1))) {
                values.remove(values.size() - 1);
            }
        }
        return values;
    }

    private static Object getCellValue(Cell cell) {
        if (cell == null) {
            return null;
        }
        // A formula cell is read by its cached result type, so the last computed value is returned
        // without evaluating the formula again.
        CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        switch (type) {
            case STRING:
                return cell.getStringCellValue();
            case NUMERIC:
                // A numeric cell with a date format becomes a Date. Any other number stays a
                // Double, so an integer such as 5 reads as 5.0.
                return DateUtil.isCellDateFormatted(cell) ? cell.getDateCellValue() : cell.getNumericCellValue();
            case BOOLEAN:
                return cell.getBooleanCellValue();
            default:
                // Blank, error and any other cell types map to null.
                return null;
        }
    }

    private static boolean isBlank(Object value) {
        return value == null || (value instanceof String && ((String) value).trim().isEmpty());
    }
}
