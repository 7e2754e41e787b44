/*
 * Condition builder for call_member. For example,
 * createCriteria().andBizIdEqualTo(bizId).andExtenNotEqualTo(value) puts both conditions in one
 * group, because each method returns this.
 */
package com.syrizo.scrm.dal.call.entity;

import com.syrizo.scrm.dal.BaseCriteria;

/**
 * call_member 的查询条件
 */
public class CallMemberCriteria extends BaseCriteria {

    @Override
    public Criteria createCriteria() {
        Criteria criteria = new Criteria();
        oredCriteria.add(criteria);
        return criteria;
    }

    public static class Criteria extends BaseCriteria.Criteria {
        public Criteria andBizIdEqualTo(Long value) {
            addCriterion("biz_id =", value);
            return this;
        }

        /**
         * Uses SQL <>, so rows whose exten is null do not match either.
         */
        public Criteria andExtenNotEqualTo(String value) {
            addCriterion("exten <>", value);
            return this;
        }
    }
}
