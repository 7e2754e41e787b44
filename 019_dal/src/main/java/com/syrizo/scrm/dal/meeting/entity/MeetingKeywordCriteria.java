/*
 * Holds query conditions for meeting_keyword. Each createCriteria call starts a new group in
 * oredCriteria, and the group's chainable methods add equality or IN tests on biz_id, id, group_id
 * and status.
 */
package com.syrizo.scrm.dal.meeting.entity;

import com.syrizo.scrm.dal.BaseCriteria;

import java.util.List;

/**
 * meeting_keyword 的查询条件
 */
public class MeetingKeywordCriteria extends BaseCriteria {

    /**
     * Registers the group before returning it, so conditions set on the result afterwards are part
     * of the query.
     */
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
         * The whole list goes in as a single value for one IN test; e.g. andIdIn([3, 7]) adds "id
         * in" carrying both ids rather than two separate conditions.
         */
        public Criteria andIdIn(List<Long> values) {
            addCriterion("id in", values);
            return this;
        }

        public Criteria andGroupIdEqualTo(Long value) {
            addCriterion("group_id =", value);
            return this;
        }

        public Criteria andGroupIdIn(List<Long> values) {
            addCriterion("group_id in", values);
            return this;
        }

        /**
         * Filters on a set of status codes at once, such as valid and disabled together, in one IN
         * test.
         */
        public Criteria andStatusIn(List<Integer> values) {
            addCriterion("status in", values);
            return this;
        }
    }
}
