/*
 * Holds query conditions for meeting_keyword_rel. createCriteria registers a group in
 * oredCriteria, and the chained methods add tests on biz_id, meeting_id, keyword_id, room_id and
 * status, including null checks that take no value.
 */
package com.syrizo.scrm.dal.meeting.entity;

import com.syrizo.scrm.dal.BaseCriteria;

import java.util.List;

/**
 * meeting_keyword_rel 的查询条件
 */
public class MeetingKeywordRelCriteria extends BaseCriteria {

    /**
     * The returned group is already in oredCriteria, so conditions added afterwards are applied.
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

        public Criteria andMeetingIdEqualTo(Long value) {
            addCriterion("meeting_id =", value);
            return this;
        }

        /**
         * Uses the one-argument addCriterion because "is not null" carries no value; it keeps out
         * rows that have no meeting.
         */
        public Criteria andMeetingIdIsNotNull() {
            addCriterion("meeting_id is not null");
            return this;
        }

        /**
         * Matches any of the given keyword ids in one IN test; e.g. [5, 9] keeps rows for keyword
         * 5 or keyword 9.
         */
        public Criteria andKeywordIdIn(List<Long> values) {
            addCriterion("keyword_id in", values);
            return this;
        }

        /**
         * Keeps only rows that already have a room id, using the value-free form like
         * andMeetingIdIsNotNull.
         */
        public Criteria andRoomIdIsNotNull() {
            addCriterion("room_id is not null");
            return this;
        }

        public Criteria andStatusEqualTo(Integer value) {
            addCriterion("status =", value);
            return this;
        }
    }
}
