/*
 * Runs a corporation's suite authorization lifecycle and seeds a new tenant with default data. An
 * authorization, from the home page or from the app-store event, trades the auth code for a
 * permanent code. It then upserts, in order, the business_customer, wework_corp, the authorizing
 * wework_user with its user row, and corp_suite_token. Change events refresh corp details and
 * start a SUITE sync task, and cancel events clear the authorized flag and reset members. The
 * reset methods rewrite corpId or merge two businesses once a plain corp id and an open corp id
 * are matched, and initBiz inserts roles, org, settings, stages, groups, tabs and a root user for
 * one biz.
 */
package com.syrizo.scrm.callback.service.impl;

import cn.mirevo.wework.sdk.api.CustomizedApi;
import cn.mirevo.wework.sdk.api.SuiteApi;
import cn.mirevo.wework.sdk.callback.suite.auth.CancelAuth;
import cn.mirevo.wework.sdk.callback.suite.auth.ChangeAuth;
import cn.mirevo.wework.sdk.callback.suite.auth.CreateAuth;
import cn.mirevo.wework.sdk.entity.suite.Agent;
import cn.mirevo.wework.sdk.entity.suite.AuthAgentInfo;
import cn.mirevo.wework.sdk.entity.suite.AuthCorpInfo;
import cn.mirevo.wework.sdk.entity.suite.AuthInfo;
import cn.mirevo.wework.sdk.entity.suite.AuthUserInfo;
import cn.mirevo.wework.sdk.entity.suite.PermanentCode;

import com.google.common.collect.Lists;
import com.syrizo.common.utils.DateUtil;
import com.syrizo.scrm.bjy.sdk.service.BjyPartnerService;
import com.syrizo.scrm.callback.service.SuiteAuthService;
import com.syrizo.scrm.callback.service.WeworkTabInitService;
import com.syrizo.scrm.common.enums.BizChannel;
import com.syrizo.scrm.common.enums.CustomerStageEnum;
import com.syrizo.scrm.common.enums.QualityBehaviorType;
import com.syrizo.scrm.common.enums.SettingEnum;
import com.syrizo.scrm.common.enums.SystemRoleType;
import com.syrizo.scrm.common.enums.WeworkCorpSyncStatus;
import com.syrizo.scrm.common.enums.WeworkUserSyncStatus;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.dal.accesstoken.entity.CorpSuiteToken;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpSuiteTokenMapper;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.permission.entity.Role;
import com.syrizo.scrm.dal.permission.entity.RoleMenu;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.entity.UserRole;
import com.syrizo.scrm.dal.permission.mapper.RoleMapper;
import com.syrizo.scrm.dal.permission.mapper.RoleMenuMapper;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.permission.mapper.UserRoleMapper;
import com.syrizo.scrm.dal.qualitycheck.entity.QualityCheckBehaviorSetting;
import com.syrizo.scrm.dal.qualitycheck.mapper.QualityCheckBehaviorSettingMapper;
import com.syrizo.scrm.dal.quickreply.entity.QuickReplyGroup;
import com.syrizo.scrm.dal.quickreply.mapper.QuickReplyGroupMapper;
import com.syrizo.scrm.dal.radar.entity.MarketingRadarGroup;
import com.syrizo.scrm.dal.radar.mapper.MarketingRadarGroupMapper;
import com.syrizo.scrm.dal.system.entity.CustomerStage;
import com.syrizo.scrm.dal.system.entity.Organization;
import com.syrizo.scrm.dal.system.entity.Setting;
import com.syrizo.scrm.dal.system.mapper.CustomerStageMapper;
import com.syrizo.scrm.dal.system.mapper.CustomerStageReasonMapper;
import com.syrizo.scrm.dal.system.mapper.OrganizationMapper;
import com.syrizo.scrm.dal.system.mapper.SettingMapper;
import com.syrizo.scrm.dal.system.mapper.SystemRoleMenuMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkCorp;
import com.syrizo.scrm.dal.wework.entity.WeworkTabSetting;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkCorpMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkTabSettingMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkTagGroupMapper;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkTagMapper;
import com.syrizo.scrm.synctask.service.SyncTaskService;
import com.syrizo.scrm.synctask.service.enums.SyncTaskType;
import com.syrizo.scrm.system.service.UserService;
import com.syrizo.scrm.token.service.ProviderTokenService;
import com.syrizo.scrm.wework.corp.service.WeworkCorpService;
import com.syrizo.scrm.wework.weworkuser.service.WeworkNotifyService;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>description:授权回调服务<p>
 */
@Slf4j
@Service
public class SuiteAuthServiceImpl implements SuiteAuthService, WeworkTabInitService {

    /**
     * Reason texts for the INVALID_CUSTOMER stage, handed as one array to
     * customerStageReasonMapper.insertByParams by initCustomerStage.
     */
    private static final String[] INVALID_CUSTOMER_REASONS = {"多次联系不上", "空号/错号/停机", "客户无需求", "其他"};
    /**
     * Reason texts used by initCustomerStage for any stage of type 2 other than INVALID_CUSTOMER.
     */
    private static final String[] SHU_DAN_REASONS = {"客户选择了其它机构", "产品无法满足客户需求", "其他"};
    /**
     * Passed with the creation time to DateUtil.getDiffDateTime to set a new business_customer's
     * expireDate; it is 5 when the property is absent.
     */
    @Value("${biz.expire.days:5}")
    private int bizExpireDays;
    /**
     * Copied into numCount of each newly created business_customer; the placeholder declares no
     * default value.
     */
    @Value("${scrm.biz.numCount}")
    private Integer numCount;


    /**
     * Supplies the suite access token per suiteId and the provider token that createBizId needs to
     * convert a corp id.
     */
    @Autowired
    private ProviderTokenService providerTokenService;
    @Autowired
    private CustomizedApi customizedApi;
    @Autowired
    private SuiteApi suiteApi;
    /**
     * Source of the num values given to new biz, corp, member, organization, group, tab, setting
     * and user rows.
     */
    @Autowired
    private IdGen idGen;
    @Autowired
    private BusinessCustomerMapper businessCustomerMapper;
    @Autowired
    private WeworkCorpMapper weworkCorpMapper;
    @Autowired
    private WeworkCorpService weworkCorpService;
    @Autowired
    private QualityCheckBehaviorSettingMapper behaviorSettingMapper;
    @Autowired
    private WeworkTabSettingMapper tabSettingMapper;
    @Autowired
    private WeworkUserMapper weworkUserMapper;
    @Autowired
    private WeworkTagMapper weworkTagMapper;
    @Autowired
    private WeworkTagGroupMapper weworkTagGroupMapper;
    @Autowired
    private CorpSuiteTokenMapper corpSuiteTokenMapper;
    @Autowired
    private MarketingRadarGroupMapper marketingRadarGroupMapper;
    @Autowired
    private RoleMapper roleMapper;
    @Autowired
    private SystemRoleMenuMapper systemRoleMenuMapper;
    @Autowired
    private RoleMenuMapper roleMenuMapper;
    @Autowired
    private OrganizationMapper organizationMapper;
    @Autowired
    private SettingMapper settingMapper;
    @Autowired
    private CustomerStageMapper customerStageMapper;
    @Autowired
    private CustomerStageReasonMapper customerStageReasonMapper;
    @Autowired
    private QuickReplyGroupMapper replyGroupMapper;
    @Autowired
    private UserMapper userMapper;
    @Autowired
    private UserRoleMapper userRoleMapper;
    @Autowired
    private UserService userService;
    @Autowired
    private BjyPartnerService bjyPartnerService;
    @Autowired
    private SyncTaskService syncTaskService;
    @Autowired
    private WeworkNotifyService weworkNotifyService;

    /**
     * 增加授权信息，渠道为HOME_PAGE
     *
     * @param suiteId  服务商应用的id
     * @param authCode 授权码
     * @param state    额外参数
     * @param mobile   手机号
     * @return 授权企业的authCorpId
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public String createAuth(String suiteId, String authCode, String state, String mobile) {
        log.info("createAuth suiteId:{} authCode:{}, state:{}, mobile:{}", suiteId, authCode, state, mobile);

        // This path stamps the authorization with the current time, while the event path uses the
        // event's own timestamp.
        Date authTime = new Date();
        // The private overload returns the stored authCorpId, which is the converted open id when
        // the received corp id does not start with "wp". It returns null when no suite access
        // token is available.
        String corpId = createAuth(suiteId, authCode, authTime, BizChannel.HOME_PAGE);
        log.info("auth corpId:{}", corpId);
        return corpId;
    }

    /**
     * 授权成功通知
     * 在客户授权应用时，回调该事件。
     *
     * @param event 开通事件
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void createAuth(@NonNull CreateAuth event) {
        // Lombok's @NonNull on the parameter makes a null event throw NullPointerException before
        // this line runs.
        log.info("createAuth:{}", event);

        String suiteId = event.getSuiteId();
        String authCode = event.getAuthCode();
        Long timestamp = event.getTimestamp();
        // The event timestamp is in seconds and Date expects milliseconds, so a timestamp of 60
        // becomes 60000.
        Date authTime = new Date(timestamp * 1000L);

        // The app-store path records APP_STORE as the apply channel and discards the returned corp
        // id.
        createAuth(suiteId, authCode, authTime, BizChannel.APP_STORE);
    }


    /**
     * createAuth实现
     *
     * @param suiteId  套件ID（服务商ID）
     * @param authCode 授权码
     * @param authTime 授权时间
     */
    private String createAuth(String suiteId, String authCode, Date authTime, BizChannel bizChannel) {
        // 第三方应用的accessToken
        String suiteAccessToken = providerTokenService.getSuiteAccessToken(suiteId);
        // Without a suite token the permanent code cannot be fetched, so nothing is written and
        // null goes back to the caller.
        if (suiteAccessToken == null) {
            log.warn("无法获取第三方应用的accessToken");
            return null;
        }

        // 获取授权方的基本信息
        PermanentCode permanentCode = suiteApi.getPermanentCode(suiteAccessToken, authCode);
        // All four writes below draw on this one permanent-code response. createBizId must run
        // first, because the three later steps read the biz id, corpId and authCorpId from the row
        // it returns.
        log.info("permanentCode authCorpInfo:{}, authUserInfo:{}", permanentCode.getAuthCorpInfo(),
                permanentCode.getAuthUserInfo());

        // 创建或更新商户
        BusinessCustomer biz = createBizId(permanentCode, bizChannel);

        // 保存授权到wework_corp
        createWeworkCorp(biz, permanentCode.getAuthCorpInfo(), authTime);

        // 保存成员
        createWeworkUser(biz, permanentCode, authTime);

        // 保存token
        createCorpSuiteToken(biz, suiteId, permanentCode);


        return biz.getAuthCorpId();
    }


    /**
     * Finds or creates the business_customer for the authorizing corp and returns it with its id
     * set. A received corp id that does not start with "wp" is the plain id, as the log below
     * labels it. That id becomes corpId, the result of customizedApi.getOpenCorpId becomes
     * authCorpId, and the applying user is taken as openUserId. Otherwise corpId is "CORP$" plus a
     * fresh num and the received id is the authCorpId. The lookup is by the final authCorpId, so a
     * repeated authorization reaches the same row.
     */
    private BusinessCustomer createBizId(PermanentCode permanentCode, BizChannel bizChannel) {
        Date now = new Date();

        // For a "wp" corp id the synthetic corpId uses this num, so a num of 123 gives "CORP$123".
        String num = idGen.getNum();
        String corpId = "CORP$" + num;

        AuthCorpInfo corpInfo = permanentCode.getAuthCorpInfo();
        AuthUserInfo userInfo = permanentCode.getAuthUserInfo();

        String authCorpId = corpInfo.getCorpId();
        String applyUserId = userInfo.getUserId();
        // Example: a received id "abc" is stored as corpId "abc", authCorpId takes the converted
        // open id, and the "CORP$" value is dropped.
        if (!authCorpId.startsWith("wp")) {
            String providerAccessToken = providerTokenService.getProviderToken();
            String openCorpId = customizedApi.getOpenCorpId(providerAccessToken, authCorpId);
            corpId = authCorpId;
            authCorpId = openCorpId;
            log.info("发现明文corpId，{} -> {}", corpInfo, openCorpId);

            applyUserId = userInfo.getOpenUserId();
            log.info("授权用户userId, {} -> {}", userInfo.getUserId(), userInfo.getOpenUserId());
        }

        BusinessCustomer biz = businessCustomerMapper.getByAuthCorpId(authCorpId);
        Long bizId = (biz == null ? null : biz.getId());

        // The full corp name is preferred, and a blank full name falls back to the short corp
        // name.
        String name = corpInfo.getCorpFullName();
        if (StringUtils.isBlank(name)) {
            name = corpInfo.getCorpName();
        }

        // A new row starts at INIT_SUITE with pkgIds and initPkgIds "1" and numCount from config.
        // Its expireDate is derived from now and bizExpireDays.
        if (biz == null) {
            biz = new BusinessCustomer();
            biz.setName(name);
            biz.setUpdateTime(now);
            biz.setApplyWeworkUserId(applyUserId);
            biz.setNum(num);
            biz.setCorpId(corpId);
            biz.setAuthCorpId(authCorpId);
            biz.setSyncStatus(WeworkCorpSyncStatus.INIT_SUITE.getValue());
            biz.setApplyChannel(bizChannel.getValue());
            biz.setCreateTime(now);
            biz.setNumCount(numCount);
            biz.setPkgIds("1");
            biz.setInitPkgIds("1");
            Date expireDate = DateUtil.getDiffDateTime(now, bizExpireDays);
            biz.setExpireDate(expireDate);
            businessCustomerMapper.insertSelective(biz);
            bizId = biz.getId();
            log.info("create new business_customer, authCorpId:{}, bizId:{}", authCorpId, bizId);
        } else {
            biz.setName(name);
            // A sync status above MATCH_CORP_ID is lowered to MATCH_CORP_ID, and one at or below
            // it is kept. Name, applying user and updateTime are refreshed, while corpId, num and
            // expireDate of the existing row stay as they were.
            if (biz.getSyncStatus() > WeworkCorpSyncStatus.MATCH_CORP_ID.getValue()) {
                biz.setSyncStatus(WeworkCorpSyncStatus.MATCH_CORP_ID.getValue());
            }
            biz.setUpdateTime(now);
            biz.setApplyWeworkUserId(applyUserId);
            businessCustomerMapper.updateByPrimaryKeySelective(biz);
            log.info("update exists business_customer, authCorpId:{}, bizId:{}", authCorpId, bizId);
        }
        return biz;
    }


    /**
     * Upserts the wework_corp row found by authCorpId with the corp details from the
     * permanent-code response. A new row takes bizId, corpId and a fresh num and is inserted
     * through weworkCorpService. An existing row is updated by primary key. Either way the row
     * ends up authorized, not deleted, and stamped with the given authTime.
     */
    private void createWeworkCorp(BusinessCustomer biz, AuthCorpInfo corpInfo, Date authTime) {
        Date now = new Date();

        Long bizId = biz.getId();
        String corpId = biz.getCorpId();
        String authCorpId = biz.getAuthCorpId();

        boolean createCorp = false;
        WeworkCorp corp = weworkCorpMapper.getByAuthCorpId(authCorpId);
        if (corp == null) {
            corp = new WeworkCorp();
            corp.setNum(idGen.getNum());
            corp.setBizId(bizId);
            corp.setCorpId(corpId);
            corp.setAuthCorpId(authCorpId);
            corp.setCreateTime(now);
            createCorp = true;
        }

        corp.setCorpName(corpInfo.getCorpName());
        corp.setCorpFullName(corpInfo.getCorpFullName());
        corp.setCorpType(corpInfo.getCorpType());
        corp.setCorpSquareLogoUrl(corpInfo.getCorpSquareLogoUrl());
        corp.setCorpUserMax(corpInfo.getCorpUserMax());
        corp.setCorpAgentMax(corpInfo.getCorpAgentMax());
        // verifiedEndTime is set only when the response carries one, and it is passed to new Date
        // as a millisecond count.
        if (corpInfo.getVerifiedEndTime() != null) {
            corp.setVerifiedEndTime(new Date(corpInfo.getVerifiedEndTime()));
        }
        corp.setSubjectType(corpInfo.getSubjectType());
        corp.setCorpWxqrcode(corpInfo.getCorpWxqrcode());
        corp.setCorpScale(corpInfo.getCorpScale());
        corp.setCorpIndustry(corpInfo.getCorpIndustry());
        corp.setCorpSubIndustry(corpInfo.getCorpSubIndustry());
        corp.setLocation(corpInfo.getLocation());
        corp.setUpdateTime(now);
        // Re-authorizing restores a deleted or deauthorized row by setting isDeleted 0 and isAuth
        // 1 and replacing authTime. cancelAuth later compares its deauth time against this
        // authTime.
        corp.setIsDeleted(0);
        corp.setIsAuth(1);
        corp.setAuthTime(authTime);

        if (createCorp) {
            log.info("save wework_corp, corpId:{}, bizId:{}, corp:{}", authCorpId, bizId, corp);
            weworkCorpService.insert(corp);
        } else {
            log.info("update wework_corp, corpId:{}, bizId:{}, corp:{}", authCorpId, bizId, corp);
            weworkCorpMapper.updateByPrimaryKeySelective(corp);
        }
    }


    /**
     * Upserts the wework_user of the person who authorized, found by bizId and open user id, and
     * then makes sure a matching user row exists.
     */
    private void createWeworkUser(BusinessCustomer biz, PermanentCode permanentCode, Date authTime) {
        Date now = new Date();

        Long bizId = biz.getId();
        String corpId = biz.getCorpId();

        AuthCorpInfo corpInfo = permanentCode.getAuthCorpInfo();
        AuthUserInfo userInfo = permanentCode.getAuthUserInfo();

        String weworkUserId = userInfo.getUserId();
        String openUserId = userInfo.getOpenUserId();

        // 查询当前成员是否已同步
        WeworkUser weworkUser = weworkUserMapper.queryWeworkUserInfoByBizIdAndAuthUserId(bizId, openUserId);
        boolean create = false;
        String num = idGen.getNum();
        // A new member stores the open id in both authUserId and openUserId, while weworkUserId
        // holds the raw userId from the response.
        if (weworkUser == null) {
            weworkUser = new WeworkUser();
            weworkUser.setNum(num);
            weworkUser.setBizId(bizId);
            weworkUser.setCorpId(corpId);
            weworkUser.setWeworkUserId(weworkUserId);
            weworkUser.setAuthUserId(openUserId);
            weworkUser.setOpenUserId(openUserId);
            weworkUser.setStatus(1);
            // The sync status comes from the raw corp id in the response, not from the biz. A "wp"
            // id gives ONLY_SUITE and any other id gives SYNCHRONIZED.
            if (corpInfo.getCorpId().startsWith("wp")) {
                weworkUser.setSyncStatus(WeworkUserSyncStatus.ONLY_SUITE.getValue());
            } else {
                weworkUser.setSyncStatus(WeworkUserSyncStatus.SYNCHRONIZED.getValue());
            }
            weworkUser.setCreateTime(now);
            create = true;
        }
        // Name, avatar, the suite-auth flag and the suite-auth time are refreshed on new and
        // existing members alike.
        weworkUser.setName(userInfo.getName());
        weworkUser.setAvatar(userInfo.getAvatar());
        weworkUser.setUpdateTime(now);
        weworkUser.setIsSuiteAuth(1);
        weworkUser.setSuiteAuthTime(authTime);

        if (create) {
            log.info("save wework_user, corpId:{}, weworkUser:{}", corpId, weworkUser);
            weworkUserMapper.insertSelective(weworkUser);
        } else {
            log.info("update wework_user, corpId:{}, weworkUser:{}", corpId, weworkUser);
            weworkUserMapper.updateByPrimaryKeySelective(weworkUser);
        }

        // user表中没有对应记录时，将成员转化为用户
        User user = userMapper.getByWeworkUserIdAndCorpId(weworkUser.getWeworkUserId(), corpId);
        // The user row is looked up by the member's weworkUserId and the biz corpId. When it is
        // absent, userService.insertUser builds one from the member, with false as its second
        // argument.
        if (Objects.isNull(user)) {
            log.info("createWeworkUser: 成员转化为用户，bizId:{}, weworkUser:{}", bizId, weworkUser);
            userService.insertUser(weworkUser, false);
        }

    }


    /**
     * Upserts corp_suite_token for the pair (corpId, suiteId) with the permanent code, the current
     * access token and its expiry. Only the first agent in the auth info is read, and its agentId
     * is the one stored. The auth info therefore has to list at least one agent.
     */
    private void createCorpSuiteToken(BusinessCustomer biz, String suiteId,
                                      PermanentCode permanentCode) {
        Date now = new Date();

        Long bizId = biz.getId();
        String corpId = biz.getCorpId();
        String authCorpId = biz.getAuthCorpId();

        AuthAgentInfo agentInfo = permanentCode.getAuthInfo();
        Agent agent = agentInfo.getAgent().get(0);

        CorpSuiteToken corpSuiteToken = corpSuiteTokenMapper.getAccessToken(corpId, suiteId);
        boolean create = false;
        if (corpSuiteToken == null) {
            corpSuiteToken = new CorpSuiteToken();
            corpSuiteToken.setCorpId(corpId);
            corpSuiteToken.setSuiteId(suiteId);
            corpSuiteToken.setCreateTime(now);
            create = true;
        }

        // bizId and authCorpId are rewritten on an existing row too, so a token row found by
        // corpId follows the current biz.
        corpSuiteToken.setBizId(bizId);
        corpSuiteToken.setAuthCorpId(authCorpId);
        corpSuiteToken.setAgentId(agent.getAgentId());
        corpSuiteToken.setPermanentCode(permanentCode.getPermanentCode());
        corpSuiteToken.setAccessToken(permanentCode.getAccessToken());
        // expires is in seconds and is counted from now, not from authTime. With expires 7200 the
        // expire time is now plus 7,200,000 ms.
        corpSuiteToken.setExpireTime(new Date(now.getTime() + permanentCode.getExpires() * 1000L));
        corpSuiteToken.setUpdateTime(now);

        if (create) {
            corpSuiteTokenMapper.insertSelective(corpSuiteToken);
        } else {
            corpSuiteTokenMapper.updateByPrimaryKeySelective(corpSuiteToken);
        }
    }


    /**
     * 授权信息变更通知
     *
     * @param event 变更事件
     */
    @Override
    public void changeAuth(ChangeAuth event) {
        log.info("changeAuth:{}", event);

        String suiteId = event.getSuiteId();
        String authCorpId = event.getAuthCorpId();
        Long timestamp = event.getTimestamp();
        // The event time in milliseconds later becomes the corp's updateTime instead of the
        // current time.
        Date changeTime = new Date(timestamp * 1000L);

        // The mapper that resolves the biz id depends on the prefix: "wp" ids go through
        // getExistIdByAuthCorpId and others through getExistBizId. A null result ends the handler
        // without writes.
        Long bizId;
        if (authCorpId.startsWith("wp")) {
            bizId = businessCustomerMapper.getExistIdByAuthCorpId(authCorpId);
        } else {
            bizId = businessCustomerMapper.getExistBizId(authCorpId);
        }
        if (bizId == null) {
            log.warn("商户不存在或已删除. authCorpId:{}", authCorpId);
            return;
        }

        BusinessCustomer biz = businessCustomerMapper.selectByPrimaryKey(bizId);
        String corpId = biz.getCorpId();
        // A biz still at INIT_SUITE, the status createBizId gives new rows, is skipped. Changes
        // are applied only after its sync status has moved on.
        if (biz.getSyncStatus().intValue() == WeworkCorpSyncStatus.INIT_SUITE.getValue()) {
            log.warn("biz is not synchronized, bizId={}, authCorpId={}", biz.getId(), authCorpId);
            return;
        }

        // 查询数据库中企业授权信息
        WeworkCorp corp = weworkCorpMapper.getByBizId(bizId);
        if (corp == null) {
            log.warn("wework_corp is null, authCorpId:{}", authCorpId);
            return;
        }

        // 查询套件的永久授权码
        CorpSuiteToken corpSuiteToken = corpSuiteTokenMapper.getAccessToken(corpId, suiteId);
        // The permanent code saved by createCorpSuiteToken is needed to query the current auth
        // info. A missing token row or a blank code ends processing.
        if (corpSuiteToken == null || StringUtils.isBlank(corpSuiteToken.getPermanentCode())) {
            log.warn("找不到企业授权给第三方应用的永久授权码");
            return;
        }

        // 第三方应用的accessToken
        String suiteAccessToken = providerTokenService.getSuiteAccessToken(suiteId);
        if (suiteAccessToken == null) {
            log.warn("无法获取第三方应用的accessToken");
            return;
        }

        // 获取授权信息
        String permanentCode = corpSuiteToken.getPermanentCode();
        // The query uses the stored authCorpId of the biz rather than the id carried by the event.
        AuthInfo authInfo = suiteApi.getAuthInfo(suiteAccessToken, biz.getAuthCorpId(), permanentCode);
        log.info("authInfo:{}", authInfo);

        AuthCorpInfo corpInfo = authInfo.getAuthCorpInfo();
        corp.setCorpName(corpInfo.getCorpName());
        corp.setCorpFullName(corpInfo.getCorpFullName());
        corp.setCorpType(corpInfo.getCorpType());
        corp.setCorpSquareLogoUrl(corpInfo.getCorpSquareLogoUrl());
        corp.setCorpUserMax(corpInfo.getCorpUserMax());
        corp.setCorpAgentMax(corpInfo.getCorpAgentMax());
        if (corpInfo.getVerifiedEndTime() != null) {
            corp.setVerifiedEndTime(new Date(corpInfo.getVerifiedEndTime()));
        }
        corp.setSubjectType(corpInfo.getSubjectType());
        corp.setCorpWxqrcode(corpInfo.getCorpWxqrcode());
        corp.setCorpScale(corpInfo.getCorpScale());
        corp.setCorpIndustry(corpInfo.getCorpIndustry());
        corp.setCorpSubIndustry(corpInfo.getCorpSubIndustry());
        corp.setLocation(corpInfo.getLocation());
        corp.setUpdateTime(changeTime);
        weworkCorpMapper.updateByPrimaryKey(corp);

        // The name is the full corp name when non-null and otherwise the short name. The biz is
        // rewritten only when that name is non-null and differs from the stored name. For example,
        // stored "A" with a null full name and short name "A" causes no write.
        String name = (corp.getCorpFullName() == null ? corp.getCorpName() : corp.getCorpFullName());
        if (name != null && !name.equals(biz.getName())) {
            biz.setName(name);
            businessCustomerMapper.updateByPrimaryKey(biz);
        }

        // 同步应用授权范围
        try {
            // Failures starting the SUITE sync task are caught and logged. The corp and biz
            // updates above therefore stand, and no exception leaves the handler from this step.
            Long taskId = syncTaskService.start(biz.getId(), biz.getCorpId(), SyncTaskType.SUITE, -1L);
            log.error("Sync userid taskId={}", taskId);
        } catch (Exception e) {
            log.error("同步第三方应用授权范围失败. corpId={}", biz.getCorpId(), e);
        }
    }


    /**
     * 取消授权通知
     * 在授权方取消授权时，会推送该通知。
     *
     * @param event 取消授权事件
     */
    @Override
    public void cancelAuth(CancelAuth event) {
        log.info("cancelAuth:{}", event);

        String suiteId = event.getSuiteId();
        String authCorpId = event.getAuthCorpId();
        Long timestamp = event.getTimestamp();
        Date deauthTime = new Date(timestamp * 1000L);

        // The biz is looked up with the event's authCorpId as received, without the prefix
        // branching that changeAuth does.
        BusinessCustomer biz = businessCustomerMapper.getByAuthCorpId(authCorpId);
        if (biz == null) {
            log.warn("biz is null, authCorpId:{}", authCorpId);
            return;
        }

        Date now = new Date();

        WeworkCorp weworkCorp = weworkCorpMapper.getByAuthCorpId(authCorpId);
        if (weworkCorp != null) {
            // Guards against late or repeated events. A cancel stamped before the stored authTime
            // only records deauthTime and returns, leaving isAuth and the members untouched.
            // Example: with authTime at 100 s, an event at 90 s is ignored, while one at 110 s
            // deauthorizes the corp.
            if (deauthTime.before(weworkCorp.getAuthTime())) {
                log.warn("企业取消授权时间早于授权时间，疑似重复推送cancel_auth事件或者延迟推送，不执行取消授权动作。authCorpId:{}", authCorpId);
                weworkCorp.setDeauthTime(deauthTime);
                weworkCorp.setUpdateTime(now);
                weworkCorpMapper.updateByPrimaryKeySelective(weworkCorp);
                return;
            } else {
                weworkCorp.setIsAuth(0);
                weworkCorp.setDeauthTime(deauthTime);
                weworkCorp.setUpdateTime(now);
                weworkCorpMapper.updateByPrimaryKeySelective(weworkCorp);
            }
        } else {
            // With no wework_corp row the method still goes on to reset the members of the biz
            // corpId.
            log.warn("Wework_corp not found, corpId:{}, suiteId:{}", authCorpId, suiteId);
        }

        // 重置成员状态
        weworkUserMapper.batchSuiteDeauth(biz.getCorpId(), deauthTime);
    }


    @Override
    @Transactional(rollbackFor = Exception.class)
    public void resetCorpIdByAuthCorpId(Long bizId, String authCorpId, String authUserId,
                                        String corpId, String weworkUserId) {
        // Replaces corpId in five tables for rows of bizId with this authCorpId. Under rollbackFor
        // = Exception.class, any exception, checked or unchecked, rolls all of them back together
        // with the member changes below.
        log.info("reset corpId, bizId={}, authCorpId={}, authUserId={}, corpId={}, weworkUserId={}",
                bizId, authCorpId, authUserId, corpId, weworkUserId);

        businessCustomerMapper.updateCorpIdByAuthCorpId(bizId, authCorpId, corpId);
        corpSuiteTokenMapper.updateCorpIdByAuthCorpId(bizId, authCorpId, corpId);
        weworkCorpMapper.updateCorpIdByAuthCorpId(bizId, authCorpId, corpId);
        weworkUserMapper.updateCorpIdByAuthCorpId(bizId, authCorpId, corpId);
        userMapper.updateCorpIdByAuthCorpId(bizId, authCorpId, corpId);

        // Member reconciliation runs only for a non-blank weworkUserId. authUserId must then be
        // non-null, because equals is called on it.
        if (StringUtils.isNotBlank(weworkUserId)) {
            weworkUserMapper.updateSyncStatus(bizId, WeworkUserSyncStatus.SYNCHRONIZED.getValue(), WeworkUserSyncStatus.ONLY_CORP.getValue());
            // When the two ids differ, the user row of authUserId takes weworkUserId both as its
            // wework user id and as its identifier.
            if (!authUserId.equals(weworkUserId)) {
                userMapper.updateWeworkUserIdByAuthUserId(corpId, weworkUserId, authUserId);
                userMapper.updateIdentifierByAuthUserId(corpId, weworkUserId, authUserId);
            }

            // There are two cases. If no member with weworkUserId exists, the authUserId row is
            // renamed in place. Otherwise the separate row found by authUserId is deleted when the
            // ids differ, and the existing member takes authUserId, so the person keeps a single
            // member row.
            WeworkUser exist = weworkUserMapper.queryWeworkUserInfo(corpId, weworkUserId);
            if (exist == null) {
                weworkUserMapper.updateWeworkUserIdByAuthUserId(corpId, weworkUserId, authUserId);
            } else {
                if (!authUserId.equals(weworkUserId)) {
                    WeworkUser auth = weworkUserMapper.queryWeworkUserInfo(corpId, authUserId);
                    if (auth != null) {
                        weworkUserMapper.deleteByPrimaryKey(auth.getId());
                    }
                }
                weworkUserMapper.updateAuthUserIdByWeworkUserId(corpId, weworkUserId, authUserId);
            }

            // Last, the member rows matched by authUserId in the new corpId are set to
            // SYNCHRONIZED.
            weworkUserMapper.updateSyncStatusByAuthUserId(corpId, authUserId,
                    WeworkUserSyncStatus.SYNCHRONIZED.getValue());
        }
    }


    @Override
    @Transactional(rollbackFor = Exception.class)
    public void resetAuthCorpIdByCorpId(BusinessCustomer existBiz, BusinessCustomer authBiz,
                                        String authCorpId, String authUserId, String corpId, String weworkUserId) {
        // Merges authBiz's members, token, corp and biz rows into existBiz within one transaction,
        // deleting authBiz's rows along the way. existBiz keeps its own id and corpId and takes
        // authBiz's authCorpId. mergeBiz comes last, so the steps before it still work with both
        // biz rows present.
        log.info("reset authCorpId, bizId={} authCorpId={}, corpId={}", existBiz.getId(), authCorpId, corpId);

        mergeWeworkUser(existBiz, authBiz, authUserId, weworkUserId);
        mergeCorpSuiteToken(existBiz, authBiz);
        mergeWeworkCorp(existBiz, authBiz);
        mergeBiz(existBiz, authBiz);
    }


    private void mergeWeworkUser(BusinessCustomer existBiz, BusinessCustomer authBiz, String authUserId, String weworkUserId) {
        log.info("merge wework user, existBiz={}, authBiz={}", existBiz.getCorpId(), authBiz.getCorpId());

        Date now = new Date();

        // Passes SYNCHRONIZED and ONLY_CORP to updateSyncStatus for existBiz's id before its
        // target member is read.
        weworkUserMapper.updateSyncStatus(existBiz.getId(), WeworkUserSyncStatus.SYNCHRONIZED.getValue(), WeworkUserSyncStatus.ONLY_CORP.getValue());

        // The source member, found in authBiz's corp by authUserId, must exist, because its fields
        // are copied and its id deleted. The target, found in existBiz's corp by weworkUserId, is
        // created when missing.
        WeworkUser auth = weworkUserMapper.queryWeworkUserInfo(authBiz.getCorpId(), authUserId);
        WeworkUser exist = weworkUserMapper.queryWeworkUserInfo(existBiz.getCorpId(), weworkUserId);

        boolean create = false;
        String num = idGen.getNum();
        if (exist == null) {
            exist = new WeworkUser();
            exist.setNum(num);
            exist.setBizId(existBiz.getId());
            exist.setCorpId(existBiz.getCorpId());
            exist.setWeworkUserId(weworkUserId);
            exist.setOpenUserId(auth.getOpenUserId());
            exist.setCreateTime(now);
            create = true;
        }

        // The target takes authUserId, name, avatar and suiteAuthTime from the source, plus
        // openUserId when newly created. Its sync status is set to SYNCHRONIZED.
        exist.setAuthUserId(authUserId);
        exist.setSyncStatus(WeworkUserSyncStatus.SYNCHRONIZED.getValue());
        exist.setName(auth.getName());
        exist.setAvatar(auth.getAvatar());
        exist.setUpdateTime(now);
        exist.setIsSuiteAuth(1);
        exist.setSuiteAuthTime(auth.getSuiteAuthTime());
        if (create) {
            weworkUserMapper.insertSelective(exist);
        } else {
            weworkUserMapper.updateByPrimaryKeySelective(exist);
        }

        // The source member row is removed once its data has been written onto the target.
        weworkUserMapper.deleteByPrimaryKey(auth.getId());

        // 成员数据处理
        User existUser = userMapper.getByWeworkUserIdAndCorpId(weworkUserId, existBiz.getCorpId());
        User authUser = userMapper.getByWeworkUserIdAndCorpId(authUserId, authBiz.getCorpId());
        log.info("createWeworkUser: corpId:{}, existUser:{}, authUser:{}", exist.getCorpId(), existUser, authUser);
        // User rows follow the same move. A user is created from the merged target member when
        // existBiz's corp has none, and authBiz's user for authUserId is deleted.
        if (existUser == null) {
            log.info("createWeworkUser: 成员转化为用户，bizId:{}, weworkUserId:{}, weworkUser:{}", exist.getBizId(), exist.getWeworkUserId(), exist);
            userService.insertUser(exist, false);
        }
        if (authUser != null) {
            log.info("delete auth user, corpId:{}, authUserId:{}", authBiz.getCorpId(), authUserId);
            userMapper.deleteByPrimaryKey(authUser.getId());
        }
    }


    private void mergeBiz(BusinessCustomer existBiz, BusinessCustomer authBiz) {
        log.info("merge biz, existBiz={}, authBiz={}", existBiz.getCorpId(), authBiz.getCorpId());

        // existBiz takes authCorpId, name, applying user and updateTime from authBiz. Deleting
        // authBiz before the update means the two rows never hold the same authCorpId at the same
        // moment.
        existBiz.setAuthCorpId(authBiz.getAuthCorpId());
        existBiz.setName(authBiz.getName());
        existBiz.setApplyWeworkUserId(authBiz.getApplyWeworkUserId());
        existBiz.setUpdateTime(authBiz.getUpdateTime());
        businessCustomerMapper.deleteByPrimaryKey(authBiz.getId());
        businessCustomerMapper.updateByPrimaryKeySelective(existBiz);
    }


    private void mergeWeworkCorp(BusinessCustomer existBiz, BusinessCustomer authBiz) {
        log.info("merge wework_corp, existBiz={}, authBiz={}", existBiz.getCorpId(), authBiz.getCorpId());

        // Both corp rows must exist, since their fields and ids are read without null checks.
        WeworkCorp existCorp = weworkCorpMapper.getByBizId(existBiz.getId());
        WeworkCorp authCorp = weworkCorpMapper.getByBizId(authBiz.getId());

        // existCorp takes the authorization state and all corp details from authCorp, taking
        // verifiedEndTime only when authCorp has one. isDeleted is reset to 0, and authCorp is
        // deleted before existCorp is saved.
        existCorp.setAuthCorpId(authBiz.getAuthCorpId());
        existCorp.setIsAuth(authCorp.getIsAuth());
        existCorp.setAuthTime(authCorp.getAuthTime());
        existCorp.setCorpName(authCorp.getCorpName());
        existCorp.setCorpFullName(authCorp.getCorpFullName());
        existCorp.setCorpType(authCorp.getCorpType());
        existCorp.setCorpSquareLogoUrl(authCorp.getCorpSquareLogoUrl());
        existCorp.setCorpUserMax(authCorp.getCorpUserMax());
        existCorp.setCorpAgentMax(authCorp.getCorpAgentMax());
        if (authCorp.getVerifiedEndTime() != null) {
            existCorp.setVerifiedEndTime(authCorp.getVerifiedEndTime());
        }
        existCorp.setSubjectType(authCorp.getSubjectType());
        existCorp.setCorpWxqrcode(authCorp.getCorpWxqrcode());
        existCorp.setCorpScale(authCorp.getCorpScale());
        existCorp.setCorpIndustry(authCorp.getCorpIndustry());
        existCorp.setCorpSubIndustry(authCorp.getCorpSubIndustry());
        existCorp.setLocation(authCorp.getLocation());
        existCorp.setUpdateTime(authCorp.getUpdateTime());
        existCorp.setIsDeleted(0);
        weworkCorpMapper.deleteByPrimaryKey(authCorp.getId());
        weworkCorpMapper.updateByPrimaryKeySelective(existCorp);
    }


    private void mergeCorpSuiteToken(BusinessCustomer existBiz, BusinessCustomer authBiz) {
        log.info("merge corp_suite_token, existBiz={}, authBiz={}", existBiz.getCorpId(), authBiz.getCorpId());

        // Both token rows are found by biz id and must exist. exist keeps its corpId and suiteId
        // and takes the agent, permanent code, access token and expiry, so a later
        // getAccessToken(corpId, suiteId), as in changeAuth, finds the moved permanent code.
        CorpSuiteToken exist = corpSuiteTokenMapper.getByBizId(existBiz.getId());
        CorpSuiteToken auth = corpSuiteTokenMapper.getByBizId(authBiz.getId());

        exist.setAuthCorpId(auth.getAuthCorpId());
        exist.setAgentId(auth.getAgentId());
        exist.setPermanentCode(auth.getPermanentCode());
        exist.setAccessToken(auth.getAccessToken());
        exist.setExpireTime(auth.getExpireTime());
        exist.setUpdateTime(auth.getUpdateTime());

        corpSuiteTokenMapper.deleteByPrimaryKey(auth.getId());
        corpSuiteTokenMapper.updateByPrimaryKeySelective(exist);
    }


    @Override
    @Transactional(rollbackFor = Exception.class)
    public void initBiz(Long bizId) {
        // The biz must exist, since its corpId and name are read at once. initSystemDefaultRole
        // and initRootOrg have to run before initSystemUser, which binds the root user to the
        // admin role id and root org id they return. Only the tab and radar-group steps check for
        // existing rows; the other steps insert without checking.
        BusinessCustomer biz = businessCustomerMapper.selectByPrimaryKey(bizId);
        String corpId = biz.getCorpId();
        // 初始化系统默认角色
        Long adminRoleId = initSystemDefaultRole(bizId, corpId);
        // 初始企业通讯录根节点
        Long rootOrgId = initRootOrg(bizId, corpId, biz.getName());
        // 初始化手机号加密
        initMobileEncryptSetting(bizId, corpId);
        // 初始化阶段
        initCustomerStage(bizId, corpId);
        // 初始化话术默认分组
        initReplyDefaultGroup(bizId, corpId);
        // 初始化质检行为配置
        initBehaviorSetting(bizId, corpId);
        // 初始化企微tab配置
        initWeworkTabSetting(bizId, corpId);
        // 初始化营销雷达默认分组
        initRadarGroupTab(bizId, corpId);

        // 初始化系统用户root 默认绑定管理员角色
        initSystemUser(bizId, corpId, adminRoleId, rootOrgId);

        // 消息通知企微初始化
        weworkNotifyService.init(bizId, corpId);
    }

    /**
     * initSystemDefaultRole
     *
     * @param bizId  bizId
     * @param corpId corpId
     * @return 管理员角色id
     */
    private Long initSystemDefaultRole(Long bizId, String corpId) {
        // Inserts one system role per SystemRoleType value, named and remarked with its desc. It
        // copies each role's default menus and returns the id of the role whose type matches
        // ADMIN's value.
        Long adminRoleId = null;
        for (SystemRoleType systemRoleType : SystemRoleType.values()) {
            Role role = new Role();
            role.setBizId(bizId);
            role.setCorpId(corpId);
            role.setName(systemRoleType.getDesc());
            role.setRemark(systemRoleType.getDesc());
            role.setIsSystem(NumberUtils.INTEGER_ONE);
            role.setCreateTime(new Date());
            role.setUpdateTime(new Date());
            role.setType(systemRoleType.getValue());

            roleMapper.insertSelective(role);
            // The id is read back from the entity after insertSelective and is then used for the
            // role's menus and, for the admin role, for the root user's role.
            Long roleId = role.getId();
            if (SystemRoleType.ADMIN.getValue() == systemRoleType.getValue()) {
                adminRoleId = roleId;
            }
            log.info("为bizId:{},corpId:{}插入默认角色:{},roleId:{}", bizId, corpId, systemRoleType.getDesc(), roleId);
            initSystemDefaultRoleMenu(bizId, corpId, roleId, systemRoleType.getValue());
            log.info("为角色roleId:{}初始化角色菜单成功", roleId);
        }
        return adminRoleId;
    }

    /**
     * @param bizId        bizId
     * @param corpId       corpId
     * @param roleId       角色id
     * @param systemRoleId 系统角色类型
     */
    private void initSystemDefaultRoleMenu(Long bizId, String corpId, Long roleId, Integer systemRoleId) {
        // Copies the menu codes registered for this role type into role_menu with a single
        // batchInsert. An empty or null set logs a warning and inserts nothing, which leaves the
        // role without menus.
        Set<String> menuCodes = systemRoleMenuMapper.selectByType(systemRoleId);
        if (CollectionUtils.isEmpty(menuCodes)) {
            log.warn("系统还未为roleType:{}设置默认菜单", systemRoleId);
            return;
        }
        List<RoleMenu> roleMenus = Lists.newArrayList();
        for (String menuCode : menuCodes) {
            RoleMenu roleMenu = new RoleMenu();
            roleMenus.add(roleMenu);
            roleMenu.setRoleId(roleId);
            roleMenu.setMenuCode(menuCode);
            roleMenu.setBizId(bizId);
            roleMenu.setCorpId(corpId);
            roleMenu.setCreateBy(NumberUtils.LONG_MINUS_ONE);
            roleMenu.setUpdateBy(NumberUtils.LONG_MINUS_ONE);
            roleMenu.setCreateTime(new Date());
            roleMenu.setUpdateTime(new Date());
        }
        roleMenuMapper.batchInsert(roleMenus);
    }

    /**
     * initRootOrg
     *
     * @param bizId  bizId
     * @param corpId corpId
     * @param corpFullName 商户名称
     * @return 根组织id
     */
    private Long initRootOrg(Long bizId, String corpId, String corpFullName) {
        // Creates the root organization node with pid 0, weworkDepartmentId 1 and the biz name.
        // Its id becomes the root user's node and the manage node of the user's role.
        log.info("initRootOrg,bizId:{}, corpId:{}, corpFullName:{}", bizId, corpId, corpFullName);
        Organization organization = new Organization();
        organization.setNum(idGen.getNum());
        organization.setBizId(bizId);
        organization.setName(corpFullName); // 使用商户名称
        organization.setPid(NumberUtils.LONG_ZERO);
        organization.setWeworkDepartmentId(NumberUtils.INTEGER_ONE);
        organization.setCorpId(corpId);
        organization.setOrigin(NumberUtils.INTEGER_ONE);
        organization.setCreateBy(NumberUtils.LONG_ZERO);
        organization.setUpdateBy(NumberUtils.LONG_ZERO);
        organization.setCreateTime(new Date());
        organization.setUpdateTime(new Date());
        organization.setIsDeleted(NumberUtils.INTEGER_ZERO);
        organizationMapper.insertSelective(organization);
        return organization.getId();
    }

    /**
     * Inserts one MOBILE_ENCRYPT setting whose param value is "1", from
     * String.valueOf(NumberUtils.LONG_ONE). Its type is the enum id widened to long.
     */
    private void initMobileEncryptSetting(Long bizId, String corpId) {
        Setting setting = new Setting();
        setting.setParamName(SettingEnum.MOBILE_ENCRYPT.getName());
        setting.setParamValue(String.valueOf(NumberUtils.LONG_ONE));
        setting.setDescription(SettingEnum.MOBILE_ENCRYPT.getDesc());
        setting.setType((long) (SettingEnum.MOBILE_ENCRYPT.getId()));
        setting.setBizId(bizId);
        setting.setCreateBy(NumberUtils.LONG_MINUS_ONE);
        setting.setCreateTime(new Date());
        setting.setUpdateBy(NumberUtils.LONG_MINUS_ONE);
        setting.setUpdateTime(new Date());
        setting.setCorpId(corpId);

        settingMapper.insert(setting);
    }

    /**
     * Inserts one stage per CustomerStageEnum value with its type, value and desc, and marks DEAL
     * with unableMod 1. Reason rows for type-2 stages are written after the stage insert, because
     * insertByParams needs the new stage id.
     */
    private void initCustomerStage(Long bizId, String corpId) {
        CustomerStageEnum[] stageEnums = CustomerStageEnum.values();
        for (CustomerStageEnum stageEnum : stageEnums) {
            CustomerStage customerStage = new CustomerStage();
            customerStage.setType(stageEnum.getType());
            customerStage.setStageValue(stageEnum.getValue());
            customerStage.setStageName(stageEnum.getDesc());
            customerStage.setCreateTime(new Date());
            customerStage.setUpdateTime(new Date());
            customerStage.setCorpId(corpId);
            customerStage.setBizId(bizId);
            if (stageEnum == CustomerStageEnum.DEAL) {
                customerStage.setUnableMod(1);
            }
            customerStageMapper.insertSelective(customerStage);

            if (stageEnum.getType() == 2) {
                String[] reasons;
                // INVALID_CUSTOMER gets the four INVALID_CUSTOMER_REASONS texts, and any other
                // type-2 stage gets the three SHU_DAN_REASONS texts.
                if (stageEnum == CustomerStageEnum.INVALID_CUSTOMER) {
                    reasons = INVALID_CUSTOMER_REASONS;
                } else {
                    reasons = SHU_DAN_REASONS;
                }
                customerStageReasonMapper.insertByParams(bizId, corpId, reasons, customerStage.getId());
            }
        }
    }

    /**
     * Inserts the single default quick-reply group "默认分组" with isDefault 1, visibleType 1 and
     * createBy -1.
     */
    private void initReplyDefaultGroup(Long bizId, String corpId) {
        log.info("init Reply Default Group.. biz: {}, corpId: {}", bizId, corpId);
        QuickReplyGroup replyGroup = new QuickReplyGroup();
        replyGroup.setNum(idGen.getNum());
        replyGroup.setBizId(bizId);
        replyGroup.setCorpId(corpId);
        replyGroup.setGroupName("默认分组");
        replyGroup.setVisibleType(1);
        replyGroup.setCreateBy(-1L);
        replyGroup.setCreateTime(new Date());
        replyGroup.setUpdateTime(new Date());
        replyGroup.setIsDefault(1);
        replyGroupMapper.insertSelective(replyGroup);
    }

    /**
     * Creates the system user "root" with isSystem 1, isOpen 0 and the root org as its node, with
     * identifier equal to its generated num. Its id, read after the insert, is linked to the admin
     * role by initSystemUserRole.
     */
    private void initSystemUser(Long bizId, String corpId, Long roleId, Long manageNodeId) {
        User user = new User();
        user.setBizId(bizId);
        user.setCorpId(corpId);
        user.setNum(idGen.getNum());
        user.setName("root");
        user.setEnabled(NumberUtils.INTEGER_ONE);
        user.setMobile("root123456789");
        user.setNodeId(manageNodeId);
        user.setIsDeleted(NumberUtils.INTEGER_ZERO);
        user.setCreateBy(NumberUtils.LONG_MINUS_ONE);
        user.setUpdateBy(NumberUtils.LONG_MINUS_ONE);
        user.setCreateTime(new Date());
        user.setUpdateTime(new Date());
        user.setIsSystem(NumberUtils.INTEGER_ONE);
        user.setIsOpen(NumberUtils.INTEGER_ZERO);
        user.setIdentifier(user.getNum());
        userMapper.insertSelective(user);

        initSystemUserRole(bizId, corpId, user.getId(), roleId, manageNodeId);
    }

    /**
     * Binds the user to the role with the root org as manage node; latestUseTime starts at the
     * creation time.
     */
    private void initSystemUserRole(Long bizId, String corpId, Long userId, Long roleId, Long manageNodeId) {
        UserRole userRole = new UserRole();
        userRole.setUserId(userId);
        userRole.setRoleId(roleId);
        userRole.setBizId(bizId);
        userRole.setManageNodeId(manageNodeId);
        userRole.setCreateBy(NumberUtils.LONG_MINUS_ONE);
        userRole.setUpdateBy(NumberUtils.LONG_MINUS_ONE);
        userRole.setCreateTime(new Date());
        userRole.setUpdateTime(new Date());
        userRole.setIsDeleted(NumberUtils.INTEGER_ZERO);
        userRole.setCorpId(corpId);
        userRole.setLatestUseTime(new Date());
        userRoleMapper.insert(userRole);
    }

    /**
     * Inserts one quality-check row for each check value 1 to 4 with checkStatus 0.
     * QualityBehaviorType.getByType must return a type for all four values, since getDesc is
     * called on its result.
     */
    private void initBehaviorSetting(Long bizId, String corpId) {
        Integer[] behaviorSettings = new Integer[]{1, 2, 3, 4};

        for (Integer setting : behaviorSettings) {
            QualityCheckBehaviorSetting behaviorSetting = new QualityCheckBehaviorSetting();
            behaviorSetting.setBizId(bizId);
            behaviorSetting.setCorpId(corpId);
            behaviorSetting.setCheckDesc(QualityBehaviorType.getByType(setting).getDesc());
            behaviorSetting.setCheckValue(setting);
            behaviorSetting.setCheckStatus(0);
            behaviorSetting.setCreateTime(new Date());
            behaviorSetting.setCreateBy(-1L);
            behaviorSetting.setNum(idGen.getNum());

            behaviorSettingMapper.insertSelective(behaviorSetting);
        }
    }

    /** The customized app's authorization makes the same system tabs as the suite's. */
    @Override
    public void initSystemTab(Long bizId, String corpId) {
        initWeworkTabSetting(bizId, corpId);
    }

    /**
     * Inserts only the tabs not yet present for the pair (corpId, tabName), so repeated calls add
     * nothing. tabSeq is the array position plus one. For example, if "待办事项" already exists,
     * "客户详情" is inserted with seq 1 and "快捷回复" with seq 3.
     */
    private void initWeworkTabSetting(Long bizId, String corpId) {
        String[] tabSettings = new String[]{"客户详情", "待办事项", "快捷回复"};

        for (int i = 0; i < tabSettings.length; i++) {
            String tabName = tabSettings[i];
            if (StringUtils.isNotBlank(tabName)) {
                WeworkTabSetting querySetting = tabSettingMapper.querySetting(corpId, tabName);
                if (Objects.isNull(querySetting)) {
                    WeworkTabSetting weworkTabSetting = new WeworkTabSetting();
                    weworkTabSetting.setNum(idGen.getNum());
                    weworkTabSetting.setBizId(bizId);
                    weworkTabSetting.setCorpId(corpId);
                    weworkTabSetting.setTabName(tabName);
                    weworkTabSetting.setTabSeq(i + 1);
                    weworkTabSetting.setTabType(1);
                    weworkTabSetting.setStatus(1);
                    weworkTabSetting.setCreateBy(-1L);
                    weworkTabSetting.setCreateTime(new Date());
                    tabSettingMapper.insertSelective(weworkTabSetting);
                    log.info("initSystemTab insert tabName: {}, corpId: {}", tabName, corpId);
                } else {
                    log.info("initSystemTab tabName: {} is exit, corpId: {}", tabName, corpId);
                }
            }
        }
    }

    /**
     * Inserts the two radar groups only when queryAllGroup finds none with that name in the corp.
     * "默认分组" receives a generated num, and "全部分组" is given an empty string.
     */
    private void initRadarGroupTab(Long bizId, String corpId) {
        String[] groupList = new String[]{"全部分组", "默认分组"};

        for (int i = 0; i < groupList.length; i++) {
            String groupName = groupList[i];
            List<MarketingRadarGroup> radarGroups = marketingRadarGroupMapper.queryAllGroup(corpId, groupName);
            if (CollectionUtils.isEmpty(radarGroups)) {
                MarketingRadarGroup radarGroup = new MarketingRadarGroup();
                if (groupName.equals("默认分组")) {
                    radarGroup.setNum(idGen.getNum());
                } else {
                    radarGroup.setNum("");
                }
                radarGroup.setBizId(bizId);
                radarGroup.setCorpId(corpId);
                radarGroup.setCreateby("");
                radarGroup.setCreateTime(new Date());
                radarGroup.setUpdateTime(new Date());
                radarGroup.setIsDeleted(0);
                radarGroup.setGroupName(groupName);
                radarGroup.setType(1);

                marketingRadarGroupMapper.insert(radarGroup);
                log.info("initRadarGroupTab insert groupName: {} corpId: {}", groupName, corpId);
            } else {
                log.info("initRadarGroupTab groupName: {} is exit, corpId: {}", groupName, corpId);
            }
        }
    }
}
