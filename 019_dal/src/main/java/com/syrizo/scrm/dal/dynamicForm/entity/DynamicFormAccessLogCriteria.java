package com.syrizo.scrm.dal.dynamicForm.entity;

import com.syrizo.scrm.dal.BaseCriteria;

/**
 * dynamic_form_access_log 的查询条件
 */
public class DynamicFormAccessLogCriteria extends BaseCriteria {
}
