/*
 * Builds filter conditions for sms_task queries: createCriteria hands out a condition group, and
 * each and… method appends one column condition to that group and returns it, so calls chain.
 */
package com.syrizo.scrm.dal.sms.entity;

import com.syrizo.scrm.dal.BaseCriteria;

import java.util.Date;
import java.util.List;

/**
 * sms_task 的查询条件
 */
public class SmsTaskCriteria extends BaseCriteria {

    @Override
    public Criteria createCriteria() {
        Criteria criteria = new Criteria();
        // Each call registers a new group in the inherited oredCriteria list, so calling
        // createCriteria twice yields two separate groups instead of extending the first.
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

        public Criteria andSendTimeLessThan(Date value) {
            addCriterion("send_time <", value);
            return this;
        }

        public Criteria andIdIn(List<Long> values) {
            addCriterion("id in", values);
            return this;
        }
    }
}
