/*
 * Condition builder for call_task_detail. It can scope by merchant, task and executor, include or
 * exclude a list of ids, test whether the latest call record or latest status is set, and exclude
 * one voice status.
 */
package com.syrizo.scrm.dal.call.entity;

import com.syrizo.scrm.dal.BaseCriteria;

import java.util.List;

/**
 * call_task_detail 的查询条件
 */
public class CallTaskDetailCriteria extends BaseCriteria {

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

        public Criteria andUserIdEqualTo(Long value) {
            addCriterion("user_id =", value);
            return this;
        }

        public Criteria andIdIn(List<Long> values) {
            addCriterion("id in", values);
            return this;
        }

        /**
         * Because both in and not in are available, the same id list can select either that batch
         * or everything except it.
         */
        public Criteria andIdNotIn(List<Long> values) {
            addCriterion("id not in", values);
            return this;
        }

        /**
         * Adds a condition with no value; the null test is part of the SQL fragment itself.
         */
        public Criteria andLastCallRecordIdIsNull() {
            addCriterion("last_call_record_id is null");
            return this;
        }

        public Criteria andLastCallRecordIdIsNotNull() {
            addCriterion("last_call_record_id is not null");
            return this;
        }

        public Criteria andLastCallStatusIsNotNull() {
            addCriterion("last_call_status is not null");
            return this;
        }

        /**
         * SQL <> is also not true for null, so details whose voice_task_status is null are dropped
         * along with those having the given status.
         */
        public Criteria andVoiceTaskStatusNotEquals(Integer value) {
            addCriterion("voice_task_status <>", value);
            return this;
        }
    }
}
