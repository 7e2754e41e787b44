/*
 * Builds WHERE conditions for wework_chat_room on top of BaseCriteria: createCriteria starts a
 * condition group, and the nested Criteria adds conditions on group id, merchant and corp, each
 * returning itself for chaining.
 */
package com.syrizo.scrm.dal.wework.entity;

import com.syrizo.scrm.dal.BaseCriteria;

import java.util.List;

/**
 * wework_chat_room 的查询条件
 */
public class WeworkChatRoomCriteria extends BaseCriteria {

    /**
     * Overrides the base factory so each group is of this subclass and offers the wework_chat_room
     * conditions below.
     */
    @Override
    public Criteria createCriteria() {
        Criteria criteria = new Criteria();
        // Each call appends a new group to the inherited oredCriteria list and returns it, so
        // calling it twice gives two separate groups.
        oredCriteria.add(criteria);
        return criteria;
    }

    public static class Criteria extends BaseCriteria.Criteria {
        public Criteria andWeworkRoomIdIn(List<String> values) {
            // The list goes to addCriterion as is; this method does no check of its own for null
            // or empty values.
            addCriterion("wework_room_id in", values);
            return this;
        }

        public Criteria andBizIdEqualTo(Long value) {
            addCriterion("biz_id =", value);
            return this;
        }

        public Criteria andCorpIdEqualTo(String value) {
            addCriterion("corp_id =", value);
            return this;
        }
    }
}
