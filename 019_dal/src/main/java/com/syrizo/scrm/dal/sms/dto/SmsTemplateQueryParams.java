/*
 * Filter object for sms template queries. userId and nodeIds work as a pair: the list supplies the
 * department ids checked against a template's use scope for that user.
 */
package com.syrizo.scrm.dal.sms.dto;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.util.List;

import lombok.Data;

/**
 * 短信模板的查询条件；为空的条件不参与查询
 */
@Data
public class SmsTemplateQueryParams {
    private Long bizId;

    /** 名称模糊匹配 */
    private String name;

    private Integer auditStatus;

    /** 下拉时的当前用户：只取未限定使用范围、或范围含该用户/其部门的模板 */
    private Long userId;

    /** 当前用户所在部门及其上级部门 */
    private List<Long> nodeIds;

    private PageDto pageDto;
}
