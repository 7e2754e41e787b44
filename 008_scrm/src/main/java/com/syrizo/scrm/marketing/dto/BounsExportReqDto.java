package com.syrizo.scrm.marketing.dto;

import lombok.Data;

/**
 * 导出码集的使用详情
 */
@Data
public class BounsExportReqDto {
    /** 码集编号 */
    private String id;

    /** 客户昵称模糊匹配 */
    private String contactName;
}
