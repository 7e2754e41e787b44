/*
 * Carries one role held by a user: its id and name, a list of Node objects, a set of Long ids and
 * the time the role was last used. All state is set through the no-argument constructor and
 * setters. Equality and hashing compare all five fields by value, so two objects for the same role
 * with different latest-use times are unequal.
 */
package com.syrizo.scrm.common.dto;

import com.syrizo.common.dto.resp.Node;

import java.util.Date;
import java.util.List;
import java.util.Set;

public class UserRoleRespDto {

    private Long roleId;
    private String roleName;
    /**
     * The list and the set are stored by reference as given, and the getters return that same
     * instance, so a caller that changes them also changes this object's equals and hashCode
     * results.
     */
    private List<Node> manageNodes;
    private Set<Long> manageNodeIds;
    private Date latestUseTime;

    public UserRoleRespDto() {
    }

    public Long getRoleId() {
        return this.roleId;
    }

    public String getRoleName() {
        return this.roleName;
    }

    public List<Node> getManageNodes() {
        return this.manageNodes;
    }

    public Set<Long> getManageNodeIds() {
        return this.manageNodeIds;
    }

    public Date getLatestUseTime() {
        return this.latestUseTime;
    }

    public void setRoleId(final Long roleId) {
        this.roleId = roleId;
    }

    public void setRoleName(final String roleName) {
        this.roleName = roleName;
    }

    public void setManageNodes(final List<Node> manageNodes) {
        this.manageNodes = manageNodes;
    }

    public void setManageNodeIds(final Set<Long> manageNodeIds) {
        this.manageNodeIds = manageNodeIds;
    }

    public void setLatestUseTime(final Date latestUseTime) {
        this.latestUseTime = latestUseTime;
    }

    /**
     * Checks fields in declaration order and stops at the first mismatch, treating two nulls as
     * equal; calling canEqual on the other object keeps the result symmetric if a subclass
     * overrides canEqual.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof UserRoleRespDto)) return false;
        final UserRoleRespDto other = (UserRoleRespDto) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$roleId = this.getRoleId();
        final Object other$roleId = other.getRoleId();
        if (this$roleId == null ? other$roleId != null : !this$roleId.equals(other$roleId)) return false;
        final Object this$roleName = this.getRoleName();
        final Object other$roleName = other.getRoleName();
        if (this$roleName == null ? other$roleName != null : !this$roleName.equals(other$roleName)) return false;
        final Object this$manageNodes = this.getManageNodes();
        final Object other$manageNodes = other.getManageNodes();
        if (this$manageNodes == null ? other$manageNodes != null : !this$manageNodes.equals(other$manageNodes))
            return false;
        final Object this$manageNodeIds = this.getManageNodeIds();
        final Object other$manageNodeIds = other.getManageNodeIds();
        if (this$manageNodeIds == null ? other$manageNodeIds != null : !this$manageNodeIds.equals(other$manageNodeIds))
            return false;
        final Object this$latestUseTime = this.getLatestUseTime();
        final Object other$latestUseTime = other.getLatestUseTime();
        if (this$latestUseTime == null ? other$latestUseTime != null : !this$latestUseTime.equals(other$latestUseTime))
            return false;
        return true;
    }

    /**
     * Hook for subclasses: an override that returns false for plain UserRoleRespDto instances
     * makes equals reject them in both directions.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof UserRoleRespDto;
    }

    @Override
    public int hashCode() {
        // Starts at 1 and, for each field in equals order, multiplies by 59 and adds the field's
        // hash, or 43 for null; e.g. roleId 5 with every other field null gives 1*59+5 = 64, then
        // 64*59+43 = 3819, and so on for three more fields, with int overflow wrapping.
        final int PRIME = 59;
        int result = 1;
        final Object $roleId = this.getRoleId();
        result = result * PRIME + ($roleId == null ? 43 : $roleId.hashCode());
        final Object $roleName = this.getRoleName();
        result = result * PRIME + ($roleName == null ? 43 : $roleName.hashCode());
        final Object $manageNodes = this.getManageNodes();
        result = result * PRIME + ($manageNodes == null ? 43 : $manageNodes.hashCode());
        final Object $manageNodeIds = this.getManageNodeIds();
        result = result * PRIME + ($manageNodeIds == null ? 43 : $manageNodeIds.hashCode());
        final Object $latestUseTime = this.getLatestUseTime();
        result = result * PRIME + ($latestUseTime == null ? 43 : $latestUseTime.hashCode());
        return result;
    }

    /**
     * Prints each field through its getter; the list and set print through their own toString, so
     * each Node appears as its toString renders it.
     */
    public String toString() {
        return "UserRoleRespDto(roleId=" + this.getRoleId() + ", roleName=" + this.getRoleName() + ", manageNodes=" + this.getManageNodes() + ", manageNodeIds=" + this.getManageNodeIds() + ", latestUseTime=" + this.getLatestUseTime() + ")";
    }
}
