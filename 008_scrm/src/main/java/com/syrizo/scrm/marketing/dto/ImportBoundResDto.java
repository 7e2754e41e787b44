package com.syrizo.scrm.marketing.dto;

import java.util.List;

import lombok.Data;

/**
 * 奖励码 excel 导入结果
 */
@Data
public class ImportBoundResDto {
    /** 有码的行数 */
    private Integer totalCount;

    /** 去重后有效的码数 */
    private Integer validCount;

    /** 有效的码 */
    private List<String> bounsList;

    /** 导入文件的地址 */
    private String fileUrl;
}
