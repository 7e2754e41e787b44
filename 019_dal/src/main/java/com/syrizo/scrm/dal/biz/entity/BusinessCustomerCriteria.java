/*
 * Builds WHERE conditions for business_customer. Each and method appends one column condition to a
 * Criteria and returns it, so calls can be chained.
 */
package com.syrizo.scrm.dal.biz.entity;

import com.syrizo.scrm.dal.BaseCriteria;

/**
 * business_customer 的查询条件
 */
public class BusinessCustomerCriteria extends BaseCriteria {

    @Override
    public Criteria createCriteria() {
        Criteria criteria = new Criteria();
        // Registering the Criteria before it is returned means that conditions added to it later
        // still reach the criteria list.
        oredCriteria.add(criteria);
        return criteria;
    }

    public static class Criteria extends BaseCriteria.Criteria {
        public Criteria andIsDeletedEqualTo(Byte value) {
            addCriterion("is_deleted =", value);
            return this;
        }

        public Criteria andStatusEqualTo(Byte value) {
            addCriterion("status =", value);
            return this;
        }

        public Criteria andIdEqualTo(Long value) {
            addCriterion("id =", value);
            return this;
        }
    }
}
