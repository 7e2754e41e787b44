/*
 * Builds query conditions for marketing_plan on top of BaseCriteria.
 */
package com.syrizo.scrm.dal.marketing.entity;

import com.syrizo.scrm.dal.BaseCriteria;

/**
 * marketing_plan 的查询条件
 */
public class MarketingPlanCriteria extends BaseCriteria {

    @Override
    public Criteria createCriteria() {
        // Each call adds a new empty condition group to oredCriteria and returns it, so calling it
        // twice gives two separate groups.
        Criteria criteria = new Criteria();
        oredCriteria.add(criteria);
        return criteria;
    }

    public static class Criteria extends BaseCriteria.Criteria {
        public Criteria andNumEqualTo(String value) {
            // Returns the same group so conditions chain, e.g.
            // createCriteria().andNumEqualTo(num).
            addCriterion("num =", value);
            return this;
        }
    }
}
