/*
 * Adds to the generic sms_template CRUD a paged list with its count and an option list filtered by
 * use scope, all taking SmsTemplateQueryParams.
 */
package com.syrizo.scrm.dal.sms.mapper;

import com.syrizo.scrm.dal.sms.dto.SmsTemplateQueryParams;
import com.syrizo.scrm.dal.sms.entity.SmsTemplate;

import java.util.List;

import tk.mybatis.mapper.common.Mapper;

public interface SmsTemplateMapper extends Mapper<SmsTemplate> {

    /** 商户未删除的模板，新的在前，按 pageDto 分页 */
    List<SmsTemplate> queryList(SmsTemplateQueryParams params);

    /**
     * Pass the same params as queryList so the total matches the page.
     */
    int queryCount(SmsTemplateQueryParams params);

    /** 当前用户可用的模板：未限定使用范围，或范围含该用户或其部门 */
    List<SmsTemplate> optionList(SmsTemplateQueryParams params);
}
