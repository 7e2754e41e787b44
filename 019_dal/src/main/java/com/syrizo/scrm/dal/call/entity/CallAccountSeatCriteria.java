/*
 * Condition builder for call_account_seat with one filter, the owning line's id. createCriteria
 * adds a new group to the inherited oredCriteria list and returns it for chaining.
 */
package com.syrizo.scrm.dal.call.entity;

import com.syrizo.scrm.dal.BaseCriteria;

/**
 * call_account_seat 的查询条件
 */
public class CallAccountSeatCriteria extends BaseCriteria {

    @Override
    public Criteria createCriteria() {
        Criteria criteria = new Criteria();
        oredCriteria.add(criteria);
        return criteria;
    }

    public static class Criteria extends BaseCriteria.Criteria {
        public Criteria andCallAccountIdEqualTo(Long value) {
            addCriterion("call_account_id =", value);
            return this;
        }
    }
}
