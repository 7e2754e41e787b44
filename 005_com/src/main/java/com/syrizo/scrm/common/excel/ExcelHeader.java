/*
 * Describes one Excel column, mapping an object field to a column name, plus an optional format,
 * an amount flag and value-to-label translation. Lombok adds the accessors and the no-argument
 * constructor.
 */
package com.syrizo.scrm.common.excel;

import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * excel 列头：对象字段名与列名的对应
 */
@Data
@NoArgsConstructor
public class ExcelHeader {
    /** 对象字段名 */
    private String fieldName;
    /** 列名，*开头表示导入时必须存在 */
    private String name;
    /** 日期格式或数字格式（###开头） */
    private String format;
    /** 是否为金额（long值按1/10000换算） */
    private Boolean isAmount;
    /** 导入时列所在位置，-1为未找到 */
    private int columnIndex = -1;
    /** 整数值对应的显示名 */
    private Map<Integer, String> showNameFromValue;

    /**
     * Only fieldName and name are set. format, isAmount and showNameFromValue stay null, and
     * columnIndex keeps its default of -1 until an import finds the column.
     */
    public ExcelHeader(String fieldName, String name) {
        this.fieldName = fieldName;
        this.name = name;
    }

    /**
     * This overload delegates to the two-argument form, then adds a date or number pattern.
     */
    public ExcelHeader(String fieldName, String name, String format) {
        this(fieldName, name);
        this.format = format;
    }

    /**
     * A literal null as the third argument is ambiguous between this overload and the String one,
     * so it needs a cast to compile.
     */
    public ExcelHeader(String fieldName, String name, Boolean isAmount) {
        this(fieldName, name);
        this.isAmount = isAmount;
    }
}
