/*
 * EasyExcel converter that writes a List field as one string cell, joining its elements with
 * commas; for example, [a, b] becomes a,b.
 */
package com.syrizo.scrm.common.component;

import com.alibaba.excel.converters.Converter;
import com.alibaba.excel.enums.CellDataTypeEnum;
import com.alibaba.excel.metadata.GlobalConfiguration;
import com.alibaba.excel.metadata.data.WriteCellData;
import com.alibaba.excel.metadata.property.ExcelContentProperty;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Excel 导出时把一个列表写进一个单元格，元素以逗号分隔
 */
@SuppressWarnings("rawtypes")
public class ListConvert implements Converter<List> {

    @Override
    public Class<?> supportJavaTypeKey() {
        return List.class;
    }

    @Override
    public CellDataTypeEnum supportExcelTypeKey() {
        return CellDataTypeEnum.STRING;
    }

    @Override
    public WriteCellData<?> convertToExcelData(List value, ExcelContentProperty contentProperty,
                                               GlobalConfiguration globalConfiguration) {
        // StringUtils.join writes null elements as empty text, so [a, null, b] gives a,,b. A null
        // list makes join return null.
        return new WriteCellData<>(StringUtils.join(value, ","));
    }
}
