/*
 * Carries a qrcodeKey and an authCode string, with value equality, hashing and text output over
 * both.
 */
package com.syrizo.scrm.wwlogin.dto.req;

public class LoginReq {
    private String qrcodeKey;
    private String authCode;

    public String getQrcodeKey() {
        return qrcodeKey;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setQrcodeKey(final String qrcodeKey) {
        this.qrcodeKey = qrcodeKey;
    }

    public void setAuthCode(final String authCode) {
        this.authCode = authCode;
    }

    /**
     * Two requests are equal only when both strings match, each null matching only null; canEqual
     * keeps this symmetric with subclasses.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof LoginReq)) return false;
        final LoginReq other = (LoginReq) o;
        if (!other.canEqual(this)) return false;
        final Object this$qrcodeKey = this.getQrcodeKey();
        final Object other$qrcodeKey = other.getQrcodeKey();
        if (this$qrcodeKey == null ? other$qrcodeKey != null : !this$qrcodeKey.equals(other$qrcodeKey)) return false;
        final Object this$authCode = this.getAuthCode();
        final Object other$authCode = other.getAuthCode();
        if (this$authCode == null ? other$authCode != null : !this$authCode.equals(other$authCode)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof LoginReq;
    }

    /**
     * Uses the same rule as equals so equal requests hash alike: result*59 plus each string's
     * hash, 43 for null. With only authCode null and a qrcodeKey hashing to h, the result is
     * (59+h)*59+43, with wrapping int arithmetic.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $qrcodeKey = this.getQrcodeKey();
        result = result * PRIME + ($qrcodeKey == null ? 43 : $qrcodeKey.hashCode());
        final Object $authCode = this.getAuthCode();
        result = result * PRIME + ($authCode == null ? 43 : $authCode.hashCode());
        return result;
    }

    /**
     * Prints both values in full, with null shown as "null"; the authCode therefore appears
     * verbatim wherever this text is logged.
     */
    @Override
    public String toString() {
        return "LoginReq(qrcodeKey=" + this.getQrcodeKey() + ", authCode=" + this.getAuthCode() + ")";
    }
}
