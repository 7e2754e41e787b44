/*
 * Builds query conditions as a list of OR-ed groups. createCriteria appends a new AND group and
 * returns it. Each addCriterion call on a group records a condition string with zero, one or two
 * values. Criterion works out its value-kind flags once at construction, so they never change
 * afterwards.
 */
package com.syrizo.scrm.dal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * MyBatis Generator 风格的查询条件（Example）：OR 连接的多组条件，每组内 AND，
 * 供 mapper XML 的 where 子句遍历 oredCriteria。
 */
@Getter
@Setter
public class BaseCriteria {
    protected String orderByClause;

    /** Read by tk.mybatis's selectByExample. */
    protected boolean distinct;

    /**
     * Starts empty; groups are added only through createCriteria, in call order.
     */
    protected List<Criteria> oredCriteria = new ArrayList<>();

    /**
     * Each call adds a group even if nothing is ever added to it. Such a group reports isValid as
     * false.
     */
    public Criteria createCriteria() {
        Criteria criteria = new Criteria();
        oredCriteria.add(criteria);
        return criteria;
    }

    /** 一组 AND 连接的条件；condition 为带运算符的列，如 "corp_id =" */
    @Getter
    public static class Criteria {
        private final List<Criterion> criteria = new ArrayList<>();

        /**
         * A group is valid only once it holds at least one criterion.
         */
        public boolean isValid() {
            return !criteria.isEmpty();
        }

        /**
         * Returns the group's own list rather than a copy, so changes made through it affect the
         * group.
         */
        public List<Criterion> getAllCriteria() {
            return criteria;
        }

        public Criteria addCriterion(String condition) {
            criteria.add(new Criterion(condition, null, null));
            return this;
        }

        public Criteria addCriterion(String condition, Object value) {
            criteria.add(new Criterion(condition, value, null));
            return this;
        }

        public Criteria addCriterion(String condition, Object value, Object secondValue) {
            criteria.add(new Criterion(condition, value, secondValue));
            return this;
        }
    }

    @Getter
    public static class Criterion {
        private final String condition;
        private final Object value;
        private final Object secondValue;
        private final boolean noValue;
        private final boolean singleValue;
        private final boolean betweenValue;
        private final boolean listValue;

        /**
         * The flags follow from the arguments. A null value sets noValue, a Collection value sets
         * listValue, and a non-null secondValue sets betweenValue. singleValue is set only when
         * none of these holds. Examples: ("id =", 5, null) gives singleValue, ("id in", list,
         * null) gives listValue, and ("t between", a, b) gives betweenValue. A null value with a
         * non-null secondValue sets both noValue and betweenValue.
         */
        Criterion(String condition, Object value, Object secondValue) {
            this.condition = condition;
            this.value = value;
            this.secondValue = secondValue;
            this.noValue = value == null;
            this.listValue = value instanceof Collection;
            this.betweenValue = secondValue != null;
            this.singleValue = !noValue && !listValue && !betweenValue;
        }
    }
}
