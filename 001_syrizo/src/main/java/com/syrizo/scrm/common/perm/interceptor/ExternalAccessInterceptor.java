/*
 * Authenticates calls from external systems by a token read from the token header, or the token
 * query parameter when the header is blank, instead of the HTTP session. The token names a Redis
 * hash whose sessionId and userId fields are copied into LoginUtils and used to build the RPC
 * current user. The request then passes the same chain of account, business and URI permission
 * checks as the session-based interceptor; a failure writes 401 or 403 JSON and returns false.
 * LoginUtils is cleared at the start and end of each request.
 */
package com.syrizo.scrm.common.perm.interceptor;

import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.utils.ApiResult;
import com.syrizo.common.utils.ApiResultUtils;
import com.syrizo.common.utils.ErrorCodeUtil;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.common.utils.WebCommonUtil;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.perm.dto.AccessBizInfo;
import com.syrizo.scrm.common.perm.dto.AccessUserInfo;
import com.syrizo.scrm.common.perm.service.AccessPermitService;
import com.syrizo.scrm.common.perm.utils.PermUtils;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.ServletUtil;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * 外部系统对接 权限校验
 */
@Component
public class ExternalAccessInterceptor extends HandlerInterceptorAdapter {
	private static final Logger log = LoggerFactory.getLogger(ExternalAccessInterceptor.class);

	/**
	 * One name serves both as header name and as query parameter name.
	 */
	private static final String TOKEN_KEY = "token";

	/**
	 * The default format takes the Redis key prefix and then the token, e.g. prefix scrm and token
	 * abc give scrm:external:token:abc; an override must keep two %s placeholders in that order.
	 */
	@Value("${spring.redis.externalRedisKey:%s:external:token:%s}")
	private String externalRedisKey;

	@Resource
	private RedisTemplate<String, Object> redisTemplate;

	@Value("${spring.redis.key.prefix}")
	private String redisKeyPrefix;

	@Value("${permission.prefix:}")
	private String prefix;

	@Autowired
	private AccessPermitService accessPermitService;

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
		// Runs before any early return, since Spring skips afterCompletion when preHandle returns
		// false; unlike the session interceptor, no HTTP session is attached.
		LoginUtils.clear();
		//不是请求方法不验证
		if (!(handler instanceof HandlerMethod)) {
			return true;
		}

		// Checked before the token is read, so exempt handlers run without any token and without
		// user state in LoginUtils.
		boolean exist = LoginUtils.hasLoginNeedless(handler);
		if (exist) {
			return true;
		}

		// The header wins unless it is null, empty or whitespace, in which case the query
		// parameter is used.
		String token = StringUtils.defaultIfBlank(request.getHeader(TOKEN_KEY), request.getParameter(TOKEN_KEY));
		if (StringUtils.isBlank(token)) {
			log.warn("token为空");
			returnAjaxNotLoginResponse(request, response);
			return false;
		}

		String redisKey = String.format(externalRedisKey, redisKeyPrefix, token);
		// 日志中不输出token明文
		String maskedKey = String.format(externalRedisKey, redisKeyPrefix, "******");
		// Only an explicit FALSE counts as missing; a null from hasKey lets the request go on to
		// the sessionId check below.
		if (Boolean.FALSE.equals(redisTemplate.hasKey(redisKey))) {
			log.warn("token redis key 不存在:{}", maskedKey);
			returnAjaxNotLoginResponse(request, response);
			return false;
		}

		HashOperations<String, String, Object> hash = redisTemplate.opsForHash();
		// The stored value must be a String; any other type throws ClassCastException here.
		String sessionId = (String) hash.get(redisKey, "sessionId");

		Long userId = null;
		// Accepts any stored type whose toString is a decimal number; other text throws
		// NumberFormatException, which leaves preHandle as an exception instead of a 401.
		Object uid = hash.get(redisKey, "userId");
		if (uid != null) {
			userId = Long.parseLong(uid.toString());
		}

		if (Objects.isNull(sessionId)) {
			log.warn("当前操作用户sessionId为空:{}", maskedKey);
			returnAjaxNotLoginResponse(request, response);
			return false;
		}

		if (Objects.isNull(userId)) {
			log.warn("当前操作用户userId为空:{}", maskedKey);
			returnAjaxNotLoginResponse(request, response);
			return false;
		}

		// All four values are set before the np check below, so requests on np patterns still
		// carry the token, session and user context.
		LoginUtils.setExternalToken(token);
		LoginUtils.setSessionId(sessionId);
		LoginUtils.setLoginAccountId(userId);
		LoginUtils.initRpcCurrentUser(sessionId, userId);

		//检查当前操作用户是否有权限
		String requestUri = request.getRequestURI();
		String actualUri = PermUtils.getPathWithPrefix(prefix, requestUri);
		log.debug("requestUri:{}", actualUri);
		//如果已经在上游验证过权限, 不需要在查询权限了
		String matchedPattern = (String) request.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE);
		// Unlike the session interceptor, this skip comes only after the token, sessionId and
		// userId were validated.
		if (StringUtils.isNotBlank(matchedPattern) && matchedPattern.endsWith("np")) {
			return true;
		}

		// Reads the user that initRpcCurrentUser set up from the Redis sessionId and userId.
		CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
		log.debug("currentUserInfo:{}", currentUserInfo);
		if (null == currentUserInfo) {
			this.returnAjaxNotLoginResponse(request, response);
			return false;
		}
		if (Objects.isNull(currentUserInfo.getId())) {
			log.warn("当前操作用户userId为空");
			this.returnAjaxNotLoginResponse(request, response);
			return false;
		}

		// Takes no argument; the log below names the userId read from Redis.
		AccessUserInfo user = accessPermitService.getAccessUser();
		if (Objects.isNull(user)) {
			log.warn("根据userId:{}未查询到用户信息", userId);
			this.returnAjaxNotLoginResponse(request, response);
			return false;
		}

		// Only an enabled value of exactly 0 blocks, and it is answered with 401 rather than 403.
		if (user != null && NumberUtils.INTEGER_ZERO.equals(user.getEnabled())) {
			log.warn("用户:{}已被禁用", user.getId());
			this.returnAjaxNotLoginResponse(request, response);
			return false;
		}

		// Users with a non-blank weworkUserId and isAgentAuth exactly 0 get 403 with a message; a
		// blank weworkUserId skips this check.
		if (user != null && StringUtils.isNotBlank(user.getWeworkUserId()) 
				&& NumberUtils.INTEGER_ZERO.equals(user.getIsAgentAuth())) {
			log.warn("weworkUser:{}", user.getWeworkUserId());
			this.returnAjaxBusinessCustomerForbid(response, "当前用户未授权,暂不能登录");
			return false;
		}

		AccessBizInfo businessCustomer = accessPermitService.getAccessBiz();
		if (Objects.isNull(businessCustomer)) {
			this.returnAjaxBusinessCustomerForbid(response, "商户不存在");
			return false;
		}

		// Last check; actualUri includes the configured permission prefix.
		boolean permit = accessPermitService.checkPermission(actualUri);
		log.debug("uri:{}, permit:{}", actualUri, permit);
		if (!permit) {
			this.returnNoPermissionResponse(response);
			return false;
		}
		// The adapter's default preHandle returns true, letting the handler run.
		return super.preHandle(request, response, handler);
	}

	@Override
	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex)
			throws Exception {
		// Called only when preHandle returned true; clears the token, session id and user set
		// above.
		LoginUtils.clear();
	}


	/**
	 * 401 with NO_LOGIN and a redirectUrl of base path plus /login?service=, the same body the
	 * session interceptor sends even though external callers authenticate by token.
	 */
	private void returnAjaxNotLoginResponse(HttpServletRequest request, HttpServletResponse response) {
		long code = ErrorCodeUtil.getUniverseErrorCode(CommonErrorCode.NO_LOGIN);
		Map<String, String> map = Collections.singletonMap("redirectUrl", ServletUtil.getBasePath(request) + "/login?service=");
		response.setStatus(401);
		WebCommonUtil.returnMessage(response, JacksonUtil.obj2Str(new ApiResult(code, "用户未登录", map)));
	}

	/**
	 * 403 with the standard PERMISSION_DENY error, used only when checkPermission fails.
	 */
	private void returnNoPermissionResponse(HttpServletResponse response) {
		response.setStatus(403);
		WebCommonUtil.returnMessage(response, JacksonUtil.obj2Str(ApiResultUtils.error(CommonErrorCode.PERMISSION_DENY)));
	}

	/**
	 * Same 403 and code as the permission failure, with a caller-supplied message for the
	 * authorization and missing-business cases.
	 */
	private void returnAjaxBusinessCustomerForbid(HttpServletResponse response, String msg) {
		response.setStatus(403);
		WebCommonUtil.returnMessage(response, JacksonUtil.obj2Str(ApiResultUtils.error(CommonErrorCode.PERMISSION_DENY, msg)));
	}
}
