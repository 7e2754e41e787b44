package com.syrizo.scrm.dal.weworkTag.entity;

import com.syrizo.scrm.dal.BaseCriteria;

/**
 * attach_tag_sub_task 的查询条件
 */
public class AttachTagSubTaskCriteria extends BaseCriteria {
}
