/*
 * Builds WHERE conditions for wework_notify_week_detail. createCriteria makes a Criteria, adds it
 * to the inherited oredCriteria list and returns it. Each and-method appends one column condition
 * and returns the same object, so calls can be chained.
 */
package com.syrizo.scrm.dal.wework.entity;

import com.syrizo.scrm.dal.BaseCriteria;

import java.util.List;

/**
 * wework_notify_week_detail 的查询条件
 */
public class WeworkNotifyWeekDetailCriteria extends BaseCriteria {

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

        public Criteria andNotifyIdEqualTo(Long value) {
            addCriterion("notify_id =", value);
            return this;
        }

        /**
         * The whole list goes to addCriterion as a single value for the in condition, not as one
         * condition per element.
         */
        public Criteria andWeekdayIn(List<Integer> values) {
            addCriterion("weekday in", values);
            return this;
        }
    }
}
