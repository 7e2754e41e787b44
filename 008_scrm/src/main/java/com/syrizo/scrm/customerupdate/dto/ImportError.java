/*
 * Records a failed import row by its zero-based sheet index, with the failure message.
 */
package com.syrizo.scrm.customerupdate.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 导入失败的一行和原因
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ImportError {

    /**
     * 在工作表中的行号（从0起）
     */
    private int index;

    private String message;
}
