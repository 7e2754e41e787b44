/*
 * Builds filter conditions for MessageGroupSendDetailMapper.deleteByFilter on the BaseCriteria
 * pattern. createCriteria opens a Criteria and adds it to oredCriteria. Each and-method then
 * appends one column condition to that Criteria.
 */
package com.syrizo.scrm.dal.groupsend.entity;

import com.syrizo.scrm.dal.BaseCriteria;

import java.util.List;

/**
 * message_group_send_detail 的查询条件
 */
public class MessageGroupSendDetailCriteria extends BaseCriteria {

    @Override
    public Criteria createCriteria() {
        Criteria criteria = new Criteria();
        // Only a Criteria registered in oredCriteria takes part; one built with new alone is not
        // included.
        oredCriteria.add(criteria);
        return criteria;
    }

    public static class Criteria extends BaseCriteria.Criteria {
        public Criteria andTaskIdEqualTo(Long value) {
            addCriterion("task_id =", value);
            return this;
        }

        public Criteria andStatusIn(List<Integer> values) {
            addCriterion("status in", values);
            return this;
        }
    }
}
