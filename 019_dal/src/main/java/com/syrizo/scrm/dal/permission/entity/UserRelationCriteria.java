package com.syrizo.scrm.dal.permission.entity;

import com.syrizo.scrm.dal.BaseCriteria;

/**
 * user_relation 的查询条件
 */
public class UserRelationCriteria extends BaseCriteria {
}
