package com.syrizo.scrm.dal.weworkTag.entity;

import com.syrizo.scrm.dal.BaseCriteria;

/**
 * attach_tag_task 的查询条件
 */
public class AttachTagTaskCriteria extends BaseCriteria {
}
