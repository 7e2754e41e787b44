/*
 * Holds query conditions for the meeting_goods_rel table. createCriteria registers a new condition
 * group and returns it, and each and* method adds one column test to that group and returns the
 * same object, so calls chain, e.g. createCriteria().andBizIdEqualTo(b).andStatusEqualTo(1).
 */
package com.syrizo.scrm.dal.meeting.entity;

import com.syrizo.scrm.dal.BaseCriteria;

/**
 * meeting_goods_rel 的查询条件
 */
public class MeetingGoodsRelCriteria extends BaseCriteria {

    /**
     * The group goes into oredCriteria before it has any conditions, so tests added later through
     * the returned object still reach the query.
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

        public Criteria andStatusEqualTo(Integer value) {
            addCriterion("status =", value);
            return this;
        }
    }
}
