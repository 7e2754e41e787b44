/*
 * Builds filter conditions for sms_template queries. createCriteria registers a new group and
 * returns it, and each and… method appends one condition on biz_id, bjy_template_id or is_deleted
 * and returns the group for chaining.
 */
package com.syrizo.scrm.dal.sms.entity;

import com.syrizo.scrm.dal.BaseCriteria;

import java.util.List;

/**
 * sms_template 的查询条件
 */
public class SmsTemplateCriteria extends BaseCriteria {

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

        public Criteria andBjyTemplateIdEqualTo(String value) {
            addCriterion("bjy_template_id =", value);
            return this;
        }

        /**
         * Matches any of several bjy template ids in one condition, where andBjyTemplateIdEqualTo
         * matches a single one.
         */
        public Criteria andBjyTemplateIdIn(List<String> values) {
            addCriterion("bjy_template_id in", values);
            return this;
        }

        public Criteria andIsDeletedEqualTo(Integer value) {
            addCriterion("is_deleted =", value);
            return this;
        }
    }
}
