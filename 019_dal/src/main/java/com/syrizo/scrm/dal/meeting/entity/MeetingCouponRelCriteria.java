/*
 * Builds WHERE conditions for meeting_coupon_rel. Each createCriteria call adds a new condition
 * group to the inherited oredCriteria list, and the and* methods chain conditions inside one
 * group.
 */
package com.syrizo.scrm.dal.meeting.entity;

import com.syrizo.scrm.dal.BaseCriteria;

import java.util.List;

/**
 * meeting_coupon_rel 的查询条件
 */
public class MeetingCouponRelCriteria extends BaseCriteria {

    @Override
    public Criteria createCriteria() {
        Criteria criteria = new Criteria();
        // Registers the group before returning it, so conditions chained onto it later still reach
        // the query; every call adds another group.
        oredCriteria.add(criteria);
        return criteria;
    }

    public static class Criteria extends BaseCriteria.Criteria {
        public Criteria andBizIdEqualTo(Long value) {
            addCriterion("biz_id =", value);
            return this;
        }

        public Criteria andCouponBatchNoIn(List<String> values) {
            addCriterion("coupon_batch_no in", values);
            return this;
        }

        public Criteria andRoomIdEqualTo(String value) {
            addCriterion("room_id =", value);
            return this;
        }

        public Criteria andStatusEqualTo(Integer value) {
            addCriterion("status =", value);
            return this;
        }
    }
}
