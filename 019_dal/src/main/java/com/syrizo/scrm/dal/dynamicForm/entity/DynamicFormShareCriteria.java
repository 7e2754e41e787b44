package com.syrizo.scrm.dal.dynamicForm.entity;

import com.syrizo.scrm.dal.BaseCriteria;

/**
 * dynamic_form_share 的查询条件
 */
public class DynamicFormShareCriteria extends BaseCriteria {
}
