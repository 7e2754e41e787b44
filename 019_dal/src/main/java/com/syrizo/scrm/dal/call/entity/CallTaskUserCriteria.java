/*
 * Condition builder for call_task_user. Chaining andBizIdEqualTo, andCallTaskIdEqualTo and
 * andUserIdIn on one group finds which of the given employees are executors of a task.
 */
package com.syrizo.scrm.dal.call.entity;

import com.syrizo.scrm.dal.BaseCriteria;

import java.util.List;

/**
 * call_task_user 的查询条件
 */
public class CallTaskUserCriteria extends BaseCriteria {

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

        public Criteria andCallTaskIdEqualTo(Long value) {
            addCriterion("call_task_id =", value);
            return this;
        }

        /**
         * Matches rows whose user_id equals any element of values.
         */
        public Criteria andUserIdIn(List<Long> values) {
            addCriterion("user_id in", values);
            return this;
        }
    }
}
