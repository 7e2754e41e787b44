package com.syrizo.scrm.dal.weworkUserTag.entity;

import com.syrizo.scrm.dal.BaseCriteria;

/**
 * wework_user_tag 的查询条件
 */
public class WeworkUserTagCriteria extends BaseCriteria {
}
