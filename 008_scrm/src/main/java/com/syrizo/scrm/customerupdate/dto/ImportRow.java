package com.syrizo.scrm.customerupdate.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * excel 的一行数据
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ImportRow {

    /**
     * 在工作表中的行号（从0起）
     */
    private int index;

    /**
     * 各列的值，列数与模板一致
     */
    private List<Object> data;
}
