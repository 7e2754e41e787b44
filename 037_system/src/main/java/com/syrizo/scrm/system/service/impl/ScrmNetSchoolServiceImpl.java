/*
 * Bridges this SCRM system and an external net-school system in both directions over HTTP. Most
 * outbound calls follow one pattern: load the merchant's net-school settings with
 * scrmBizService.getNetSchoolAppResp, stop when getIsCanInvokeNetSchoolInterface is false, encrypt
 * a JSON payload with secretKey into the Scrm-Token header, call restTemplate on the merchant's
 * netSchoolDomain plus a fixed path, and treat any body code other than 200 as failure. Inbound,
 * getToken, login and netSchoolCallback decrypt a param with the same key, check the merchant and
 * user, and then issue a token, open a session backed by a Redis-cached CurrentUserInfo, or rebind
 * the app and push unsynced users and roles in the background. Order, refund and unionId pushes
 * record their outcome in a NetSchoolSyncLog row.
 */
package com.syrizo.scrm.system.service.impl;

import cn.mirevo.customer.center.service.CcCustomerNumService;
import cn.mirevo.pay.business.dto.request.PayConfigAddReq;
import cn.mirevo.pay.business.dto.request.PayConfigBaseReq;
import cn.mirevo.pay.business.enums.PayChannelCode;
import cn.mirevo.pay.business.enums.PayChannelType;
import cn.mirevo.pay.business.service.ScrmPayConfigService;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.syrizo.common.dto.resp.Node;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.utils.ApiResult;
import com.syrizo.common.utils.ApiResultUtils;
import com.syrizo.common.utils.BaseUtils;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.app.center.service.AppCenterService;
import com.syrizo.scrm.common.dto.AppOpenBaseReqDto;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.dto.UserRoleRespDto;
import com.syrizo.scrm.common.enums.AppCodeEnum;
import com.syrizo.scrm.common.enums.BizStatus;
import com.syrizo.scrm.common.enums.GoodsOrderSource;
import com.syrizo.scrm.common.enums.NetSchoolGoodsTypeEnum;
import com.syrizo.scrm.common.service.NodeService;
import com.syrizo.scrm.common.service.OrgService;
import com.syrizo.scrm.common.service.ScrmBizService;
import com.syrizo.scrm.common.service.dto.resp.BizSimpleDto;
import com.syrizo.scrm.common.service.dto.resp.NetSchoolAppResp;
import com.syrizo.scrm.common.utils.AES256Util;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.app.entity.App;
import com.syrizo.scrm.dal.app.mapper.AppMapper;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.netschool.entity.NetSchoolSyncLog;
import com.syrizo.scrm.dal.netschool.mapper.NetSchoolSyncLogMapper;
import com.syrizo.scrm.dal.permission.dto.RoleQueryParams;
import com.syrizo.scrm.dal.permission.entity.Role;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.entity.UserRole;
import com.syrizo.scrm.dal.permission.mapper.RoleMapper;
import com.syrizo.scrm.dal.permission.mapper.RoleMenuMapper;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.permission.mapper.UserRoleMapper;
import com.syrizo.scrm.dal.shop.entity.ShopSku;
import com.syrizo.scrm.dal.shop.mapper.ShopSkuMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.system.dto.request.AddNetSchoolOrderReq;
import com.syrizo.scrm.system.dto.request.AddNetSchoolRefundOrderReq;
import com.syrizo.scrm.system.dto.request.CanBuyReq;
import com.syrizo.scrm.system.dto.request.ExamTypeReq;
import com.syrizo.scrm.system.dto.request.NetSchoolCallbackDto;
import com.syrizo.scrm.system.dto.request.NetSchoolCourseListReqDto;
import com.syrizo.scrm.system.dto.request.NetSchoolEnableUserDto;
import com.syrizo.scrm.system.dto.request.NetSchoolGetTokenReqDto;
import com.syrizo.scrm.system.dto.request.NetSchoolGoodsCanBuyReqDto;
import com.syrizo.scrm.system.dto.request.NetSchoolRoleAddReqDto;
import com.syrizo.scrm.system.dto.request.NetSchoolRoleModParam;
import com.syrizo.scrm.system.dto.request.NetSchoolRoleModReqDto;
import com.syrizo.scrm.system.dto.request.NetSchoolSetRoleMenuReqDto;
import com.syrizo.scrm.system.dto.request.NetSchoolSetUserRoleReqDto;
import com.syrizo.scrm.system.dto.request.NetSchoolSignTypeListReqDto;
import com.syrizo.scrm.system.dto.request.NetSchoolTokenReqDto;
import com.syrizo.scrm.system.dto.request.NetSchoolUpdateUnionIdDto;
import com.syrizo.scrm.system.dto.request.NetSchoolUserAddReqDto;
import com.syrizo.scrm.system.dto.request.NetSchoolUserModReqDto;
import com.syrizo.scrm.system.dto.request.UnbindUserBizReqDto;
import com.syrizo.scrm.system.dto.response.CourseResponse;
import com.syrizo.scrm.system.dto.response.ExamTypeDto;
import com.syrizo.scrm.system.dto.response.ExamTypeResp;
import com.syrizo.scrm.system.dto.response.GetNetSchoolTokenResp;
import com.syrizo.scrm.system.dto.response.NetSchoolDelResp;
import com.syrizo.scrm.system.dto.response.NetSchoolGetTokenRespDto;
import com.syrizo.scrm.system.dto.response.NetSchoolGoodsCanBuyRespDto;
import com.syrizo.scrm.system.dto.response.NetSchoolGoodsCanBuyResultDto;
import com.syrizo.scrm.system.dto.response.NetSchoolLearnDto;
import com.syrizo.scrm.system.dto.response.NetSchoolMenuRespDto;
import com.syrizo.scrm.system.dto.response.NetSchoolMenuResultDto;
import com.syrizo.scrm.system.dto.response.NetSchoolOrderResp;
import com.syrizo.scrm.system.dto.response.NetSchoolRefundOrderResp;
import com.syrizo.scrm.system.dto.response.NetSchoolResultDto;
import com.syrizo.scrm.system.dto.response.NetSchoolRoleAddResult;
import com.syrizo.scrm.system.dto.response.NetSchoolRoleDetailRespDto;
import com.syrizo.scrm.system.dto.response.NetSchoolRoleDetailResultDto;
import com.syrizo.scrm.system.dto.response.NetSchoolRoleModResultDto;
import com.syrizo.scrm.system.dto.response.NetSchoolSetRoleMenuResultDto;
import com.syrizo.scrm.system.dto.response.NetSchoolSetUserRoleResultDto;
import com.syrizo.scrm.system.dto.response.NetSchoolUser;
import com.syrizo.scrm.system.dto.response.NetSchoolUserAddResultDto;
import com.syrizo.scrm.system.dto.response.NetSchoolUserDetailRespDto;
import com.syrizo.scrm.system.dto.response.NetSchoolUserDetailResultRespDto;
import com.syrizo.scrm.system.dto.response.NetSchoolUserListResultDto;
import com.syrizo.scrm.system.dto.response.NetSchoolUserModResultDto;
import com.syrizo.scrm.system.dto.response.PackageMenuRespDto;
import com.syrizo.scrm.system.dto.response.SchoolInfoRespDto;
import com.syrizo.scrm.system.dto.response.SchoolListRespDto;
import com.syrizo.scrm.system.dto.response.SchoolRegionDto;
import com.syrizo.scrm.system.dto.response.SchoolRegionInfoRespDto;
import com.syrizo.scrm.system.dto.response.SchoolSignTypeListRespDto;
import com.syrizo.scrm.system.dto.response.SignTypeInfo;
import com.syrizo.scrm.system.service.PackageService;
import com.syrizo.scrm.system.service.ScrmNetSchoolService;
import com.syrizo.scrm.system.utils.NetSchoolGoodsId;
import com.syrizo.scrm.system.utils.ResultCode;
import com.syrizo.trace.utils.TraceExecutorWrapUtil;

import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * <p>
 * 对接网校相关服务实现
 * </p>
 *
 */
@Service
public class ScrmNetSchoolServiceImpl implements ScrmNetSchoolService {

    private static final Logger log = LoggerFactory.getLogger(ScrmNetSchoolServiceImpl.class);

    /**
     * Net-school user id placed in the Scrm-Token payload or in a DTO's userId when no particular
     * operator's net-school id is used: deleteUser, schoolSimpleInfo, getNetSchoolCourseList,
     * getSignTypeList, afterModScrmUser and afterAddScrmUser read it here. netSchoolCallback uses
     * its own literal 2 instead.
     */
    public static final Integer DEFAULT_OPERATOR_ID = 2;


    /**
     * Raw-typed template shared by the user-info cache, read in getRedisValue and written in
     * setRedisValue, and by the external-token hash that setRedisValue creates.
     */
    @Resource
    private RedisTemplate redisTemplate;

    @Resource
    private BusinessCustomerMapper businessCustomerMapper;

    @Resource
    private UserMapper userMapper;

    @Resource
    private WeworkUserMapper weworkUserMapper;

    @Resource
    private RoleMenuMapper roleMenuMapper;

    @Resource
    private UserRoleMapper userRoleMapper;

    @Resource
    private RoleMapper roleMapper;

    @Resource
    private WeworkContactMapper weworkContactMapper;

    @Resource
    private NodeService nodeService;

    @Resource
    private OrgService orgService;

    @Resource
    private PackageService packageService;

    @Resource
    private ScrmBizService scrmBizService;

    @Resource
    private AppCenterService appCenterService;

    /**
     * Turns a customer number into its set of mobile numbers for getLearningParams.
     */
    @Resource
    private CcCustomerNumService ccCustomerNumService;

    @Resource
    private AppMapper appMapper;

    /**
     * Stores NetSchoolSyncLog rows for order, refund and unionId pushes. insertPullLog creates a
     * row, and setPullLogFail or setPullLogSuccess later updates that same object by primary key.
     */
    @Resource
    private NetSchoolSyncLogMapper netSchoolPullLogMapper;

    @Resource
    private RestTemplate restTemplate;

    @Resource
    private ShopSkuMapper shopSkuMapper;

    /**
     * Marked not required, so this field may be null. Its only use is inside a try in
     * addNetSchoolOrder that catches any exception, so a missing bean leaves payGroupKey unset and
     * the order is still sent.
     */
    @Autowired(required = false)
    private ScrmPayConfigService scrmPayConfigService;

    /**
     * Prefix shared by the user-info key built through LoginUtils.getUserInfoKey and by the
     * external-token key built in getExternalTokenKey.
     */
    @Value("${spring.redis.key.prefix}")
    private String redisKeyPrefix;

    /**
     * Key for every AES256Util encode and decode in this class: outbound Scrm-Token headers,
     * inbound getToken and callback params, login tokens and the learning params. The net school
     * must use the same key, or its requests fail to decode here and come back PARAMS_NOT_VALID or
     * TOKEN_NOT_VALID.
     */
    @Value("${net.school.secret.key:}")
    public String secretKey;

    /**
     * Two-slot String.format pattern, filled with redisKeyPrefix first and then the external
     * token. With the default pattern, prefix "scrm" and token "abc" give
     * "scrm:external:token:abc".
     */
    @Value("${spring.redis.externalRedisKey:%s:external:token:%s}")
    private String externalRedisKey;

    /**
     * Header name that carries the encrypted payload on outbound calls. getRegionList and
     * getSchoolRegionBySchoolIds do not set it.
     */
    private static final String SCRM_TOKEN = "Scrm-Token";

    /**
     * Compared with the code field inside the response body, not with the HTTP status. Only
     * syncPayConfig looks at the HTTP status instead.
     */
    private static final int NET_SCHOOL_SUCCESS_CODE = 200;

    /**
     * Every path below is appended to the merchant's netSchoolDomain. The ones with {0} or more
     * slots are MessageFormat patterns filled just before the call.
     */
    private static final String GET_NET_SCHOOL_TOKEN_URL = "/api/scrm/login/getToken";

    private static final String PERMISSION_MENU_URL = "/api/scrm/prmList";

    /**
     * The {0} slot takes orgName. getSchoolList swaps a blank name for "" first, because
     * MessageFormat writes a null argument as the text "null".
     */
    private static final String GET_NET_SCHOOL_SCHOOL_LIST_URL = "/api/scrm/schoolInfoList?org_name={0}";

    private static final String ROLE_ADD_URL = "/api/scrm/role";

    /**
     * The role detail, update and delete paths share one pattern and differ only by HTTP verb: GET
     * in roleDetail, PUT in modRole, DELETE in deleteRole.
     */
    private static final String ROLE_DETAIL_URL = "/api/scrm/role/{0}";

    private static final String ROLE_UPDATE_URL = "/api/scrm/role/{0}";

    private static final String DELETE_ROLE_URL = "/api/scrm/role/{0}";

    private static final String SET_ROLE_MENU_URL = "/api/scrm/role/menu/{0}";

    /**
     * One path for two verbs: POST in addUser creates a net-school admin user and PUT in modUser
     * edits one.
     */
    private static final String USER_ADD_MOD = "/api/scrm/adminUser";

    private static final String USER_DETAIL = "/api/scrm/adminUser/{0}";

    private static final String DELETE_USER_URL = "/api/scrm/adminUser/{0}";

    private static final String ENABLE_DISABLE_USER_URL = "/api/scrm/adminUser/on/{0}";

    private static final String SET_USER_ROLE_URL = "/api/scrm/adminUser/role/{0}";

    /**
     * getUserList fills limit with ids.size() and pins page to 1, so a single page can return
     * every requested user. For ids [4, 9] the query becomes page=1&limit=2&ids=4,9.
     */
    private static final String USER_LIST_URL = "/api/scrm/adminUser?page=1&limit={0}&ids={1}";

    private static final String USER_MENU_URL = "/api/scrm/adminUser/menu/getMenuInfo";

    private static final String UPDATE_UNION_ID_URL = "/api/scrm/user/unionId";

    private static final String ADD_ORDER = "/api/scrm/order/create";

    private static final String ADD_REFUND = "/api/scrm/order/refund";

    private static final String GOODS_IS_CAN_BUY_URL = "/api/scrm/shop/isBuy";

    private static final String SCHOOL_DETAIL_URL = "/api/scrm/schoolInfoDetail?id={0}";

    /**
     * The five slots are filled in order with title, update start time, update end time, page and
     * limit from NetSchoolCourseListReqDto.
     */
    private static final String COURSE_LIST_URL = "/api/scrm/courseList?title={0}&start_time={1}&end_time={2}&page={3}&limit={4}";

    private static final String PAY_ACCOUNT_URL = "/api/scrm/payAccount";

    private static final String SCHOOL_SIGN_TYPE_URL = "/api/scrm/signType/list";

    private static final String REGION_LIST_URL = "/api/scrm/regionList";

    /**
     * school_id takes a comma-joined id list, for example [3, 5] becomes school_id=3,5.
     */
    private static final String SCHOOL_REGION_URL = "/api/scrm/schoolRegion?school_id={0}";

    private static final String USER_UNBIND_URL = "/api/scrm/adminUserUnbind";

    private static final String SCHOOL_EXAM_TYPE_URL = "/api/scrm/schoolExamType";

    private static final String SCHOOL_EXAM_TYPE_LIST_URL = "/api/scrm/schoolExamTypeList";

    /**
     * 根据param获取token，并缓存到用户表的scrm_token字段
     * @param param
     * @return
     */
    @Override
    public ApiResult getToken(String param) {
        // Every rejection below sets a ResultCode on the ApiResult and returns it instead of
        // throwing, so the caller always gets a response body. The param is ciphertext of a JSON
        // NetSchoolGetTokenReqDto that holds bizId and the net-school userId.
        log.info("getToken,param:{}", param);
        ApiResult apiResult = ApiResultUtils.buildApiResult();
        if (StringUtils.isBlank(param)) {
            log.info("getToken,param为空");
            apiResult.setCode(ResultCode.PARAMS_NOT_VALID.getValue());
            apiResult.setMsg(ResultCode.PARAMS_NOT_VALID.getDesc());
            return apiResult;
        }
        String decodeParam;
        try {
            // A param that is not valid ciphertext for secretKey ends here as PARAMS_NOT_VALID,
            // the same code a blank param gets.
            decodeParam = AES256Util.decode(param, secretKey);
        } catch (Exception e) {
            log.error("解码param:{}发生异常:", param, e);
            apiResult.setCode(ResultCode.PARAMS_NOT_VALID.getValue());
            apiResult.setMsg(ResultCode.PARAMS_NOT_VALID.getDesc());
            return apiResult;
        }

        NetSchoolGetTokenReqDto netSchoolGetTokenDto;
        try {
            netSchoolGetTokenDto = JacksonUtil.str2Obj(decodeParam, NetSchoolGetTokenReqDto.class);
        } catch (Exception e) {
            log.error("decodeParam:{}转成NetSchoolGetTokenDto对象发生异常:", decodeParam, e);
            apiResult.setCode(ResultCode.PARAMS_NOT_VALID.getValue());
            apiResult.setMsg(ResultCode.PARAMS_NOT_VALID.getDesc());
            return apiResult;
        }
        Long bizId = netSchoolGetTokenDto.getBizId();
        // This userId is the net-school side's user id, not the SCRM primary key. It is matched
        // through selectByBizIdAndNetSchoolUserId below.
        Integer userId = netSchoolGetTokenDto.getUserId();
        if (Objects.isNull(bizId)) {
            log.info("商户id为空");
            apiResult.setCode(ResultCode.PARAMS_NOT_VALID.getValue());
            apiResult.setMsg(ResultCode.PARAMS_NOT_VALID.getDesc());
            return apiResult;
        }
        if (Objects.isNull(userId)) {
            log.info("用户id为空");
            apiResult.setCode(ResultCode.PARAMS_NOT_VALID.getValue());
            apiResult.setMsg(ResultCode.PARAMS_NOT_VALID.getDesc());
            return apiResult;
        }
        BusinessCustomer businessCustomer = businessCustomerMapper.selectByPrimaryKey(bizId);
        if (businessCustomer == null) {
            log.info("根据bizId:{}未查询到商户", bizId);
            apiResult.setCode(ResultCode.BIZ_NOT_EXIST.getValue());
            apiResult.setMsg(ResultCode.BIZ_NOT_EXIST.getDesc());
            return apiResult;
        }
        // Only merchants in BizStatus.NORMAL may receive a token. Any other status returns
        // BIZ_DISABLED.
        if (businessCustomer.getStatus() != BizStatus.NORMAL.getValue()) {
            log.info("商户bizId:{}的status:{}不为正常", bizId, businessCustomer.getStatus());
            apiResult.setCode(ResultCode.BIZ_DISABLED.getValue());
            apiResult.setMsg(ResultCode.BIZ_DISABLED.getDesc());
            return apiResult;
        }
        User user = userMapper.selectByBizIdAndNetSchoolUserId(bizId, userId);
        if (user == null) {
            log.info("根据userId:{}未查询到用户", userId);
            apiResult.setCode(ResultCode.USER_NOT_EXIST.getValue());
            apiResult.setMsg(ResultCode.USER_NOT_EXIST.getDesc());
            return apiResult;
        } else if (NumberUtils.INTEGER_ONE.equals(user.getIsDeleted()) || NumberUtils.INTEGER_ZERO.equals(user.getEnabled())) {
            log.info("userId:{}已删除/已禁用", userId);
            apiResult.setCode(ResultCode.USER_DISABLED.getValue());
            apiResult.setMsg(ResultCode.USER_DISABLED.getDesc());
            return apiResult;
        }
        NetSchoolGetTokenRespDto respDto = new NetSchoolGetTokenRespDto();
        respDto.setBizName(businessCustomer.getName());
        // A stored token is returned as-is, so repeated calls for the same user give the same
        // token and never rotate it. A new token is made only when the column is blank.
        if (StringUtils.isNotBlank(user.getScrmToken())) {
            respDto.setToken(user.getScrmToken());
            apiResult.setData(respDto);
            return apiResult;
        }
        StringBuilder sb = new StringBuilder();
        long currTimeMillis = System.currentTimeMillis();
        // The plaintext is bizId, SCRM user id and current millis joined by underscores, for
        // example "10_55_<millis>". login splits the decrypted token on "_" and needs exactly
        // these three parts, so this layout is the contract between the two methods.
        sb.append(bizId).append("_").append(user.getId()).append("_").append(currTimeMillis);
        String token = null;
        try {
            token = AES256Util.encode(sb.toString(), secretKey);
        } catch (Exception e) {
            log.error("encode {}发生异常:", sb, e);
        }
        // If encoding fails, token stays null: nothing is written to the user row, and the
        // response data carries a null token.
        if (token != null) {
            userMapper.updateScrmTokenInfoByUserId(token, user.getId());
        }
        respDto.setToken(token);
        apiResult.setData(respDto);
        return apiResult;
    }

    @Override
    public ApiResult login(HttpSession session, String token) {
        // Checks a token made by getToken and turns it into a logged-in session. Lookup uses the
        // ciphertext as stored in the user row, and the decrypted parts are then checked against
        // that row.
        log.info("login");
        ApiResult apiResult = ApiResultUtils.buildApiResult();
        if (StringUtils.isBlank(token)) {
            log.info("param 为空");
            apiResult.setCode(ResultCode.TOKEN_IS_BLANK.getValue());
            apiResult.setMsg(ResultCode.TOKEN_IS_BLANK.getDesc());
            return apiResult;
        }
        String decodeToken;
        try {
            decodeToken = AES256Util.decode(token, secretKey);
        } catch (Exception ex) {
            log.error("decode token:{}发生异常：", token, ex);
            apiResult.setCode(ResultCode.TOKEN_NOT_VALID.getValue());
            apiResult.setMsg(ResultCode.TOKEN_NOT_VALID.getDesc());
            return apiResult;
        }
        // A decrypted token "10_55_<millis>" splits into three parts: bizId 10, SCRM user id 55
        // and the timestamp. Any other part count is rejected as TOKEN_NOT_VALID.
        String[] strArr = decodeToken.split("_");
        if (strArr.length != 3) {
            log.info("token:{}解析出来的decodeToken:{}不合法", token, decodeToken);
            apiResult.setCode(ResultCode.TOKEN_NOT_VALID.getValue());
            apiResult.setMsg(ResultCode.TOKEN_NOT_VALID.getDesc());
            return apiResult;
        }
        // The first part is parsed as the bizId and the raw token, not the decrypted one, is
        // matched against the stored scrm_token column.
        User user = userMapper.selectByBizIdAndScrmToken(Long.parseLong(strArr[0]), token);
        if (user == null) {
            log.info("根据bizId:{}, scrmToken:{}未查询到用户", strArr[0], decodeToken);
            apiResult.setCode(ResultCode.TOKEN_NOT_VALID.getValue());
            apiResult.setMsg(ResultCode.TOKEN_NOT_VALID.getDesc());
            return apiResult;
        }
        // The primitive long on the left unboxes user.getId(), so this compares numeric values. A
        // token whose middle part names another user is rejected even if its ciphertext is stored.
        if (Long.parseLong(strArr[1]) != user.getId()) {
            log.info("解析出来的userId:{}与从表中查询到的userId:{}不一致", strArr[1], user.getId());
            apiResult.setCode(ResultCode.TOKEN_NOT_VALID.getValue());
            apiResult.setMsg(ResultCode.TOKEN_NOT_VALID.getDesc());
            return apiResult;
        }
        // The session is registered before the cache is built, because setRedisValue reads
        // LoginUtils.getSessionId when it creates the external token hash.
        LoginUtils.setSession(session);
        LoginUtils.setLoginAccountId(user.getId());
        Object currentUserInfoInRedis = getRedisValue(user.getId());
        // Cached user info is built only when none exists, so an existing entry for this user,
        // including its chosen current role, is kept unchanged.
        if (currentUserInfoInRedis == null) {
            cacheCurrentUserInfo(user);
        }
        return apiResult;
    }

    @Override
    public GetNetSchoolTokenResp getNetSchoolToken() {
        // Unlike most methods here, every failure throws BusinessException with a message for the
        // user. The request carries no Scrm-Token: bizId, net-school user id and partnerId travel
        // in a plain JSON POST body.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("getNetSchoolToken,operatorId:{},bizId:{}", userInfo.getId(), userInfo.getBizId());
        NetSchoolAppResp netSchoolAppResp = scrmBizService.getNetSchoolAppResp(userInfo.getBizId());
        // An opening flag of 0, or a missing domain or partner id, means the merchant cannot use
        // the net school, and the user sees the not-opened message.
        if (netSchoolAppResp == null || NumberUtils.INTEGER_ZERO.equals(netSchoolAppResp.getIsOpen())
                || StringUtils.isBlank(netSchoolAppResp.getNetSchoolDomain())
                || StringUtils.isBlank(netSchoolAppResp.getNetSchoolPartnerId())) {
            log.info("getNetSchoolToken,netSchoolAppResp:{}", netSchoolAppResp);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "您的机构未开通网校系统，如需试用或开通，请与您的客户经理联系");
        }
        // 用户id
        User user = userMapper.selectByPrimaryKey(userInfo.getId());
        // A user who was never synced to the net school has no net-school id to log in with, so no
        // token can be requested.
        if (Objects.isNull(user.getNetSchoolUserId())) {
            log.info("当前用户还未同步到网校userId:{}", user.getId());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "您的帐号未开通网校权限，如有疑问，请与系统管理员确认");
        }
        String url = netSchoolAppResp.getNetSchoolDomain() + GET_NET_SCHOOL_TOKEN_URL;
        NetSchoolTokenReqDto reqDto = new NetSchoolTokenReqDto();
        reqDto.setBizId(userInfo.getBizId());
        reqDto.setUserId(user.getNetSchoolUserId());
        reqDto.setPartnerId(netSchoolAppResp.getNetSchoolPartnerId());

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        HttpEntity<NetSchoolTokenReqDto> httpEntity = new HttpEntity<>(reqDto, headers);
        log.info("getNetSchoolToken,url:{}", url);
        ResponseEntity<NetSchoolResultDto> forEntity;
        try {
            forEntity = restTemplate.exchange(url, HttpMethod.POST, httpEntity, NetSchoolResultDto.class);
        } catch (Exception e) {
            log.error("获取网校token发生异常:", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "获取网校token失败，请稍后重试");
        }
        NetSchoolResultDto result = forEntity.getBody();
        log.info("获取网校token result:{}", result);
        // Success needs body code 200 and non-null data. When the body exists, its own msg becomes
        // the exception text shown to the user.
        if (result == null || NET_SCHOOL_SUCCESS_CODE != result.getCode() || Objects.isNull(result.getData())) {
            String tipMsg = result == null ? "获取网校token失败，请稍后重试" : result.getMsg();
            log.info(tipMsg);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, tipMsg);
        }
        // The returned net-school token is saved on the current user's row before it is returned.
        userMapper.updateNetSchoolTokenByUserId(result.getData().getToken(), userInfo.getId());
        return result.getData();
    }

    @Override
    public List<NetSchoolMenuRespDto> permissionMenus(Long operatorId, Long bizId) {
        // Each failure, whether no access, user not synced, encoding, transport or a non-200 code,
        // returns an empty list instead of throwing, so callers can render a page without
        // net-school menus.
        log.info("permissionMenus,operatorId:{},bizId:{}", operatorId, bizId);
        NetSchoolAppResp netSchoolAppResp = scrmBizService.getNetSchoolAppResp(bizId);
        if (!netSchoolAppResp.getIsCanInvokeNetSchoolInterface()) {
            return Collections.emptyList();
        }
        User user = userMapper.selectByPrimaryKey(operatorId);
        if (user == null || Objects.isNull(user.getNetSchoolUserId())) {
            log.info("user为空/user对应的网校用户id为空");
            return Collections.emptyList();
        }
        // The Scrm-Token plaintext holds only the operator's net-school id. For net-school id 37
        // it is {"userId":37}.
        String userIdJsonStr = "{\"userId\":" + user.getNetSchoolUserId() + "}";
        log.info("userIdJsonStr:{}", userIdJsonStr);
        String scrmToken;
        try {
            scrmToken = AES256Util.encode(userIdJsonStr, secretKey);
            log.info("scrmToken:{}", scrmToken);
        } catch (Exception e) {
            log.error("加密userIdJsonStr:{}生成请求头中的Scrm-Token参数发生异常:", userIdJsonStr, e);
            return Collections.emptyList();
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        headers.set(SCRM_TOKEN, scrmToken);
        HttpEntity<Void> httpEntity = new HttpEntity<>(headers);
        String url = netSchoolAppResp.getNetSchoolDomain() + PERMISSION_MENU_URL;
        log.info("permissionMenus,url:{}", url);
        ResponseEntity<NetSchoolMenuResultDto> forEntity;
        try {
            forEntity = restTemplate.exchange(url, HttpMethod.GET, httpEntity, NetSchoolMenuResultDto.class);
        } catch (Exception e) {
            log.error("获取网校权限菜单发生异常:", e);
            return Collections.emptyList();
        }
        NetSchoolMenuResultDto result = forEntity.getBody();
        log.info("获取网校权限菜单result:{}", result);
        if (result == null || NET_SCHOOL_SUCCESS_CODE != result.getCode()) {
            String tipMsg = result == null ? "获取网校校区列表失败，请稍后重试" : result.getMsg();
            log.info(tipMsg);
            return Collections.emptyList();
        }
        return result.getData();
    }

    @Override
    public SchoolListRespDto getSchoolList(String orgName) {
        // Mixed failure handling: null when the merchant cannot call the net school or when
        // encoding or transport fails, BusinessException when the user is not synced or the body
        // code is not 200.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long userId = userInfo.getId();
        Long bizId = userInfo.getBizId();

        log.info("getSchoolList,orgName:{}, operatorId:{}", orgName, userId);
        NetSchoolAppResp netSchoolAppResp = scrmBizService.getNetSchoolAppResp(bizId);

        if (!netSchoolAppResp.getIsCanInvokeNetSchoolInterface()) {
            return null;
        }

        User user = userMapper.selectByPrimaryKey(userId);
        if (user == null || Objects.isNull(user.getNetSchoolUserId())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "您的帐号未开通网校权限，如有疑问，请与系统管理员确认");
        }

        String userIdJsonStr = "{\"userId\":" + user.getNetSchoolUserId() + "}";
        String scrmToken;
        try {
            scrmToken = AES256Util.encode(userIdJsonStr, secretKey);
        } catch (Exception e) {
            log.error("加密userIdJsonStr:{}生成请求头中的Scrm-Token参数发生异常:", userIdJsonStr, e);
            return null;
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        headers.set(SCRM_TOKEN, scrmToken);

        // A null orgName would be written as "null" by MessageFormat, so blank input becomes ""
        // and the query reads org_name= with no value.
        if (StringUtils.isBlank(orgName)) {
            orgName = "";
        }
        HttpEntity<Void> httpEntity = new HttpEntity<>(headers);
        String url = netSchoolAppResp.getNetSchoolDomain() + GET_NET_SCHOOL_SCHOOL_LIST_URL;
        url = MessageFormat.format(url, orgName);

        ResponseEntity<SchoolInfoRespDto> forEntity;
        try {
            forEntity = restTemplate.exchange(url, HttpMethod.GET, httpEntity, SchoolInfoRespDto.class);
        } catch (Exception e) {
            log.error("获取网校校区列表发生异常:", e);
            return null;
        }

        SchoolInfoRespDto result = forEntity.getBody();
        log.info("获取网校校区列表result:{}", result);
        if (result == null || NET_SCHOOL_SUCCESS_CODE != result.getCode()) {
            String tipMsg = result == null ? "获取网校校区列表失败，请稍后重试" : result.getMsg();
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, tipMsg);
        }
        return result.getData();
    }

    @Override
    public Integer addRole(NetSchoolRoleAddReqDto reqDto, Long bizId) {
        // Returns the id the net school assigns to the new role, or null when the merchant cannot
        // call the net school. validateParams runs first, so invalid input throws before any
        // remote work.
        log.info("adding role,reqDto:{},bizId:{}", reqDto, bizId);
        reqDto.validateParams();
        // bizId is set before serialization, so both the encrypted Scrm-Token and the JSON body
        // carry it.
        reqDto.setBizId(bizId);
        String roleAddReqJson = JacksonUtil.obj2Str(reqDto);
        log.info("roleAddReqJson:{}", roleAddReqJson);
        String scrmToken;
        try {
            // Here the header encrypts the whole request JSON, not just a user id. Encryption
            // happens before the access check, so an encoding failure throws even for merchants
            // without net-school access.
            scrmToken = AES256Util.encode(roleAddReqJson, secretKey);
            log.info("scrmToken:{}", scrmToken);
        } catch (Exception e) {
            log.error("加密userIdJsonStr:{}生成请求头中的Scrm-Token参数发生异常:", roleAddReqJson, e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "生成加密Scrm-Token失败");
        }
        NetSchoolAppResp netSchoolAppResp = scrmBizService.getNetSchoolAppResp(bizId);
        if (!netSchoolAppResp.getIsCanInvokeNetSchoolInterface()) {
            log.info("netSchoolAppResp:{}暂不支持调用网校的增加用户的接口", netSchoolAppResp);
            return null;
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        headers.set(SCRM_TOKEN, scrmToken);
        HttpEntity<NetSchoolRoleAddReqDto> httpEntity = new HttpEntity<>(reqDto, headers);
        String url = netSchoolAppResp.getNetSchoolDomain() + ROLE_ADD_URL;
        log.info("addRole,url:{}", url);
        ResponseEntity<NetSchoolRoleAddResult> forEntity;
        try {
            forEntity = restTemplate.exchange(url, HttpMethod.POST, httpEntity, NetSchoolRoleAddResult.class);
        } catch (Exception e) {
            log.error("调用网校添加角色接口发生异常:", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "调用网校添加角色接口发生异常，请稍后重试");
        }
        NetSchoolRoleAddResult result = forEntity.getBody();
        log.info("新建角色result:{}", result);
        // Success needs code 200 and a data object, because the role id is read from data.
        if (result == null || NET_SCHOOL_SUCCESS_CODE != result.getCode() || Objects.isNull(result.getData())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "调用网校添加角色接口发生异常，请稍后重试");
        }
        return result.getData().getId();
    }

    @Override
    public NetSchoolRoleDetailRespDto roleDetail(Integer netSchoolRoleId, Integer operatorId, Long bizId) {
        // The operatorId argument goes straight into the token payload. Unlike setRoleMenu, it is
        // not mapped through the user table to a net-school id.
        log.info("roleDetail,netSchoolRoleId:{}, operatorId:{}, bizId:{}", netSchoolRoleId, operatorId, bizId);
        if (Objects.isNull(netSchoolRoleId)) {
            log.info("netSchoolRoleId is null");
            return null;
        }
        NetSchoolAppResp netSchoolAppResp = scrmBizService.getNetSchoolAppResp(bizId);
        if (!netSchoolAppResp.getIsCanInvokeNetSchoolInterface()) {
            return null;
        }
        String userIdJsonStr = "{\"userId\":" + operatorId + "}";
        log.info("userIdJsonStr:{}", userIdJsonStr);
        String scrmToken;
        try {
            scrmToken = AES256Util.encode(userIdJsonStr, secretKey);
            log.info("scrmToken:{}", scrmToken);
        } catch (Exception e) {
            log.error("加密userIdJsonStr:{}生成请求头中的Scrm-Token参数发生异常:", userIdJsonStr, e);
            return null;
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        headers.set(SCRM_TOKEN, scrmToken);
        HttpEntity<Void> httpEntity = new HttpEntity<>(headers);
        String url = netSchoolAppResp.getNetSchoolDomain() + ROLE_DETAIL_URL;
        // String.valueOf keeps MessageFormat from applying locale number grouping, so role id
        // 12345 is sent as 12345 and not 12,345.
        url = MessageFormat.format(url, String.valueOf(netSchoolRoleId));
        ResponseEntity<NetSchoolRoleDetailResultDto> forEntity;
        try {
            forEntity = restTemplate.exchange(url, HttpMethod.GET, httpEntity, NetSchoolRoleDetailResultDto.class);
        } catch (Exception e) {
            log.error("获取网校角色详情发生异常:", e);
            return null;
        }
        NetSchoolRoleDetailResultDto result = forEntity.getBody();
        log.info("获取网校角色详情result:{}", result);
        // Transport errors above return null, but a reply with a non-200 code throws with the net
        // school's message.
        if (result == null || NET_SCHOOL_SUCCESS_CODE != result.getCode()) {
            String tipMsg = result == null ? "获取网校角色详情失败，请稍后重试" : result.getMsg();
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, tipMsg);
        }
        return result.getData();
    }

    @Override
    public void modRole(NetSchoolRoleModReqDto reqDto, Integer netSchoolRoleId, Long bizId) {
        // validateParams runs before the null-id check, so invalid input throws even when there is
        // no role to update.
        log.info("modRole,reqDto:{},netSchoolRoleId:{},bizId:{}", reqDto, netSchoolRoleId, bizId);
        reqDto.validateParams();
        if (Objects.isNull(netSchoolRoleId)) {
            log.info("modRole, netSchoolRoleId is null");
            return;
        }
        String roleModReqJson = JacksonUtil.obj2Str(reqDto);
        log.info("roleModReqJson:{}", roleModReqJson);
        String scrmToken;
        try {
            // The header encrypts the full modification DTO, while the PUT body below carries only
            // the name and description.
            scrmToken = AES256Util.encode(roleModReqJson, secretKey);
            log.info("scrmToken:{}", scrmToken);
        } catch (Exception e) {
            log.error("加密userIdJsonStr:{}生成请求头中的Scrm-Token参数发生异常:", roleModReqJson, e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "生成加密Scrm-Token失败");
        }
        NetSchoolAppResp netSchoolAppResp = scrmBizService.getNetSchoolAppResp(bizId);
        if (!netSchoolAppResp.getIsCanInvokeNetSchoolInterface()) {
            log.info("netSchoolAppResp:{}暂不支持调用网校的增加用户的接口", netSchoolAppResp);
            return;
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        headers.set(SCRM_TOKEN, scrmToken);

        // Only roleName and description are sent as the body. Other fields of reqDto reach the net
        // school only inside the encrypted header.
        NetSchoolRoleModParam roleModParam = new NetSchoolRoleModParam();
        roleModParam.setRoleName(reqDto.getRoleName());
        roleModParam.setDescription(reqDto.getDescription());

        HttpEntity<NetSchoolRoleModParam> httpEntity = new HttpEntity<>(roleModParam, headers);
        String url = netSchoolAppResp.getNetSchoolDomain() + ROLE_UPDATE_URL;
        url = MessageFormat.format(url, String.valueOf(netSchoolRoleId));
        ResponseEntity<NetSchoolRoleModResultDto> forEntity;
        try {
            forEntity = restTemplate.exchange(url, HttpMethod.PUT, httpEntity, NetSchoolRoleModResultDto.class);
        } catch (Exception e) {
            log.error("调用网校更新角色接口发生异常:", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "调用网校更新角色接口发生异常，请稍后重试");
        }
        NetSchoolRoleModResultDto result = forEntity.getBody();
        log.info("更新角色result:{}", result);
        // A reply with code 200 still fails here unless it also carries a data object.
        if (result == null || NET_SCHOOL_SUCCESS_CODE != result.getCode() || Objects.isNull(result.getData())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "调用网校更新角色接口发生异常，请稍后重试");
        }
    }

    @Override
    public void deleteRole(Integer netSchoolRoleId, Integer operatorId, Long bizId) {
        // A null role id is a quiet no-op. The operatorId goes into the token payload unchanged,
        // as in roleDetail.
        log.info("deleteRole,roleId:{},userId:{}, bizId:{}", netSchoolRoleId, operatorId, bizId);
        if (Objects.isNull(netSchoolRoleId)) {
            log.info("deleteRole, netSchoolRoleId is null");
            return;
        }
        String userIdJsonStr = "{\"userId\":" + operatorId + "}";
        log.info("userIdJsonStr:{}", userIdJsonStr);
        String scrmToken;
        try {
            scrmToken = AES256Util.encode(userIdJsonStr, secretKey);
            log.info("scrmToken:{}", scrmToken);
        } catch (Exception e) {
            log.error("加密userIdJsonStr:{}生成请求头中的Scrm-Token参数发生异常:", userIdJsonStr, e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "生成加密Scrm-Token失败");
        }
        NetSchoolAppResp netSchoolAppResp = scrmBizService.getNetSchoolAppResp(bizId);
        if (!netSchoolAppResp.getIsCanInvokeNetSchoolInterface()) {
            log.info("netSchoolAppResp:{}暂不支持调用网校的删除角色接口", netSchoolAppResp);
            return;
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        headers.set(SCRM_TOKEN, scrmToken);
        HttpEntity<Void> httpEntity = new HttpEntity<>(headers);
        String url = netSchoolAppResp.getNetSchoolDomain() + DELETE_ROLE_URL;
        url = MessageFormat.format(url, String.valueOf(netSchoolRoleId));
        ResponseEntity<NetSchoolDelResp> forEntity;
        try {
            forEntity = restTemplate.exchange(url, HttpMethod.DELETE, httpEntity, NetSchoolDelResp.class);
        } catch (Exception e) {
            log.error("roleId:{}调用网校删除角色接口发生异常:", netSchoolRoleId, e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "调用网校删除角色接口失败，请稍后重试");
        }
        NetSchoolDelResp result = forEntity.getBody();
        log.info("删除角色result:{}", result);
        // Deletion counts as done only when the code is 200 and the boolean data is true.
        if (result == null || NET_SCHOOL_SUCCESS_CODE != result.getCode() || !result.getData()) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "调用网校删除角色接口失败，请稍后重试");
        }
    }

    @Override
    public void setRoleMenu(Integer netSchoolRoleId, Long operatorId, Set<String> menuIds, Long bizId) {
        // Pushes a role's full menu set to the net school. The operator must have a net-school id,
        // otherwise the method returns quietly without calling the net school.
        log.info("setRoleMenu,roleId:{},operatorId:{}, menuIds:{}", netSchoolRoleId, operatorId, menuIds);
        if (Objects.isNull(netSchoolRoleId)) {
            log.info("setRoleMenu, netSchoolRoleId is null");
            return;
        }
        NetSchoolAppResp netSchoolAppResp = scrmBizService.getNetSchoolAppResp(bizId);
        if (!netSchoolAppResp.getIsCanInvokeNetSchoolInterface()) {
            log.info("netSchoolAppResp:{}暂不支持调用网校的设置角色菜单接口", netSchoolAppResp);
            return;
        }
        User user = userMapper.selectByPrimaryKey(operatorId);
        if (Objects.isNull(user.getNetSchoolUserId())) {
            log.info("operatorId:{}为设置对应的网校用户id", operatorId);
            return;
        }
        String userIdJsonStr = "{\"userId\":" + user.getNetSchoolUserId() + "}";
        log.info("userIdJsonStr:{}", userIdJsonStr);
        String scrmToken;
        try {
            scrmToken = AES256Util.encode(userIdJsonStr, secretKey);
            log.info("scrmToken:{}", scrmToken);
        } catch (Exception e) {
            log.error("加密userIdJsonStr:{}生成请求头中的Scrm-Token参数发生异常:", userIdJsonStr, e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "生成加密Scrm-Token失败");
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        headers.set(SCRM_TOKEN, scrmToken);

        NetSchoolSetRoleMenuReqDto reqDto = new NetSchoolSetRoleMenuReqDto();
        String netSchoolMenuIds = "";
        if (CollectionUtils.isNotEmpty(menuIds)) {
            // The ids are joined with "/" and then wrapped in slashes. Set {"3","7"} gives
            // "/3/7/", in the set's iteration order. An empty or null set sends "".
            netSchoolMenuIds = String.join("/", menuIds.stream().map(Object::toString).toArray(String[]::new));
            netSchoolMenuIds = "/" + netSchoolMenuIds + "/";
        }
        reqDto.setMenuIds(netSchoolMenuIds);
        HttpEntity<NetSchoolSetRoleMenuReqDto> httpEntity = new HttpEntity<>(reqDto, headers);
        String url = netSchoolAppResp.getNetSchoolDomain() + SET_ROLE_MENU_URL;
        url = MessageFormat.format(url, String.valueOf(netSchoolRoleId));
        log.info("setRoleMenu,url: {},reqDto:{}", url, reqDto);
        ResponseEntity<NetSchoolSetRoleMenuResultDto> forEntity;
        try {
            forEntity = restTemplate.exchange(url, HttpMethod.PUT, httpEntity, NetSchoolSetRoleMenuResultDto.class);
        } catch (Exception e) {
            log.error("调用网校为角色赋予菜单接口发生异常:", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "调用网校给角色设置权限接口失败，请稍后重试");
        }
        NetSchoolSetRoleMenuResultDto result = forEntity.getBody();
        log.info("调用网校给角色设置权限接口result:{}", result);
        if (result == null || NET_SCHOOL_SUCCESS_CODE != result.getCode()) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "调用网校给角色设置权限接口失败，请稍后重试");
        }
    }

    @Override
    public void deleteUser(Integer netSchoolUserId, Long bizId) {
        // The token is built from DEFAULT_OPERATOR_ID and not from a real operator, so this can
        // run where no logged-in operator is at hand.
        log.info("deleteUser,deletedUserId:{}, bizId:{}", netSchoolUserId, bizId);
        if (Objects.isNull(netSchoolUserId)) {
            log.info("netSchoolUserId is null");
            return;
        }
        NetSchoolAppResp netSchoolAppResp = scrmBizService.getNetSchoolAppResp(bizId);
        if (!netSchoolAppResp.getIsCanInvokeNetSchoolInterface()) {
            log.info("netSchoolAppResp:{}暂不支持调用网校的删除角色接口", netSchoolAppResp);
            return;
        }
        String userIdJsonStr = "{\"userId\":" + DEFAULT_OPERATOR_ID + "}";
        log.info("userIdJsonStr:{}", userIdJsonStr);
        String scrmToken;
        try {
            scrmToken = AES256Util.encode(userIdJsonStr, secretKey);
            log.info("scrmToken:{}", scrmToken);
        } catch (Exception e) {
            log.error("加密userIdJsonStr:{}生成请求头中的Scrm-Token参数发生异常:", userIdJsonStr, e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "生成加密Scrm-Token失败");
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        headers.set(SCRM_TOKEN, scrmToken);
        HttpEntity<Void> httpEntity = new HttpEntity<>(headers);
        String url = netSchoolAppResp.getNetSchoolDomain() + DELETE_USER_URL;
        url = MessageFormat.format(url, String.valueOf(netSchoolUserId));
        ResponseEntity<NetSchoolDelResp> forEntity;
        try {
            forEntity = restTemplate.exchange(url, HttpMethod.DELETE, httpEntity, NetSchoolDelResp.class);
        } catch (Exception e) {
            log.error("deletedUserId:{}调用网校删除用户接口发生异常:", netSchoolUserId, e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "调用网校删除用户接口失败，请稍后重试");
        }
        NetSchoolDelResp result = forEntity.getBody();
        log.info("删除用户result:{}", result);
        // As in deleteRole, data must be true alongside code 200.
        if (result == null || NET_SCHOOL_SUCCESS_CODE != result.getCode() || !result.getData()) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "调用网校删除用户接口失败，请稍后重试");
        }
    }

    @Override
    public void enableDisableUser(Integer netSchoolUserId, Integer isEnabled, Long operatorId, Long bizId) {
        // isEnabled is passed to the net school unchanged as status. The reply is read as
        // NetSchoolDelResp, whose boolean data must be true.
        log.info("enableDisableUser,userId:{}, isEnabled:{}, operatorId:{}, bizId:{}", netSchoolUserId, isEnabled, operatorId, bizId);
        if (Objects.isNull(netSchoolUserId)) {
            log.info("netSchoolUserId is null");
            return;
        }
        NetSchoolAppResp netSchoolAppResp = scrmBizService.getNetSchoolAppResp(bizId);
        if (!netSchoolAppResp.getIsCanInvokeNetSchoolInterface()) {
            log.info("netSchoolAppResp:{}暂不支持调用网校的启用禁用接口", netSchoolAppResp);
            return;
        }
        // The acting operator's own net-school id signs the request. An operator who was never
        // synced makes this a quiet no-op.
        User user = userMapper.selectByPrimaryKey(operatorId);
        if (Objects.isNull(user.getNetSchoolUserId())) {
            log.info("operatorId:{}为设置对应的网校用户id", operatorId);
            return;
        }
        String userIdJsonStr = "{\"userId\":" + user.getNetSchoolUserId() + "}";
        log.info("userIdJsonStr:{}", userIdJsonStr);
        String scrmToken;
        try {
            scrmToken = AES256Util.encode(userIdJsonStr, secretKey);
            log.info("scrmToken:{}", scrmToken);
        } catch (Exception e) {
            log.error("加密userIdJsonStr:{}生成请求头中的Scrm-Token参数发生异常:", userIdJsonStr, e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "生成加密Scrm-Token失败");
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        headers.set(SCRM_TOKEN, scrmToken);
        NetSchoolEnableUserDto enableUserDto = new NetSchoolEnableUserDto();
        enableUserDto.setStatus(isEnabled);
        HttpEntity<NetSchoolEnableUserDto> httpEntity = new HttpEntity<>(enableUserDto, headers);
        String url = netSchoolAppResp.getNetSchoolDomain() + ENABLE_DISABLE_USER_URL;
        url = MessageFormat.format(url, String.valueOf(netSchoolUserId));
        ResponseEntity<NetSchoolDelResp> forEntity;
        try {
            forEntity = restTemplate.exchange(url, HttpMethod.PUT, httpEntity, NetSchoolDelResp.class);
        } catch (Exception e) {
            log.error("userId:{}调用网校启用禁用用户接口发生异常:", netSchoolUserId, e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "调用网校启用禁用用户接口失败，请稍后重试");
        }
        NetSchoolDelResp result = forEntity.getBody();
        log.info("启用禁用用户result:{}", result);
        if (result == null || NET_SCHOOL_SUCCESS_CODE != result.getCode() || !result.getData()) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "调用网校启用禁用用户接口失败，请稍后重试");
        }
    }

    @Override
    public NetSchoolUserDetailRespDto userDetail(Integer netSchoolUserId, Long operatorId, Long bizId) {
        // Returns null quietly for a null id, for merchants without access and for an unsynced
        // operator, but throws on transport failure or a non-200 code.
        log.info("userDetail,userId:{},operatorId:{}, bizId:{}", netSchoolUserId, operatorId, bizId);
        if (Objects.isNull(netSchoolUserId)) {
            log.info("netSchoolUserId is null");
            return null;
        }
        NetSchoolAppResp netSchoolAppResp = scrmBizService.getNetSchoolAppResp(bizId);
        if (!netSchoolAppResp.getIsCanInvokeNetSchoolInterface()) {
            log.info("netSchoolAppResp:{}暂不支持调用网校的用户详情接口", netSchoolAppResp);
            return null;
        }
        User user = userMapper.selectByPrimaryKey(operatorId);
        if (Objects.isNull(user.getNetSchoolUserId())) {
            log.info("operatorId:{}为设置对应的网校用户id", operatorId);
            return null;
        }
        String userIdJsonStr = "{\"userId\":" + user.getNetSchoolUserId() + "}";
        log.info("userIdJsonStr:{}", userIdJsonStr);
        String scrmToken;
        try {
            scrmToken = AES256Util.encode(userIdJsonStr, secretKey);
            log.info("scrmToken:{}", scrmToken);
        } catch (Exception e) {
            log.error("加密userIdJsonStr:{}生成请求头中的Scrm-Token参数发生异常:", userIdJsonStr, e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "生成加密Scrm-Token失败");
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        headers.set(SCRM_TOKEN, scrmToken);
        HttpEntity<Void> httpEntity = new HttpEntity<>(headers);
        String url = netSchoolAppResp.getNetSchoolDomain() + USER_DETAIL;
        url = MessageFormat.format(url, String.valueOf(netSchoolUserId));
        ResponseEntity<NetSchoolUserDetailResultRespDto> forEntity;
        try {
            forEntity = restTemplate.exchange(url, HttpMethod.GET, httpEntity, NetSchoolUserDetailResultRespDto.class);
        } catch (Exception e) {
            log.error("userId:{}调用网校用户详情接口发生异常:", netSchoolUserId, e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "调用网校用户详情接口失败，请稍后重试");
        }
        NetSchoolUserDetailResultRespDto result = forEntity.getBody();
        log.info("用户详情result:{}", result);
        if (result == null || NET_SCHOOL_SUCCESS_CODE != result.getCode()) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "调用网校用户详情接口失败，请稍后重试");
        }
        return result.getData();
    }

    @Override
    public void afterModScrmUser(User user) {
        // Called after an SCRM user changes. It quietly skips users with no id or no mobile, and
        // sends users not yet synced to afterAddScrmUser so they are created rather than edited.
        if (Objects.isNull(user)) {
            return;
        }
        if (Objects.isNull(user.getId())) {
            log.error("用户id 未设置,无法更新网校用户");
            return;
        }
        if (StringUtils.isBlank(user.getMobile())) {
            log.info("userId:{}企微成员手机号为空", user.getId());
            return;
        }
        if (Objects.isNull(user.getNetSchoolUserId())) {
            afterAddScrmUser(user);
            return;
        }
        NetSchoolUserModReqDto modReqDto = new NetSchoolUserModReqDto();
        // Any failure in modUser is logged and swallowed here, so a net-school error never breaks
        // the SCRM-side update that triggered this call.
        try {
            modReqDto.setMobile(user.getMobile());
            modReqDto.setUserId(DEFAULT_OPERATOR_ID);
            modReqDto.setNickname(user.getName());
            modReqDto.setId(user.getNetSchoolUserId());
            modUser(modReqDto, user.getBizId());
        } catch (Exception e) {
            log.error("新增网校用户异常，param:{}", JSON.toJSONString(modReqDto), e);
        }
    }

    @Override
    public void modUser(NetSchoolUserModReqDto reqDto, Long bizId) {
        // The DTO is validated and given the bizId before serialization, so the encrypted header
        // matches the PUT body that is sent.
        log.info("modUser,reqDto:{}", reqDto);
        reqDto.validateParams();
        reqDto.setBizId(bizId);
        String userModReqJson = JacksonUtil.obj2Str(reqDto);
        log.info("userModReqJson:{}", userModReqJson);
        String scrmToken;
        try {
            scrmToken = AES256Util.encode(userModReqJson, secretKey);
            log.info("scrmToken:{}", scrmToken);
        } catch (Exception e) {
            log.error("加密userIdJsonStr:{}生成请求头中的Scrm-Token参数发生异常:", userModReqJson, e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "生成加密Scrm-Token失败");
        }
        NetSchoolAppResp netSchoolAppResp = scrmBizService.getNetSchoolAppResp(bizId);
        if (!netSchoolAppResp.getIsCanInvokeNetSchoolInterface()) {
            log.info("netSchoolAppResp:{}暂不支持调用网校的增加用户的接口", netSchoolAppResp);
            return;
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        headers.set(SCRM_TOKEN, scrmToken);
        HttpEntity<NetSchoolUserModReqDto> httpEntity = new HttpEntity<>(reqDto, headers);
        String url = netSchoolAppResp.getNetSchoolDomain() + USER_ADD_MOD;
        ResponseEntity<NetSchoolUserModResultDto> forEntity;
        try {
            forEntity = restTemplate.exchange(url, HttpMethod.PUT, httpEntity, NetSchoolUserModResultDto.class);
        } catch (Exception e) {
            log.error("调用网校编辑用户接口发生异常:", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "调用网校编辑用户接口发生异常，请稍后重试");
        }
        NetSchoolUserModResultDto result = forEntity.getBody();
        log.info("用户详情result:{}", result);
        // Only the code is checked. Edits need no data object, unlike addUser.
        if (result == null || NET_SCHOOL_SUCCESS_CODE != result.getCode()) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "调用网校编辑用户接口发生异常，请稍后重试");
        }
    }

    @Override
    public Integer addUser(NetSchoolUserAddReqDto reqDto, Long bizId) {
        // Returns the uid the net school assigns, or null when the merchant cannot call the net
        // school. Callers store this value as the user's net-school id.
        log.info("addUser,reqDto:{}", reqDto);
        reqDto.validateParams();
        reqDto.setBizId(bizId);
        String userAddReqJson = JacksonUtil.obj2Str(reqDto);
        log.info("userAddReqJson:{}", userAddReqJson);
        String scrmToken;
        try {
            scrmToken = AES256Util.encode(userAddReqJson, secretKey);
            log.info("scrmToken:{}", scrmToken);
        } catch (Exception e) {
            log.error("加密userIdJsonStr:{}生成请求头中的Scrm-Token参数发生异常:", userAddReqJson, e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "生成加密Scrm-Token失败");
        }
        NetSchoolAppResp netSchoolAppResp = scrmBizService.getNetSchoolAppResp(bizId);
        if (!netSchoolAppResp.getIsCanInvokeNetSchoolInterface()) {
            log.info("netSchoolAppResp:{}暂不支持调用网校的增加用户的接口", netSchoolAppResp);
            return null;
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        headers.set(SCRM_TOKEN, scrmToken);
        HttpEntity<NetSchoolUserAddReqDto> httpEntity = new HttpEntity<>(reqDto, headers);
        String url = netSchoolAppResp.getNetSchoolDomain() + USER_ADD_MOD;
        ResponseEntity<NetSchoolUserAddResultDto> forEntity;
        try {
            forEntity = restTemplate.exchange(url, HttpMethod.POST, httpEntity, NetSchoolUserAddResultDto.class);
        } catch (Exception e) {
            log.error("调用网校添加用户接口发生异常:", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "调用网校添加用户接口发生异常，请稍后重试");
        }
        NetSchoolUserAddResultDto result = forEntity.getBody();
        log.info("用户详情result:{}", result);
        if (result == null || NET_SCHOOL_SUCCESS_CODE != result.getCode() || Objects.isNull(result.getData())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "调用网校添加用户接口发生异常，请稍后重试");
        }
        return result.getData().getUid();
    }

    @Override
    public void afterAddScrmUser(User user) {
        // Creates the net-school account for a new SCRM user. Users already holding a net-school
        // id, and users without a mobile, are skipped, so repeat calls do not create duplicates.
        if (Objects.isNull(user)) {
            return;
        }
        if (Objects.nonNull(user.getNetSchoolUserId())) {
            log.error("用户:{}已同步到网校", user.getId());
            return;
        }
        if (StringUtils.isBlank(user.getMobile())) {
            log.info("用户:{}手机号为空，不需要同步到网校",  user.getId());
            return;
        }
        NetSchoolUserAddReqDto addReqDto = new NetSchoolUserAddReqDto();
        try {
            addReqDto.setMobile(user.getMobile());
            addReqDto.setUserId(DEFAULT_OPERATOR_ID);
            addReqDto.setNickname(user.getName());
            // The returned id, including null when the merchant cannot call the net school, is
            // written to the user row. Failures are logged and swallowed.
            Integer netSchoolId = addUser(addReqDto, user.getBizId());
            userMapper.updateNetSchoolUserIdById(netSchoolId, user.getId());
        } catch (Exception e) {
            log.error("新增网校用户异常，param:{}", JSON.toJSONString(addReqDto), e);
        }
    }

    @Override
    public void setUserRole(Integer netSchoolUserId, Long operatorId, String roles, Long bizId) {
        // roles is sent to the net school as one string, unchanged, next to bizId. The operator's
        // net-school id signs the request.
        log.info("setUserRole,userId:{},operatorId:{}, roles:{},bizId:{}",
                netSchoolUserId, operatorId, roles, bizId);
        if (Objects.isNull(netSchoolUserId)) {
            log.info("netSchoolUserId is null");
            return;
        }
        NetSchoolAppResp netSchoolAppResp = scrmBizService.getNetSchoolAppResp(bizId);
        if (!netSchoolAppResp.getIsCanInvokeNetSchoolInterface()) {
            log.info("netSchoolAppResp:{}暂不支持调用网校的设置用户角色接口", netSchoolAppResp);
            return;
        }
        User user = userMapper.selectByPrimaryKey(operatorId);
        if (Objects.isNull(user.getNetSchoolUserId())) {
            log.info("operatorId:{}为设置对应的网校用户id", operatorId);
            return;
        }
        String userIdJsonStr = "{\"userId\":" + user.getNetSchoolUserId() + "}";
        log.info("userIdJsonStr:{}", userIdJsonStr);
        String scrmToken;
        try {
            scrmToken = AES256Util.encode(userIdJsonStr, secretKey);
            log.info("scrmToken:{}", scrmToken);
        } catch (Exception e) {
            log.error("加密userIdJsonStr:{}生成请求头中的Scrm-Token参数发生异常:", userIdJsonStr, e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "生成加密Scrm-Token失败");
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        headers.set(SCRM_TOKEN, scrmToken);
        NetSchoolSetUserRoleReqDto reqDto = new NetSchoolSetUserRoleReqDto();
        reqDto.setBizId(bizId);
        reqDto.setRoles(roles);
        HttpEntity<NetSchoolSetUserRoleReqDto> httpEntity = new HttpEntity<>(reqDto, headers);
        String url = netSchoolAppResp.getNetSchoolDomain() + SET_USER_ROLE_URL;
        url = MessageFormat.format(url, String.valueOf(netSchoolUserId));
        ResponseEntity<NetSchoolSetUserRoleResultDto> forEntity;
        try {
            forEntity = restTemplate.exchange(url, HttpMethod.PUT, httpEntity, NetSchoolSetUserRoleResultDto.class);
        } catch (Exception e) {
            log.error("调用网校为用户赋予角色接口发生异常:", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "调用网校为用户赋予角色接口失败，请稍后重试");
        }
        NetSchoolSetUserRoleResultDto result = forEntity.getBody();
        log.info("调用网校给用户赋予角色接口result:{}", result);
        if (result == null || NET_SCHOOL_SUCCESS_CODE != result.getCode()) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "调用网校为用户赋予角色接口失败，请稍后重试");
        }
    }

    @Override
    public List<NetSchoolUser> getUserList(List<Integer> ids, Long operatorId, Long bizId) {
        // Returns an empty list for empty ids and for every failure path, so callers can iterate
        // without null checks.
        log.info("getUserList,ids:{},operatorId:{},bizId:{}", ids, operatorId, bizId);
        if (CollectionUtils.isEmpty(ids)) {
            log.info("getUserList,ids为空");
            return Collections.emptyList();
        }
        NetSchoolAppResp netSchoolAppResp = scrmBizService.getNetSchoolAppResp(bizId);
        if (!netSchoolAppResp.getIsCanInvokeNetSchoolInterface()) {
            log.info("netSchoolAppResp:{}暂不支持调用网校的设置用户角色接口", netSchoolAppResp);
            return Collections.emptyList();
        }
        User user = userMapper.selectByPrimaryKey(operatorId);
        if (Objects.isNull(user.getNetSchoolUserId())) {
            log.info("operatorId:{}为设置对应的网校用户id", operatorId);
            return Collections.emptyList();
        }
        String userIdJsonStr = "{\"userId\":" + user.getNetSchoolUserId() + "}";
        log.info("userIdJsonStr:{}", userIdJsonStr);
        String scrmToken;
        try {
            scrmToken = AES256Util.encode(userIdJsonStr, secretKey);
            log.info("scrmToken:{}", scrmToken);
        } catch (Exception e) {
            log.error("加密userIdJsonStr:{}生成请求头中的Scrm-Token参数发生异常:", userIdJsonStr, e);
            return Collections.emptyList();
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        headers.set(SCRM_TOKEN, scrmToken);
        // The ids are joined by commas for the query, for example [4, 9] becomes "4,9".
        String netSchoolUserIds = String.join(",", ids.stream().map(Object::toString).toArray(String[]::new));
        HttpEntity<Void> httpEntity = new HttpEntity<>(headers);
        String url = netSchoolAppResp.getNetSchoolDomain() + USER_LIST_URL;
        url = MessageFormat.format(url, String.valueOf(ids.size()), netSchoolUserIds);
        ResponseEntity<NetSchoolUserListResultDto> forEntity;
        try {
            forEntity = restTemplate.exchange(url, HttpMethod.GET, httpEntity, NetSchoolUserListResultDto.class);
        } catch (Exception e) {
            log.error("调用网校用户列表接口发生异常:", e);
            return Collections.emptyList();
        }
        NetSchoolUserListResultDto result = forEntity.getBody();
        log.info("调用网校用户列表接口result:{}", result);
        if (result == null || NET_SCHOOL_SUCCESS_CODE != result.getCode() || Objects.isNull(result.getData())) {
            return Collections.emptyList();
        }
        return result.getData().getUserList();
    }

    @Override
    public ApiResult netSchoolCallback(String param) {
        // Runs when the net school reports an opening. It decrypts the param into
        // NetSchoolCallbackDto, checks the merchant like getToken does, saves the binding, then
        // syncs users and roles in the background and returns at once.
        log.info("netSchoolCallback,param:{}", param);
        ApiResult apiResult = ApiResultUtils.buildApiResult();
        if (StringUtils.isBlank(param)) {
            log.info("netSchoolCallback,param为空");
            apiResult.setCode(ResultCode.PARAMS_NOT_EXIST.getValue());
            apiResult.setMsg(ResultCode.PARAMS_NOT_EXIST.getDesc());
            return apiResult;
        }
        String decodeParam;
        try {
            decodeParam = AES256Util.decode(param, secretKey);
        } catch (Exception e) {
            log.error("解码netSchoolCallback param:{} 发生异常:", param, e);
            apiResult.setCode(ResultCode.PARAMS_NOT_VALID.getValue());
            apiResult.setMsg(ResultCode.PARAMS_NOT_VALID.getDesc());
            return apiResult;
        }
        NetSchoolCallbackDto callbackDto;
        try {
            callbackDto = JacksonUtil.str2Obj(decodeParam, NetSchoolCallbackDto.class);
        } catch (Exception e) {
            log.error("decodeParam:{}转成NetSchoolGetTokenDto对象发生异常:", decodeParam, e);
            apiResult.setCode(ResultCode.PARAMS_NOT_VALID.getValue());
            apiResult.setMsg(ResultCode.PARAMS_NOT_VALID.getDesc());
            return apiResult;
        }
        Long bizId = callbackDto.getBizId();
        if (Objects.isNull(bizId)) {
            log.info("商户id为空");
            apiResult.setCode(ResultCode.PARAMS_NOT_VALID.getValue());
            apiResult.setMsg(ResultCode.PARAMS_NOT_VALID.getDesc());
            return apiResult;
        }
        BusinessCustomer businessCustomer = businessCustomerMapper.selectByPrimaryKey(bizId);
        if (businessCustomer == null) {
            log.info("根据bizId:{}未查询到商户", bizId);
            apiResult.setCode(ResultCode.BIZ_NOT_EXIST.getValue());
            apiResult.setMsg(ResultCode.BIZ_NOT_EXIST.getDesc());
            return apiResult;
        }
        // Callbacks for merchants that are not in normal status are refused with BIZ_DISABLED
        // before any binding is written.
        if (businessCustomer.getStatus() != BizStatus.NORMAL.getValue()) {
            log.info("商户bizId:{}的status:{}不为正常", bizId, businessCustomer.getStatus());
            apiResult.setCode(ResultCode.BIZ_DISABLED.getValue());
            apiResult.setMsg(ResultCode.BIZ_DISABLED.getDesc());
            return apiResult;
        }
        // The app record is looked up by its AppCodeEnum code. If it is missing, the method throws
        // instead of returning an ApiResult code.
        App app = appMapper.selectByCode(AppCodeEnum.BAI_JIA_YUN_WANG_XIAO.getCode());
        if (app == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "APP不存在");
        }
        AppOpenBaseReqDto reqDto = new AppOpenBaseReqDto();
        reqDto.setNetSchoolDomain(callbackDto.getNetSchoolDomain());
        // 网校partenerId
        reqDto.setNetSchoolPartnerId(callbackDto.getPartnerId());
        reqDto.setAppId(app.getNum());
        // The binding config JSON holds the domain and partner id from the callback plus the app's
        // num as appId. The opening flag from the callback is passed to updateBinding separately.
        String configJson = JSON.toJSONString(reqDto);
        appCenterService.updateBinding(app, bizId, businessCustomer.getCorpId(), callbackDto.getOpenNetSchool(), configJson, null);

        // 同步用户和角色
        TraceExecutorWrapUtil.wrapCompletableFutureRunAsync(() -> {
            log.info("netSchoolCallback 同步用户或角色");
            // Net-school user id that the sync acts as, matching DEFAULT_OPERATOR_ID.
            Integer operatorUserId = 2;
            // 同步用户部分
            List<User> users = userMapper.selectAllNetSchoolUnFetchUser(bizId);
            if (CollectionUtils.isNotEmpty(users)) {
                // Only users with a mobile and no net-school id are sent, and the merchant's
                // applying wework user is left out.
                List<NetSchoolUserAddReqDto> batchParam = users.stream().filter(item -> StringUtils.isNotBlank(item.getMobile())
                        && Objects.isNull(item.getNetSchoolUserId()) && !businessCustomer.getApplyWeworkUserId().equals(item.getWeworkUserId())).map(item -> {
                    NetSchoolUserAddReqDto addUserDto = new NetSchoolUserAddReqDto();
                    addUserDto.setUserId(operatorUserId);
                    addUserDto.setMobile(item.getMobile());
                    addUserDto.setNickname(item.getName());
                    // The SCRM id rides along in the DTO so each returned net-school id can be
                    // written back to the right user row.
                    addUserDto.setScrmUserId(item.getId());
                    return addUserDto;
                }).collect(Collectors.toList());

                log.info("addUser size:{}", CollectionUtils.size(batchParam));
                for (NetSchoolUserAddReqDto addReqDto : batchParam) {
                    // Each user is added in its own try, so one failure is logged and the loop
                    // continues with the rest.
                    try {
                        Integer netSchoolUserId = addUser(addReqDto, bizId);
                        userMapper.updateNetSchoolUserIdById(netSchoolUserId, addReqDto.getScrmUserId());
                    } catch (Exception e1) {
                        log.error("addUser error:", e1);
                    }
                }
            }
            // Roles are synced after users. The role list is mapped without a null or empty check.
            List<Role> roles = roleMapper.selectAllNetSchoolUnFetchRole(bizId);
            List<NetSchoolRoleAddReqDto> addReqDtos = roles.stream().map(item -> {
                NetSchoolRoleAddReqDto roleReqDto = new NetSchoolRoleAddReqDto();
                roleReqDto.setRoleName(item.getName());
                roleReqDto.setRoleId(item.getId());
                roleReqDto.setUserId(operatorUserId);
                // Only type 1 is copied over. Roles of any other type are sent with type left
                // unset.
                if (item.getType() == 1) {
                    roleReqDto.setType(1);
                }
                return roleReqDto;
            }).collect(Collectors.toList());
            log.info("addRole size:{}", CollectionUtils.size(addReqDtos));
            for (NetSchoolRoleAddReqDto addReqDto : addReqDtos) {
                try {
                    // The returned net-school role id, which may be null when the merchant cannot
                    // call the net school, is stored on the role row. Errors from validation or
                    // the remote call are logged and skipped for each role.
                    Integer netSchoolRoleId = addRole(addReqDto, bizId);
                    roleMapper.updateNetSchoolRoleIdById(netSchoolRoleId, addReqDto.getRoleId());
                } catch (Exception e1) {
                    log.error("addRole:", e1);
                }
            }
        });
        return apiResult;
    }

    @Override
    public List<String> getUserNetSchoolMenuUrls() {
        // Gets the current user's net-school menu tree and flattens it into a list of URLs with
        // getMenuUrls. Every failure, and an empty tree, gives an empty list.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();
        Long operatorId = userInfo.getId();
        log.info("getUserNetSchoolMenuUrls,operatorId:{},bizId:{}", operatorId, bizId);
        NetSchoolAppResp netSchoolAppResp = scrmBizService.getNetSchoolAppResp(bizId);
        if (!netSchoolAppResp.getIsCanInvokeNetSchoolInterface()) {
            log.info("bizId:{},netSchoolAppResp:{}暂不支持调用网校的获取用户菜单权限列表接口", bizId, netSchoolAppResp);
            return Collections.emptyList();
        }
        User operator = userMapper.selectByPrimaryKey(operatorId);
        if (operator == null || Objects.isNull(operator.getNetSchoolUserId())) {
            log.info("用户operatorId:{}还未设置网校用户id", operatorId);
            return Collections.emptyList();
        }
        String userIdJsonStr = "{\"userId\":" + operator.getNetSchoolUserId() + "}";
        log.info("userIdJsonStr:{}", userIdJsonStr);
        String scrmToken;
        try {
            scrmToken = AES256Util.encode(userIdJsonStr, secretKey);
            log.info("scrmToken:{}", scrmToken);
        } catch (Exception e) {
            log.error("加密userIdJsonStr:{}生成请求头中的Scrm-Token参数发生异常:", userIdJsonStr, e);
            return Collections.emptyList();
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        headers.set(SCRM_TOKEN, scrmToken);
        HttpEntity<Void> httpEntity = new HttpEntity<>(headers);
        String url = netSchoolAppResp.getNetSchoolDomain() + USER_MENU_URL;
        ResponseEntity<NetSchoolMenuResultDto> forEntity;
        try {
            forEntity = restTemplate.exchange(url, HttpMethod.GET, httpEntity, NetSchoolMenuResultDto.class);
        } catch (Exception e) {
            log.error("调用网校获取用户菜单权限列表接口发生异常:", e);
            return Collections.emptyList();
        }
        NetSchoolMenuResultDto result = forEntity.getBody();
        log.info("获取用户菜单权限列表接口result:{}", result);
        if (result == null || NET_SCHOOL_SUCCESS_CODE != result.getCode() || CollectionUtils.isEmpty(result.getData())) {
            return Collections.emptyList();
        }
        List<String> menuUrls = Lists.newArrayList();
        getMenuUrls(menuUrls, result.getData());
        return menuUrls;
    }

    @Override
    public String getLearningParams(String customerNum, Long bizId) {
        // A null bizId falls back to the current user's merchant. The log line always prints the
        // current user's bizId, even when a different one was passed.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        if (Objects.isNull(bizId)) {
            bizId = userInfo.getBizId();
        }
        log.info("getLearningParams, bizId:{},operatorId:{}, customerNum:{}", userInfo.getBizId(), userInfo.getId(), customerNum);
        if (StringUtils.isBlank(customerNum)) {
            log.info("customerNum is null");
            return null;
        }
        Set<String> mobiles = ccCustomerNumService.getMobilesByCustomerNum(bizId, customerNum);
        String unionId = weworkContactMapper.queryUnionIdByBizIdAndCustomerNum(bizId, customerNum);
        // Null is returned only when both sources are empty. Either mobiles or a unionId alone is
        // enough.
        if (CollectionUtils.isEmpty(mobiles) && StringUtils.isBlank(unionId)) {
            log.info("mobiles and unionId is null");
            return null;
        }
        // Mobiles and unionId are set only when present, so absent ones stay unset in the DTO
        // before it is encrypted.
        NetSchoolLearnDto dto = new NetSchoolLearnDto();
        if (CollectionUtils.isNotEmpty(mobiles)) {
            dto.setMobiles(mobiles);
        }
        if (StringUtils.isNotBlank(unionId)) {
            dto.setUnionId(unionId);
        }
        try {
            // The result is the encrypted JSON of NetSchoolLearnDto under secretKey. If encoding
            // fails, it is logged and null is returned.
            String encodeParam = AES256Util.encode(JacksonUtil.obj2Str(dto), secretKey);
            return encodeParam;
        } catch (Exception e) {
            log.info("加密参数:{}发生异常:", JacksonUtil.obj2Str(dto), e);
        }
        return null;
    }

    /**
     * 网校权限菜单的url 转换成list<String>
     * @param menuUrls
     * @param netSchoolMenuRespDtos
     */
    private void getMenuUrls(List<String> menuUrls, List<NetSchoolMenuRespDto> netSchoolMenuRespDtos) {
        // Walks the tree depth-first and adds each parent before its children. A[B, C[D]] gives
        // [A, B, C, D]. Null URLs are added as they are.
        if (CollectionUtils.isEmpty(netSchoolMenuRespDtos)) {
            return;
        }
        for (NetSchoolMenuRespDto dto : netSchoolMenuRespDtos) {
            menuUrls.add(dto.getMenuUrl());
            if (CollectionUtils.isNotEmpty(dto.getChildren())) {
                getMenuUrls(menuUrls, dto.getChildren());
            }
        }
    }

    /**
     * Reads the cached CurrentUserInfo under LoginUtils.getUserInfoKey(redisKeyPrefix, userId).
     * login only checks it for null.
     */
    private Object getRedisValue(Long userId) {
        String key = LoginUtils.getUserInfoKey(redisKeyPrefix, userId);
        ValueOperations<String, Object> valueOperations = redisTemplate.opsForValue();
        Object object = valueOperations.get(key);
        return object;
    }

    private void cacheCurrentUserInfo(User user) {
        // Builds the session's CurrentUserInfo from the user row, overlaid with wework name and
        // avatar when they are not blank. It picks the current role, narrows menu codes to the
        // merchant's packages, expands managed nodes to their descendants, adds merchant data and
        // stores the result with setRedisValue.
        CurrentUserInfo currentUserInfo = new CurrentUserInfo();
        currentUserInfo.setName(user.getName());
        currentUserInfo.setMobile(user.getMobile());
        currentUserInfo.setAvatar(user.getAvatar());
        // The wework profile is looked up only when the user has a wework user id. Its num is
        // always copied, while name and avatar replace the user row's values only when they are
        // not blank.
        if (StringUtils.isNotBlank(user.getWeworkUserId())) {
            WeworkUser weworkUser = weworkUserMapper.queryWeworkUserInfo(user.getCorpId(), user.getWeworkUserId());
            if (Objects.nonNull(weworkUser)) {
                currentUserInfo.setWeworkUserNum(weworkUser.getNum());
                if (StringUtils.isNotBlank(weworkUser.getName())) {
                    currentUserInfo.setName(weworkUser.getName());
                }
                if (StringUtils.isNotBlank(weworkUser.getAvatar())) {
                    currentUserInfo.setAvatar(weworkUser.getAvatar());
                }
            }
        }
        currentUserInfo.setWeworkUserId(user.getWeworkUserId());
        currentUserInfo.setId(user.getId());
        currentUserInfo.setNum(user.getNum());
        currentUserInfo.setIdentifier(user.getIdentifier());
        currentUserInfo.setUserNodeId(user.getNodeId());
        currentUserInfo.setCorpId(user.getCorpId());
        currentUserInfo.setBizId(user.getBizId());
        currentUserInfo.setEnabled(user.getEnabled());

        // 根据userId获取用户的角色列表
        List<UserRoleRespDto> userRoles = getUserRoles(user.getId(), user.getBizId());
        if (CollectionUtils.isNotEmpty(userRoles)) {
            // Roles with a latestUseTime sort newest first, and those without one go after them.
            // Times 10, null, 20 sort to 20, 10, null, and the first entry becomes the current
            // role.
            userRoles.sort((o1, o2) -> {
                if (Objects.nonNull(o1.getLatestUseTime()) && Objects.nonNull(o2.getLatestUseTime())) {
                    return o2.getLatestUseTime().compareTo(o1.getLatestUseTime());
                }
                return Objects.isNull(o1.getLatestUseTime()) ? 1 : -1;
            });
            UserRoleRespDto userRole = userRoles.get(0);
            currentUserInfo.setCurRole(userRole);
            currentUserInfo.setRoles(userRoles);
            Set<String> menuCodes = roleMenuMapper.queryMenuCodesByRoleIdAndBizId(userRole.getRoleId(), user.getBizId());
            Set<String> bizMenuCodes = getBizMenuCode(user.getBizId());
            if (CollectionUtils.isNotEmpty(menuCodes)) {
                // Menu codes are narrowed to those in the merchant's packages. If getBizMenuCode
                // returns an empty set, the role ends up with no menu codes.
                menuCodes.retainAll(bizMenuCodes);
                currentUserInfo.setMenuCodes(menuCodes);
            }
            Set<Long> manageNodeIds = currentUserInfo.getCurRole().getManageNodeIds();
            Set<Long> nodeIds = Sets.newHashSet();
            Set<Node> nodes = Sets.newHashSet();
            if (CollectionUtils.isNotEmpty(manageNodeIds)) {
                // Each managed node adds itself plus all its descendants from getPosterityIds to
                // nodeIds. Only the managed nodes themselves are fetched as Node objects, and null
                // ids are skipped.
                for (Long nodeId : manageNodeIds) {
                    if (nodeId != null) {
                        nodeIds.add(nodeId);
                        nodeIds.addAll(nodeService.getPosterityIds(Sets.newHashSet(nodeId), user.getBizId()));
                        Node node = nodeService.getNode(nodeId, user.getBizId());
                        if (Objects.nonNull(node)) {
                            nodes.add(node);
                        }
                    }
                }
            }
            // An empty list, never null, is stored when nothing is managed, so readers of nodeIds
            // and nodes need no null check.
            if (CollectionUtils.isNotEmpty(nodeIds)) {
                currentUserInfo.setNodeIds(Lists.newArrayList(nodeIds));
            } else {
                currentUserInfo.setNodeIds(new ArrayList<>());
            }
            if (CollectionUtils.isNotEmpty(nodes)) {
                currentUserInfo.setNodes(Lists.newArrayList(nodes));
            } else {
                currentUserInfo.setNodes(new ArrayList<>());
            }
        }
        BusinessCustomer businessCustomer = businessCustomerMapper.selectByPrimaryKey(currentUserInfo.getBizId());
        Date date = businessCustomer.getExpireDate();
        // The expiry date is cut to the start of its day with DateUtil.getTheDateBegin before
        // caching.
        currentUserInfo.setExpireDate(DateUtil.getTheDateBegin(date));
        currentUserInfo.setBizStatus(businessCustomer.getStatus());
        currentUserInfo.setBizName(businessCustomer.getName());
        currentUserInfo.setOpenNetSchool(businessCustomer.getOpenNetSchool());
        setRedisValue(user.getId(), currentUserInfo);
    }

    /**
     * Builds one UserRoleRespDto per role the user holds, with its managed nodes and last-use
     * time. The result follows roleMap's iteration order, and cacheCurrentUserInfo sorts it
     * afterwards.
     */
    private List<UserRoleRespDto> getUserRoles(Long userId, Long bizId) {
        UserRole userRole = new UserRole();
        userRole.setUserId(userId);
        List<UserRole> userRoles = userRoleMapper.select(userRole);
        // A user with no role rows gets a new empty list, and the role query below never runs.
        if (CollectionUtils.isEmpty(userRoles)) {
            return Lists.newArrayList();
        }
        // 按 roleId 分组的用户角色关系
        Map<Long, List<UserRole>> roleId2UserRolesMap = userRoles.stream().collect(Collectors.groupingBy(UserRole::getRoleId));
        // 获取 userId 的 角色管理的 节点 map
        Map<Long, Set<Long>> roleNodeMap = userRoles.stream().filter(a -> a.getManageNodeId() != null).collect(Collectors.groupingBy(UserRole::getRoleId,
                Collectors.mapping(UserRole::getManageNodeId, Collectors.toSet())));
        // roleId == List
        List<Long> roleIds = userRoles.stream().map(UserRole::getRoleId).collect(Collectors.toList());

        RoleQueryParams queryParam = new RoleQueryParams();
        queryParam.setIds(roleIds);
        queryParam.setBizId(bizId);
        // corpId is taken from the first user-role row, so every row is expected to belong to the
        // same corp.
        queryParam.setCorpId(userRoles.get(0).getCorpId());
        List<Role> roleList = roleMapper.queryList(queryParam);
        // roleId == Role map
        Map<Long, Role> roleMap = roleList.stream().collect(Collectors.toMap(Role::getId, Function.identity()));

        // 定义 List<UserRoleRespDto>
        List<UserRoleRespDto> result = Lists.newArrayList();
        if (!roleMap.isEmpty()) {
            for (Map.Entry<Long, Role> entry : roleMap.entrySet()) {
                Role role = entry.getValue();
                if (role != null) {
                    UserRoleRespDto dto = new UserRoleRespDto();
                    dto.setRoleId(role.getId());
                    dto.setRoleName(role.getName());
                    // A role with no node rows gets a null manageNodeIds, because
                    // MapUtils.getObject returns null for a missing key, and an empty manageNodes
                    // list.
                    Set<Long> manageNodeIds = MapUtils.getObject(roleNodeMap, role.getId());
                    List<Node> manageNodes = new ArrayList<>();
                    if (CollectionUtils.isNotEmpty(manageNodeIds)) {
                        manageNodes.addAll(orgService.getNodeWithoutChildren(bizId, manageNodeIds));
                    }
                    dto.setManageNodes(manageNodes);
                    dto.setManageNodeIds(manageNodeIds);
                    if (MapUtils.isNotEmpty(roleId2UserRolesMap) && roleId2UserRolesMap.containsKey(role.getId())) {
                        // latestUseTime comes from the first row in that role's group. When a role
                        // has several rows, only the first one counts.
                        dto.setLatestUseTime(roleId2UserRolesMap.get(role.getId()).get(0).getLatestUseTime());
                    }
                    result.add(dto);
                }
            }
        }
        return result;
    }

    /**
     * Parses the merchant's comma-separated package ids and asks packageService for their menu
     * codes. "3,8" becomes [3, 8] and "3" becomes [3]. Each part must be plain digits, because a
     * space as in "3, 8" makes Long.parseLong throw.
     */
    private Set<String> getBizMenuCode(Long bizId) {
        BusinessCustomer businessCustomer = businessCustomerMapper.selectByPrimaryKey(bizId);
        String pkgIds = businessCustomer.getPkgIds();
        log.info("getBizMenuCode pkgIds: {}", pkgIds);
        Set<String> menuCodes = new HashSet<>();
        if (StringUtils.isNotBlank(pkgIds)) {
            List<Long> pkgIdList = new ArrayList<>();
            if (pkgIds.contains(",")) {
                // 逗号分隔的多个套餐id
                String[] arr = pkgIds.split(",");
                for (String s : arr) {
                    Long parseLong = Long.parseLong(s);
                    pkgIdList.add(parseLong);
                }
            } else {
                pkgIdList.add(Long.parseLong(pkgIds));
            }
            log.info("treeList pkgIdList: {}", pkgIdList);
            PackageMenuRespDto respDto = packageService.packageMenuInfo(pkgIdList);
            if (respDto != null) {
                // No packages, or a null reply, leaves the new empty set, which empties the role's
                // menu codes in cacheCurrentUserInfo.
                menuCodes = respDto.getMenuCodes();
            }
        }
        return menuCodes;
    }

    /**
     * Stores the user info for 2592000 seconds, which is 2592000 / 86400 = 30 days. A null userId
     * writes nothing.
     */
    private void setRedisValue(Long userId, Object value) {
        if (Objects.isNull(userId)) {
            return;
        }
        String key = LoginUtils.getUserInfoKey(redisKeyPrefix, userId);
        ValueOperations<String, Object> valueOperations = redisTemplate.opsForValue();
        valueOperations.set(key, value, 2592000L, TimeUnit.SECONDS);

        // An external token is created only when the current login context has none. It is Base64
        // of a random UUID, and a hash holding sessionId and userId is stored under
        // getExternalTokenKey with the same 30-day expiry.
        String token = LoginUtils.getExternalToken();
        if (token == null) {
            String uuid = UUID.randomUUID().toString();
            token = Base64.getEncoder().encodeToString(uuid.getBytes(StandardCharsets.UTF_8));
            LoginUtils.setExternalToken(token);
            String redisKey = getExternalTokenKey(token);
            HashOperations<String, String, Object> hash = redisTemplate.opsForHash();
            hash.put(redisKey, "sessionId", LoginUtils.getSessionId());
            hash.put(redisKey, "userId", userId);

            redisTemplate.expire(redisKey, 2592000L, TimeUnit.SECONDS);
        }
    }

    /**
     * Fills externalRedisKey with the prefix and then the token, in that order.
     */
    private String getExternalTokenKey(String externalToken) {
        return String.format(externalRedisKey, redisKeyPrefix, externalToken);
    }

    @Override
    public void updateNetSchoolUserUnionId(Long bizId, String userId, String unionId, NetSchoolSyncLog syncLog) {
        // Pushes a student's unionId to the net school and records the outcome. A blank userId or
        // unionId is a quiet no-op, with no log row.
        log.info("bizId: {}, userId: {}, unionId: {}", bizId, userId, unionId);
        if (StringUtils.isBlank(userId) || StringUtils.isBlank(unionId)) {
            // 参数为空直接走
            return;
        }
        NetSchoolUpdateUnionIdDto unionIdDto = new NetSchoolUpdateUnionIdDto();
        unionIdDto.setUserId(userId);
        unionIdDto.setUnionId(unionId);
        String jsonStr = JacksonUtil.obj2Str(unionIdDto);
        String scrmToken;
        try {
            scrmToken = AES256Util.encode(jsonStr, secretKey);
            log.info("scrmToken:{}", scrmToken);
        } catch (Exception e) {
            log.error("加密userIdJsonStr:{}生成请求头中的Scrm-Token参数发生异常:", jsonStr, e);
            return;
        }
        NetSchoolAppResp netSchoolAppResp = scrmBizService.getNetSchoolAppResp(bizId);
        if (!netSchoolAppResp.getIsCanInvokeNetSchoolInterface()) {
            log.info("netSchoolAppResp:{}暂不支持调用网校接口", netSchoolAppResp);
            return;
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        headers.set(SCRM_TOKEN, scrmToken);
        HttpEntity<NetSchoolUpdateUnionIdDto> httpEntity = new HttpEntity<>(unionIdDto, headers);
        String url = netSchoolAppResp.getNetSchoolDomain() + UPDATE_UNION_ID_URL;
        // A caller that is retrying passes its existing log row. Otherwise a new row with action
        // "updateUnionId" is inserted, only after the encoding and access checks have passed.
        if (syncLog == null) {
            syncLog = insertPullLog(bizId, "updateUnionId", jsonStr);
        }
        ResponseEntity<ApiResult> forEntity;
        try {
            // A transport exception throws before the log row is touched, so a newly inserted row
            // keeps status 0.
            forEntity = restTemplate.exchange(url, HttpMethod.PUT, httpEntity, ApiResult.class);
        } catch (Exception e) {
            log.error("unionIdDto:{}调用网校更新unionid接口发生异常:", unionIdDto, e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "调用网校更新学员unionid接口异常，请稍后重试");
        }
        ApiResult result = forEntity.getBody();
        log.info("result: {}, syncLogId: {}", result, syncLog.getId());
        if (result == null || NET_SCHOOL_SUCCESS_CODE != result.getCode()) {
            Integer errorCode = null;
            String errorMsg;
            if (result == null) {
                errorMsg = "请网校接口报错";
            } else {
                // The code is narrowed to int so it fits the Integer errorCode stored on the log
                // row.
                errorCode = (int) result.getCode();
                errorMsg = result.getMsg();
            }
            // 更新失败数据
            setPullLogFail(syncLog, errorCode, errorMsg);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "调用网校更新学员unionid接口失败，请稍后重试");
        }
        // 更新成功数据
        setPullLogSuccess(syncLog);
    }

    @Override
    public void addNetSchoolOrder(Long bizId, AddNetSchoolOrderReq req, NetSchoolSyncLog syncLog) {
        // Sends an order to the net school with the same sync-log handling as
        // updateNetSchoolUserUnionId.
        log.info("add net school order req: {}", req);
        // The JSON is serialized and encrypted before payGroupKey is added below. The header token
        // and the logged reqBody therefore lack payGroupKey, while the POST body includes it.
        String jsonStr = JacksonUtil.obj2Str(req);
        String scrmToken;
        try {
            scrmToken = AES256Util.encode(jsonStr, secretKey);
            log.info("scrmToken:{}", scrmToken);
        } catch (Exception e) {
            log.error("加密userIdJsonStr:{}生成请求头中的Scrm-Token参数发生异常:", jsonStr, e);
            return;
        }
        NetSchoolAppResp netSchoolAppResp = scrmBizService.getNetSchoolAppResp(bizId);
        if (!netSchoolAppResp.getIsCanInvokeNetSchoolInterface()) {
            log.info("netSchoolAppResp:{}暂不支持调用网校接口", netSchoolAppResp);
            return;
        }

        // 设置业务方的默认支付主体
        try {
            // The merchant's corp id selects the default pay group key. Any failure here is logged
            // and the order is still sent without the key.
            BizSimpleDto bizSimpleDto = scrmBizService.getById(bizId);
            PayConfigBaseReq payConfigBaseReq = new PayConfigBaseReq();
            payConfigBaseReq.setCorpId(bizSimpleDto.getCorpId());
            String defaultPayGroupKey = scrmPayConfigService.getDefaultGroupKey(payConfigBaseReq);
            req.setPayGroupKey(defaultPayGroupKey);
        } catch (Exception e) {
            log.info("获取默认支付主体失败: ", e);
        }

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        headers.set(SCRM_TOKEN, scrmToken);
        HttpEntity<AddNetSchoolOrderReq> httpEntity = new HttpEntity<>(req, headers);
        String url = netSchoolAppResp.getNetSchoolDomain() + ADD_ORDER;
        // A new log row with action "addOrder" is inserted only when the caller did not pass one
        // for a retry.
        if (syncLog == null) {
            syncLog = insertPullLog(bizId, "addOrder", jsonStr);
        }
        ResponseEntity<NetSchoolOrderResp> forEntity;
        try {
            forEntity = restTemplate.exchange(url, HttpMethod.POST, httpEntity, NetSchoolOrderResp.class);
        } catch (Exception e) {
            log.error("addNetSchoolOrder req:{}调用网校接口发生异常:", req, e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "调用网校添加订单接口异常，请稍后重试");
        }
        NetSchoolOrderResp result = forEntity.getBody();
        log.info("result: {}, syncLogId: {}", result, syncLog.getId());
        if (result == null || NET_SCHOOL_SUCCESS_CODE != result.getCode()) {
            Integer errorCode = null;
            String errorMsg;
            if (result == null) {
                errorMsg = "请网校接口报错";
            } else {
                errorCode = result.getCode();
                errorMsg = result.getMsg();
            }
            // 更新失败数据
            setPullLogFail(syncLog, errorCode, errorMsg);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "调用网校添加订单接口失败，请稍后重试");
        }
        // 更新成功数据
        setPullLogSuccess(syncLog);
    }

    @Override
    public void addNetSchoolRefundOrder(Long bizId, AddNetSchoolRefundOrderReq req, NetSchoolSyncLog syncLog) {
        // Same flow as addNetSchoolOrder under action "addRefundOrder", without the pay group
        // lookup. The header encrypts the refund request JSON.
        log.info("add net school refund order req: {}", req);
        String jsonStr = JacksonUtil.obj2Str(req);
        String scrmToken;
        try {
            scrmToken = AES256Util.encode(jsonStr, secretKey);
            log.info("scrmToken:{}", scrmToken);
        } catch (Exception e) {
            log.error("加密userIdJsonStr:{}生成请求头中的Scrm-Token参数发生异常:", jsonStr, e);
            return;
        }

        NetSchoolAppResp netSchoolAppResp = scrmBizService.getNetSchoolAppResp(bizId);
        if (!netSchoolAppResp.getIsCanInvokeNetSchoolInterface()) {
            log.info("netSchoolAppResp:{}暂不支持调用网校接口", netSchoolAppResp);
            return;
        }


        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        headers.set(SCRM_TOKEN, scrmToken);
        HttpEntity<AddNetSchoolRefundOrderReq> httpEntity = new HttpEntity<>(req, headers);
        String url = netSchoolAppResp.getNetSchoolDomain() + ADD_REFUND;
        if (syncLog == null) {
            syncLog = insertPullLog(bizId, "addRefundOrder", jsonStr);
        }
        ResponseEntity<NetSchoolRefundOrderResp> forEntity;
        try {
            forEntity = restTemplate.exchange(url, HttpMethod.POST, httpEntity, NetSchoolRefundOrderResp.class);
        } catch (Exception e) {
            log.error("addNetSchoolRefundOrder req:{}调用网校接口发生异常:", req, e);

            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "调用网校添加订单接口异常，请稍后重试");
        }
        NetSchoolRefundOrderResp result = forEntity.getBody();
        log.info("result: {}, syncLogId: {}", result, syncLog.getId());
        if (result == null || NET_SCHOOL_SUCCESS_CODE != result.getCode()) {
            Integer errorCode = null;
            String errorMsg;
            if (result == null) {
                errorMsg = "请网校接口报错";
            } else {
                errorCode = result.getCode();
                errorMsg = result.getMsg();
            }
            // 更新失败数据
            setPullLogFail(syncLog, errorCode, errorMsg);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "调用网校添加订单接口失败，请稍后重试");
        }
        // 更新成功数据
        setPullLogSuccess(syncLog);
    }

    @Override
    public NetSchoolGoodsCanBuyRespDto goodsIsCanBuy(NetSchoolGoodsCanBuyReqDto req) {
        // Answers whether a SKU may be bought. isCanBuy 1 lets goods that are not net-school goods
        // through with no remote call. isCanBuy 2 with a message covers a merchant without access,
        // encoding or transport failure and a bad reply. A good reply's data is returned
        // unchanged.
        log.info("goodsIsCanBuy,req:{}", req);
        req.validateParams();
        // An unknown SKU throws instead of answering 2, so callers must handle an exception for
        // bad input.
        ShopSku sku = shopSkuMapper.selectByProductId(req.getSkuNo());
        if (sku == null) {
            log.info("根据skuNo:{}未查询到记录", req.getSkuNo());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "请求参数不合法");
        }
        NetSchoolGoodsCanBuyRespDto resp = new NetSchoolGoodsCanBuyRespDto();
        if (GoodsOrderSource.NET_SCHOOL.getSource() != sku.getSource()) {
            log.info("商品skuNo:{}不是网校商品", req.getSkuNo());
            resp.setIsCanBuy(1);
            return resp;
        }
        // Access is checked with the SKU owner's bizId, not a logged-in user's.
        NetSchoolAppResp netSchoolAppResp = scrmBizService.getNetSchoolAppResp(sku.getBizId());
        if (!netSchoolAppResp.getIsCanInvokeNetSchoolInterface()) {
            log.info("bizId:{},netSchoolAppResp:{}暂不支持调用网校的获取用户菜单权限列表接口", sku.getBizId(), netSchoolAppResp);
            resp.setIsCanBuy(2);
            resp.setMessage("未开通网校，暂不支持对网校商品下单");
            return resp;
        }
        // The goods type, origin shop id and school id are all derived from skuNo through
        // NetSchoolGoodsId.
        int goodsType = NetSchoolGoodsId.getGoodsType(req.getSkuNo());
        CanBuyReq canBuyReq = new CanBuyReq();
        canBuyReq.setMobile(req.getMobile());
        canBuyReq.setShopId(String.valueOf(NetSchoolGoodsId.getOriginId(req.getSkuNo())));
        canBuyReq.setSchoolId(String.valueOf(NetSchoolGoodsId.getSchoolId(req.getSkuNo())));
        Integer shopType = NetSchoolGoodsTypeEnum.getShopType(goodsType);
        // A goods type with no shop type mapping is only logged. The request still goes out with
        // shopType unset.
        if (shopType != null) {
            canBuyReq.setShopType(shopType.toString());
        } else {
            log.info("goodsIsCanBuy, goodsType is not support:{}", goodsType);
        }
        String scrmToken;
        try {
            // The token encrypts the CanBuyReq JSON itself, with no user id in it.
            scrmToken = AES256Util.encode(JacksonUtil.obj2Str(canBuyReq), secretKey);
            log.info("scrmToken:{}", scrmToken);
        } catch (Exception e) {
            log.error("加密请求参数:{}生成请求头中的Scrm-Token参数发生异常:", JacksonUtil.obj2Str(canBuyReq), e);
            resp.setIsCanBuy(2);
            return resp;
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        headers.set(SCRM_TOKEN, scrmToken);
        HttpEntity<CanBuyReq> httpEntity = new HttpEntity<>(canBuyReq, headers);
        String url = netSchoolAppResp.getNetSchoolDomain() + GOODS_IS_CAN_BUY_URL;
        ResponseEntity<NetSchoolGoodsCanBuyResultDto> forEntity;
        try {
            forEntity = restTemplate.exchange(url, HttpMethod.POST, httpEntity, NetSchoolGoodsCanBuyResultDto.class);
        } catch (Exception e) {
            log.error("调用网校获取商品是否能购买接口发生异常:", e);
            resp.setIsCanBuy(2);
            resp.setMessage("调用网校接口失败，请稍后重试");
            return resp;
        }
        NetSchoolGoodsCanBuyResultDto result = forEntity.getBody();
        log.info("调用网校获取商品是否能购买result:{}", result);
        // Success needs code 200 and non-null data. Otherwise the net school's msg is used when it
        // is not blank, else a generic retry message.
        if (result != null && NET_SCHOOL_SUCCESS_CODE == result.getCode() && !Objects.isNull(result.getData())) {
            return result.getData();
        }
        resp.setIsCanBuy(2);
        if (result != null && !StringUtils.isBlank(result.getMsg())) {
            resp.setMessage(result.getMsg());
        } else {
            resp.setMessage("调用网校接口失败，请稍后重试");
        }
        return resp;
    }

    @Override
    public SchoolListRespDto schoolSimpleInfo(Long bizId, Set<Long> schoolIds) {
        // Returns null for empty ids, a missing or non-positive bizId and every failure path. It
        // never throws for a bad reply.
        log.info("schoolSimpleInfo,bizId:{},schoolIds:{}", bizId, schoolIds);
        if (CollectionUtils.isEmpty(schoolIds) || bizId == null || bizId <= 0) {
            return null;
        }
        NetSchoolAppResp netSchoolAppResp = scrmBizService.getNetSchoolAppResp(bizId);
        if (!netSchoolAppResp.getIsCanInvokeNetSchoolInterface()) {
            log.info("netSchoolAppResp:{}暂未与网校打通", netSchoolAppResp);
            return null;
        }
        String userIdJsonStr = "{\"userId\":" + DEFAULT_OPERATOR_ID + "}";
        String scrmToken;
        try {
            scrmToken = AES256Util.encode(userIdJsonStr, secretKey);
        } catch (Exception e) {
            log.error("加密userIdJsonStr:{}生成请求头中的Scrm-Token参数发生异常:", userIdJsonStr, e);
            return null;
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        headers.set(SCRM_TOKEN, scrmToken);

        HttpEntity<Void> httpEntity = new HttpEntity<>(headers);
        String url = netSchoolAppResp.getNetSchoolDomain() + SCHOOL_DETAIL_URL;
        // All ids go into the single id slot, joined by commas through BaseUtils.listToStr.
        url = MessageFormat.format(url, BaseUtils.listToStr(schoolIds, ","));
        ResponseEntity<SchoolInfoRespDto> forEntity;
        try {
            forEntity = restTemplate.exchange(url, HttpMethod.GET, httpEntity, SchoolInfoRespDto.class);
        } catch (Exception e) {
            log.error("获取网校校区详情发生异常:", e);
            return null;
        }

        SchoolInfoRespDto result = forEntity.getBody();
        log.info("获取网校校区详情result:{}", result);
        if (result == null || NET_SCHOOL_SUCCESS_CODE != result.getCode()) {
            return null;
        }
        return result.getData();
    }

    @Override
    public List<CourseResponse.CourseData.Course> getNetSchoolCourseList(NetSchoolCourseListReqDto req) {
        // Returns null when the merchant cannot call the net school, and an empty list on
        // transport failure or a non-200 code. As a side effect it writes the total count into
        // req's page DTO.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("getNetSchoolCourseList,req:{},operatorId:{}", req, userInfo.getId());
        NetSchoolAppResp netSchoolAppResp = scrmBizService.getNetSchoolAppResp(userInfo.getBizId());
        if (!netSchoolAppResp.getIsCanInvokeNetSchoolInterface()) {
            log.info("netSchoolAppResp:{}暂未与网校打通", netSchoolAppResp);
            return null;
        }
        String userIdJsonStr = "{\"userId\":" + DEFAULT_OPERATOR_ID + "}";
        String scrmToken;
        try {
            scrmToken = AES256Util.encode(userIdJsonStr, secretKey);
        } catch (Exception e) {
            log.error("加密userIdJsonStr:{}生成请求头中的Scrm-Token参数发生异常:", userIdJsonStr, e);
            return null;
        }
        // convertParams runs before the URL is built from req's getters.
        req.convertParams();
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        headers.set(SCRM_TOKEN, scrmToken);

        HttpEntity<Void> httpEntity = new HttpEntity<>(headers);
        String url = netSchoolAppResp.getNetSchoolDomain() + COURSE_LIST_URL;
        url = MessageFormat.format(url, req.getTitle(), req.getUpdateStartTimeStr(),
                req.getUpdateEndTimeStr(), req.getPage(), req.getLimit());
        ResponseEntity<CourseResponse> forEntity;
        try {
            forEntity = restTemplate.exchange(url, HttpMethod.GET, httpEntity, CourseResponse.class);
        } catch (Exception e) {
            log.error("获取网校课程列表发生异常:", e);
            return Collections.emptyList();
        }
        CourseResponse result = forEntity.getBody();
        log.info("获取网校课程详情,url:{}, result:{}", url, result);
        if (result == null || NET_SCHOOL_SUCCESS_CODE != result.getCode()) {
            return Collections.emptyList();
        }
        // The remote total is copied into the caller's page object so the list can be paged.
        req.getPageDto().setCount(result.getData().getTotal());
        if (CollectionUtils.isNotEmpty(result.getData().getList())) {
            for (CourseResponse.CourseData.Course courseData : result.getData().getList()) {
                // Prices are scaled by 100 in place, so 12 becomes 1200. underlinedPrice is scaled
                // only when present.
                courseData.setPrice(courseData.getPrice() * 100);
                if (Objects.nonNull(courseData.getUnderlinedPrice())) {
                    courseData.setUnderlinedPrice(courseData.getUnderlinedPrice() * 100);
                }
            }
        }
        return result.getData().getList();
    }

    /**
     * New rows start at status 0 with failCount 0 and -1 as creator and updater. The caller keeps
     * this object, and later updates use its primary key.
     */
    private NetSchoolSyncLog insertPullLog(Long bizId, String action, String reqBody) {
        Date curTime = new Date();
        NetSchoolSyncLog syncLog = new NetSchoolSyncLog();
        syncLog.setBizId(bizId);
        syncLog.setAction(action);
        syncLog.setReqBody(reqBody);
        syncLog.setSyncTime(curTime);
        syncLog.setStatus(0);
        syncLog.setCreateTime(curTime);
        syncLog.setUpdateTime(curTime);
        syncLog.setFailCount(0);
        syncLog.setCreateBy(-1L);
        syncLog.setUpdateBy(-1L);
        netSchoolPullLogMapper.insertSelective(syncLog);
        return syncLog;
    }

    private void setPullLogFail(NetSchoolSyncLog syncLog, Integer errorCode, String errorMsg) {
        syncLog.setStatus(2);
        syncLog.setErrorCode(errorCode);
        syncLog.setErrorMsg(errorMsg);
        syncLog.setUpdateTime(new Date());
        // failCount grows by one on each failure of the same row, so a retried row at 2 moves to
        // 3.
        syncLog.setFailCount(syncLog.getFailCount() + 1);
        netSchoolPullLogMapper.updateByPrimaryKeySelective(syncLog);
    }

    private void setPullLogSuccess(NetSchoolSyncLog syncLog) {
        syncLog.setUpdateTime(new Date());
        // Success resets failCount to 0 and sets status 1.
        syncLog.setFailCount(0);
        syncLog.setStatus(1);
        netSchoolPullLogMapper.updateByPrimaryKeySelective(syncLog);
    }

    @Override
    public void syncPayConfig(PayConfigAddReq req) {
        // Pushes a pay channel's settings to the net school. Corp, business name and operator come
        // from the current user, and validate runs before any mapping.
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        req.setCorpId(currentUser.getCorpId());
        req.setBusinessName(currentUser.getBizName());
        req.setOperatorId(currentUser.getId());
        Long operatorId = currentUser.getId();
        req.validate();
        Integer payType = null;
        String mpAppId = null;
        String mchId = req.getMchId();
        String appId = req.getAppId();
        // Maps each channel type to the net school's numeric pay_type. Any other channel type
        // returns quietly without sending anything.
        switch (PayChannelType.get(req.getPayChannelType())) {
            case WEIXIN_NATIVE:
                payType = 4;
                break;
            case WEIXIN_APP:
                payType = 3;
                break;
            case WEIXIN_H5:
                payType = 6;
                break;
            // Only this channel also sends the app id as mp_app_id. For every other channel
            // mp_app_id stays null.
            case WEIXIN_JSAPI:
                payType = 5;
                appId = req.getAppId();
                mpAppId = req.getAppId();
                break;
            case ALIPAY_APP:
                payType = 1;
                break;
            case ALIPAY_PRE_CREATE:
                payType = 2;
                break;
            case ALIPAY_WAP:
                payType = 7;
                break;
            default:
                return;
        }
        String privateKey;
        String certFile;
        String publicKeyFile;
        String rsaFile;
        // The service code of the channel type decides which key and which three files are sent.
        // Any other code returns quietly.
        switch (PayChannelCode.get(PayChannelType.get(req.getPayChannelType()).getServiceCode())) {
            case PAY_CHANNEL_CODE_ALIPAY:
                privateKey = req.getAlipayAppPrivateKey();
                // Each file is chosen from payCerts by its name, and appCertPublicKey must match
                // appCertPublicKey_<digits>.crt. Every required file must be present, or
                // findFirst().get() throws NoSuchElementException.
                certFile = req.getPayCerts().stream().filter(a -> StringUtils.equals(a.getCertName(), "alipayRootCert.crt")).map(a -> a.getCertBase64()).findFirst().get();
                publicKeyFile = req.getPayCerts().stream().filter(a -> a.getCertName().matches("appCertPublicKey_\\d+\\.crt")).map(a -> a.getCertBase64()).findFirst().get();
                rsaFile = req.getPayCerts().stream().filter(a -> StringUtils.equals(a.getCertName(), "alipayCertPublicKey_RSA2.crt")).map(a -> a.getCertBase64()).findFirst().get();
                break;
            case PAY_CHANNEL_CODE_WEIXIN:
                privateKey = req.getSecret();
                // The WEIXIN branch uses the secret as private_key and picks the three certificate
                // files from payCerts by their exact names.
                certFile = req.getPayCerts().stream().filter(a -> StringUtils.equals(a.getCertName(), "apiclient_cert.p12")).map(a -> a.getCertBase64()).findFirst().get();
                publicKeyFile = req.getPayCerts().stream().filter(a -> StringUtils.equals(a.getCertName(), "apiclient_cert.pem")).map(a -> a.getCertBase64()).findFirst().get();
                rsaFile = req.getPayCerts().stream().filter(a -> StringUtils.equals(a.getCertName(), "apiclient_key.pem")).map(a -> a.getCertBase64()).findFirst().get();
                break;
            default:
                return;
        }

        // These eight keys make up the plaintext that is encrypted into the single "params" value.
        JSONObject map = new JSONObject();
        map.put("pay_type", payType);
        map.put("mch_id", mchId);
        map.put("app_id", appId);
        map.put("mp_app_id", mpAppId);
        map.put("private_key", privateKey);
        map.put("cert_file", certFile);
        map.put("public_key_file", publicKeyFile);
        map.put("rsa_file", rsaFile);
        String paramJson = map.toJSONString();
        log.info("syncPayConfig payType={}", payType);
        String params = null;

        try {
            params = AES256Util.encode(paramJson, secretKey);
        } catch (Exception e) {
            log.error("加密参数发生异常,params={}", params, e);
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("params", params);
        String json = jsonObject.toJSONString();
        log.info("syncPayConfig json:{}", json);

        User user = userMapper.selectByPrimaryKey(operatorId);
        // The operator's net-school id signs the request, and an operator who was never synced
        // makes this a quiet no-op.
        if (Objects.isNull(user.getNetSchoolUserId())) {
            log.info("operatorId:{}为设置对应的网校用户id", operatorId);
            return;
        }
        String userIdJsonStr = "{\"userId\":" + user.getNetSchoolUserId() + "}";
        log.info("userIdJsonStr:{}", userIdJsonStr);
        String scrmToken;
        try {
            scrmToken = AES256Util.encode(userIdJsonStr, secretKey);
            log.info("scrmToken:{}", scrmToken);
        } catch (Exception e) {
            log.error("加密userIdJsonStr:{}生成请求头中的Scrm-Token参数发生异常:", userIdJsonStr, e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "生成加密Scrm-Token失败");
        }

        NetSchoolAppResp netSchoolAppResp = scrmBizService.getNetSchoolAppResp(currentUser.getBizId());
        if (!netSchoolAppResp.getIsCanInvokeNetSchoolInterface()) {
            log.info("netSchoolAppResp:{}暂不支持调用网校的接口", netSchoolAppResp);
            return;
        }

        HttpHeaders headers = new HttpHeaders();
        // This call sends form-encoded data with one "params" field instead of JSON.
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        headers.set(SCRM_TOKEN, scrmToken);

        MultiValueMap<String, String> paramMap = new LinkedMultiValueMap<>();
        paramMap.add("params", params);
        HttpEntity<MultiValueMap<String, String>> httpEntity = new HttpEntity<>(paramMap, headers);

        String url = netSchoolAppResp.getNetSchoolDomain() + PAY_ACCOUNT_URL;
        log.info("syncPayConfig,url:{}", url);
        ResponseEntity<Object> forEntity;
        try {
            forEntity = restTemplate.exchange(url, HttpMethod.POST, httpEntity, Object.class);
        } catch (Exception e) {
            log.error("调用同步支付配置接口发生异常:", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "调用同步支付配置接口发生异常，请稍后重试");
        }
        // Only the HTTP status is checked, not a body code, and both outcomes are just logged
        // without throwing.
        if (forEntity.getStatusCode().is2xxSuccessful()) {
            log.info("syncPayConfig success,result={}", forEntity.getBody());
        } else {
            log.info("syncPayConfig fail, result={}", forEntity.getBody());
        }
    }

    @Override
    public List<SignTypeInfo> getSignTypeList(NetSchoolSignTypeListReqDto req) {
        // Signs with DEFAULT_OPERATOR_ID and turns every failure, and an empty reply, into an
        // empty list.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("getSignTypeList,req:{},operatorId:{}", req, userInfo.getId());
        NetSchoolAppResp netSchoolAppResp = scrmBizService.getNetSchoolAppResp(userInfo.getBizId());
        if (!netSchoolAppResp.getIsCanInvokeNetSchoolInterface()) {
            log.info("getSignTypeList:{}暂未与网校打通", netSchoolAppResp);
            return Collections.emptyList();
        }
        String userIdJsonStr = "{\"userId\":" + DEFAULT_OPERATOR_ID + "}";
        String scrmToken;
        try {
            scrmToken = AES256Util.encode(userIdJsonStr, secretKey);
        } catch (Exception e) {
            log.error("getSignTypeList, 加密userIdJsonStr:{}生成请求头中的Scrm-Token参数发生异常:", userIdJsonStr, e);
            return Collections.emptyList();
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        headers.set(SCRM_TOKEN, scrmToken);

        HttpEntity<Void> httpEntity = new HttpEntity<>(headers);
        String url = netSchoolAppResp.getNetSchoolDomain() + SCHOOL_SIGN_TYPE_URL;
        ResponseEntity<SchoolSignTypeListRespDto> forEntity;
        try {
            forEntity = restTemplate.exchange(url, HttpMethod.GET, httpEntity, SchoolSignTypeListRespDto.class);
        } catch (Exception e) {
            log.error("getSignTypeList error:", e);
            return Collections.emptyList();
        }

        SchoolSignTypeListRespDto result = forEntity.getBody();
        log.info("getSignTypeList, url:{}, result:{}", url, result);
        if (result != null && NET_SCHOOL_SUCCESS_CODE == result.getCode()) {
            if (CollectionUtils.isEmpty(result.getData())) {
                return Collections.emptyList();
            }
            return result.getData();
        }
        return Collections.emptyList();
    }

    @Override
    public List<SchoolRegionDto> getRegionList() {
        // No Scrm-Token header is sent. It returns null when the merchant cannot call the net
        // school or on transport failure, and throws on a non-200 code.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long userId = userInfo.getId();
        Long bizId = userInfo.getBizId();

        log.info("getSchoolList, operatorId:{}", userId);
        NetSchoolAppResp netSchoolAppResp = scrmBizService.getNetSchoolAppResp(bizId);

        if (!netSchoolAppResp.getIsCanInvokeNetSchoolInterface()) {
            return null;
        }

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);

        HttpEntity<Void> httpEntity = new HttpEntity<>(headers);
        String url = netSchoolAppResp.getNetSchoolDomain() + REGION_LIST_URL;

        ResponseEntity<SchoolRegionInfoRespDto> forEntity;
        try {
            forEntity = restTemplate.exchange(url, HttpMethod.GET, httpEntity, SchoolRegionInfoRespDto.class);
        } catch (Exception e) {
            log.error("获取网校区域信息发生异常:", e);
            return null;
        }

        SchoolRegionInfoRespDto result = forEntity.getBody();
        log.info("获取网校区域result:{}", result);
        if (result == null || NET_SCHOOL_SUCCESS_CODE != result.getCode()) {
            String tipMsg = result == null ? "获取网校区域信息失败，请稍后重试" : result.getMsg();
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, tipMsg);
        }
        return result.getData();
    }

    @Override
    public List<SchoolRegionDto> getSchoolRegionBySchoolIds(List<Long> schoolIds, Long bizId) {
        // Empty ids return an empty list, but a merchant without access returns null, so callers
        // must handle both.
        log.info("getSchoolRegionBySchoolIds,schoolIds:{}", schoolIds);
        if (CollectionUtils.isEmpty(schoolIds)) {
            return Collections.emptyList();
        }
        NetSchoolAppResp netSchoolAppResp = scrmBizService.getNetSchoolAppResp(bizId);

        if (!netSchoolAppResp.getIsCanInvokeNetSchoolInterface()) {
            return null;
        }

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);

        HttpEntity<Void> httpEntity = new HttpEntity<>(headers);
        String url = netSchoolAppResp.getNetSchoolDomain() + SCHOOL_REGION_URL;
        // The ids are joined with commas into school_id, for example [3, 5] becomes 3,5.
        url = MessageFormat.format(url, StringUtils.join(schoolIds, ","));

        ResponseEntity<SchoolRegionInfoRespDto> forEntity;
        try {
            forEntity = restTemplate.exchange(url, HttpMethod.GET, httpEntity, SchoolRegionInfoRespDto.class);
        } catch (Exception e) {
            log.error("获取网校区域信息发生异常:", e);
            return null;
        }

        SchoolRegionInfoRespDto result = forEntity.getBody();
        log.info("获取校区对应的区域result:{}", result);
        if (result == null || NET_SCHOOL_SUCCESS_CODE != result.getCode()) {
            String tipMsg = result == null ? "获取校区对应的区域信息失败，请稍后重试" : result.getMsg();
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, tipMsg);
        }
        return result.getData();
    }

    /**
     * 解绑机构关系
     *
     * @param bizId
     * @param mobile
     */
    @Override
    public void unbindUserBiz(Long bizId, String mobile) {
        log.info("unbindUserBiz,bizId:{},mobile:{}", bizId, mobile);
        if (Objects.isNull(bizId) || StringUtils.isBlank(mobile)) {
            return;
        }
        // The same bizId-and-mobile object is both the encrypted token payload and the POST body.
        UnbindUserBizReqDto req = new UnbindUserBizReqDto(bizId, mobile);
        String jsonStr = JacksonUtil.obj2Str(req);
        String scrmToken;
        try {
            scrmToken = AES256Util.encode(jsonStr, secretKey);
            log.info("scrmToken:{}", scrmToken);
        } catch (Exception e) {
            log.error("加密userIdJsonStr:{}生成请求头中的Scrm-Token参数发生异常:", jsonStr, e);
            return;
        }

        NetSchoolAppResp netSchoolAppResp = scrmBizService.getNetSchoolAppResp(bizId);
        if (!netSchoolAppResp.getIsCanInvokeNetSchoolInterface()) {
            log.info("netSchoolAppResp:{}暂不支持调用网校接口", netSchoolAppResp);
            return;
        }

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        headers.set(SCRM_TOKEN, scrmToken);
        HttpEntity<UnbindUserBizReqDto> httpEntity = new HttpEntity<>(req, headers);
        String url = netSchoolAppResp.getNetSchoolDomain() + USER_UNBIND_URL;
        try {
            // The reply body is read as Void and no code is checked. Only an exception from the
            // call counts as failure.
            ResponseEntity<Void> forEntity = restTemplate.exchange(url, HttpMethod.POST, httpEntity, Void.class);
            log.info("unbindUserBiz 调用网校接口返回:{}", forEntity.getBody());
        } catch (Exception e) {
            log.error("unbindUserBiz req:{}调用网校接口发生异常:", req, e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "调用网校解绑管理员和商户关系接口异常，请稍后重试");
        }
    }

    @Override
    public List<ExamTypeDto> getExamTypeList(ExamTypeReq req) {
        // A request without bizId or examType returns an empty list at once. The token encrypts
        // the whole request JSON, which is also the POST body.
        log.info("getExamTypeList,req:{}", req);
        if (Objects.isNull(req.getBizId()) || Objects.isNull(req.getExamType())) {
            return Collections.emptyList();
        }
        String jsonStr = JacksonUtil.obj2Str(req);
        String scrmToken;
        try {
            scrmToken = AES256Util.encode(jsonStr, secretKey);
            log.info("scrmToken:{}", scrmToken);
        } catch (Exception e) {
            log.error("加密userIdJsonStr:{}生成请求头中的Scrm-Token参数发生异常:", jsonStr, e);
            return Collections.emptyList();
        }
        NetSchoolAppResp netSchoolAppResp = scrmBizService.getNetSchoolAppResp(req.getBizId());
        if (!netSchoolAppResp.getIsCanInvokeNetSchoolInterface()) {
            log.info("netSchoolAppResp:{}暂不支持调用网校接口", netSchoolAppResp);
            return Collections.emptyList();
        }

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        headers.set(SCRM_TOKEN, scrmToken);
        HttpEntity<ExamTypeReq> httpEntity = new HttpEntity<>(req, headers);
        String url = netSchoolAppResp.getNetSchoolDomain() + SCHOOL_EXAM_TYPE_URL;
        ResponseEntity<ExamTypeResp> forEntity;
        try {
            forEntity = restTemplate.exchange(url, HttpMethod.POST, httpEntity, ExamTypeResp.class);
            log.info("getExamTypeList 调用网校接口返回:{}", forEntity.getBody());
        } catch (Exception e) {
            log.error("getExamTypeList req:{}调用网校接口发生异常:", req, e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "调用网校解绑管理员和商户关系接口异常，请稍后重试");
        }
        // A reply with a non-200 code throws with the net school's message, and a missing body
        // throws with a generic one.
        if (forEntity.getBody() == null || NET_SCHOOL_SUCCESS_CODE != forEntity.getBody().getCode()) {
            String tipMsg = forEntity.getBody() == null ? "获取考试类型信息失败，请稍后重试" : forEntity.getBody().getMsg();
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, tipMsg);
        }
        return forEntity.getBody().getData();
    }

    @Override
    public List<ExamTypeDto> getExamTypeByIds(Long bizId, List<Long> ids) {
        // bizId only selects the merchant's settings and is not put into req. The request carries
        // only the comma-joined ids, so [4, 9] becomes "4,9".
        log.info("getExamTypeByIds,bizId:{},ids:{}", bizId, ids);
        if (Objects.isNull(bizId) || CollectionUtils.isEmpty(ids)) {
            return Collections.emptyList();
        }
        ExamTypeReq req = new ExamTypeReq();
        req.setIds(StringUtils.join(ids, ","));
        String jsonStr = JacksonUtil.obj2Str(req);
        String scrmToken;
        try {
            scrmToken = AES256Util.encode(jsonStr, secretKey);
            log.info("scrmToken:{}", scrmToken);
        } catch (Exception e) {
            log.error("加密userIdJsonStr:{}生成请求头中的Scrm-Token参数发生异常:", jsonStr, e);
            return Collections.emptyList();
        }
        NetSchoolAppResp netSchoolAppResp = scrmBizService.getNetSchoolAppResp(bizId);
        if (!netSchoolAppResp.getIsCanInvokeNetSchoolInterface()) {
            log.info("netSchoolAppResp:{}暂不支持调用网校接口", netSchoolAppResp);
            return Collections.emptyList();
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        headers.set(SCRM_TOKEN, scrmToken);
        HttpEntity<ExamTypeReq> httpEntity = new HttpEntity<>(req, headers);
        String url = netSchoolAppResp.getNetSchoolDomain() + SCHOOL_EXAM_TYPE_LIST_URL;
        ResponseEntity<ExamTypeResp> forEntity;
        try {
            forEntity = restTemplate.exchange(url, HttpMethod.POST, httpEntity, ExamTypeResp.class);
            log.info("getExamTypeByIds 调用网校接口返回:{}", forEntity.getBody());
        } catch (Exception e) {
            log.error("getExamTypeByIds req:{}调用网校接口发生异常:", req, e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "调用网校解绑管理员和商户关系接口异常，请稍后重试");
        }
        if (forEntity.getBody() == null || NET_SCHOOL_SUCCESS_CODE != forEntity.getBody().getCode()) {
            String tipMsg = forEntity.getBody() == null ? "获取考试类型信息失败，请稍后重试" : forEntity.getBody().getMsg();
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, tipMsg);
        }
        return forEntity.getBody().getData();
    }
}
