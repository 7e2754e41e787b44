/*
 * Condition builder for call_task. It filters on send type, status and an upper bound on send
 * time, which together select scheduled tasks whose send time has already passed.
 */
package com.syrizo.scrm.dal.call.entity;

import com.syrizo.scrm.dal.BaseCriteria;

import java.util.Date;

/**
 * call_task 的查询条件
 */
public class CallTaskCriteria extends BaseCriteria {

    @Override
    public Criteria createCriteria() {
        Criteria criteria = new Criteria();
        oredCriteria.add(criteria);
        return criteria;
    }

    public static class Criteria extends BaseCriteria.Criteria {
        public Criteria andSendTypeEqualTo(Integer value) {
            addCriterion("send_type =", value);
            return this;
        }

        public Criteria andStatusEqualTo(Integer value) {
            addCriterion("status =", value);
            return this;
        }

        /**
         * Strict less-than, so a task whose sendTime equals the given instant is not matched.
         */
        public Criteria andSendTimeLessThan(Date value) {
            addCriterion("send_time <", value);
            return this;
        }
    }
}
