/*
 * Authenticates staff against an LDAP directory, looks them up there, and keeps the logged-in user
 * both in the HTTP session and in a Redis cache. A successful authenticate stores the account name
 * under the session attribute ROC_LOING_USER_NAME, and later lookups start from that attribute via
 * getLoginSAMAccountName. getUserInfo reads the cached Staff from Redis, falls back to an LDAP
 * search, and rewrites the cache entry. Redis keys combine the configured prefix, the current
 * session id and the account name.
 */
package com.syrizo.scrm.roc.service.impl;

import com.google.common.collect.Maps;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.utils.ApiResult;
import com.syrizo.common.utils.ErrorCodeUtil;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.common.utils.WebCommonUtil;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.roc.dto.Staff;
import com.syrizo.scrm.roc.dto.response.LoginRespDto;
import com.syrizo.scrm.roc.service.StaffService;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.ldap.LdapContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.realm.ldap.LdapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.ldap.core.AttributesMapper;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.query.LdapQueryBuilder;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Service
public class StaffServiceImpl implements StaffService {

    private static final Logger log = LoggerFactory.getLogger(StaffServiceImpl.class);

    @Resource
    private RedisTemplate<String, Object> redisTemplate;
    @Autowired
    private LdapTemplate ldapTemplate;
    @Value("${spring.ldap.domainName}")
    private String ldapDomainName;

    @Value("${spring.redis.key.prefix}")
    private String redisKeyPrefix;


    @Override
    public LoginRespDto authenticate(String username, String password, HttpSession httpSession) {
        LoginRespDto loginRespDto = new LoginRespDto();
        if (StringUtils.isBlank(username)) {
            loginRespDto.setMsg("用户名不能为空");
            loginRespDto.setResult(false);
            return loginRespDto;
        }
        if (StringUtils.isBlank(password)) {
            loginRespDto.setMsg("密码不能为空");
            loginRespDto.setResult(false);
            return loginRespDto;
        }
        // The bind name is the raw username with the configured domain suffix appended.
        final String userDn = username + ldapDomainName;
        DirContext ctx = null;
        List<Staff> list = null;
        try {
            // Binding with the user's own credentials is the password check; a bad password throws
            // here, so the search never runs and list stays null.
            ctx = ldapTemplate.getContextSource()
                    .getContext(userDn, password);
            loginRespDto.setResult(true);
            list = ldapTemplate.search(LdapQueryBuilder.query().where("objectclass").is("person").and("sAMAccountName").is(username),new StaffAttributesMapper());
        } catch (Exception e) {
            log.error("login failed username={}", username, e);
            loginRespDto.setMsg("用户名或密码错误");
            loginRespDto.setResult(false);
        } finally {
            LdapUtils.closeContext((LdapContext) ctx);
        }

        // The session attribute is set only when the search found the entry; a successful bind
        // with an empty search reports success but leaves getLoginSAMAccountName without a name.
        if(CollectionUtils.isNotEmpty(list)){
            Staff staff = list.get(0);
            httpSession.setAttribute("ROC_LOING_USER_NAME",staff.getSAMAccountName());
        }
        return loginRespDto;
    }

    /**
     * The Redis key is built from the account name read from the session, so the cache entry must
     * be deleted before the attribute is removed.
     */
    public void logout(HttpServletRequest request, HttpSession httpSession) {
        String sAMAccountName = this.getLoginSAMAccountName();
        deleteCurrentUser(sAMAccountName);
        httpSession.removeAttribute("ROC_LOING_USER_NAME");
    }


    public List<Staff> getAllStaff() {

        return ldapTemplate.search(LdapQueryBuilder.query().where("objectclass").is("person"),
                new StaffAttributesMapper());
    }



    public Staff getStaffBySAMAccountName(String sAMAccountName) {
        // If several entries share the account name, the first one returned wins; none gives null.
        List<Staff> list = ldapTemplate.search(LdapQueryBuilder.query().where("objectclass").is("person").and("sAMAccountName").is(sAMAccountName),new StaffAttributesMapper());
        if(CollectionUtils.isNotEmpty(list)){
            return list.get(0);
        }else{
            return null;
        }
    }

    @Override
    public Staff getRocLoginUserInfo() {
        String sAMAccountName = this.getLoginSAMAccountName();
        // Reads only the Redis cache; unlike getUserInfo it neither falls back to LDAP nor
        // refreshes the entry.
        return (Staff) this.getRedisValue(sAMAccountName);
    }

    public Staff getUserInfo(HttpServletRequest httpServletRequest, HttpServletResponse response) {
        String sAMAccountName = this.getLoginSAMAccountName();
        Staff staff = null;
        // No account name in the session (null or the empty default) means not logged in: a 401
        // with a JSON ApiResult carrying the NO_LOGIN code is written to the response before
        // returning null.
        if (StringUtils.isBlank(sAMAccountName)) {
            returnAjaxNologinResponse(response);
            return null;
        }
        Object currentUserInfoInRedis = this.getRedisValue(sAMAccountName);
        // A missing entry, or a value of another type, falls through to a fresh LDAP lookup.
        if (currentUserInfoInRedis instanceof Staff) {
            staff = (Staff) currentUserInfoInRedis;
        } else {
            staff = getStaffBySAMAccountName(sAMAccountName);
        }
        // Writing back even on a cache hit restarts the 30-day expiry on every call.
        if (Objects.nonNull(staff)) {
            setRedisValue(sAMAccountName, staff);
        }
        return staff;
    }

    @Override
    public Staff getStaffByUsername(String username) {
        return getStaffBySAMAccountName(username);
    }

    @Override
    public Staff getUserInfo() {
        // Outside a request-bound thread there are no request attributes and the result is null.
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        return attributes == null ? null : getUserInfo(attributes.getRequest(), attributes.getResponse());
    }

    @Override
    public String getLoginUsername() {
        return getLoginSAMAccountName();
    }

    @Override
    public void logout(HttpSession httpSession) {
        logout(null, httpSession);
    }

    public void deleteCurrentUser(String sAMAccountName) {
        String key = getUserInfoKey(sAMAccountName);
        if (StringUtils.isNotBlank(key)) {
            deleteRedisValue(redisTemplate, key);
        }
    }
    private void deleteRedisValue(RedisTemplate<String, Object> redisTemplate, String key) {
        redisTemplate.delete(key);
    }

    public Object getRedisValue(String key) {
        ValueOperations<String, Object> valueOperations = redisTemplate.opsForValue();
        // The argument is an account name, not a full key; the key is derived here, so it resolves
        // against the current session id.
        return valueOperations.get(getUserInfoKey(key));
    }
    private void setRedisValue(String sAMAccountName, Object value) {
        if (Objects.isNull(sAMAccountName)) {
            return;
        }
        ValueOperations<String, Object> valueOperations = redisTemplate.opsForValue();
        // cached for 30 days
        valueOperations.set(getUserInfoKey(sAMAccountName), value, 2592000L, TimeUnit.SECONDS);
    }

    private String getUserInfoKey(String sAMAccountName) {
        final String key = String.format("ROC_LOGIN_KEY_%s", sAMAccountName);
        // Example: prefix 'scrm:', session id 'abc' and account 'jdoe' give
        // 'scrm:abcROC_LOGIN_KEY_jdoe'; another session for the same account yields a different
        // key.
        return redisKeyPrefix + LoginUtils.getSessionId() + key;
    }

    private void returnAjaxNologinResponse(HttpServletResponse response) {
        long code = ErrorCodeUtil.getUniverseErrorCode(CommonErrorCode.NO_LOGIN);
        Map<String, String> map = Maps.newHashMap();
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        WebCommonUtil.returnMessage(response, JacksonUtil.obj2Str(new ApiResult(code, "用户未登录", map)));


    }

    public String getLoginSAMAccountName() {
        // Starts as empty rather than null so there is a value when no session exists; the
        // attribute itself can still be null in a session that never logged in.
        String sAMAccountName = "";
        HttpSession httpSession = LoginUtils.getSession();
        if (Objects.nonNull(httpSession)) {
            sAMAccountName = (String) httpSession.getAttribute("ROC_LOING_USER_NAME");
        }
        return sAMAccountName;
    }

    /**
     * Maps one directory entry to a Staff, copying cn into name and samaccountname into the
     * account name, and logs the whole attribute set at info level for each entry.
     */
    private static class StaffAttributesMapper implements AttributesMapper<Staff> {
        @Override
        public Staff mapFromAttributes(Attributes attrs)
                throws NamingException {
            final Staff staff = new Staff();
            log.info("attrs:{}",attrs);
            staff.setName((String) attrs.get("cn").get());
            staff.setSAMAccountName((String) attrs.get("samaccountname").get());
            return staff;
        }
    }
}
