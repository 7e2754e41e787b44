/*
 * Wraps four OAuth scope strings; getValue gives the exact text, and there is no reverse lookup
 * from text to constant.
 */
package com.syrizo.scrm.common.enums;

public enum WxOAuthScope {

    SNSAPI_BASE("snsapi_base"),
    SNSAPI_LOGIN("snsapi_login"),
    SNSAPI_USERINFO("snsapi_userinfo"),
    SNSAPI_PRIVATEINFO("snsapi_privateinfo");

    private final String value;

    WxOAuthScope(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
