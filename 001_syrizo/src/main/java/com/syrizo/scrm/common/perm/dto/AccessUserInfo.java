/*
 * Holds the account fields the access interceptors read for each request: ids, corp id, an enabled
 * flag, a weworkUserId and two authorization flags stored as 1 or 0. It implements Serializable
 * without declaring a serialVersionUID, so the JVM derives one from the class shape and adding or
 * removing a field changes it. Equality and hashing cover all seven fields by value.
 */
package com.syrizo.scrm.common.perm.dto;

import java.io.Serializable;

public class AccessUserInfo implements Serializable {
    private Long id;
    private Long bizId;
    private String corpId;
    /**
     * The interceptors reject the user only when this is exactly 0; null or any other value passes
     * that check.
     */
    private Integer enabled;
    /**
     * When this is non-blank and isAgentAuth is 0, both interceptors answer 403; when it is blank,
     * the agent flag is not checked at all.
     */
    private String weworkUserId;
    /**
     * Not read by either interceptor; only the agent flag is part of their checks.
     */
    private Integer isSuiteAuth; // 是否授权套件 1=是 0=否
    private Integer isAgentAuth; // 是否授权应用 1=是 0=否

    public AccessUserInfo() {
    }

    public Long getId() {
        return this.id;
    }

    public Long getBizId() {
        return this.bizId;
    }

    public String getCorpId() {
        return this.corpId;
    }

    public Integer getEnabled() {
        return this.enabled;
    }

    public String getWeworkUserId() {
        return this.weworkUserId;
    }

    public Integer getIsSuiteAuth() {
        return this.isSuiteAuth;
    }

    public Integer getIsAgentAuth() {
        return this.isAgentAuth;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public void setBizId(final Long bizId) {
        this.bizId = bizId;
    }

    public void setCorpId(final String corpId) {
        this.corpId = corpId;
    }

    public void setEnabled(final Integer enabled) {
        this.enabled = enabled;
    }

    public void setWeworkUserId(final String weworkUserId) {
        this.weworkUserId = weworkUserId;
    }

    public void setIsSuiteAuth(final Integer isSuiteAuth) {
        this.isSuiteAuth = isSuiteAuth;
    }

    public void setIsAgentAuth(final Integer isAgentAuth) {
        this.isAgentAuth = isAgentAuth;
    }

    /**
     * Compares the numeric fields first and the two strings last, an order different from
     * declaration; the order only decides which mismatch ends the check, not the outcome. Two
     * nulls count as equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof AccessUserInfo)) return false;
        final AccessUserInfo other = (AccessUserInfo) o;
        // Asking the other object's canEqual keeps equality symmetric if a subclass overrides
        // canEqual.
        if (!other.canEqual((Object) this)) return false;
        final Object this$id = this.getId();
        final Object other$id = other.getId();
        if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
        final Object this$bizId = this.getBizId();
        final Object other$bizId = other.getBizId();
        if (this$bizId == null ? other$bizId != null : !this$bizId.equals(other$bizId)) return false;
        final Object this$enabled = this.getEnabled();
        final Object other$enabled = other.getEnabled();
        if (this$enabled == null ? other$enabled != null : !this$enabled.equals(other$enabled)) return false;
        final Object this$isSuiteAuth = this.getIsSuiteAuth();
        final Object other$isSuiteAuth = other.getIsSuiteAuth();
        if (this$isSuiteAuth == null ? other$isSuiteAuth != null : !this$isSuiteAuth.equals(other$isSuiteAuth))
            return false;
        final Object this$isAgentAuth = this.getIsAgentAuth();
        final Object other$isAgentAuth = other.getIsAgentAuth();
        if (this$isAgentAuth == null ? other$isAgentAuth != null : !this$isAgentAuth.equals(other$isAgentAuth))
            return false;
        final Object this$corpId = this.getCorpId();
        final Object other$corpId = other.getCorpId();
        if (this$corpId == null ? other$corpId != null : !this$corpId.equals(other$corpId)) return false;
        final Object this$weworkUserId = this.getWeworkUserId();
        final Object other$weworkUserId = other.getWeworkUserId();
        if (this$weworkUserId == null ? other$weworkUserId != null : !this$weworkUserId.equals(other$weworkUserId))
            return false;
        return true;
    }

    /**
     * Hook for subclasses: an override returning false for plain AccessUserInfo instances makes
     * equals reject them both ways.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof AccessUserInfo;
    }

    @Override
    public int hashCode() {
        // Uses the same field order as equals, so equal objects always produce equal hashes; each
        // step is result*59 plus the field hash, or 43 for null, e.g. id 7 alone gives 1*59+7 = 66
        // before the next field, with int overflow wrapping.
        final int PRIME = 59;
        int result = 1;
        final Object $id = this.getId();
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        final Object $bizId = this.getBizId();
        result = result * PRIME + ($bizId == null ? 43 : $bizId.hashCode());
        final Object $enabled = this.getEnabled();
        result = result * PRIME + ($enabled == null ? 43 : $enabled.hashCode());
        final Object $isSuiteAuth = this.getIsSuiteAuth();
        result = result * PRIME + ($isSuiteAuth == null ? 43 : $isSuiteAuth.hashCode());
        final Object $isAgentAuth = this.getIsAgentAuth();
        result = result * PRIME + ($isAgentAuth == null ? 43 : $isAgentAuth.hashCode());
        final Object $corpId = this.getCorpId();
        result = result * PRIME + ($corpId == null ? 43 : $corpId.hashCode());
        final Object $weworkUserId = this.getWeworkUserId();
        result = result * PRIME + ($weworkUserId == null ? 43 : $weworkUserId.hashCode());
        return result;
    }

    /**
     * Prints all seven fields, including weworkUserId and corpId, so whatever logs this object
     * also logs those values.
     */
    public String toString() {
        return "AccessUserInfo(id=" + this.getId() + ", bizId=" + this.getBizId() + ", corpId=" + this.getCorpId() + ", enabled=" + this.getEnabled() + ", weworkUserId=" + this.getWeworkUserId() + ", isSuiteAuth=" + this.getIsSuiteAuth() + ", isAgentAuth=" + this.getIsAgentAuth() + ")";
    }
}
