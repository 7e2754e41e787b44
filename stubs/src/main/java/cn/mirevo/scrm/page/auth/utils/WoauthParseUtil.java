/*
 * Stand-in for the page-auth library's parser of the page user (outside code). The sign-in itself is not rebuilt: the
 * request carries the signed-in user in the header "woauth-user", the URL-encoded JSON of a WoauthUserDto. A request
 * without it is an anonymous visitor. The ip falls back to the request's client address, the cookie to its Cookie header.
 */
package cn.mirevo.scrm.page.auth.utils;

import cn.mirevo.customer.center.dto.req.event.EventVisitor;
import cn.mirevo.customer.center.enums.VisitorType;
import cn.mirevo.scrm.page.auth.dto.WoauthUserDto;
import com.alibaba.fastjson.JSON;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class WoauthParseUtil {

    public static final String HEADER = "woauth-user";

    public WoauthUserDto getWoauthInfo(HttpServletRequest request) {
        return parse(request);
    }

    static WoauthUserDto parse(HttpServletRequest request) {
        String value = request.getHeader(HEADER);
        WoauthUserDto user;
        try {
            user = StringUtils.isBlank(value) ? new WoauthUserDto()
                    : JSON.parseObject(URLDecoder.decode(value, "UTF-8"), WoauthUserDto.class);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        if (StringUtils.isBlank(user.getIp())) {
            String forwarded = request.getHeader("X-Forwarded-For");
            user.setIp(StringUtils.isNotBlank(forwarded) ? forwarded.split(",")[0].trim() : request.getRemoteAddr());
        }
        if (StringUtils.isBlank(user.getCookie())) {
            user.setCookie(request.getHeader("Cookie"));
        }
        return user;
    }

    /** The visitor of a page-visit event; the referer is not kept. */
    public EventVisitor buildVisitor(WoauthUserDto user, String referer) {
        EventVisitor visitor = new EventVisitor();
        visitor.setType(VisitorType.WEWORK.getValue());
        visitor.setName(user.getName());
        visitor.setAvatar(user.getAvatar());
        visitor.setAppId(user.getAppId());
        visitor.setOpenId(user.getOpenId());
        visitor.setUnionId(user.getUniqueId());
        visitor.setContactId(user.getExternalUserId());
        visitor.setIp(user.getIp());
        visitor.setUniqId(user.getUniqId());
        return visitor;
    }
}
