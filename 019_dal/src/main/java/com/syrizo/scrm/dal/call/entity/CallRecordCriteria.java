/*
 * Condition builder for call_record. It covers lookup by provider call id, and filtering by
 * merchant, employee, status, type, user type, a creation time range and a list of task detail
 * ids. Each and-method adds to the group opened by createCriteria and returns that group.
 */
package com.syrizo.scrm.dal.call.entity;

import com.syrizo.scrm.dal.BaseCriteria;

import java.util.Date;
import java.util.List;

/**
 * call_record 的查询条件
 */
public class CallRecordCriteria extends BaseCriteria {

    @Override
    public Criteria createCriteria() {
        Criteria criteria = new Criteria();
        oredCriteria.add(criteria);
        return criteria;
    }

    public static class Criteria extends BaseCriteria.Criteria {
        public Criteria andApiCallIdEqualTo(String value) {
            addCriterion("api_call_id =", value);
            return this;
        }

        public Criteria andBizIdEqualTo(Long value) {
            addCriterion("biz_id =", value);
            return this;
        }

        public Criteria andUserIdEqualTo(Long value) {
            addCriterion("user_id =", value);
            return this;
        }

        public Criteria andStatusEqualTo(Integer value) {
            addCriterion("status =", value);
            return this;
        }

        public Criteria andTypeEqualTo(Integer value) {
            addCriterion("type =", value);
            return this;
        }

        public Criteria andUserTypeEqualTo(Integer value) {
            addCriterion("user_type =", value);
            return this;
        }

        /**
         * Maps to SQL between, which includes both ends. value1 is the lower bound and value2 the
         * upper; if the bounds are reversed, no rows match.
         */
        public Criteria andCreateTimeBetween(Date value1, Date value2) {
            addCriterion("create_time between", value1, value2);
            return this;
        }

        /**
         * Matches rows whose call_task_detail_id equals any element of values.
         */
        public Criteria andCallTaskDetailIdIn(List<Long> values) {
            addCriterion("call_task_detail_id in", values);
            return this;
        }
    }
}
