/*
 * Carries the customer-lock settings back to a caller: the same four Integer rule and switch
 * values as the request, with departments and members returned as IdAndNameDto and StrIdAndNameDto
 * lists in place of bare ids. It has no validation, so any field may be null. A producer fills it
 * through the setters, and equals, hashCode and toString cover all six fields.
 */
package com.syrizo.scrm.lockcustomer.dto;

import com.syrizo.common.dto.resp.IdAndNameDto;
import com.syrizo.scrm.common.dto.StrIdAndNameDto;

import java.util.List;

/**
 * <p>
 * 分配已成单员工返回参数
 * </p>
 *
 */
public class LockCustomerRespDto {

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
     * 使用锁客的企业获取部门
     */
    private List<IdAndNameDto> weworkDepDtos;
    /**
     * 使用锁客的企业获取成员
     */
    private List<StrIdAndNameDto> weworkUserDtos;

    /**
     * The getters return the stored references directly, so changing a returned list changes this
     * object's state.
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

    public List<IdAndNameDto> getWeworkDepDtos() {
        return weworkDepDtos;
    }

    public List<StrIdAndNameDto> getWeworkUserDtos() {
        return weworkUserDtos;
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

    public void setWeworkDepDtos(List<IdAndNameDto> weworkDepDtos) {
        this.weworkDepDtos = weworkDepDtos;
    }

    public void setWeworkUserDtos(List<StrIdAndNameDto> weworkUserDtos) {
        this.weworkUserDtos = weworkUserDtos;
    }

    /**
     * Null-safe, field-by-field equality in declaration order, stopping at the first mismatch. The
     * two lists compare in order and rely on the equals of IdAndNameDto and StrIdAndNameDto for
     * each element, so whether two entries with the same values match depends on those types. The
     * canEqual call on the other object keeps equality symmetric when a subclass narrows it.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof LockCustomerRespDto)) return false;
        final LockCustomerRespDto other = (LockCustomerRespDto) o;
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
        final Object this$weworkDepDtos = this.getWeworkDepDtos();
        final Object other$weworkDepDtos = other.getWeworkDepDtos();
        if (this$weworkDepDtos == null ? other$weworkDepDtos != null : !this$weworkDepDtos.equals(other$weworkDepDtos))
            return false;
        final Object this$weworkUserDtos = this.getWeworkUserDtos();
        final Object other$weworkUserDtos = other.getWeworkUserDtos();
        if (this$weworkUserDtos == null ? other$weworkUserDtos != null : !this$weworkUserDtos.equals(other$weworkUserDtos))
            return false;
        return true;
    }

    /**
     * Returns true for this class and any subclass. A subclass with extra fields should override
     * it so that equals stays symmetric.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof LockCustomerRespDto;
    }

    /**
     * Each field contributes as result * 59 + hash, with 43 standing in for null. Because
     * List.hashCode folds in element hashes, the list fields hash through the element types' own
     * hashCode, and overflow simply wraps.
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
        final Object $weworkDepDtos = this.getWeworkDepDtos();
        result = result * PRIME + ($weworkDepDtos == null ? 43 : $weworkDepDtos.hashCode());
        final Object $weworkUserDtos = this.getWeworkUserDtos();
        result = result * PRIME + ($weworkUserDtos == null ? 43 : $weworkUserDtos.hashCode());
        return result;
    }

    /**
     * Lists print through their own toString, so element output depends on the element types.
     */
    public String toString() {
        return "LockCustomerRespDto(state=" + this.getState() + ", addRule=" + this.getAddRule() + ", orderRule=" + this.getOrderRule() + ", orderState=" + this.getOrderState() + ", weworkDepDtos=" + this.getWeworkDepDtos() + ", weworkUserDtos=" + this.getWeworkUserDtos() + ")";
    }
}
