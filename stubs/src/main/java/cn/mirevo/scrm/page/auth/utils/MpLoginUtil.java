/*
 * Stand-in for the page-auth library's current page user (outside code): the user that the current request carries,
 * read as WoauthParseUtil reads it; an anonymous visitor when no request is bound to the thread.
 */
package cn.mirevo.scrm.page.auth.utils;

import cn.mirevo.scrm.page.auth.dto.WoauthUserDto;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public final class MpLoginUtil {

    private MpLoginUtil() {
    }

    public static WoauthUserDto getCurrentUser() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        if (!(attributes instanceof ServletRequestAttributes)) {
            return new WoauthUserDto();
        }
        return WoauthParseUtil.parse(((ServletRequestAttributes) attributes).getRequest());
    }
}
