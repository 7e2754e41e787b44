/*
 * Handles a two-step login by mobile number and builds the logged-in user's profile that is cached
 * in Redis. Before sendSmsVerifyCode or login accept a request, getCoordinates must have stored a
 * random coordinate challenge, and the client must echo it back. login checks the SMS code and
 * lists the user's businesses, and selectBiz then checks corp authorization, user sync state and
 * account limits before recording the login account id. getCurrentUserInfo assembles roles, menu
 * codes and managed org nodes into a CurrentUserInfo, and setRedisValue caches it and mints an
 * external token. getUserCombinationInfo and changeRole read and rewrite that cached object.
 */
package com.syrizo.scrm.permission.service.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.syrizo.common.dto.resp.Node;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.utils.RestfulResult;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.dto.FrontUserInfo;
import com.syrizo.scrm.common.dto.UserRoleRespDto;
import com.syrizo.scrm.common.enums.BizType;
import com.syrizo.scrm.common.enums.LoginErrorType;
import com.syrizo.scrm.common.enums.WeworkUserSyncStatus;
import com.syrizo.scrm.common.service.NodeService;
import com.syrizo.scrm.common.service.OrgService;
import com.syrizo.scrm.common.service.ScrmBizService;
import com.syrizo.scrm.common.service.dto.resp.NetSchoolAppResp;
import com.syrizo.scrm.common.utils.BaijiacloudServiceUtil;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.MobileUtils;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.permission.dto.RoleQueryParams;
import com.syrizo.scrm.dal.permission.entity.Role;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.entity.UserRole;
import com.syrizo.scrm.dal.permission.mapper.RoleMapper;
import com.syrizo.scrm.dal.permission.mapper.RoleMenuMapper;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.permission.mapper.UserRoleMapper;
import com.syrizo.scrm.dal.system.mapper.VersionMenuMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkCorp;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkCorpMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.permission.dto.SidebarUserInfoDto;
import com.syrizo.scrm.permission.dto.request.DlReqDto;
import com.syrizo.scrm.permission.dto.request.MobileReq;
import com.syrizo.scrm.permission.dto.request.SmsReqDto;
import com.syrizo.scrm.permission.dto.response.CoordinateRespDto;
import com.syrizo.scrm.permission.dto.response.LoginRespDto;
import com.syrizo.scrm.permission.dto.response.UserBizInfo;
import com.syrizo.scrm.permission.dto.response.VerifyCodeRespDto;
import com.syrizo.scrm.permission.service.LoginCommonService;
import com.syrizo.scrm.permission.service.LoginService;
import com.syrizo.scrm.permission.service.QyapiLoginService;
import com.syrizo.scrm.system.dto.response.GetNetSchoolTokenResp;
import com.syrizo.scrm.system.dto.response.PackageMenuRespDto;
import com.syrizo.scrm.system.service.PackageService;
import com.syrizo.scrm.system.service.ScrmNetSchoolService;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.stereotype.Service;

/**
 * Spring singleton service; apart from injected collaborators and configuration its only field is
 * the shared SecureRandom, and per-login state is kept in Redis and in whatever LoginUtils holds
 * for the current session.
 */
@Service
public class LoginServiceImpl implements LoginService {

    private static final Logger log = LoggerFactory.getLogger(LoginServiceImpl.class);

    @Resource
    private RedisTemplate<String, Object> redisTemplate;

    @Autowired
    private UserRoleMapper userRoleMapper;

    @Autowired
    private RoleMapper roleMapper;

    @Autowired
    private RoleMenuMapper roleMenuMapper;

    @Autowired
    private OrgService orgService;

    @Autowired
    private UserMapper userMapper;

    @Autowired
    private BusinessCustomerMapper businessCustomerMapper;

    @Autowired
    private NodeService nodeService;

    @Autowired
    private VersionMenuMapper versionMenuMapper;

    @Autowired
    private WeworkUserMapper weworkUserMapper;

    @Autowired
    private LoginCommonService loginCommonService;

    /**
     * Prepended directly to key names such as "verifyCode:" with no separator added in this class,
     * so any separator must be part of the configured value.
     */
    @Value("${spring.redis.key.prefix}")
    private String redisKeyPrefix;

    /**
     * Format string with two %s slots that getExternalTokenKey fills with redisKeyPrefix and then
     * the token; with the default the key reads prefix:external:token:token.
     */
    @Value("${spring.redis.externalRedisKey:%s:external:token:%s}")
    private String externalRedisKey;

    /**
     * Maps 0 to 9 onto themselves; getVerifyCode indexes it with random.nextInt(10), so every
     * index is in range.
     */
    private static final int digit[] = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};

    /**
     * Threshold compared with the per-mobile error counter in sendSmsVerifyCode; once the counter
     * reaches it, no more codes are sent until the counter key expires or
     * clearVerifyCodeErrorTimes deletes it.
     */
    @Value("${sms.verifyCodeErrorTimes}")
    private int verifyCodeErrorTimes;

    /**
     * Hours: the TTL given to the error counter when login creates it, and the figure quoted in
     * the lockout message.
     */
    @Value("${mobileLogin.lockTime}")
    private int mobileAccountLockTime;

    /**
     * Default written into a business's numCount by selectBiz when the stored value is null or
     * negative.
     */
    @Value("${scrm.biz.numCount}")
    private Integer numCount;

    /**
     * apiBaseUrl, partnerId and partnerKey are handed to the signed post in sendBjySms; signName
     * goes into the request body.
     */
    @Value("${bjy.sms.apiBaseUrl}")
    private String apiBaseUrl;

    @Value("${bjy.sms.partnerId}")
    private String partnerId;

    @Value("${bjy.sms.partnerKey}")
    private String partnerKey;

    @Value("${bjy.sms.signName}")
    private String signName;

    @Autowired
    private PackageService packageService;

    @Autowired
    private QyapiLoginService qyapiLoginService;

    @Autowired
    private WeworkCorpMapper weworkCorpMapper;

    @Autowired
    private ScrmBizService scrmBizService;

    @Autowired
    private ScrmNetSchoolService scrmNetSchoolService;

    /**
     * Protocol and manager domain joined together; setFailLoginRespDtoByLoginErrorType appends
     * failedPage and query parameters to it to build redirect URLs.
     */
    @Value("${scrm.domain.protocol}${scrm.domain.scrm-manager}")
    private String root;

    @Value("${suite.login.failed}")
    private String failedPage;

    /**
     * One SecureRandom serves both the coordinate challenge and the verification codes;
     * SecureRandom is thread-safe, so concurrent requests can share it.
     */
    private final Random random = new SecureRandom();

    /**
     * Rebuilds the session user from the database and returns null when nobody is logged in or the
     * user row is missing. It copies profile fields and lets a linked WeworkUser override name and
     * avatar. It takes the most recently used role as current, limits that role's menu codes to
     * those in the business's packages, and collects managed nodes with all their descendants. The
     * result is written back through setRedisValue.
     */
    @Override
    public CurrentUserInfo getCurrentUserInfo() {
        Long userId = LoginUtils.getLoginAccountId();
        if (Objects.isNull(userId)) {
            return null;
        }
        User user = userMapper.selectByPrimaryKey(userId);
        if (Objects.isNull(user)) {
            log.info("根据用户id：{}未获取到用户", userId);
            return null;
        }
        CurrentUserInfo currentUserInfo = new CurrentUserInfo();
        currentUserInfo.setName(user.getName());
        currentUserInfo.setMobile(user.getMobile());
        currentUserInfo.setAvatar(user.getAvatar());
        // 查询对应的企业微信用户
        if (StringUtils.isNotBlank(user.getWeworkUserId())) {
            // Looked up by corp id and wework user id; the number is always copied, but name and
            // avatar replace the user's own values only when non-blank, so an empty WeworkUser
            // field never blanks the profile.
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
        // Copied from the user row whether or not a WeworkUser row was found.
        currentUserInfo.setWeworkUserId(user.getWeworkUserId());
        currentUserInfo.setId(user.getId());
        currentUserInfo.setNum(user.getNum());
        currentUserInfo.setIdentifier(user.getIdentifier());
        currentUserInfo.setUserNodeId(user.getNodeId());
        currentUserInfo.setCorpId(user.getCorpId());
        currentUserInfo.setBizId(user.getBizId());
        currentUserInfo.setEnabled(user.getEnabled());
        List<UserRoleRespDto> userRoles = getUserRoles(user.getId(), user.getBizId());
        if (CollectionUtils.isNotEmpty(userRoles)) {
            // Orders roles by latestUseTime, newest first, with null times after non-null ones, so
            // element 0 is the role used most recently; e.g. times {null, 10:00, 12:00} sort to
            // {12:00, 10:00, null}.
            userRoles.sort((o1, o2) -> {
                if (Objects.nonNull(o1.getLatestUseTime()) && Objects.nonNull(o2.getLatestUseTime())) {
                    return o2.getLatestUseTime().compareTo(o1.getLatestUseTime());
                }
                return Objects.isNull(o1.getLatestUseTime()) ? 1 : -1;
            });
            // The newest role becomes curRole; changeRole can later switch to any other entry of
            // this same roles list.
            UserRoleRespDto userRole = userRoles.get(0);
            currentUserInfo.setCurRole(userRole);
            currentUserInfo.setRoles(userRoles);

            // 角色关联的菜单
            Set<String> menuCodes = roleMenuMapper.queryMenuCodesByRoleIdAndBizId(userRole.getRoleId(), user.getBizId());
            // 登录的套餐关联的所有菜单
            Set<String> bizMenuCodes = getBizMenuCode(user.getBizId());
            // retainAll narrows the mapper's set in place to menus that the role grants and the
            // packages include; e.g. role {A,B,C} and packages {B,C,D} leave {B,C}. When the role
            // has no menus, menuCodes is left unset.
            if (CollectionUtils.isNotEmpty(menuCodes)) {
                menuCodes.retainAll(bizMenuCodes);
                currentUserInfo.setMenuCodes(menuCodes);
            }

            // Each managed node adds itself and all its descendants to nodeIds, but only itself,
            // when getNode finds it, to nodes; overlapping subtrees collapse in the sets. Example:
            // managing {1} whose descendants are {2,3} gives nodeIds {1,2,3} and nodes {node 1}.
            // Null ids in the set are skipped.
            Set<Long> manageNodeIds = currentUserInfo.getCurRole().getManageNodeIds();
            Set<Long> nodeIds = Sets.newHashSet();
            Set<Node> nodes = Sets.newHashSet();
            if (manageNodeIds != null && CollectionUtils.isNotEmpty(manageNodeIds)) {
                for (Long nodeId : manageNodeIds) {
                    if (nodeId != null) {
                        nodeIds.add(nodeId);
                        nodeIds.addAll(nodeService.getPosterityIds(Sets.newHashSet(nodeId), user.getBizId()));
                        Node node = nodeService.getNode(nodeId, user.getBizId());
                        if (Objects.nonNull(node) ) {
                            nodes.add(node);
                        }

                    }
                }
            }

            // Within the roles branch both lists are always set, as empty lists rather than null
            // when nothing was collected.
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
        // Business status, name, expiry and net-school flag are read from the row for the user's
        // bizId, so the cached object also carries business state.
        BusinessCustomer businessCustomer = businessCustomerMapper.selectByPrimaryKey(currentUserInfo.getBizId());
        Date date = businessCustomer.getExpireDate();
        currentUserInfo.setExpireDate(DateUtil.getTheDateBegin(date));
        currentUserInfo.setBizStatus(businessCustomer.getStatus());
        currentUserInfo.setBizName(businessCustomer.getName());
        currentUserInfo.setOpenNetSchool(businessCustomer.getOpenNetSchool());
        // Caching happens only after every field is filled, so the Redis copy that
        // getUserCombinationInfo reads back already includes roles, menus and nodes.
        setRedisValue(userId, currentUserInfo);
        return currentUserInfo;
    }

    /**
     * Splits the business's comma-separated pkgIds into longs, e.g. "3,7" gives [3,7] and "5"
     * gives [5], then takes the menu codes from PackageService for those packages. Blank pkgIds or
     * a null response yields an empty set, and the callers' retainAll then empties every role menu
     * set. A non-numeric segment, or a space next to a comma, makes Long.parseLong throw
     * NumberFormatException.
     */
    private Set<String> getBizMenuCode(Long bizId) {
        final BusinessCustomer businessCustomer = businessCustomerMapper.selectByPrimaryKey(bizId);
        final String pkgIds = businessCustomer.getPkgIds();
        log.info("getBizMenuCode pkgIds: {}", pkgIds);
        Set<String> menuCodes = new HashSet<>();
        if (StringUtils.isNotBlank(pkgIds)) {
            final List<Long> pkgIdList = new ArrayList<>();
            if (pkgIds.contains(",")) {
                for (String s : pkgIds.split(",")) {
                    final Long parseLong = Long.parseLong(s);
                    pkgIdList.add(parseLong);
                }
            } else {
                pkgIdList.add(Long.parseLong(pkgIds));
            }
            log.info("treeList pkgIdList: {}", pkgIdList);

            final PackageMenuRespDto respDto = packageService.packageMenuInfo(pkgIdList);
            if (respDto != null) {
                menuCodes = respDto.getMenuCodes();
            }
        }
        return menuCodes;
    }

    /**
     * Reads the object that setRedisValue writes under the same per-user key; Redis returns null
     * once the key is absent or expired.
     */
    private Object getRedisValue(Long userId) {
        String key = LoginUtils.getUserInfoKey(redisKeyPrefix, userId);
        ValueOperations<String, Object> valueOperations = redisTemplate.opsForValue();
        return valueOperations.get(key);
    }

    /**
     * Fills externalRedisKey's slots in order: prefix first, then token.
     */
    private String getExternalTokenKey(String externalToken) {
        return String.format(externalRedisKey, redisKeyPrefix, externalToken);
    }

    /**
     * 清除该手机号的验证码输入错误次数
     * @param mobileReq
     */
    @Override
    public void clearVerifyCodeErrorTimes(MobileReq mobileReq) {
        log.info("clearVerifyCodeErrorTimes,mobileReq:{}", mobileReq);
        mobileReq.validateParams();
        String verifyCodeErrorTimesKey = redisKeyPrefix + "verifyCodeErrorTimes:" + mobileReq.getMobile();
        redisTemplate.delete(verifyCodeErrorTimesKey);
    }

    @Override
    public void dl(DlReqDto dlReqDto, HttpSession httpSession) {
        log.info("dl,dlReqDto:{}", dlReqDto);
        dlReqDto.validateParams();

        Long userId = userMapper.getSystemUserIdByCorpId(dlReqDto.getCorpId());
        if (Objects.isNull(userId)) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "未查询到用户");
        }
        LoginUtils.clearExternalToken();
        LoginUtils.setLoginAccountId(userId);
    }

    /**
     * Does nothing for a null userId. Otherwise it stores value under the user-info key for 30
     * days (30*24*60*60 = 2,592,000 seconds), and the TTL restarts on every write. A token is
     * created only when the session has none: a random UUID, Base64-encoded, saved in the session
     * and as a Redis hash of sessionId and userId with the same 30-day TTL. Later calls reuse that
     * token, so its hash expires 30 days after creation and is not refreshed.
     */
    private void setRedisValue(Long userId, Object value) {
        if (Objects.isNull(userId)) {
            return;
        }
        String key = LoginUtils.getUserInfoKey(redisKeyPrefix, userId);
        ValueOperations<String, Object> valueOperations = redisTemplate.opsForValue();
        valueOperations.set(key, value, 30 * 24 * 60 * 60L, TimeUnit.SECONDS);

        String token = LoginUtils.getExternalToken();
        if (token == null) {
            String uuid = UUID.randomUUID().toString();
            token = Base64.getEncoder().encodeToString(uuid.getBytes(StandardCharsets.UTF_8));
            LoginUtils.setExternalToken(token);
            //记录外部token对应的sessionId和userId
            String redisKey = getExternalTokenKey(token);
            HashOperations<String, String, Object> hash = redisTemplate.opsForHash();
            hash.put(redisKey, "sessionId", LoginUtils.getSessionId());
            hash.put(redisKey, "userId", userId);
            //缓存时长为30天
            redisTemplate.expire(redisKey, 30 * 24 * 60 * 60L, TimeUnit.SECONDS);
        }
    }

    @Override
    public CurrentUserInfo changeRole(Long roleId, HttpServletRequest request) {
        log.info("changeRole,roleId:{}", roleId);
        Preconditions.checkArgument(Objects.nonNull(roleId), "角色id不能为空");
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        Map<Long, UserRoleRespDto> roleMap =
                currentUserInfo.getRoles().stream().collect(Collectors.toMap(UserRoleRespDto::getRoleId, Function.identity()));
        if (!roleMap.containsKey(roleId)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "员工没有该角色");
        }
        UserRoleRespDto currentRole = roleMap.get(roleId);
        currentUserInfo.setCurRole(currentRole);

        currentUserInfo.setMenuCodes(roleMenuMapper.getMenuCodesByRoleId(roleId, currentUserInfo.getBizId()));

        Set<Long> manageNodeIds = currentRole.getManageNodeIds();
        Set<Long> manageNodeIdsIncludeChildren = new HashSet<>();
        Set<Node> nodes = Sets.newHashSet();
        if (manageNodeIds != null && CollectionUtils.isNotEmpty(manageNodeIds)) {
            for (Long nodeId : manageNodeIds) {
                if (nodeId != null) {
                    manageNodeIdsIncludeChildren.add(nodeId);
                    manageNodeIdsIncludeChildren.addAll(nodeService.getPosterityIds(Sets.newHashSet(nodeId), currentUserInfo.getBizId()));
                    nodes.add(nodeService.getNode(nodeId, currentUserInfo.getBizId()));
                }
            }
        }
        if (CollectionUtils.isNotEmpty(manageNodeIdsIncludeChildren)) {
            currentUserInfo.setNodeIds(new ArrayList<>(manageNodeIdsIncludeChildren));
        } else {
            currentUserInfo.setNodeIds(new ArrayList<>());
        }

        if (CollectionUtils.isNotEmpty(nodes)) {
            currentUserInfo.setNodes(Lists.newArrayList(nodes));
        } else {
            currentUserInfo.setNodes(new ArrayList<>());
        }
        // The user id comes from the login state, not from currentUserInfo; both the cache write
        // and the latest-use update use it.
        Long userId = LoginUtils.getLoginAccountId();
        setRedisValue(userId, currentUserInfo);
        userRoleMapper.updateLatestUseTime(userId, roleId, currentUserInfo.getBizId());
        return currentUserInfo;
    }

    @Override
    public void logout(HttpServletRequest req, HttpSession httpSession) {
        String token = LoginUtils.getExternalToken();
        if (StringUtils.isNotBlank(token)) {
            String externalTokenKey = getExternalTokenKey(token);
            redisTemplate.delete(externalTokenKey);
        }
        LoginUtils.deleteCurrentUser(redisTemplate, redisKeyPrefix);
        LoginUtils.logout();
    }

    @Override
    public CurrentUserInfo getUserCombinationInfo(HttpServletRequest request, HttpServletResponse response) {
        Long userId = LoginUtils.getLoginAccountId();
        log.info("getUserCombinationInfo,userId:{}", userId);
        if (Objects.isNull(userId)) {
            return null;
        }
        CurrentUserInfo currentUserInfo;

        Object currentUserInfoInRedis = getRedisValue(userId);
        if (currentUserInfoInRedis instanceof CurrentUserInfo) {
            currentUserInfo = (CurrentUserInfo) currentUserInfoInRedis;
        } else {
            currentUserInfo = getCurrentUserInfo();
        }
        if (Objects.isNull(currentUserInfo)) {
            return null;
        }
        BusinessCustomer businessCustomer = businessCustomerMapper.selectByPrimaryKey(currentUserInfo.getBizId());
        if (businessCustomer == null) {
            log.warn("business customer is not found, bizId={}", currentUserInfo.getBizId());
            return null;
        }
        currentUserInfo.setBizStatus(businessCustomer.getStatus());
        currentUserInfo.setOpenNetSchool(businessCustomer.getOpenNetSchool());

        userMapper.updateLastLoginDateById(userId);
        log.info("更新用户userId:{}最近的登录时间", userId);
        appendMenuCodes(currentUserInfo);

        // Runs after appendMenuCodes, so any re-cache there stores the mobile as read, and only
        // the returned object carries the value from MobileUtils.encryptMobile.
        currentUserInfo.setMobile(MobileUtils.encryptMobile(currentUserInfo.getMobile()));
        return currentUserInfo;
    }

    @Override
    public SidebarUserInfoDto sidebarGetUserInfo(HttpServletRequest request, HttpServletResponse response) {
        CurrentUserInfo userInfo = this.getUserCombinationInfo(request, response);
        if (userInfo == null) {
            return null;
        }
        SidebarUserInfoDto userInfoDto = new SidebarUserInfoDto();
        userInfoDto.setCorpId(userInfo.getCorpId());
        userInfoDto.setWeworkUserId(userInfo.getWeworkUserId());
        userInfoDto.setWeworkUserNum(userInfo.getWeworkUserNum());
        return userInfoDto;
    }

    @Override
    public FrontUserInfo getFrontUserInfo(HttpServletRequest request, HttpServletResponse response) {
        CurrentUserInfo info = getUserCombinationInfo(request, response);
        FrontUserInfo userInfo = new FrontUserInfo();
        BeanUtils.copyProperties(info, userInfo);
        NetSchoolAppResp netSchoolAppResp = null;
        try {
            netSchoolAppResp = scrmBizService.getNetSchoolAppResp(info.getBizId());
        } catch (Exception e) {
            log.error("获取是否开通网校接口报错：bizId:{}", info.getBizId(), e);
        }
        if (Objects.isNull(netSchoolAppResp)) {
            return userInfo;
        }
        if (!netSchoolAppResp.getIsCanInvokeNetSchoolInterface()) {
            return userInfo;
        }
        GetNetSchoolTokenResp netSchoolToken = null;
        try {
            // getNetSchoolToken takes no arguments, so the user is placed into LoginUtils
            // immediately before the call.
            LoginUtils.setCurrentUser(info);
            netSchoolToken = scrmNetSchoolService.getNetSchoolToken();
        } catch (Exception e) {
            log.info("schoolService.getNetSchoolToken error bizId:{} ", userInfo.getBizId(), e);
        }
        if (Objects.isNull(netSchoolToken)) {
            return userInfo;
        }
        userInfo.setNetSchoolToken(netSchoolToken.getToken());
        userInfo.setNetSchoolUrl(netSchoolToken.getUrl());
        // openNetSchool is overwritten from the app response only on this success path; on every
        // earlier return it keeps the value copied from the business row.
        userInfo.setOpenNetSchool(netSchoolAppResp.getIsOpen());
        return userInfo;
    }

    @Override
    public CoordinateRespDto getCoordinates(SmsReqDto reqDto) {
        log.info("getCoordinates,reqDto:{}", reqDto);
        reqDto.validateCoordinateParams();
        String redisKey = redisKeyPrefix + "coordinate:" + reqDto.getMobile();  //坐标存在Redis中
        int width = random.nextInt(reqDto.getW() - 10);
        int height = random.nextInt(reqDto.getH() - 10);
        log.info("getCoordinates,width:{},height:{}", width, height);
        String w = getBase64EncodeCoordinate(width);
        String h = getBase64EncodeCoordinate(height);
        log.info("getCoordinates,w:{},h:{}", w, h);

        redisTemplate.opsForValue().set(redisKey, width + "," + height, 10, TimeUnit.MINUTES);
        redisTemplate.delete(redisKeyPrefix + "coordinateUsed:" + reqDto.getMobile());
        CoordinateRespDto coordinateRespDto = new CoordinateRespDto();
        coordinateRespDto.setW(w);
        coordinateRespDto.setH(h);
        return coordinateRespDto;
    }

    @Override
    public VerifyCodeRespDto sendSmsVerifyCode(SmsReqDto reqDto) {
        log.info("sendSmsVerifyCode,reqDto:{}", reqDto);
        reqDto.validateSendVerifyCodeParams();

        VerifyCodeRespDto verifyCodeRespDto = new VerifyCodeRespDto();
        String verifyCodeErrorTimesKey = redisKeyPrefix + "verifyCodeErrorTimes:" + reqDto.getMobile();
        Object redisVal = redisTemplate.opsForValue().get(verifyCodeErrorTimesKey);
        if (Objects.nonNull(redisVal)) {
            // login stores the counter as an Integer, so the cast holds; with a threshold of 5,
            // sending is refused once five wrong codes have been counted.
            int errorTimes = (int) redisVal;
            log.info("手机号:{}对应的验证码输入错误次数为:{}", reqDto.getMobile(), errorTimes);
            if (errorTimes >= verifyCodeErrorTimes) {
                verifyCodeRespDto.setResult(false);
                verifyCodeRespDto.setMsg("验证码错误次数已达" + verifyCodeErrorTimes + "次,请" + mobileAccountLockTime + "小时后重试");
                return verifyCodeRespDto;
            }
        }

        List<User> users = userMapper.selectUserByMobile(reqDto.getMobile());
        if (CollectionUtils.isEmpty(users)) {
            log.info("根据手机号:{}未查询到用户", reqDto.getMobile());
            verifyCodeRespDto.setResult(false);
            verifyCodeRespDto.setMsg("手机号在系统中不存在");
            return verifyCodeRespDto;
        }

        String coordinateRedisKey = redisKeyPrefix + "coordinate:" + reqDto.getMobile();
        String coordinate = (String) redisTemplate.opsForValue().get(coordinateRedisKey);
        if (StringUtils.isBlank(coordinate)) {
            log.info("根据redisKey:{}未获取到缓存的值", coordinateRedisKey);
            verifyCodeRespDto.setResult(false);
            verifyCodeRespDto.setMsg("验证码错误");
            return verifyCodeRespDto;
        }

        // Each value is Base64-decoded twice, and the two are joined with a comma to match the
        // stored "x,y" string exactly; e.g. a stored "37,112" requires decoded parts "37" and
        // "112". Input that is not valid Base64 makes the decoder throw IllegalArgumentException.
        String x = new String(Base64.getDecoder().decode(Base64.getDecoder().decode(reqDto.getX())), StandardCharsets.UTF_8);
        String y = new String(Base64.getDecoder().decode(Base64.getDecoder().decode(reqDto.getY())), StandardCharsets.UTF_8);
        String decodeCoordinate = x + "," + y;
        if (!coordinate.equals(decodeCoordinate)) {
            log.info("前端传入的坐标:{}, 后端存的坐标:{}不一致", decodeCoordinate, coordinate);
            verifyCodeRespDto.setResult(false);
            verifyCodeRespDto.setMsg("验证码错误");
            return verifyCodeRespDto;
        }
        // 同一坐标只能发送一次短信，重新获取坐标后才能再次发送
        String coordinateUsedKey = redisKeyPrefix + "coordinateUsed:" + reqDto.getMobile();
        // setIfAbsent claims the coordinate atomically, so among repeated or concurrent requests
        // for the same coordinate only the first gets TRUE. The claim lasts 10 minutes or until
        // getCoordinates deletes it.
        if (!Boolean.TRUE.equals(redisTemplate.opsForValue().setIfAbsent(coordinateUsedKey, coordinate, 10, TimeUnit.MINUTES))) {
            verifyCodeRespDto.setResult(false);
            verifyCodeRespDto.setMsg("验证码错误");
            return verifyCodeRespDto;
        }
        String verifyCode = getVerifyCode();
        String verifyCodeRedisKey = redisKeyPrefix + "verifyCode:" + reqDto.getMobile();
        // The code is stored before sending and overwrites any earlier code, so only the latest
        // code is accepted by login, even if this send reports failure.
        redisTemplate.opsForValue().set(verifyCodeRedisKey, verifyCode, 10, TimeUnit.MINUTES);
        boolean result = sendBjySms(reqDto.getMobile(), verifyCode);
        log.info("发送短信验证码, mobile:{}, result:{}", reqDto.getMobile(), result);
        verifyCodeRespDto.setResult(result);
        if (!result) {
            verifyCodeRespDto.setMsg("验证码发送失败");
        }
        return verifyCodeRespDto;
    }

    @Override
    public void getSmsVerifyCode(SmsReqDto reqDto) {
        log.info("getSmsVerifyCode,reqDto:{}", reqDto);
        if (reqDto == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "参数不能为空");
        }
        if (StringUtils.isEmpty(reqDto.getMobile())) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "手机号不能为空");
        }
        String verifyCodeRedisKey = redisKeyPrefix + "smsVerifyCode:" + reqDto.getMobile();
        Object existsVerifyCode = redisTemplate.opsForValue().get(verifyCodeRedisKey);
        if (existsVerifyCode != null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "验证码已发送请稍后尝试");
        }

        String verifyCode = getVerifyCode();
        boolean result = sendBjySms(reqDto.getMobile(), verifyCode);
        if (result) {
            redisTemplate.opsForValue().set(verifyCodeRedisKey, verifyCode, 10, TimeUnit.MINUTES);
        }
        log.info("发送短信验证码,mobile:{}, result:{}", reqDto.getMobile(), result);
    }

    @Override
    public LoginRespDto login(SmsReqDto reqDto, HttpSession httpSession) {
        log.info("login,reqDto:{}", reqDto);
        reqDto.validateLoginParams();

        LoginRespDto loginRespDto = new LoginRespDto();

        List<User> users = userMapper.selectUserByMobile(reqDto.getMobile());
        if (CollectionUtils.isEmpty(users)) {
            log.info("根据手机号:{}未查询到用户", reqDto.getMobile());
            loginRespDto.setResult(false);
            loginRespDto.setMsg("手机号在系统中不存在");
            return loginRespDto;
        }

        String coordinateRedisKey = redisKeyPrefix + "coordinate:" + reqDto.getMobile();
        String coordinate = (String) redisTemplate.opsForValue().get(coordinateRedisKey);
        if (StringUtils.isBlank(coordinate)) {
            log.info("根据redisKey:{} 未获取到缓存的值", coordinateRedisKey);
            loginRespDto.setResult(false);
            loginRespDto.setMsg("验证码错误");
            return loginRespDto;
        }

        String x = new String(Base64.getDecoder().decode(Base64.getDecoder().decode(reqDto.getX())), StandardCharsets.UTF_8);
        String y = new String(Base64.getDecoder().decode(Base64.getDecoder().decode(reqDto.getY())), StandardCharsets.UTF_8);
        String decodeCoordinate = x + "," + y;
        if (!coordinate.equals(decodeCoordinate)) {
            log.info("前端传入的坐标:{}, 后端存的坐标:{}不一致", decodeCoordinate, coordinate);
            loginRespDto.setResult(false);
            loginRespDto.setMsg("验证码错误");
            return loginRespDto;
        }
        String verifyCodeRedisKey = redisKeyPrefix + "verifyCode:" + reqDto.getMobile();
        String verifyCode = (String) redisTemplate.opsForValue().get(verifyCodeRedisKey);
        if (StringUtils.isBlank(verifyCode)) {
            log.info("根据verifyCodeRedisKey:{}未获取到缓存的值", verifyCodeRedisKey);
            loginRespDto.setResult(false);
            loginRespDto.setMsg("验证码错误");
            return loginRespDto;
        }
        String verifyCodeErrorTimesKey = redisKeyPrefix + "verifyCodeErrorTimes:" + reqDto.getMobile();
        if (!verifyCode.equals(reqDto.getCode())) {
            Object redisVal = redisTemplate.opsForValue().get(verifyCodeErrorTimesKey);
            if (Objects.isNull(redisVal)) {
                // The first miss creates the counter at 1 with a TTL of mobileAccountLockTime
                // hours, so the lock window starts at the first wrong code.
                redisTemplate.opsForValue().set(verifyCodeErrorTimesKey, NumberUtils.INTEGER_ONE, mobileAccountLockTime, TimeUnit.HOURS);
            } else {
                int verifyCodeErrorTimes = (int) redisVal;
                // Later misses rewrite the value with the key's remaining TTL in seconds, so the
                // window is not extended; e.g. a counter created with a 2-hour lock and missed
                // again 30 minutes later is rewritten with about 5400 seconds left.
                redisTemplate.opsForValue().set(verifyCodeErrorTimesKey, verifyCodeErrorTimes + 1, redisTemplate.getExpire(verifyCodeErrorTimesKey), TimeUnit.SECONDS);
            }
            log.info("验证码不正确，前端传入的:{}", reqDto.getCode());
            loginRespDto.setResult(false);
            loginRespDto.setMsg("验证码错误");
            return loginRespDto;
        }
        // 验证码校验正确之后，再将验证码输入错误次数清除
        redisTemplate.delete(verifyCodeErrorTimesKey);
        // selectBiz reads this mobile back, and it refuses to continue without it.
        LoginUtils.setLoginMobile(reqDto.getMobile());

        // 到此 登录成功

        loginRespDto.setResult(true);
        List<UserBizInfo> bizInfos = Lists.newArrayList();
        loginRespDto.setBizInfos(bizInfos);
        // One entry per user row for this mobile, in the order the mapper returns them.
        for (User user : users) {
            UserBizInfo userBizInfo = new UserBizInfo();
            bizInfos.add(userBizInfo);
            userBizInfo.setBizId(user.getBizId());
            userBizInfo.setCorpId(user.getCorpId());
            userBizInfo.setName(user.getBizName());
            userBizInfo.setUserId(user.getNum());      //注意是user.getNum()不是getId
        }
        return loginRespDto;
    }

    @Override
    public LoginRespDto selectBiz(UserBizInfo userBizInfo, HttpSession httpSession) {
        log.info("selectBiz,userBizInfo:{}", userBizInfo);
        userBizInfo.validateParams();

        LoginRespDto loginRespDto = new LoginRespDto();

        String mobile = LoginUtils.getLoginMobile();
        if (StringUtils.isBlank(mobile)) {
            log.error("httpSession中未获取到手机号");
            loginRespDto.setResult(false);
            return loginRespDto;
        }
        User user = userMapper.selectUserByMobileAndCorpId(mobile, userBizInfo.getCorpId());
        if (Objects.isNull(user)) {
            loginRespDto.setResult(false);
            loginRespDto.setMsg("手机号在系统中不存在");
            return loginRespDto;
        }

        // 已禁用的账号不允许登录
        if (NumberUtils.INTEGER_ZERO.equals(user.getEnabled())) {
            loginRespDto.setResult(false);
            loginRespDto.setMsg("手机号已被禁用");
            return loginRespDto;
        }

        BusinessCustomer biz = businessCustomerMapper.selectByPrimaryKey(user.getBizId());
        WeworkCorp weworkCorp = weworkCorpMapper.getByAuthCorpId(biz.getAuthCorpId());
        if (weworkCorp == null) {
            log.warn("wework_corp is null, authCorpId={}", biz.getAuthCorpId());
            return setFailLoginRespDtoByLoginErrorType(LoginErrorType.CORP_UN_AUTH, userBizInfo.getBizId());
        }

        // A null or 0 isAuth counts as unauthorized; a non-null deauthTime selects CANCEL_AUTH,
        // and otherwise CORP_UN_AUTH is used.
        if (weworkCorp.getIsAuth() == null || weworkCorp.getIsAuth() == 0) {
            if (weworkCorp.getDeauthTime() == null) {
                log.warn("wework_corp is not auth, authCorpId={}", biz.getAuthCorpId());
                return setFailLoginRespDtoByLoginErrorType(LoginErrorType.CORP_UN_AUTH, userBizInfo.getBizId());
            }
            log.warn("wework_corp canceled auth, authCorpId={}", biz.getAuthCorpId());
            return setFailLoginRespDtoByLoginErrorType(LoginErrorType.CANCEL_AUTH, userBizInfo.getBizId());
        }

        // From here bizId comes from the corp row, while failure responses still use the bizId
        // sent by the client.
        Long bizId = weworkCorp.getBizId();
        // 校验用户授权及同步状态（申请人除外）
        WeworkUser weworkUser = weworkUserMapper.queryWeworkUserInfoByBizIdAndMobile(bizId, mobile);
        // The auth and sync checks apply only when a WeworkUser matches this mobile and is not the
        // business's applicant; with no matching WeworkUser the flow goes straight to the account
        // limit check.
        if (weworkUser != null && !biz.getApplyWeworkUserId().equals(weworkUser.getOpenUserId())) {
            if (weworkUser.getIsAgentAuth() == null || weworkUser.getIsAgentAuth() == 0) {
                log.warn("wework_user suite is not auth, bizId={}, authCorpId={}, authUserId={}", bizId, biz.getAuthCorpId(), userBizInfo.getUserId());
                return setFailLoginRespDtoByLoginErrorType(LoginErrorType.USER_UN_AUTH, userBizInfo.getBizId());
            }
            if (weworkUser.getSyncStatus() != WeworkUserSyncStatus.SYNCHRONIZED.getValue()) {
                log.warn("wework_user is not synchronized, bizId={}, authCorpId={}, authUserId={}", bizId, biz.getAuthCorpId(), userBizInfo.getUserId());
                return setFailLoginRespDtoByLoginErrorType(LoginErrorType.USER_UN_SYNC, userBizInfo.getBizId());
            }
        }

        // 账号数量超过上限时不允许登录
        boolean isFitAccountLimit = loginCommonService.isFitAccountLimit(biz, user);

        if (!isFitAccountLimit) {
            // 账号数量达到上限
            log.info("selectBiz: 超过账号限制，biz:{}, user:{}", biz, user);
            // TRIAL and NORMAL set the same failure message; other types add no message, and the
            // response is still returned as a rejection.
            int bizType = loginCommonService.getBizType(userBizInfo.getBizId());
            switch (BizType.get(bizType)) {
                case TRIAL:
                    loginRespDto.setResult(false);
                    loginRespDto.setMsg("账号数量已达到上限，请联系企业管理员");
                    break;
                case NORMAL:
                    loginRespDto.setResult(false);
                    loginRespDto.setMsg("账号数量已达到上限，请联系企业管理员");
                    break;
                default:
            }
            return loginRespDto;
        }

        // An isOpen of 0 becomes 1 the first time this business is chosen, with the update time
        // refreshed.
        if (NumberUtils.INTEGER_ZERO.equals(user.getIsOpen())) {
            // 选中公司之后开通账号
            user.setIsOpen(NumberUtils.INTEGER_ONE);
            user.setUpdateTime(new Date());
            userMapper.updateByPrimaryKey(user);
        }

        Integer bizCount = biz.getNumCount();
        // A null or negative numCount is replaced by the configured default, e.g. -1 becomes
        // numCount, and only the changed fields are written back.
        if (Objects.isNull(bizCount) || bizCount < 0) {
            biz.setNumCount(numCount);
            biz.setUpdateTime(new Date());
            businessCustomerMapper.updateByPrimaryKeySelective(biz);
        }
        // The account id is set last, so every rejection above leaves it unchanged.
        LoginUtils.setLoginAccountId(user.getId());
        loginRespDto.setResult(true);
        return loginRespDto;
    }

    @Override
    public String getToken() {
        return LoginUtils.getExternalToken();
    }


    /**
     * Builds a failure response with the error description and a redirect of the form root +
     * failedPage + "?code=" + error value + "&businessCustomerType=" + biz type; e.g. error value
     * 2 and biz type 1 end the URL with ?code=2&businessCustomerType=1.
     */
    private LoginRespDto setFailLoginRespDtoByLoginErrorType(LoginErrorType loginErrorType, Long bizId) {
        LoginRespDto loginRespDto = new LoginRespDto();
        int bizType = loginCommonService.getBizType(bizId);
        String redirectUrl = root + failedPage + "?code=" + loginErrorType.getValue() + "&businessCustomerType=" + bizType;
        loginRespDto.setResult(false);
        loginRespDto.setMsg(loginErrorType.getDesc());
        loginRespDto.setRedirectUrl(redirectUrl);
        return loginRespDto;
    }

    /**
     * Loads the user's UserRole rows, in which one role may repeat with different manageNodeIds,
     * and groups the node ids per role. It fetches the Role records for bizId and the corp id of
     * the first row, then builds one UserRoleRespDto per role returned. Roles that queryList does
     * not return are dropped. A user with no rows gets an empty list.
     */
    private List<UserRoleRespDto> getUserRoles(Long userId, Long bizId) {
        Preconditions.checkArgument(userId != null, "userId is null!");
        UserRole userRole = new UserRole();
        userRole.setUserId(userId);
        List<UserRole> userRoles = userRoleMapper.select(userRole);
        if (CollectionUtils.isEmpty(userRoles)) {
            return Lists.newArrayList();
        }
        // latestUseTime is later taken from the first row of each role's group, so when a role has
        // several rows only that row's time counts.
        Map<Long, List<UserRole>> roleId2UserRolesMap = userRoles.stream().collect(Collectors.groupingBy(UserRole::getRoleId));

        // 角色负责的节点映射，manageNodeId为空的不计入
        Map<Long, Set<Long>> roleNodeMap = userRoles.stream().filter(a -> a.getManageNodeId() != null).
                collect(Collectors.groupingBy(UserRole::getRoleId, Collectors.mapping(UserRole::getManageNodeId, Collectors.toSet())));
        // May contain the same role id several times when a role has several rows; it is passed to
        // the query as is.
        List<Long> roleIds = userRoles.stream().map(UserRole::getRoleId).collect(Collectors.toList());
        RoleQueryParams queryParam = new RoleQueryParams();
        queryParam.setIds(roleIds);
        queryParam.setBizId(bizId);
        queryParam.setCorpId(userRoles.get(0).getCorpId());
        // Collectors.toMap builds a HashMap keyed by role id, so the order of the returned list
        // follows hash order; getCurrentUserInfo re-sorts it.
        Map<Long, Role> roleMap = roleMapper.queryList(queryParam).stream().collect(Collectors.toMap(Role::getId, Function.identity()));
        List<UserRoleRespDto> result = Lists.newArrayList();
        if (!roleMap.isEmpty()) {
            for (Map.Entry<Long, Role> entry : roleMap.entrySet()) {
                Role role = entry.getValue();
                if (role != null) {
                    UserRoleRespDto dto = new UserRoleRespDto();
                    dto.setRoleId(role.getId());
                    dto.setRoleName(role.getName());

                    // 放入组织节点，节点可为空
                    Set<Long> manageNodeIds = MapUtils.getObject(roleNodeMap, role.getId());
                    List<Node> manageNodes = new ArrayList<>();
                    if (CollectionUtils.isNotEmpty(manageNodeIds)) {
                        manageNodes.addAll(orgService.getNodeWithoutChildren(bizId, manageNodeIds));
                    }
                    dto.setManageNodes(manageNodes);
                    dto.setManageNodeIds(manageNodeIds);
                    if (MapUtils.isNotEmpty(roleId2UserRolesMap) && roleId2UserRolesMap.containsKey(role.getId())) {
                        dto.setLatestUseTime(roleId2UserRolesMap.get(role.getId()).get(0).getLatestUseTime());
                    }
                    result.add(dto);
                }
            }
        }
        return result;
    }

    /**
     * Encodes the decimal text with standard Base64, reverses the characters, then URL-safe
     * Base64-encodes the reversed text. Example: 5 becomes "5", then "NQ==", reversed "==QN", then
     * "PT1RTg==".
     */
    private String getBase64EncodeCoordinate(int coordinate) {
        StringBuilder stringBuilder = new StringBuilder();
        String str = Base64.getEncoder().encodeToString(String.valueOf(coordinate).getBytes(StandardCharsets.UTF_8));
        char chars[] = str.toCharArray();
        for (int i = chars.length - 1; i >= 0; i--) {
            stringBuilder.append(chars[i]);
        }
        str = Base64.getUrlEncoder().encodeToString(stringBuilder.toString().getBytes(StandardCharsets.UTF_8));
        return str;
    }

    /**
     * Builds six digits from SecureRandom; a leading 0 is replaced by 1, so codes range from
     * 100000 to 999999 and 1 is twice as likely as any other first digit.
     */
    private String getVerifyCode() {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            int j = random.nextInt(10);
            if (i == 0 && j == 0) {
                j = 1;
            }
            stringBuilder.append(digit[j]);
        }
        return stringBuilder.toString();
    }

    /**
     * Recomputes menu codes from the current role and the business's packages on every call, so a
     * change to either shows up without a new login. Unlike getCurrentUserInfo, it sets menuCodes
     * even when the role has none. Objects.equals compares the sets by content, and the object is
     * re-cached only when the codes changed.
     */
    private void appendMenuCodes(CurrentUserInfo currentUserInfo) {
        if (Objects.isNull(currentUserInfo)) {
            return;
        }
        UserRoleRespDto userRoleRespDto = currentUserInfo.getCurRole();
        if (Objects.isNull(userRoleRespDto)) {
            return;
        }
        Set<String> currentMenuCodes = currentUserInfo.getMenuCodes();
        Long roleId = userRoleRespDto.getRoleId();
        Long bizId = currentUserInfo.getBizId();
        Set<String> menuCodes = roleMenuMapper.getMenuCodesByRoleId(roleId, bizId);

        Set<String> bizMenuCodes = getBizMenuCode(bizId);
        if (CollectionUtils.isNotEmpty(menuCodes)) {
            menuCodes.retainAll(bizMenuCodes);
        }
        currentUserInfo.setMenuCodes(menuCodes);
        if (!Objects.equals(currentMenuCodes, menuCodes)) {
            setRedisValue(currentUserInfo.getId(), currentUserInfo);
        }
    }


    /**
     * Posts an sms.send request with the current timestamp, a random task_id, the mobile prefixed
     * with country code 86, a message containing the code, and the sign name, signed with
     * partnerId and partnerKey. It returns true only when the result code is 200. Any exception,
     * including one from a null result, is logged and returns false instead of propagating.
     */
    private boolean sendBjySms(String mobile, String code) {
        log.info("开始发送短信验证码，mobile:{}", mobile);
        Map<String, String> data = new HashMap<>();
        data.put("method", "sms.send");
        data.put("version", "2.0");
        data.put("time", DateUtil.dateToDateString(new Date(), "yyyy-MM-dd HH:mm:ss"));
        data.put("task_id", UUID.randomUUID().toString());
        data.put("mobile", "86" + mobile);
        data.put("msg", "您的验证码为" + code + "，验证码10分钟内有效，请勿泄露。工作人员不会以任何方式向您索要短信验证码，谨防欺诈短信。");
        data.put("signName", signName);
        try {
            RestfulResult<Void> result = BaijiacloudServiceUtil.postWithDefPara(apiBaseUrl, data, null, new TypeReference<RestfulResult<Void>>() {
            }, partnerId, partnerKey);
            log.info("result:{}", result);
            if (result.getCode() == 200) {
                return true;
            } else {
                log.error("发送短信失败，result:{}", result);
                return false;
            }
        } catch (Exception e) {
            log.error("发送短信异常", e);
            return false;
        }
    }
}
