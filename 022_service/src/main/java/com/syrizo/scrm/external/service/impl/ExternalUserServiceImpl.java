/*
 * Handles external single sign-on from a mini program and the matching logout. Login trades the
 * mini program code for a corp id and user id, signs that user in through the enterprise login
 * service, and then returns the current user info. Logout takes the token from the header or a
 * request parameter and reads the session id and user id stored in that token's Redis hash. It
 * binds these to the login state in LoginUtils, deletes the token key and the cached current user,
 * and then clears that state.
 */
package com.syrizo.scrm.external.service.impl;

import cn.mirevo.wework.sdk.api.MiniprogramClient;
import cn.mirevo.wework.sdk.entity.miniprogram.Jscode2sessionResp;

import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.external.dto.user.Jscode2sessionReqDto;
import com.syrizo.scrm.external.service.ExternalUserService;
import com.syrizo.scrm.permission.service.LoginService;
import com.syrizo.scrm.permission.service.QyapiLoginService;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

/**
 * ExternalUserServiceImpl 单点登录接口实现
 *
 */

@Service
public class ExternalUserServiceImpl implements ExternalUserService {

    private static final Logger log = LoggerFactory.getLogger(ExternalUserServiceImpl.class);

    private static final String TOKEN_KEY = "token";
    private static final String LOGIN_KEY = "SCRM_LOGIN_KEY_%s";

    @Autowired
    private MiniprogramClient miniprogramClient;

    @Autowired
    private LoginService loginService;

    @Autowired
    private QyapiLoginService qyapiLoginService;

    @Resource
    private RedisTemplate<String, Object> redisTemplate;

    // 缓存前缀
    @Value("${spring.redis.key.prefix}")
    private String redisKeyPrefix;
    // 缓存key
    @Value("${spring.redis.externalRedisKey:%s:external:token:%s}")
    private String externalRedisKey;

    @Override
    public CurrentUserInfo jscode2session(Jscode2sessionReqDto reqDto) {
        reqDto.validateParam();
        // The corp id and user id used afterwards come from the exchange response, not from the
        // request.
        Jscode2sessionResp jscode2sessionResp = miniprogramClient.jscode2session(reqDto.getCorpId(), reqDto.getCode());
        log.info("jscode2sessionResp: corpId={}, userId={}", jscode2sessionResp.getCorpId(), jscode2sessionResp.getUserId());
        qyapiLoginService.login(jscode2sessionResp.getCorpId(), jscode2sessionResp.getUserId());
        // Reached only if the login call above returns without throwing.
        return loginService.getCurrentUserInfo();
    }

    @Override
    public void logout(HttpServletRequest req, HttpSession httpSession) {
        // 从请求头或参数中取token
        String token = StringUtils.defaultIfBlank(req.getHeader(TOKEN_KEY), req.getParameter(TOKEN_KEY));
        // 先获取session再删除
        String externalTokenKey = String.format(externalRedisKey, redisKeyPrefix, token);
        // The hash key comes from formatting the configured pattern with the prefix and token;
        // with the default pattern, prefix p and token t give p:external:token:t.
        HashOperations<String, String, Object> hash = redisTemplate.opsForHash();
        String sessionId = (String) hash.get(externalTokenKey, "sessionId");
        Long userId = null;
        // The stored userId is converted through its string form, so any stored type with a
        // numeric text works; a missing field leaves userId null.
        Object uid = hash.get(externalTokenKey, "userId");
        if (uid != null) {
            userId = Long.valueOf(uid.toString());
        }

        // token等写入线程变量
        LoginUtils.setExternalToken(token);
        // These values are bound before the deletes below, because deleteCurrentUser receives only
        // the template and prefix and no user or session of its own.
        LoginUtils.setSessionId(sessionId);
        LoginUtils.setLoginAccountId(userId);

        //删除外部token
        redisTemplate.delete(externalTokenKey);
        //删除 new key的 currentUser 信息
        LoginUtils.deleteCurrentUser(redisTemplate, redisKeyPrefix);
        // 清空线程变量
        LoginUtils.logout();
    }
}
