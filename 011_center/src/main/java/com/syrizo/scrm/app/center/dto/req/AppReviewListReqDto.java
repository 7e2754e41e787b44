package com.syrizo.scrm.app.center.dto.req;

import lombok.Data;

/**
 * 应用审核列表的查询条件
 */
@Data
public class AppReviewListReqDto {

    /** 应用编号（app.num） */
    private String appId;

    /** 企业名称，模糊匹配 */
    private String corpName;

    /** 审核状态 */
    private Integer status;
}
