/*
 * Condition builder for call_account. createCriteria opens a new condition group, and each
 * and-method adds one SQL condition to that group and returns the same group so the calls chain.
 */
package com.syrizo.scrm.dal.call.entity;

import com.syrizo.scrm.dal.BaseCriteria;

/**
 * call_account 的查询条件
 */
public class CallAccountCriteria extends BaseCriteria {

    @Override
    public Criteria createCriteria() {
        Criteria criteria = new Criteria();
        // The new group is stored in the inherited oredCriteria list before it is returned, so
        // conditions added to it later still reach the query.
        oredCriteria.add(criteria);
        return criteria;
    }

    public static class Criteria extends BaseCriteria.Criteria {
        public Criteria andIsEnabledGreaterThanOrEqualTo(Integer value) {
            addCriterion("is_enabled >=", value);
            return this;
        }

        public Criteria andSupplierTypeEqualTo(Integer value) {
            addCriterion("supplier_type =", value);
            return this;
        }

        public Criteria andWayAccountLike(String value) {
            addCriterion("way_account like", value);
            return this;
        }

        public Criteria andWayTypeEqualTo(Integer value) {
            addCriterion("way_type =", value);
            return this;
        }
    }
}
