/*
 * Builds filter conditions for sms_task_detail queries in the same way as the task criteria.
 * createCriteria registers and returns a group, and each and… method adds one equality on status,
 * sms_task_id or phone and returns the group for chaining.
 */
package com.syrizo.scrm.dal.sms.entity;

import com.syrizo.scrm.dal.BaseCriteria;

/**
 * sms_task_detail 的查询条件
 */
public class SmsTaskDetailCriteria extends BaseCriteria {

    @Override
    public Criteria createCriteria() {
        Criteria criteria = new Criteria();
        oredCriteria.add(criteria);
        return criteria;
    }

    public static class Criteria extends BaseCriteria.Criteria {
        public Criteria andStatusEqualTo(Integer value) {
            addCriterion("status =", value);
            return this;
        }

        public Criteria andSmsTaskIdEqualTo(Long value) {
            addCriterion("sms_task_id =", value);
            return this;
        }

        public Criteria andPhoneEqualTo(String value) {
            addCriterion("phone =", value);
            return this;
        }
    }
}
