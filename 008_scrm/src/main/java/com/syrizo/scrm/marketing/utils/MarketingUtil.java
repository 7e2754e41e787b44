/*
 * Shared checks for marketing pages; invalidToken is true for a null, empty or whitespace-only
 * token.
 */
package com.syrizo.scrm.marketing.utils;

import org.apache.commons.lang3.StringUtils;

/**
 * 营销页面的公共校验
 */
public final class MarketingUtil {

    private MarketingUtil() {
    }

    /**
     * 页面取码的 token 为空时不合法
     */
    public static boolean invalidToken(String token) {
        return StringUtils.isBlank(token);
    }
}
