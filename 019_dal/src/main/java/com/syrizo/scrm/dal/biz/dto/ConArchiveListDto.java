/*
 * Filter bean for ConversationArchiveMapper.getArchiveList and its count query.
 */
package com.syrizo.scrm.dal.biz.dto;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 会话存档列表的查询条件; 为空的条件不参与查询
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ConArchiveListDto {

    /** 企业名称, 模糊匹配 */
    private String corpName;

    private String mobile;

    private Integer status;

    /** 创建时间范围 */
    private Date startTime;

    /**
     * Pairs with startTime to bound the range.
     */
    private Date endTime;
}
