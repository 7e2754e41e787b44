package com.syrizo.scrm.dal.weworkTag.entity;

import com.syrizo.scrm.dal.BaseCriteria;

/**
 * wework_contact_tag 的查询条件
 */
public class WeworkContactTagCriteria extends BaseCriteria {
}
