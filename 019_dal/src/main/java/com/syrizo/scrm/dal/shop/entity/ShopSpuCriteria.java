/*
 * Query conditions for shop_spu built on the shared BaseCriteria. createCriteria opens a condition
 * group, and the and-methods append conditions to that group and return it so calls can be
 * chained.
 */
package com.syrizo.scrm.dal.shop.entity;

import com.syrizo.scrm.dal.BaseCriteria;

/**
 * shop_spu 的查询条件
 */
public class ShopSpuCriteria extends BaseCriteria {

    /**
     * Each call appends a new group to the inherited oredCriteria list and returns it, so calling
     * it twice leaves two groups.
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

        public Criteria andSourceEqualTo(Integer value) {
            addCriterion("source =", value);
            return this;
        }

        /**
         * The value is handed to addCriterion unchanged; no wildcards are added here.
         */
        public Criteria andSpuBodyLike(String value) {
            addCriterion("spu_body like", value);
            return this;
        }
    }
}
