/*
 * Uses the same pattern for message_group_send_task: createCriteria adds a fresh Criteria to
 * oredCriteria, and andIdIn appends an id-in condition to it. Each call returns the Criteria for
 * chaining.
 */
package com.syrizo.scrm.dal.groupsend.entity;

import com.syrizo.scrm.dal.BaseCriteria;

import java.util.List;

/**
 * message_group_send_task 的查询条件
 */
public class MessageGroupSendTaskCriteria extends BaseCriteria {

    @Override
    public Criteria createCriteria() {
        Criteria criteria = new Criteria();
        oredCriteria.add(criteria);
        return criteria;
    }

    public static class Criteria extends BaseCriteria.Criteria {
        public Criteria andIdIn(List<Long> values) {
            addCriterion("id in", values);
            return this;
        }
    }
}
