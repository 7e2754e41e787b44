/*
 * Parameter bean for the personal quick reply list, count and keyword queries; Lombok @Data gives
 * it accessors, equals and hashCode.
 */
package com.syrizo.scrm.dal.quickreply.dto;

import lombok.Data;

/**
 * 个人快捷回复查询条件：query 匹配标题（关键词查询时匹配关键词），offset/limit 为空时不分页
 */
@Data
public class PersonReplyQueryParams {
    private Long userId;
    private String corpId;
    private Long groupId;
    private String query;
    private Integer offset;
    private Integer limit;
}
