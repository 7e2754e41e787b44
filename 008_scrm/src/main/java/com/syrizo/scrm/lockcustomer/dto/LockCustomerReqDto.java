/*
 * Holds the request body for saving an enterprise's customer-lock settings: four Integer rule and
 * switch values, plus the department ids and member ids the lock covers. A caller fills it through
 * the setters and then calls validate, which throws IllegalArgumentException if a rule is missing
 * or if locking is on without any scope. equals, hashCode and toString cover all six fields.
 */
package com.syrizo.scrm.lockcustomer.dto;

import com.google.common.base.Preconditions;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * <p>
 * 分配已成单员工请求参数
 * </p>
 *
 */
public class LockCustomerReqDto {

    /**
     * 企业锁客状态
     */
    private Integer state;
    /**
     *  分配添加员工配置
     */
    private Integer addRule;
    /**
     *  分配成单员工配置
     */
    private Integer orderRule;
    /**
     *  分配成单员工配置开关
     */
    private Integer orderState;
    /**
     *使用锁客的企业获取部门
     */
    private List<Integer> weworkDepIds;
    /**
     * 使用锁客的企业获取成员
     */
    private List<String> weworkUserIds;

    /**
     * The checks run in order and stop at the first failure, each throwing
     * IllegalArgumentException with its message. The four null checks must come first, because the
     * state test below unboxes state and would otherwise throw NullPointerException.
     */
    public void validate() {
        Preconditions.checkArgument(state != null, "配置状态不能为空");
        Preconditions.checkArgument(addRule != null, "分配添加员工配置规则不能为空");
        Preconditions.checkArgument(orderRule != null, "分配已成单员工配置规则不能为空");
        Preconditions.checkArgument(orderState != null, "分配已成单员工配置规则开关不能为空");

        // 开启锁客时必须配置部门或成员范围
        if (state.intValue() == 1) {
            // Either list may be null or empty as long as the other has an element. State 1 with
            // weworkDepIds [5] and weworkUserIds null passes, while state 1 with an empty dep list
            // and a null user list fails. Any other state skips this check.
            Preconditions.checkArgument(!CollectionUtils.isEmpty(weworkDepIds) || !CollectionUtils.isEmpty(weworkUserIds), "配置企业锁客范围不能为空");
        }

    }

    /**
     * The getters return the stored field itself, so a returned list is the same instance the
     * setter received, and any change to it shows in this object.
     */
    public Integer getState() {
        return state;
    }

    public Integer getAddRule() {
        return addRule;
    }

    public Integer getOrderRule() {
        return orderRule;
    }

    public Integer getOrderState() {
        return orderState;
    }

    public List<Integer> getWeworkDepIds() {
        return weworkDepIds;
    }

    public List<String> getWeworkUserIds() {
        return weworkUserIds;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public void setAddRule(Integer addRule) {
        this.addRule = addRule;
    }

    public void setOrderRule(Integer orderRule) {
        this.orderRule = orderRule;
    }

    public void setOrderState(Integer orderState) {
        this.orderState = orderState;
    }

    public void setWeworkDepIds(List<Integer> weworkDepIds) {
        this.weworkDepIds = weworkDepIds;
    }

    public void setWeworkUserIds(List<String> weworkUserIds) {
        this.weworkUserIds = weworkUserIds;
    }

    /**
     * Equal only when every field matches under null-safe equals. The lists compare element by
     * element in order, so [1, 2] and [2, 1] differ. Calling canEqual on the other object keeps
     * the result symmetric with subclasses.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof LockCustomerReqDto)) return false;
        final LockCustomerReqDto other = (LockCustomerReqDto) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$state = this.getState();
        final Object other$state = other.getState();
        if (this$state == null ? other$state != null : !this$state.equals(other$state)) return false;
        final Object this$addRule = this.getAddRule();
        final Object other$addRule = other.getAddRule();
        if (this$addRule == null ? other$addRule != null : !this$addRule.equals(other$addRule)) return false;
        final Object this$orderRule = this.getOrderRule();
        final Object other$orderRule = other.getOrderRule();
        if (this$orderRule == null ? other$orderRule != null : !this$orderRule.equals(other$orderRule)) return false;
        final Object this$orderState = this.getOrderState();
        final Object other$orderState = other.getOrderState();
        if (this$orderState == null ? other$orderState != null : !this$orderState.equals(other$orderState))
            return false;
        final Object this$weworkDepIds = this.getWeworkDepIds();
        final Object other$weworkDepIds = other.getWeworkDepIds();
        if (this$weworkDepIds == null ? other$weworkDepIds != null : !this$weworkDepIds.equals(other$weworkDepIds))
            return false;
        final Object this$weworkUserIds = this.getWeworkUserIds();
        final Object other$weworkUserIds = other.getWeworkUserIds();
        if (this$weworkUserIds == null ? other$weworkUserIds != null : !this$weworkUserIds.equals(other$weworkUserIds))
            return false;
        return true;
    }

    /**
     * Accepts any instance of this class or a subclass. A subclass that adds fields should
     * override it so that equals rejects plain instances.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof LockCustomerReqDto;
    }

    /**
     * Folds the fields in declaration order as result * 59 + hash, using 43 for null. Int overflow
     * wraps, which does not affect hashing, and objects that are equal by equals get equal
     * results.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $state = this.getState();
        result = result * PRIME + ($state == null ? 43 : $state.hashCode());
        final Object $addRule = this.getAddRule();
        result = result * PRIME + ($addRule == null ? 43 : $addRule.hashCode());
        final Object $orderRule = this.getOrderRule();
        result = result * PRIME + ($orderRule == null ? 43 : $orderRule.hashCode());
        final Object $orderState = this.getOrderState();
        result = result * PRIME + ($orderState == null ? 43 : $orderState.hashCode());
        final Object $weworkDepIds = this.getWeworkDepIds();
        result = result * PRIME + ($weworkDepIds == null ? 43 : $weworkDepIds.hashCode());
        final Object $weworkUserIds = this.getWeworkUserIds();
        result = result * PRIME + ($weworkUserIds == null ? 43 : $weworkUserIds.hashCode());
        return result;
    }

    public String toString() {
        return "LockCustomerReqDto(state=" + this.getState() + ", addRule=" + this.getAddRule() + ", orderRule=" + this.getOrderRule() + ", orderState=" + this.getOrderState() + ", weworkDepIds=" + this.getWeworkDepIds() + ", weworkUserIds=" + this.getWeworkUserIds() + ")";
    }
}
