/*
 * Turns a third-party login callback into a local session. An auth code is exchanged, using the
 * provider token, for corp and member info. suiteLogin or login then checks that the corp is
 * authorized, that the member exists and may log in, and that the business customer's account
 * limit allows it. On success the member's User row is created or reactivated, and the customer's
 * seat count is seeded if it is unset. A default role and a personal quick-reply group are also
 * set up, and the login account and current user are stored through LoginUtils. Results are
 * LoginErrorType codes, or -1 when the token or login info can't be fetched.
 */
package com.syrizo.scrm.permission.service.impl;

import cn.mirevo.wework.sdk.api.CustomizedApi;
import cn.mirevo.wework.sdk.api.ProviderApi;
import cn.mirevo.wework.sdk.entity.provider.CorpInfo;
import cn.mirevo.wework.sdk.entity.provider.LoginInfo;
import cn.mirevo.wework.sdk.entity.provider.UserInfo;
import cn.mirevo.wework.sdk.exception.WeworkException;

import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.LoginErrorType;
import com.syrizo.scrm.common.enums.SystemRoleType;
import com.syrizo.scrm.common.enums.WeworkRoleTypeEnum;
import com.syrizo.scrm.common.enums.WeworkUserSyncStatus;
import com.syrizo.scrm.common.service.PersonQuickReplyCommonService;
import com.syrizo.scrm.common.service.ScrmBizService;
import com.syrizo.scrm.common.service.dto.resp.NetSchoolAppResp;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.entity.UserRole;
import com.syrizo.scrm.dal.permission.mapper.RoleMapper;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.permission.mapper.UserRoleMapper;
import com.syrizo.scrm.dal.system.mapper.OrganizationMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkCorp;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.entity.WeworkUserRole;
import com.syrizo.scrm.dal.wework.mapper.WeworkCorpMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserRoleMapper;
import com.syrizo.scrm.permission.dto.LoginCallbackDto;
import com.syrizo.scrm.permission.service.LoginCommonService;
import com.syrizo.scrm.permission.service.LoginService;
import com.syrizo.scrm.permission.service.QyapiLoginService;
import com.syrizo.scrm.system.dto.request.NetSchoolUserModReqDto;
import com.syrizo.scrm.system.service.ScrmNetSchoolService;
import com.syrizo.scrm.system.service.UserService;
import com.syrizo.scrm.system.service.impl.ScrmNetSchoolServiceImpl;
import com.syrizo.scrm.token.service.ProviderTokenService;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class QyapiLoginServiceImpl implements QyapiLoginService {
    private static final Logger log = LoggerFactory.getLogger(QyapiLoginServiceImpl.class);

    @Value("${qyapi.corp.id}")
    private String corpId;

    @Value("${qyapi.suite.id}")
    private String suiteId;
    @Value("${scrm.biz.numCount}")
    private Integer numCount;

    @Autowired
    private ProviderApi providerApi;
    @Autowired
    private CustomizedApi customizedApi;
    @Autowired
    private IdGen idGen;
    @Autowired
    private WeworkCorpMapper weworkCorpMapper;
    @Autowired
    private WeworkUserMapper weworkUserMapper;
    @Autowired
    private BusinessCustomerMapper businessCustomerMapper;
    @Autowired
    private UserMapper userMapper;
    @Autowired
    private RoleMapper roleMapper;
    @Autowired
    private UserRoleMapper userRoleMapper;
    @Autowired
    private OrganizationMapper organizationMapper;
    @Autowired
    private ProviderTokenService providerTokenService;
    @Autowired
    private LoginService loginService;
    @Autowired
    private PersonQuickReplyCommonService personQuickReplyCommonService;
    @Autowired
    private WeworkUserRoleMapper weworkUserRoleMapper;
    @Autowired
    private UserService userService;
    @Autowired
    private LoginCommonService loginCommonService;

    @Autowired
    private ScrmBizService scrmBizService;

    @Autowired
    private ScrmNetSchoolService scrmNetSchoolService;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public LoginCallbackDto suiteLoginCallback(String authCode, String state) {
        log.info("login callback, auth_code={}, state={}", authCode, state);
        LoginCallbackDto dto = new LoginCallbackDto();
        // Without a provider token the login info can't be requested, so the callback reports -1
        // before any other call is made.
        String accessToken = providerTokenService.getProviderToken();
        if (accessToken == null) {
            dto.setCode(-1);
            return dto;
        }
        LoginInfo loginInfo;
        // Any exception from the SDK is caught and turned into -1, so it never reaches the
        // transaction and nothing is rolled back for it.
        try {
            //通过登录code获取登录用户信息
            loginInfo = providerApi.getLoginInfo(accessToken, authCode);
        } catch (Exception e) {
            log.error("failed, authCode:{}, state:{}", authCode, state, e);
            dto.setCode(-1);
            return dto;
        }
        log.info("loginInfo:{}", loginInfo);
        CorpInfo corpInfo = loginInfo.getCorpInfo();
        UserInfo userInfo = loginInfo.getUserInfo();
        String authCorpId = corpInfo.getCorpId();
        String authUserId = userInfo.getUserId();
        // Corp ids that don't start with "wp" are translated to the open corp id, and the member
        // switches to the open user id. If the translation throws, both ids stay as received and
        // suiteLogin runs with them.
        if (!authCorpId.startsWith("wp")) {
            try {
                String openCorpId = customizedApi.getOpenCorpId(accessToken, authCorpId);
                log.info("第三方扫码登录, ({},{}) -> ({},{})", authCorpId, authUserId, openCorpId, userInfo.getOpenUserId());
                authCorpId = openCorpId;
                authUserId = userInfo.getOpenUserId();
            } catch (WeworkException e) {
                log.error("获取open corpId 失败", e);
            }
        }
        // The returned corpId is the id actually used for the login, so it is the translated one
        // when translation succeeded.
        int code = suiteLogin(authCorpId, authUserId);
        dto.setCode(code);
        dto.setCorpId(authCorpId);
        return dto;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public LoginCallbackDto agentLoginCallback(String authCode, String state) {
        log.info("login callback, auth_code={}, state={}", authCode, state);
        LoginCallbackDto dto = new LoginCallbackDto();
        String accessToken = providerTokenService.getProviderToken();
        if (accessToken == null) {
            dto.setCode(-1);
            return dto;
        }
        LoginInfo loginInfo;
        try {
            loginInfo = providerApi.getLoginInfo(accessToken, authCode);
        } catch (Exception e) {
            log.error("failed, authCode:{}, state:{}", authCode, state, e);
            dto.setCode(-1);
            return dto;
        }
        log.info("loginInfo:{}", loginInfo);
        CorpInfo corpInfo = loginInfo.getCorpInfo();
        UserInfo userInfo = loginInfo.getUserInfo();
        String corpId = corpInfo.getCorpId();
        String weworkUserId = userInfo.getUserId();
        // Before logging in, blank openUserId and avatar fields of a known member are filled from
        // the login info. An unknown member is left to login, which reports USER_UN_AUTH.
        WeworkUser weworkUser = weworkUserMapper.queryWeworkUserInfo(corpId, weworkUserId);
        if (weworkUser != null) {
            updateWeworkUser(userInfo, weworkUser);
        }
        int code = login(corpId, weworkUserId);
        dto.setCode(code);
        dto.setCorpId(corpId);
        return dto;
    }

    @Override
    public int installCallback(String authCorpId) {
        BusinessCustomer biz = businessCustomerMapper.getByAuthCorpId(authCorpId);
        return suiteLogin(biz.getAuthCorpId(), biz.getApplyWeworkUserId());
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public int suiteLogin(String authCorpId, String authUserId) {
        log.info("suite login, authCorpId={}, authUserId={}", authCorpId, authUserId);
        // The corp is looked up by its auth corp id, which is the id the suite callback and
        // installCallback pass in.
        WeworkCorp weworkCorp = weworkCorpMapper.getByAuthCorpId(authCorpId);
        if (weworkCorp == null) {
            log.warn("wework_corp is null, authCorpId={}", authCorpId);
            return LoginErrorType.CORP_UN_AUTH.getValue();
        }
        // A null or 0 isAuth fails the login. A deauthTime tells a revoked authorization
        // (CANCEL_AUTH) apart from one that never existed (CORP_UN_AUTH).
        if (weworkCorp.getIsAuth() == null || weworkCorp.getIsAuth() == 0) {
            if (weworkCorp.getDeauthTime() == null) {
                log.warn("wework_corp is not auth, authCorpId={}", authCorpId);
                return LoginErrorType.CORP_UN_AUTH.getValue();
            }
            log.warn("wework_corp canceled auth, authCorpId={}", authCorpId);
            return LoginErrorType.CANCEL_AUTH.getValue();
        }
        Long bizId = weworkCorp.getBizId();
        BusinessCustomer biz = businessCustomerMapper.selectByPrimaryKey(bizId);
        String corpId = biz.getCorpId();
        // The member is found by business id and auth user id, so the same auth user id under
        // another business customer does not match.
        WeworkUser weworkUser = weworkUserMapper.queryWeworkUserInfoByBizIdAndAuthUserId(bizId, authUserId);
        if (weworkUser == null) {
            log.warn("wework_user is null, bizId={}, authCorpId={}, authUserId={}", bizId, authCorpId, authUserId);
            return LoginErrorType.USER_UN_AUTH.getValue();
        }
        // The applicant of the business customer skips both the agent-auth and the sync-status
        // checks, so it can log in before members are synchronized.
        if (authUserId.equals(biz.getApplyWeworkUserId())) {
            log.info("corp admin login, weworkUserId:{}", authUserId);
        } else {
            if (weworkUser.getIsAgentAuth() == null || weworkUser.getIsAgentAuth() == 0) {
                log.warn("wework_user suite is not auth, bizId={}, authCorpId={}, authUserId={}", bizId, authCorpId,
                        authUserId);
                return LoginErrorType.USER_UN_AUTH.getValue();
            }
            if (weworkUser.getSyncStatus() != WeworkUserSyncStatus.SYNCHRONIZED.getValue()) {
                log.warn("wework_user is not synchronized, bizId={}, authCorpId={}, authUserId={}", bizId, authCorpId,
                        authUserId);
                return LoginErrorType.USER_UN_SYNC.getValue();
            }
        }
        String weworkUserId = weworkUser.getWeworkUserId();
        User user = userMapper.getByWeworkUserIdAndCorpId(weworkUserId, corpId);
        // The account limit is checked with the existing User, which is null for a first login,
        // before any user row is written.
        boolean isFitAccountLimit = loginCommonService.isFitAccountLimit(biz, user);
        if (!isFitAccountLimit) {
            log.info("login: 超出账号限制 biz:{},user:{}", authUserId, user);
            return LoginErrorType.OVER_LIMIT.getValue();
        }
        //若系统中没有该用户，新建用户；否则，更新用户信息。
        if (user == null) {
            log.info("login: 成员转化为用户，bizId:{}, weworkUserId:{}, weworkUser:{}", bizId, authUserId, weworkUser);
            //若系统中没有该用户，则新增
            user = userService.insertUser(weworkUser, true);
        } else {
            // An existing user is undeleted and reopened. Each flag change is written with a
            // full-row update, so one login can issue two updates.
            if (NumberUtils.INTEGER_ONE.equals(user.getIsDeleted())) {
                user.setIsDeleted(NumberUtils.INTEGER_ZERO);
                userMapper.updateByPrimaryKey(user);
            }
            if (NumberUtils.INTEGER_ZERO.equals(user.getIsOpen())) {
                user.setIsOpen(NumberUtils.INTEGER_ONE);
                user.setUpdateTime(new Date());
                userMapper.updateByPrimaryKey(user);
            }
        }
        //注册赠送商户坐席数量
        Integer bizCount = biz.getNumCount();
        // Seeding happens only when the count is null or negative. For example, a stored -1
        // becomes numCount, while a stored 0 is kept.
        if (Objects.isNull(bizCount) || bizCount < 0) {
            biz.setNumCount(numCount);
            biz.setUpdateTime(new Date());
            businessCustomerMapper.updateByPrimaryKeySelective(biz);
        }
        boolean isAdmin = authUserId.equals(biz.getApplyWeworkUserId());
        //初始化用户默认角色
        initDefaultUserRole(biz, user, isAdmin);
        //初始化默认个人快捷回复组
        if (Objects.nonNull(user)) {
            personQuickReplyCommonService.initDefaultPersonQuickReply(biz.getId(), biz.getCorpId(), user.getId());
        }

        //设置当前登录用户
        if (!authUserId.equals(biz.getApplyWeworkUserId())
                && (user.getEnabled() == null || user.getEnabled() == 0)) {
            log.warn("user is disabled, userId={}", user.getId());
            return LoginErrorType.UN_ENABLE_ACCOUNT.getValue();
        }
        // The account id is stored before getCurrentUserInfo is called, and that call's result is
        // then stored as the current user.
        LoginUtils.setLoginAccountId(user.getId());
        CurrentUserInfo info = loginService.getCurrentUserInfo();
        LoginUtils.setCurrentUser(info);
        log.info("当前登录用户:{}", info);

        // 没有开启扫码，设置为已开启
        if (weworkUser.getEnableQrcode() == 0) {
            weworkUser.setEnableQrcode(1);
            weworkUserMapper.updateByPrimaryKeySelective(weworkUser);
        }
        return LoginErrorType.LOGIN_SUCCESS.getValue();

    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public int login(String corpId, String weworkUserId) {
        log.info("agent login, corpId={}, weworkUserId={}", corpId, weworkUserId);
        // Unlike suiteLogin, the corp is looked up by corp id; the authorization checks that
        // follow are the same.
        WeworkCorp weworkCorp = weworkCorpMapper.getByCorpId(corpId);
        if (weworkCorp == null) {
            log.warn("wework_corp is null, corpId={}", corpId);
            return LoginErrorType.CORP_UN_AUTH.getValue();
        }
        if (weworkCorp.getIsAuth() == null || weworkCorp.getIsAuth() == 0) {
            if (weworkCorp.getDeauthTime() == null) {
                log.warn("wework_corp is not auth, corpId={}", corpId);
                return LoginErrorType.CORP_UN_AUTH.getValue();
            }
            log.warn("wework_corp has canceled auth, corpId={}", corpId);
            return LoginErrorType.CANCEL_AUTH.getValue();
        }
        Long bizId = weworkCorp.getBizId();
        // The member and the user are both looked up by corp id and wework user id. The user is
        // fetched before the member null check, so it is read even when the login then fails.
        WeworkUser weworkUser = weworkUserMapper.queryWeworkUserInfo(corpId, weworkUserId);
        BusinessCustomer biz = businessCustomerMapper.selectByPrimaryKey(bizId);
        User user = userMapper.getByWeworkUserIdAndCorpId(weworkUserId, corpId);
        if (weworkUser == null) {
            log.warn("wework_user is null, corpId={}", corpId);
            return LoginErrorType.USER_UN_AUTH.getValue();
        }
        // Here the applicant exemption covers only the agent-auth check. This path has no
        // sync-status check at all, so unsynchronized members may log in.
        String authUserId = weworkUser.getAuthUserId();
        if (weworkUser.getIsAgentAuth() == null || weworkUser.getIsAgentAuth() == 0) {
            if (authUserId.equals(biz.getApplyWeworkUserId())) {
                log.info("corp admin login, weworkUserId:{}", weworkUserId);
            } else {
                log.warn("wework_user is not authed, corpId={}, weworkUserId={}", corpId, weworkUserId);
                return LoginErrorType.USER_UN_AUTH.getValue();
            }
        }
        // From here the steps match suiteLogin: account limit, create or reactivate the user, seed
        // seats, set up the role and quick replies, then the enabled check.
        boolean isFitAccountLimit = loginCommonService.isFitAccountLimit(biz, user);
        if (!isFitAccountLimit) {
            log.info("login: 超出账号限制 biz:{},user:{}", weworkUserId, user);
            return LoginErrorType.OVER_LIMIT.getValue();
        }
        //若系统中没有该用户，新建用户；否则，更新用户信息。
        if (user == null) {
            //若系统中没有该用户，则新增
            log.info("login: 成员转化为用户，bizId:{}, weworkUserId:{}, weworkUser:{}", bizId, weworkUserId, weworkUser);
            user = userService.insertUser(weworkUser, true);
        } else {
            if (NumberUtils.INTEGER_ONE.equals(user.getIsDeleted())) {
                user.setIsDeleted(NumberUtils.INTEGER_ZERO);
                userMapper.updateByPrimaryKey(user);
            }
            if (NumberUtils.INTEGER_ZERO.equals(user.getIsOpen())) {
                user.setIsOpen(NumberUtils.INTEGER_ONE);
                user.setUpdateTime(new Date());
                userMapper.updateByPrimaryKey(user);
            }
        }
        //注册赠送商户坐席数量
        Integer bizCount = biz.getNumCount();
        if (Objects.isNull(bizCount) || bizCount < 0) {
            biz.setNumCount(numCount);
            biz.setUpdateTime(new Date());
            businessCustomerMapper.updateByPrimaryKeySelective(biz);
        }
        //初始化用户默认角色
        boolean isAdmin = weworkUser.getAuthUserId().equals(biz.getApplyWeworkUserId());
        initDefaultUserRole(biz, user, isAdmin);
        //初始化默认个人快捷回复组
        if (Objects.nonNull(user)) {
            personQuickReplyCommonService.initDefaultPersonQuickReply(biz.getId(), biz.getCorpId(), user.getId());
        }
        if (!authUserId.equals(biz.getApplyWeworkUserId())
                && (user.getEnabled() == null || user.getEnabled() == 0)) {
            log.warn("user is disabled, userId={}", user.getId());
            return LoginErrorType.UN_ENABLE_ACCOUNT.getValue();
        }
        //设置当前登录用户
        LoginUtils.setLoginAccountId(user.getId());
        CurrentUserInfo info = loginService.getCurrentUserInfo();
        LoginUtils.setCurrentUser(info);
        log.info("当前登录用户:{}", info);
        return LoginErrorType.LOGIN_SUCCESS.getValue();
    }

    /**
     * Only blank fields are filled; values already on the member are never overwritten. The sparse
     * copy carries just the id and the changed fields, so the selective update writes only those
     * columns. The passed member gets the same values to keep the in-memory object in step.
     */
    private void updateWeworkUser(UserInfo userInfo, WeworkUser weworkUser) {
        WeworkUser weworkUserToUpdate = new WeworkUser();
        weworkUserToUpdate.setId(weworkUser.getId());

        boolean flag = false;
        if (StringUtils.isBlank(weworkUser.getOpenUserId())) {
            weworkUserToUpdate.setOpenUserId(userInfo.getOpenUserId());
            weworkUser.setOpenUserId(userInfo.getOpenUserId());
            flag = true;
        }
        if (StringUtils.isBlank(weworkUser.getAvatar())) {
            weworkUserToUpdate.setAvatar(userInfo.getAvatar());
            weworkUser.setAvatar(userInfo.getAvatar());
            flag = true;
        }
        // The update and its log run only if at least one field was filled. For example, a member
        // with an avatar but no openUserId gets one update with openUserId and updateTime.
        if (flag) {
            weworkUserToUpdate.setUpdateTime(new Date());
            weworkUserMapper.updateByPrimaryKeySelective(weworkUserToUpdate);
            log.info("update wework_user, userInfo={}", userInfo);
        }

    }

    /**
     * 初始化用户默认角色
     * 管理员尚未关联网校用户时，网校用户id设置为默认操作员id
     *
     * @param biz
     * @param user
     * @param isAdmin
     */
    private void initDefaultUserRole(BusinessCustomer biz, User user, boolean isAdmin) {
        // No role is set up while the business customer is unsynchronized, and the login still
        // goes ahead without one.
        if (biz.getSyncStatus() == 0) {
            log.info("biz is not synchronized. Skip init user role.");
            return;
        }
        log.info("initDefaultUserRole,userId:{}", user.getId());
        Long bizId = biz.getId();
        String corpId = biz.getCorpId();
        Long userId = user.getId();
        int roleType = SystemRoleType.NORMAL.getValue();
        Long manageNodeId = null;
        // An admin gets the ADMIN role, scoped to the organization's root node. A normal member
        // gets NORMAL with no manage node.
        if (isAdmin) {
            roleType = SystemRoleType.ADMIN.getValue();
            manageNodeId = organizationMapper.selectRootNodeIdByBizIdAndCorpId(bizId, corpId);
            // Linking runs only for an admin with no net-school user id, and only when the
            // business customer is allowed to call the net-school interface.
            if (Objects.isNull(user.getNetSchoolUserId())) {
                NetSchoolAppResp netSchoolAppResp = scrmBizService.getNetSchoolAppResp(bizId);

                if (!netSchoolAppResp.getIsCanInvokeNetSchoolInterface()) {
                    log.info("当前商户bizId:{},netSchoolAppResp:{}不支持调用网校接口", biz.getId(), netSchoolAppResp);
                } else {
                    // The mobile and name are pushed under DEFAULT_OPERATOR_ID only when a mobile
                    // exists. A failed push is logged and ignored, so it can't roll back the
                    // login.
                    if (StringUtils.isNotEmpty(user.getMobile())) {
                        NetSchoolUserModReqDto reqDto = new NetSchoolUserModReqDto();
                        reqDto.setUserId(ScrmNetSchoolServiceImpl.DEFAULT_OPERATOR_ID);
                        reqDto.setId(ScrmNetSchoolServiceImpl.DEFAULT_OPERATOR_ID);
                        reqDto.setMobile(user.getMobile());
                        reqDto.setNickname(user.getName());
                        try {
                            scrmNetSchoolService.modUser(reqDto, bizId);
                        } catch (Exception e) {
                            log.info("更新扫码安照的成员的网校用户id为2发生异常:", e);
                        }
                    }
                    // The local net-school user id is set to DEFAULT_OPERATOR_ID whether or not
                    // the push ran or succeeded.
                    userMapper.updateNetSchoolUserIdById(ScrmNetSchoolServiceImpl.DEFAULT_OPERATOR_ID, user.getId());
                    log.info("更新用户userId:{}的网校用户id为" + ScrmNetSchoolServiceImpl.DEFAULT_OPERATOR_ID, user.getId());
                }
            }

        }
        // The system role is looked up by corp and type. If the corp has no such role yet, the
        // user is left without one.
        Long roleId = roleMapper.selectSystemRoleIdByCorpIdAndType(corpId, roleType);
        if (Objects.isNull(roleId)) {
            //还未初始化默认角色
            log.warn("商户bizId:{}还未初始化默认角色:{}", bizId, roleType);
            return;
        }
        // A probe with only userId set matches any role row of the user. Any row found means roles
        // were already configured, and nothing is added.
        UserRole role = new UserRole();
        role.setUserId(userId);
        List<UserRole> hasRoles = userRoleMapper.select(role);
        if (CollectionUtils.isNotEmpty(hasRoles)) {
            //已配置了该用户的角色信息
            return;
        }
        // If rows exist for this business, role and user, a normal member is done. An admin is
        // skipped only when its root node is among their manage nodes: nodes {5, 7} with root 5
        // skip, while root 9 inserts.
        List<UserRole> userRoles = userRoleMapper.queryUserRoles(bizId, roleId, userId);
        if (CollectionUtils.isNotEmpty(userRoles)) {
            if (roleType == SystemRoleType.NORMAL.getValue()) {
                //普通成员用户已配置了角色
                return;
            }
            // 管理员 如果存在该节点则跳过
            Set<Long> manageNodeIds = userRoles.stream().map(UserRole::getManageNodeId).collect(Collectors.toSet());
            if (manageNodeIds.contains(manageNodeId)) {
                return;
            }
        }
        UserRole userRole = new UserRole();
        userRole.setUserId(userId);
        userRole.setRoleId(roleId);
        userRole.setBizId(bizId);
        userRole.setCorpId(corpId);
        // The manage node is set only for admins. It stays unset when the root node lookup
        // returned null.
        if (Objects.nonNull(manageNodeId)) {
            userRole.setManageNodeId(manageNodeId);
        }
        // The new row uses -1 for createBy and updateBy and is written with a selective insert.
        userRole.setCreateBy(NumberUtils.LONG_MINUS_ONE);
        userRole.setUpdateBy(NumberUtils.LONG_MINUS_ONE);
        userRole.setCreateTime(new Date());
        userRole.setUpdateTime(new Date());
        userRole.setIsDeleted(NumberUtils.INTEGER_ZERO);
        userRoleMapper.insertSelective(userRole);
    }

    @Deprecated
    private void initWeworkUserRole(BusinessCustomer biz, WeworkUser weworkUser) {
        if (biz.getSyncStatus() == 0) {
            log.info("biz is not synchronized. Skip init wework user role.");
            return;
        }
        WeworkUserRole weworkUserRole = weworkUserRoleMapper.selectByCorpIdAndWeworkUserNum(biz.getCorpId(), weworkUser.getNum());
        if (Objects.nonNull(weworkUserRole)) {
            log.info("corpId:{},weworkUserNum:{}已经配置了企微角色:{}",
                    biz.getCorpId(), weworkUser.getNum(), weworkUserRole.getWeworkRoleType());
            return;
        }
        weworkUserRole = new WeworkUserRole();
        weworkUserRole.setBizId(biz.getId());
        weworkUserRole.setCorpId(biz.getCorpId());
        weworkUserRole.setWeworkUserNum(weworkUser.getNum());
        weworkUserRole.setCreateTime(new Date());
        weworkUserRole.setUpdateTime(new Date());
        weworkUserRole.setWeworkRoleType(WeworkRoleTypeEnum.NORMAL.getValue());
        if (biz.getApplyWeworkUserId().equals(weworkUser.getAuthUserId())) {
            weworkUserRole.setWeworkRoleType(WeworkRoleTypeEnum.ADMIN.getValue());
        }
        weworkUserRoleMapper.saveWeworkUserRole(weworkUserRole);

    }

}
