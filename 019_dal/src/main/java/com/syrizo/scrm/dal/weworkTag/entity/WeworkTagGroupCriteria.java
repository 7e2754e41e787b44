package com.syrizo.scrm.dal.weworkTag.entity;

import com.syrizo.scrm.dal.BaseCriteria;

/**
 * wework_tag_group 的查询条件
 */
public class WeworkTagGroupCriteria extends BaseCriteria {
}
