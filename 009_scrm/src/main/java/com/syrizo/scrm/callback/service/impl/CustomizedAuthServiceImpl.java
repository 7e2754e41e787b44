/*
 * Handles authorization callbacks for a custom-developed app and keeps the merchant
 * (BusinessCustomer), corp, member, user and token tables in line with them. createAuth exchanges
 * the event's auth code for a PermanentCode. matchCorpId then picks, creates or merges the
 * merchant that owns the corp, and the result is written into the corp row, the authorizing admin
 * and the CorpCustomizedToken row. changeAuth starts sync tasks, cancelAuth marks corp, members,
 * token and tags as deauthorized, and resetPermanentCode stores a new code and clears the cached
 * tokens. A merge writes an old-to-new merchant id mapping into Redis for ten minutes, and the
 * deprecated getAuthStatus reads that mapping.
 */
package com.syrizo.scrm.callback.service.impl;

import cn.mirevo.wework.sdk.api.CustomizedApi;
import cn.mirevo.wework.sdk.api.SuiteApi;
import cn.mirevo.wework.sdk.callback.suite.auth.CancelAuth;
import cn.mirevo.wework.sdk.callback.suite.auth.ChangeAuth;
import cn.mirevo.wework.sdk.callback.suite.auth.CreateAuth;
import cn.mirevo.wework.sdk.callback.suite.auth.ResetPermanentCode;
import cn.mirevo.wework.sdk.entity.custmized.OpenUserId;
import cn.mirevo.wework.sdk.entity.custmized.OpenUserIds;
import cn.mirevo.wework.sdk.entity.suite.Agent;
import cn.mirevo.wework.sdk.entity.suite.AuthAgentInfo;
import cn.mirevo.wework.sdk.entity.suite.AuthCorpInfo;
import cn.mirevo.wework.sdk.entity.suite.AuthUserInfo;
import cn.mirevo.wework.sdk.entity.suite.PermanentCode;
import cn.mirevo.wework.sdk.exception.WeworkException;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.syrizo.common.utils.DateUtil;
import com.syrizo.scrm.callback.service.CustomizedAuthService;
import com.syrizo.scrm.callback.service.SuiteAuthService;
import com.syrizo.scrm.callback.service.WeworkTabInitService;
import com.syrizo.scrm.common.enums.BizChannel;
import com.syrizo.scrm.common.enums.WeworkCorpSyncStatus;
import com.syrizo.scrm.common.enums.WeworkUserSyncStatus;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.accesstoken.entity.CorpCustomizedToken;
import com.syrizo.scrm.dal.accesstoken.entity.CorpSuiteToken;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpCustomizedTokenMapper;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpSuiteTokenMapper;
import com.syrizo.scrm.dal.agent.entity.AgentToken;
import com.syrizo.scrm.dal.agent.mapper.AgentTokenMapper;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.wework.dto.WeworkOpenUserId;
import com.syrizo.scrm.dal.wework.entity.WeworkCorp;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkCorpMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkTagGroupMapper;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkTagMapper;
import com.syrizo.scrm.synctask.service.SyncTaskService;
import com.syrizo.scrm.synctask.service.enums.SyncTaskType;
import com.syrizo.scrm.system.service.UserService;
import com.syrizo.scrm.token.service.ProviderTokenService;
import com.syrizo.scrm.token.service.SuiteTokenService;
import com.syrizo.scrm.token.utils.TokenGen;

import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service bean whose state is only injected config and collaborators. Each callback is a
 * separate entry point, and only createAuth runs inside a transaction that rolls back on any
 * Exception.
 */
@Service
public class CustomizedAuthServiceImpl implements CustomizedAuthService {
    private static final Logger log = LoggerFactory.getLogger(CustomizedAuthServiceImpl.class);

    /**
     * Number of days from creation to a new merchant's expireDate; defaults to 5 when the property
     * is absent.
     */
    @Value("${biz.expire.days:5}")
    private int bizExpireDays;

    /**
     * Copied into numCount of every merchant made by createBizId. It has no default, so the
     * property must be set for the bean to start.
     */
    @Value("${scrm.biz.numCount}")
    private Integer numCount;

    /**
     * Suite id written into the CorpSuiteToken row created for a brand-new merchant in
     * createCorpSuiteToken.
     */
    @Value("${qyapi.suite.id}")
    private String suiteId;

    /**
     * Id of the custom-developed app, used only by the two getAuthStatus lookups. createAuth reads
     * the id from the event instead.
     */
    @Value("${qyapi.customized.id}")
    private String customizedId;

    /**
     * Leading segment of the Redis merge keys built by getKey.
     */
    @Value("${spring.redis.key.prefix}")
    private String redisKeyPrefix;

    @Autowired
    private RedisTemplate<String, String> redisTemplate;

    /**
     * Source of the num values given to each new merchant, corp, member and token row.
     */
    @Autowired
    private IdGen idGen;

    @Autowired
    private ProviderTokenService providerTokenService;

    @Autowired
    private SuiteApi suiteApi;

    @Autowired
    private CustomizedApi customizedApi;

    @Autowired
    private AgentTokenMapper agentTokenMapper;

    @Autowired
    private BusinessCustomerMapper businessCustomerMapper;

    @Autowired
    private CorpCustomizedTokenMapper corpCustomizedTokenMapper;

    @Autowired
    private CorpSuiteTokenMapper corpSuiteTokenMapper;

    @Autowired
    private WeworkUserMapper weworkUserMapper;

    @Autowired
    private WeworkCorpMapper weworkCorpMapper;

    @Autowired
    private WeworkTagMapper weworkTagMapper;

    @Autowired
    private WeworkTagGroupMapper weworkTagGroupMapper;

    @Autowired
    private UserService userService;

    @Autowired
    private UserMapper userMapper;

    @Autowired
    private SuiteTokenService suiteTokenService;

    @Autowired
    private SuiteAuthService suiteAuthService;

    @Autowired
    private SyncTaskService syncTaskService;

    @Autowired
    private WeworkTabInitService weworkTabInitService;

    /**
     * 获取当前用户授权(开发)状态
     */
    @Override
    @Deprecated
    public Integer getAuthStatus() {
        // Both ids come from the logged-in user; bizId must be present or checkArgument throws
        // IllegalArgumentException.
        Long bizId = LoginUtils.getCurrentUserBizId();
        String corpId = LoginUtils.getCurrentUserCorpId();
        log.info("get auth status, bizId={}, corpId={}", bizId, corpId);
        Preconditions.checkArgument(bizId != null, "bizId is null");

        // Lookup is by the user's corpId, but the dev status further down is looked up by the
        // user's bizId.
        BusinessCustomer biz = businessCustomerMapper.selectByCorpId(corpId);
        if (biz == null) {
            // When no merchant matches the corp, this key (see getKey) may still hold the
            // surviving merchant id that mergeBiz stored under the user's old bizId. It is read
            // and logged, and the method still returns 999.
            String id = redisTemplate.opsForValue().get(getKey(bizId));
            log.warn("auth biz id not found, bizId={}, corpId={}, existBizId={}", bizId, corpId, id);

            if (StringUtils.isNotBlank(id)) {
                bizId = Long.parseLong(id);
                log.info("cached bizId={}", bizId);
            }
            return 999;
        }

        // A merchant whose authCorpId starts with "CORP" is also answered with 999, the same as a
        // missing merchant.
        if (biz.getAuthCorpId().startsWith("CORP")) {
            log.warn("auth biz id not found, bizId={}, corpId={}, currentUserInfo={}", bizId, corpId, LoginUtils.getCurrentUser());
            return 999;
        }

        // Dev status of the CorpCustomizedToken row for this merchant and the configured app id;
        // -1 means no such row or a null status.
        Integer devStatus = corpCustomizedTokenMapper.getDevStatusByBizId(bizId, customizedId);
        if (devStatus != null) {
            return devStatus;
        }
        return -1;
    }

    /**
     * 根据回调参数state获取授权(开发)状态
     *
     * @param key 回调返回的自定义参数state
     */
    @Override
    public Integer getAuthStatus(String key) {
        log.info("get auth status, key={}", key);
        // A blank or null key fails with IllegalArgumentException before any database call.
        Preconditions.checkArgument(StringUtils.isNotBlank(key), "key is null");

        // The key is the state value that createCorpCustomizedToken stored on the token row.
        // cancelAuth resets state to "", so after a cancel the old key matches nothing and the
        // result is -1.
        Integer devStatus = corpCustomizedTokenMapper.getDevStatusByState(key, customizedId);
        if (devStatus != null) {
            return devStatus;
        }
        return -1;
    }

    /**
     * 授权
     * 信息量包括：
     * 企业信息
     * 用户信息
     * 新增组织
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void createAuth(CreateAuth event) {
        log.info("createAuth:{}", event);
        // This local shadows the customizedId field; the app id used from here on comes from the
        // event.
        String customizedId = event.getSuiteId();
        // A null token ends the callback silently, with nothing written.
        String suiteAccessToken = providerTokenService.getSuiteAccessToken(customizedId);
        if (suiteAccessToken == null) {
            log.warn("无法获取代开发应用的accessToken");
            return;
        }

        // The auth code is turned into the permanent code together with corp, admin user and agent
        // details, which feed every step below.
        PermanentCode permanentCode = suiteApi.getPermanentCode(suiteAccessToken, event.getAuthCode());
        log.info("permanentCode:{}", permanentCode);
        // The event timestamp is in seconds; multiplying gives milliseconds for Date, so 1,500
        // seconds becomes 1,500,000 ms.
        Date authTime = new Date(event.getTimestamp() * 1000);

        AuthCorpInfo corpInfo = permanentCode.getAuthCorpInfo();
        String corpId = corpInfo.getCorpId();
        String openCorpId;
        int isNewDkf = 0;
        // A corpId starting with "wp" is used as the open corp id as it is, and the corp is
        // flagged isNewDkf = 1. Any other corpId is converted through the provider token and
        // isNewDkf stays 0.
        if (corpId.startsWith("wp")) {
            openCorpId = corpId;
            isNewDkf = 1;
        } else {
            String providerAccessToken = providerTokenService.getProviderToken();
            openCorpId = customizedApi.getOpenCorpId(providerAccessToken, corpId);
        }

        // 匹配企业对应的商户，必要时新建或合并
        Long bizId = matchCorpId(permanentCode, corpId, openCorpId, authTime);

        // matchCorpId must run first: it makes sure a merchant and a wework_corp row exist for
        // corpId. updateCorp, updateAdminUser and createCorpCustomizedToken then read those rows
        // by id or corpId.
        updateCorp(bizId, corpId, authTime, permanentCode, isNewDkf);
        updateAdminUser(bizId, corpId, authTime, permanentCode);
        createCorpCustomizedToken(bizId, customizedId, permanentCode, event.getState(), authTime);
    }

    /**
     * Overwrites the corp row with the latest corp info and marks it authorized with isNewDkf. It
     * also renames the merchant to the full corp name, or the short name when the full name is
     * blank, and stores the admin's open user id as the applicant.
     */
    private void updateCorp(Long bizId, String corpId, Date authTime, PermanentCode permanentCode, Integer isNewDkf) {
        AuthCorpInfo corpInfo = permanentCode.getAuthCorpInfo();
        AuthUserInfo userInfo = permanentCode.getAuthUserInfo();
        // Precondition: a row for corpId exists, because the result is used without a null check.
        // createNewBiz or an earlier authorization provides it.
        WeworkCorp corp = weworkCorpMapper.getByCorpId(corpId);
        corp.setCorpName(corpInfo.getCorpName());
        corp.setCorpFullName(corpInfo.getCorpFullName());
        corp.setCorpType(corpInfo.getCorpType());
        corp.setCorpSquareLogoUrl(corpInfo.getCorpSquareLogoUrl());
        corp.setCorpUserMax(corpInfo.getCorpUserMax());
        corp.setCorpAgentMax(corpInfo.getCorpAgentMax());
        // A null verified end time leaves the stored value unchanged. Otherwise the raw number is
        // passed straight to Date as milliseconds.
        if (corpInfo.getVerifiedEndTime() != null) {
            corp.setVerifiedEndTime(new Date(corpInfo.getVerifiedEndTime()));
        }
        corp.setSubjectType(corpInfo.getSubjectType());
        corp.setCorpWxqrcode(corpInfo.getCorpWxqrcode());
        corp.setCorpScale(corpInfo.getCorpScale());
        corp.setCorpIndustry(corpInfo.getCorpIndustry());
        corp.setCorpSubIndustry(corpInfo.getCorpSubIndustry());
        corp.setLocation(corpInfo.getLocation());
        corp.setIsAuth(1);
        corp.setAuthTime(authTime);
        corp.setUpdateTime(new Date());
        corp.setIsNewDkf(isNewDkf);
        weworkCorpMapper.updateByPrimaryKeySelective(corp);

        String name = corpInfo.getCorpFullName();
        if (StringUtils.isBlank(name)) {
            name = corpInfo.getCorpName();
        }

        BusinessCustomer biz = businessCustomerMapper.selectByPrimaryKey(bizId);
        biz.setName(name);
        biz.setApplyWeworkUserId(userInfo.getOpenUserId());
        biz.setUpdateTime(new Date());
        businessCustomerMapper.updateByPrimaryKeySelective(biz);
    }

    /**
     * Upserts the authorizing admin as a member with both authorization flags set, then makes sure
     * the member has a login user. A user found under the open user id is rewritten to the plain
     * user id; if none is found, one is created when no user exists for the plain id.
     */
    private void updateAdminUser(Long bizId, String corpId, Date authTime, PermanentCode permanentCode) {
        Date now = new Date();
        AuthUserInfo userInfo = permanentCode.getAuthUserInfo();
        String weworkUserId = userInfo.getUserId();
        String openUserId = userInfo.getOpenUserId();
        log.info("create wework user, corpId:{}, weworkUserId:{}, openUserId:{}", corpId, weworkUserId, openUserId);

        // The member is matched by the plain user id within the corp. Its num, bizId, corpId,
        // status and createTime are set only when a new row is created.
        WeworkUser weworkUser = weworkUserMapper.queryWeworkUserInfo(corpId, weworkUserId);

        boolean create = false;
        // A num is drawn even when an existing row is reused; it is then used only for a new row.
        String num = idGen.getNum();
        if (weworkUser == null) {
            weworkUser = new WeworkUser();
            weworkUser.setNum(num);
            weworkUser.setBizId(bizId);
            weworkUser.setCorpId(corpId);
            weworkUser.setStatus(1);
            weworkUser.setCreateTime(now);
            create = true;
        }

        // The open user id is stored as both authUserId and openUserId, and these ids are
        // refreshed on every authorization.
        weworkUser.setWeworkUserId(weworkUserId);
        weworkUser.setAuthUserId(openUserId);
        weworkUser.setOpenUserId(openUserId);

        // In this path both the suite and agent authorization flags are set. createWeworkUser,
        // used for brand-new merchants, sets isSuiteAuth to 0 instead.
        weworkUser.setSyncStatus(WeworkUserSyncStatus.SYNCHRONIZED.getValue());
        weworkUser.setName(userInfo.getName());
        weworkUser.setAvatar(userInfo.getAvatar());
        // 第三方应用授权
        weworkUser.setIsSuiteAuth(1);
        weworkUser.setSuiteAuthTime(authTime);
        // 自建应用授权
        weworkUser.setIsAgentAuth(1);
        weworkUser.setAgentAuthTime(authTime);

        weworkUser.setUpdateTime(now);

        if (create) {
            log.info("save wework_user, corpId:{}, weworkUser:{}", corpId, weworkUser);
            weworkUserMapper.insertSelective(weworkUser);
        } else {
            log.info("update wework_user, corpId:{}, weworkUser:{}", corpId, weworkUser);
            weworkUserMapper.updateByPrimaryKeySelective(weworkUser);
        }

        // This finds a user whose stored wework id is still the open user id, for example the
        // placeholder admin made by createAdmin during a merge. Such a user is switched to the
        // plain user id and revived.
        User authUser = userMapper.selectUserByWeworkUserIdAndCorpId(openUserId, corpId);
        // 管理员已存在时，重新配置其成员ID；否则把成员转化为用户
        if (authUser != null) {
            // Failures here are logged and swallowed, so an error rewriting the admin user does
            // not stop createAuth or roll it back.
            try {
                log.info("重新配置管理员的wework_user_id, corpId:{}, weworkUserId:{}, openUserId:{}", corpId, weworkUserId, openUserId);
                authUser.setWeworkUserId(weworkUserId);
                authUser.setIdentifier(weworkUserId);
                authUser.setAvatar(userInfo.getAvatar());
                authUser.setName(userInfo.getName());
                authUser.setIsDeleted(0);
                authUser.setUpdateTime(new Date());
                userMapper.updateByPrimaryKeySelective(authUser);
            } catch (Exception e) {
                log.error("重新配置管理员失败, corpId:{}, weworkUserId:{}, openUserId:{}", corpId, weworkUserId, openUserId, e);
            }
        } else {
            // Looked up by the plain user id from the member row, which prevents a second user
            // from being created for a member that already has one.
            User user = userMapper.getByWeworkUserIdAndCorpId(weworkUser.getWeworkUserId(), corpId);
            if (user == null) {
                log.info("createWeworkUser: 成员转化为用户，bizId:{}, weworkUser:{}", bizId, weworkUser);
                userService.insertUser(weworkUser, false);
            }
        }
    }

    /**
     * Picks the merchant for the corp from two lookups: existBiz by corpId and authBiz by the open
     * corp id. Both null: create a new merchant. Only existBiz: give it the open corp id. Only
     * authBiz: give it corpId if it differs. Both, but different ids: merge authBiz into existBiz.
     * The chosen merchant is initialised if still in INIT_SUITE, and its id is returned.
     */
    private Long matchCorpId(PermanentCode permanentCode, String corpId, String openCorpId, Date authTime) {
        BusinessCustomer existBiz = businessCustomerMapper.getByCorpId(corpId);
        BusinessCustomer authBiz = businessCustomerMapper.getByAuthCorpId(openCorpId);
        BusinessCustomer biz;
        // authBiz missing means no merchant carries this open corp id yet.
        if (authBiz == null) {
            if (existBiz == null) {
                log.info("发现企业未授权第三方应用，直接扫码授权代开发。corpId={}, authCorpId={}", corpId, openCorpId);
                biz = createNewBiz(openCorpId, permanentCode, authTime);
            } else {
                // The merchant already known by corpId takes over the open corp id across its
                // token, corp and merchant rows.
                log.info("发现企业取消授权第三方应用后，直接扫码授权代开发。corpId={}, authCorpId={}", corpId, openCorpId);
                biz = existBiz;
                resetExistBizAuthCorpId(existBiz, openCorpId);
            }
        } else {
            // Only authBiz exists. Its corpId is rewritten when it holds another value, so later
            // lookups by the real corpId find it.
            if (existBiz == null) {
                biz = authBiz;

                // Objects.equals treats a null stored corpId as different from the incoming one,
                // so a null corpId is also replaced.
                if (!Objects.equals(authBiz.getCorpId(), corpId)) {
                    log.info("发现企业首次授权第三方和代开发。corpId={}, authCorpId={}", corpId, openCorpId);
                    resetAuthBizCorpId(authBiz, corpId);
                } else {
                    log.info("企业corpId已经打通，无需更新。corpId={}", corpId);
                }
            } else {
                // When both exist, the merchant found by corpId survives. If it differs from
                // authBiz, authBiz's token, members, corp and merchant data are folded into it.
                biz = existBiz;

                if (!Objects.equals(authBiz.getId(), existBiz.getId())) {
                    log.info("发现一新一旧两个商户数据，需要执行合并。");
                    mergeExistBiz(authBiz, existBiz);
                } else {
                    log.info("企业corpId已经打通，无需更新。corpId={}", corpId);
                }
            }
        }

        // Merchants made by createNewBiz start in INIT_SUITE, so every new merchant is passed to
        // initBiz here. The status then moves to MATCH_CORP_ID, so later authorizations skip
        // initBiz.
        Long bizId = biz.getId();
        if (biz.getSyncStatus() == WeworkCorpSyncStatus.INIT_SUITE.getValue()) {
            suiteAuthService.initBiz(bizId);
            businessCustomerMapper.updateSyncStatus(bizId, WeworkCorpSyncStatus.MATCH_CORP_ID.getValue());
        }

        return bizId;
    }

    /**
     * Builds a complete new merchant: the merchant row, its corp row, the admin member and user, a
     * blank suite token row and the system tabs.
     */
    private BusinessCustomer createNewBiz(String openCorpId, PermanentCode permanentCode, Date authTime) {
        AuthCorpInfo corpInfo = permanentCode.getAuthCorpInfo();
        String corpId = corpInfo.getCorpId();
        log.warn("biz not found, corpId={}, openCorpId={}", corpId, openCorpId);

        // 创建商户
        BusinessCustomer biz = createBizId(permanentCode, openCorpId, BizChannel.HOME_PAGE);

        // Each row below needs biz.getId(), which is read back from the merchant after
        // insertSelective in createBizId.
        createWeworkCorp(biz, permanentCode.getAuthCorpInfo(), authTime);
        createWeworkUser(biz, permanentCode, authTime);
        // The suite token row is created with the suiteId field, not the app id from the event.
        createCorpSuiteToken(biz, suiteId);

        weworkTabInitService.initSystemTab(biz.getId(), corpId);

        return biz;
    }

    /**
     * Writes the open corp id into the token, corp and merchant rows of existBiz, keyed by its
     * corpId. The in-memory object is then updated to match, since matchCorpId keeps using it.
     */
    private void resetExistBizAuthCorpId(BusinessCustomer existBiz, String openCorpId) {
        Long bizId = existBiz.getId();
        String corpId = existBiz.getCorpId();
        log.info("reset authCorpId, bizId={}, authCorpId={}, corpId={}", bizId, openCorpId, corpId);

        corpSuiteTokenMapper.updateAuthCorpIdByCorpId(bizId, openCorpId, corpId);
        weworkCorpMapper.updateAuthCorpIdByCorpId(bizId, openCorpId, corpId);
        businessCustomerMapper.updateAuthCorpIdByCorpId(bizId, openCorpId, corpId);

        existBiz.setAuthCorpId(openCorpId);
    }

    /**
     * Rewrites corpId to the real value in every table keyed by authBiz's authCorpId (merchant,
     * suite token, corp, members, users), then updates the in-memory object to match.
     */
    private void resetAuthBizCorpId(BusinessCustomer authBiz, String corpId) {
        Long bizId = authBiz.getId();
        String authCorpId = authBiz.getAuthCorpId();
        log.info("reset corpId, bizId={}, authCorpId={}, corpId={}", bizId, authCorpId, corpId);

        businessCustomerMapper.updateCorpIdByAuthCorpId(bizId, authCorpId, corpId);
        corpSuiteTokenMapper.updateCorpIdByAuthCorpId(bizId, authCorpId, corpId);
        weworkCorpMapper.updateCorpIdByAuthCorpId(bizId, authCorpId, corpId);
        weworkUserMapper.updateCorpIdByAuthCorpId(bizId, authCorpId, corpId);
        userMapper.updateCorpIdByAuthCorpId(bizId, authCorpId, corpId);

        authBiz.setCorpId(corpId);
    }

    /**
     * Order matters. Each merge helper copies from authBiz's row before stripping authBiz of the
     * shared authCorpId. Members are merged before mergeBiz, which overwrites existBiz's applicant
     * with authBiz's; createAdmin meanwhile works on authBiz's applicant read up front.
     */
    private void mergeExistBiz(BusinessCustomer authBiz, BusinessCustomer existBiz) {
        String corpId = existBiz.getCorpId();
        String authCorpId = authBiz.getAuthCorpId();
        log.info("reset authCorpId, bizId={}, authCorpId={}, corpId={}", existBiz.getId(), authCorpId, corpId);

        mergeCorpSuiteToken(existBiz, authBiz);
        mergeWeworkUser(existBiz, authBiz);
        mergeWeworkCorp(existBiz, authBiz);
        mergeBiz(existBiz, authBiz);
    }

    /**
     * For prefix "scrm" and bizId 42 the key is "scrm:dkf_merge:42".
     */
    private String getKey(Long bizId) {
        return String.format("%s:dkf_merge:%d", redisKeyPrefix, bizId);
    }

    /**
     * Moves authBiz's authCorpId, name, applicant and update time onto existBiz. It sets authBiz's
     * authCorpId to its own corpId, so only existBiz answers to the open corp id, and records
     * authBiz id mapped to existBiz id in Redis.
     */
    private void mergeBiz(BusinessCustomer existBiz, BusinessCustomer authBiz) {
        log.info("merge biz, existBiz={}, authBiz={}", existBiz.getCorpId(), authBiz.getCorpId());

        existBiz.setAuthCorpId(authBiz.getAuthCorpId());
        existBiz.setName(authBiz.getName());
        existBiz.setApplyWeworkUserId(authBiz.getApplyWeworkUserId());
        existBiz.setUpdateTime(authBiz.getUpdateTime());

        // The argument order matches resetExistBizAuthCorpId (bizId, new authCorpId, corpId). Here
        // authBiz's own corpId fills both string slots.
        businessCustomerMapper.updateAuthCorpIdByCorpId(authBiz.getId(), authBiz.getCorpId(), authBiz.getCorpId());
        businessCustomerMapper.updateByPrimaryKeySelective(existBiz);

        String key = getKey(authBiz.getId());
        // The mapping expires after 600 seconds. The deprecated getAuthStatus reads it under a
        // logged-in user's old bizId.
        redisTemplate.opsForValue().set(key, Long.toString(existBiz.getId()), Duration.ofSeconds(600));
    }

    /**
     * Copies authorization state and corp info from authBiz's corp row onto existBiz's row and
     * undeletes it. Both rows must exist, since neither lookup is null-checked.
     */
    private void mergeWeworkCorp(BusinessCustomer existBiz, BusinessCustomer authBiz) {
        log.info("merge wework_corp, existBiz={}, authBiz={}", existBiz.getCorpId(), authBiz.getCorpId());

        WeworkCorp existCorp = weworkCorpMapper.getByBizId(existBiz.getId());
        WeworkCorp authCorp = weworkCorpMapper.getByBizId(authBiz.getId());

        existCorp.setAuthCorpId(authBiz.getAuthCorpId());
        existCorp.setIsAuth(authCorp.getIsAuth());
        existCorp.setAuthTime(authCorp.getAuthTime());
        existCorp.setCorpName(authCorp.getCorpName());
        existCorp.setCorpFullName(authCorp.getCorpFullName());
        existCorp.setCorpType(authCorp.getCorpType());
        existCorp.setCorpSquareLogoUrl(authCorp.getCorpSquareLogoUrl());
        existCorp.setCorpUserMax(authCorp.getCorpUserMax());
        existCorp.setCorpAgentMax(authCorp.getCorpAgentMax());
        // A null verified end time on authBiz keeps existBiz's value instead of erasing it.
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

        // As in mergeBiz, authBiz's corp row is given its own corpId as authCorpId, so it no
        // longer carries the shared value.
        weworkCorpMapper.updateAuthCorpIdByCorpId(authBiz.getId(), authBiz.getCorpId(), authBiz.getCorpId());
        weworkCorpMapper.updateByPrimaryKeySelective(existCorp);
    }

    /**
     * Moves the shared authCorpId, agent id, permanent code and cached access token from authBiz's
     * suite token row to existBiz's. Both rows must exist.
     */
    private void mergeCorpSuiteToken(BusinessCustomer existBiz, BusinessCustomer authBiz) {
        log.info("merge corp_suite_token, existBiz={}, authBiz={}", existBiz.getCorpId(), authBiz.getCorpId());

        CorpSuiteToken exist = corpSuiteTokenMapper.getByBizId(existBiz.getId());
        CorpSuiteToken auth = corpSuiteTokenMapper.getByBizId(authBiz.getId());

        exist.setAuthCorpId(auth.getAuthCorpId());
        exist.setAgentId(auth.getAgentId());
        exist.setPermanentCode(auth.getPermanentCode());
        exist.setAccessToken(auth.getAccessToken());
        exist.setExpireTime(auth.getExpireTime());
        exist.setUpdateTime(auth.getUpdateTime());

        // Runs after the values above were copied from auth, so replacing authBiz's authCorpId
        // does not lose them.
        corpSuiteTokenMapper.updateAuthCorpIdByCorpId(authBiz.getId(), authBiz.getCorpId(), authBiz.getCorpId());
        corpSuiteTokenMapper.updateByPrimaryKeySelective(exist);
    }

    /**
     * Brings existBiz's members up to date in three steps: fill in their open user ids, copy in
     * the members authorized under authBiz, then make sure authBiz's applicant has a member and a
     * login user under existBiz.
     */
    private void mergeWeworkUser(BusinessCustomer existBiz, BusinessCustomer authBiz) {
        log.info("merge wework user, existBiz={}, authBiz={}", existBiz.getCorpId(), authBiz.getCorpId());

        Long bizId = existBiz.getId();
        String corpId = existBiz.getCorpId();
        String applyUserId = authBiz.getApplyWeworkUserId();

        // Must come before appendSuiteUser, which matches members by authUserId. Those values are
        // filled in here.
        syncOpenUserId(existBiz);
        appendSuiteUser(existBiz, authBiz);
        createAdmin(bizId, corpId, applyUserId);
    }

    /**
     * Asks the API for the open user id of every member of the corp and stores each as that
     * member's authUserId. The merchant's applicant is also switched to the open id when it was
     * stored as a plain user id.
     */
    private void syncOpenUserId(BusinessCustomer biz) {
        String corpId = biz.getCorpId();
        log.info("尝试同步企业成员ID, corpId={}", corpId);

        // No members means no API call and no change to the applicant.
        List<String> weworkUserIds = weworkUserMapper.getWeworkUserIds(corpId);
        if (CollectionUtils.isEmpty(weworkUserIds)) {
            log.warn("企业下没有成员, corpId={}", corpId);
            return;
        }

        // An API failure is logged and ends the sync; a missing token or a failed conversion does
        // not abort the merge.
        OpenUserIds result;
        try {
            String suiteAccessToken = suiteTokenService.getSuiteAccessToken(corpId);
            result = customizedApi.getOpenUserIds(suiteAccessToken, weworkUserIds);
        } catch (WeworkException e) {
            log.error("获取企业参数失败, corpId={}", corpId, e);
            return;
        }

        // The map keeps userId to openUserId pairs for the applicant lookup below. A null or empty
        // list leaves it empty, so the applicant stays as it is.
        List<OpenUserId> list = result.getOpenUserIdList();
        Map<String, String> map = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(list)) {
            List<WeworkOpenUserId> ids = Lists.newArrayList();
            for (OpenUserId it : list) {
                WeworkOpenUserId dto = new WeworkOpenUserId();
                dto.setUserId(it.getUserId());
                dto.setOpenUserId(it.getOpenUserId());
                ids.add(dto);
                map.put(it.getUserId(), it.getOpenUserId());
            }

            // Updates are sent in chunks of at most 200; 450 ids become batches of 200, 200 and
            // 50. A failing batch is logged and the next batch still runs.
            List<List<WeworkOpenUserId>> idLists = Lists.partition(ids, 200);
            for (List<WeworkOpenUserId> idList : idLists) {
                try {
                    log.info("batch update authUserId, corpId={}, ids={}", corpId, ids);
                    weworkUserMapper.batchUpdateAuthUserId(corpId, idList);
                } catch (Exception e) {
                    log.error("更新成员authUserId失败，corpId={}, ids={}", corpId, ids, e);
                }
            }
        }

        // Example: an applicant stored as plain id "u1" with pair "u1" to "o1" becomes "o1". An
        // applicant already holding an open id finds no key and is left alone.
        String applyWeworkUserId = map.get(biz.getApplyWeworkUserId());
        if (applyWeworkUserId != null) {
            log.info("update apply wework userId, corpId={}, {} -> {}", corpId, biz.getApplyWeworkUserId(), applyWeworkUserId);

            biz.setApplyWeworkUserId(applyWeworkUserId);
            businessCustomerMapper.updateByPrimaryKeySelective(biz);
        }
    }

    /**
     * Folds authBiz's members into existBiz by authUserId. A member present in both gets authBiz's
     * suite authorization flag and times. A member only in authBiz is copied as a new row under
     * existBiz, and the original row under authBiz is left in place.
     */
    private void appendSuiteUser(BusinessCustomer existBiz, BusinessCustomer authBiz) {
        log.info("尝试把新企业下授权的成员添加到旧企业中。");

        List<WeworkUser> authUserList = weworkUserMapper.selectByBizId(authBiz.getId());
        if (CollectionUtils.isEmpty(authUserList)) {
            log.warn("新企业下没有成员, bizId={}, authCorpId={}", authBiz.getId(), authBiz.getAuthCorpId());
            return;
        }

        int size = authUserList.size();

        // Stays empty when existBiz has no members, so every authBiz member is added.
        Map<String, WeworkUser> existUserMap = Collections.emptyMap();
        List<WeworkUser> existUserList = weworkUserMapper.selectByBizId(existBiz.getId());
        if (CollectionUtils.isNotEmpty(existUserList)) {
            // Collectors.toMap throws IllegalStateException if two existBiz members share an
            // authUserId, and a null authUserId makes it throw NullPointerException.
            existUserMap = existUserList.stream()
                    .collect(Collectors.toMap(WeworkUser::getAuthUserId, it -> it));
        }

        List<WeworkUser> addList = Lists.newArrayListWithCapacity(size);
        List<WeworkUser> modList = Lists.newArrayListWithCapacity(size);
        // Example: authBiz has members with authUserIds A and B, existBiz has A. A's existing row
        // goes to modList and B is re-homed into addList.
        for (WeworkUser it : authUserList) {
            WeworkUser u = existUserMap.get(it.getAuthUserId());
            if (u != null) {
                u.setIsSuiteAuth(it.getIsSuiteAuth());
                u.setSuiteAuthTime(it.getSuiteAuthTime());
                u.setSuiteDeauthTime(it.getSuiteDeauthTime());
                modList.add(u);
            } else {
                // Clearing the id lets batchInsert create a new row instead of reusing authBiz's
                // key. The member also gets a fresh num and existBiz's bizId and corpId.
                it.setId(null);
                it.setNum(idGen.getNum());
                it.setBizId(existBiz.getId());
                it.setCorpId(existBiz.getCorpId());
                addList.add(it);
            }
        }

        if (CollectionUtils.isNotEmpty(modList)) {
            log.info("批量更新第三方授权状态: {}", modList);
            weworkUserMapper.batchUpdateSuiteAuth(modList);
        }
        if (CollectionUtils.isNotEmpty(addList)) {
            log.info("批量添加成员:{}", addList);
            weworkUserMapper.batchInsert(addList);
        }
    }

    /**
     * Ensures the applicant open id has a member row in the corp and a login user. A missing
     * member is created as a placeholder that uses the open id as every id and as its name.
     */
    private void createAdmin(Long bizId, String corpId, String applyUserId) {
        log.info("尝试创建管理员账号。bizId={}, corpId={}, applyUserId={}", bizId, corpId, applyUserId);

        Date now = new Date();
        // Looked up by authUserId. After syncOpenUserId, existing members carry open ids there, so
        // an applicant who is already a member is found instead of duplicated.
        WeworkUser weworkUser = weworkUserMapper.getByAuthUserId(corpId, applyUserId);
        if (weworkUser == null) {
            String num = idGen.getNum();
            weworkUser = new WeworkUser();
            weworkUser.setNum(num);
            weworkUser.setBizId(bizId);
            weworkUser.setCorpId(corpId);

            weworkUser.setWeworkUserId(applyUserId);
            weworkUser.setAuthUserId(applyUserId);
            weworkUser.setOpenUserId(applyUserId);
            weworkUser.setCreateTime(now);
            // ONLY_SUITE marks a member known only through the suite authorization, with an empty
            // avatar and the id as its name. updateAdminUser later overwrites these with real
            // details.
            weworkUser.setSyncStatus(WeworkUserSyncStatus.ONLY_SUITE.getValue());
            weworkUser.setName(applyUserId);
            weworkUser.setAvatar("");
            weworkUser.setUpdateTime(now);

            weworkUser.setIsSuiteAuth(1);
            weworkUser.setSuiteAuthTime(now);

            weworkUserMapper.insertSelective(weworkUser);
        }

        // The user is keyed by the member's weworkUserId, which for a new placeholder is the open
        // id. That is the form updateAdminUser's first lookup finds and rewrites.
        User user = userMapper.getByWeworkUserIdAndCorpId(weworkUser.getWeworkUserId(), corpId);
        if (user == null) {
            log.info("createWeworkUser: corpId:{}, user:{}", corpId, user);
            userService.insertUser(weworkUser, false);
        }
    }

    /**
     * 当授权变更时的回调函数
     */
    @Override
    public void changeAuth(ChangeAuth event) {
        // Starts full data syncs for an existing, already-initialised merchant. Merchants that are
        // missing, deleted or still in INIT_SUITE are ignored.
        log.info("changeAuth:{}", event);

        String authCorpId = event.getAuthCorpId();
        // The event carries the open corp id, so the merchant is found by authCorpId.
        Long bizId = businessCustomerMapper.getExistBizId(authCorpId);
        if (bizId == null) {
            log.warn("商户不存在或已删除. authCorpId:{}", authCorpId);
            return;
        }

        BusinessCustomer biz = businessCustomerMapper.selectByPrimaryKey(bizId);

        // A merchant still in INIT_SUITE has not been through initBiz in matchCorpId, so no syncs
        // are started for it.
        if (biz.getSyncStatus() == WeworkCorpSyncStatus.INIT_SUITE.getValue()) {
            log.warn("biz is not synchronized, bizId={}, authCorpId={}", biz.getId(), authCorpId);
            return;
        }

        // The tasks run in a fixed order inside a single try. An exception from one start skips
        // the tasks after it and is only logged.
        try {
            // 通讯录
            syncTaskService.start(biz.getId(), biz.getCorpId(), SyncTaskType.CONTACT, -1L);

            // 代开发应用
            syncTaskService.start(biz.getId(), biz.getCorpId(), SyncTaskType.CUSTOMIZED_APP, -1L);

            // 客户
            syncTaskService.start(biz.getId(), biz.getCorpId(), SyncTaskType.EXTERNAL_CONTACT, -1L);

            // 客户群
            syncTaskService.start(biz.getId(), biz.getCorpId(), SyncTaskType.EXTERNAL_CHAT, -1L);

            // 存在自建应用token时，执行自建应用ID转换
            AgentToken token = agentTokenMapper.queryByBizId(bizId);
            // The agent id conversion task is started only when the merchant has an agent token
            // row.
            if (token != null) {
                syncTaskService.start(biz.getId(), biz.getCorpId(), SyncTaskType.AGENT_ID_CONVERT, -1L);
            }
        } catch (Exception e) {
            log.error("同步代开发自建应用授权范围失败. corpId={}", biz.getCorpId(), e);
        }
    }

    /**
     * 当企业取消授权时的回调函数
     * 代表企业将我们产品卸载后的处理。
     */
    @Override
    public void cancelAuth(CancelAuth event) {
        // Records the uninstall time on the corp and token rows. Authorization is switched off
        // only when the event is not older than the stored authorization time; an older event only
        // updates deauthTime.
        log.info("cancelAuth:{}", event);

        String suiteId = event.getSuiteId();
        String corpId = event.getAuthCorpId();
        Long timestamp = event.getTimestamp();
        // The timestamp is in seconds; for example 2,000 becomes 2,000,000 ms. A null timestamp
        // would throw NullPointerException on unboxing.
        Date deauthTime = new Date(timestamp * 1000);
        Date now = new Date();

        WeworkCorp weworkCorp = weworkCorpMapper.getByCorpId(corpId);
        if (weworkCorp != null) {
            // A cancel event older than the stored authTime, for example a delayed event arriving
            // after re-authorization, keeps isAuth as it is and ends the whole callback here.
            if (deauthTime.before(weworkCorp.getAuthTime())) {
                log.warn("企业取消授权时间早于授权时间，疑似重复推送cancel_auth事件或者延迟推送，不执行取消授权动作。corpId:{}", corpId);
                weworkCorp.setDeauthTime(deauthTime);
                weworkCorp.setUpdateTime(now);
                weworkCorpMapper.updateByPrimaryKeySelective(weworkCorp);
                return;
            }

            weworkCorp.setIsAuth(0);
            weworkCorp.setDeauthTime(deauthTime);
            weworkCorp.setUpdateTime(now);
            weworkCorpMapper.updateByPrimaryKeySelective(weworkCorp);
        } else {
            log.warn("Wework_corp not found, corpId:{}, suiteId:{}", corpId, suiteId);
        }

        // Runs before the token check, so members lose agent authorization even when no token row
        // exists.
        weworkUserMapper.batchAgentDeauth(corpId, deauthTime);

        // Looked up by corpId and the event's suiteId, and a missing row stops the callback before
        // the tag reset.
        CorpCustomizedToken customizedToken = corpCustomizedTokenMapper.getByCorpId(corpId, suiteId);
        if (customizedToken == null) {
            log.warn("corp customized token not found, corpId={}", corpId);
            return;
        }

        // Same staleness check against the token row's own authTime, which createAuth sets and
        // which can differ from the corp row's.
        if (deauthTime.before(customizedToken.getAuthTime())) {
            log.warn("企业取消授权时间早于授权时间，疑似重复推送cancel_auth事件或者延迟推送，不执行取消授权动作。corpId:{}", corpId);
            customizedToken.setDeauthTime(deauthTime);
            customizedToken.setUpdateTime(new Date());
            corpCustomizedTokenMapper.updateByPrimaryKeySelective(customizedToken);
            return;
        }

        // 授权状态置为失效，清空state和开发状态。
        customizedToken.setState("");
        // Clearing state makes getAuthStatus(key) stop matching this row, and devStatus drops back
        // to 0.
        customizedToken.setDevStatus(0);
        customizedToken.setIsAuth(0);
        customizedToken.setDeauthTime(deauthTime);
        customizedToken.setUpdateTime(new Date());
        corpCustomizedTokenMapper.updateByPrimaryKeySelective(customizedToken);

        // 重置成员自建应用授权状态
        weworkUserMapper.batchAgentDeauth(corpId, deauthTime);

        // 重置标签状态
        weworkTagMapper.batchSuiteDeauth(corpId);
        weworkTagGroupMapper.batchSuiteDeauth(corpId);
    }

    /**
     * 重置永久授权码及相关token等授权数据。
     */
    @Override
    public void resetPermanentCode(ResetPermanentCode event) {
        // Stores the new permanent code for an existing token row and clears every cached token
        // and ticket with its expiry. If there is no suite token or no row for the corp, nothing
        // is written.
        log.info("resetPermanentCode:{}", event);

        String suiteId = event.getSuiteId();
        String authCode = event.getAuthCode();
        String suiteAccessToken = providerTokenService.getSuiteAccessToken(suiteId);
        if (suiteAccessToken == null) {
            log.warn("无法获取代开发应用的accessToken");
            return;
        }

        PermanentCode permanentCode = suiteApi.getPermanentCode(suiteAccessToken, authCode);
        log.info("permanentCode:{}", permanentCode);

        Date now = new Date();
        AuthCorpInfo corpInfo = permanentCode.getAuthCorpInfo();
        String corpId = corpInfo.getCorpId();

        // Found by the real corpId taken from the permanent code response and by the event's
        // suiteId.
        CorpCustomizedToken corpCustomizedToken = corpCustomizedTokenMapper.getAccessToken(corpId, suiteId);
        if (corpCustomizedToken == null) {
            log.warn("corp customized app not found, corpId={}", corpId);
            return;
        }

        // 置空相关数据，以便能及时更新。
        corpCustomizedToken.setPermanentCode(permanentCode.getPermanentCode());
        corpCustomizedToken.setAccessToken(null);
        corpCustomizedToken.setExpireTime(null);
        corpCustomizedToken.setJsapiTicket(null);
        corpCustomizedToken.setJsapiTicketExpireTime(null);
        corpCustomizedToken.setAgentTicket(null);
        corpCustomizedToken.setAgentTicketExpireTime(null);
        corpCustomizedToken.setUpdateTime(now);
        // Under the usual MyBatis generator convention the non-selective update writes every
        // column, so the nulls above reach the row. A selective update would skip null fields and
        // keep the old tokens.
        corpCustomizedTokenMapper.updateByPrimaryKey(corpCustomizedToken);
    }

    /**
     * Upserts the merchant's token row for the app, keyed by corpId and the given app id. Each
     * authorization resets it with the new permanent code, fresh random callback token and AES
     * key, the callback state, devStatus 0 and isAuth 1.
     */
    private void createCorpCustomizedToken(Long bizId, String suiteId, PermanentCode permanentCode, String state, Date authTime) {
        Date now = new Date();
        // corpId and authCorpId are read from the merchant after matchCorpId may have rewritten
        // them, not from the event.
        BusinessCustomer biz = businessCustomerMapper.selectByPrimaryKey(bizId);
        String corpId = biz.getCorpId();
        String authCorpId = biz.getAuthCorpId();

        AuthAgentInfo agentInfo = permanentCode.getAuthInfo();
        // Only the first agent of the authorization info is used; an empty list throws and, inside
        // createAuth, rolls back the transaction.
        Agent agent = agentInfo.getAgent().get(0);

        CorpCustomizedToken corpCustomizedToken = corpCustomizedTokenMapper.getByCorpId(corpId, suiteId);
        boolean create = false;
        if (corpCustomizedToken == null) {
            corpCustomizedToken = new CorpCustomizedToken();
            corpCustomizedToken.setNum(idGen.getNum());
            corpCustomizedToken.setCorpId(corpId);
            corpCustomizedToken.setSuiteId(suiteId);
            corpCustomizedToken.setCreateTime(now);
            create = true;
        }

        // bizId and authCorpId are refreshed on reuse too, so a row keeps pointing at the
        // surviving merchant after a merge.
        corpCustomizedToken.setBizId(bizId);
        corpCustomizedToken.setAuthCorpId(authCorpId);

        corpCustomizedToken.setAgentId(agent.getAgentId());
        corpCustomizedToken.setPermanentCode(permanentCode.getPermanentCode());
        // Access token and tickets are stored empty, with expiry times equal to authTime, the
        // moment of authorization.
        corpCustomizedToken.setAccessToken("");

        corpCustomizedToken.setExpireTime(authTime);
        corpCustomizedToken.setJsapiTicket("");
        corpCustomizedToken.setJsapiTicketExpireTime(authTime);
        corpCustomizedToken.setAgentTicket("");
        corpCustomizedToken.setAgentTicketExpireTime(authTime);

        // A new token and AES key are generated on every authorization, replacing any previous
        // pair on the row.
        corpCustomizedToken.setToken(TokenGen.getRandomToken());
        corpCustomizedToken.setAesKey(TokenGen.getRandomAESKey());

        // A null or blank state is stored as "", so the column always gets a string.
        if (StringUtils.isBlank(state)) {
            corpCustomizedToken.setState("");
        } else {
            corpCustomizedToken.setState(state);
        }
        corpCustomizedToken.setDevStatus(0);
        corpCustomizedToken.setIsAuth(1);
        corpCustomizedToken.setAuthTime(authTime);
        corpCustomizedToken.setUpdateTime(now);

        if (create) {
            corpCustomizedTokenMapper.insertSelective(corpCustomizedToken);
            log.info("save corp customized token, corpId:{}", corpId);
        } else {
            corpCustomizedTokenMapper.updateByPrimaryKeySelective(corpCustomizedToken);
            log.info("update corp customized token, corpId:{}", corpId);
        }
    }

    /**
     * Inserts a new merchant in INIT_SUITE with the given channel, the admin's open user id as
     * applicant, numCount and package ids from config, and an expiry bizExpireDays after now. The
     * object is returned so callers can read its generated id.
     */
    private BusinessCustomer createBizId(PermanentCode permanentCode, String openCorpId, BizChannel bizChannel) {
        AuthCorpInfo corpInfo = permanentCode.getAuthCorpInfo();
        AuthUserInfo userInfo = permanentCode.getAuthUserInfo();
        String corpId = corpInfo.getCorpId();

        Date now = new Date();
        String num = idGen.getNum();
        String applyUserId = userInfo.getOpenUserId();
        // The full corp name is preferred; a blank one falls back to the short name, the same rule
        // as updateCorp.
        String name = corpInfo.getCorpFullName();
        if (StringUtils.isBlank(name)) {
            name = corpInfo.getCorpName();
        }

        BusinessCustomer biz = new BusinessCustomer();
        biz.setName(name);
        biz.setUpdateTime(now);
        biz.setApplyWeworkUserId(applyUserId);

        biz.setNum(num);
        biz.setCorpId(corpId);
        biz.setAuthCorpId(openCorpId);
        // INIT_SUITE makes matchCorpId call initBiz for this merchant right after it is created.
        biz.setSyncStatus(WeworkCorpSyncStatus.INIT_SUITE.getValue());
        biz.setApplyChannel(bizChannel.getValue());
        biz.setCreateTime(now);
        biz.setNumCount(numCount);
        biz.setPkgIds("1");
        biz.setInitPkgIds("1");
        // With the default bizExpireDays of 5, expireDate is DateUtil.getDiffDateTime(now, 5).
        biz.setExpireDate(DateUtil.getDiffDateTime(now, bizExpireDays));
        businessCustomerMapper.insertSelective(biz);

        log.info("create new business_customer, corpId:{}, authCorpId:{}, bizId:{}", corpId, openCorpId, biz.getId());
        return biz;
    }

    /**
     * Inserts the corp row for a new merchant with ids copied from the merchant and details from
     * the auth info, marked authorized at authTime.
     */
    private void createWeworkCorp(BusinessCustomer biz, AuthCorpInfo corpInfo, Date authTime) {
        Date now = new Date();
        Long bizId = biz.getId();
        String corpId = biz.getCorpId();
        String authCorpId = biz.getAuthCorpId();

        WeworkCorp corp = new WeworkCorp();
        corp.setNum(idGen.getNum());
        corp.setBizId(bizId);
        corp.setCorpId(corpId);
        corp.setAuthCorpId(authCorpId);
        corp.setCreateTime(now);
        corp.setCorpName(corpInfo.getCorpName());
        corp.setCorpFullName(corpInfo.getCorpFullName());
        corp.setCorpType(corpInfo.getCorpType());
        corp.setCorpSquareLogoUrl(corpInfo.getCorpSquareLogoUrl());
        corp.setCorpUserMax(corpInfo.getCorpUserMax());
        corp.setCorpAgentMax(corpInfo.getCorpAgentMax());
        // A null verified end time leaves the column unset; otherwise the value is taken as
        // milliseconds.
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
        corp.setIsDeleted(0);
        corp.setIsAuth(1);
        corp.setAuthTime(authTime);

        log.info("save wework_corp, corpId:{}, bizId:{}, corp:{}", authCorpId, bizId, corp);
        weworkCorpMapper.insertSelective(corp);
    }

    /**
     * Creates or refreshes the admin member of a brand-new merchant, matched by bizId and open
     * user id. It then links or creates the login user exactly as updateAdminUser does.
     */
    private void createWeworkUser(BusinessCustomer biz, PermanentCode permanentCode, Date authTime) {
        Date now = new Date();
        Long bizId = biz.getId();
        String corpId = biz.getCorpId();

        AuthUserInfo userInfo = permanentCode.getAuthUserInfo();
        String weworkUserId = userInfo.getUserId();
        String openUserId = userInfo.getOpenUserId();
        log.info("create wework user, corpId:{}, weworkUserId:{}, openUserId:{}", corpId, weworkUserId, openUserId);

        // Unlike updateAdminUser, the match is on the open user id within the merchant, and the
        // ids and sync status are set only when a row is created.
        WeworkUser weworkUser = weworkUserMapper.queryWeworkUserInfoByBizIdAndAuthUserId(bizId, openUserId);

        boolean create = false;
        String num = idGen.getNum();

        if (weworkUser == null) {
            weworkUser = new WeworkUser();
            weworkUser.setNum(num);
            weworkUser.setBizId(bizId);
            weworkUser.setCorpId(corpId);
            weworkUser.setWeworkUserId(weworkUserId);
            weworkUser.setAuthUserId(openUserId);
            weworkUser.setOpenUserId(openUserId);
            weworkUser.setStatus(1);
            weworkUser.setSyncStatus(WeworkUserSyncStatus.SYNCHRONIZED.getValue());
            weworkUser.setCreateTime(now);
            create = true;
        }

        weworkUser.setName(userInfo.getName());
        weworkUser.setAvatar(userInfo.getAvatar());
        weworkUser.setUpdateTime(now);
        // 第三方应用授权
        weworkUser.setIsSuiteAuth(0);
        // isSuiteAuth is 0 here while the suite authorization time is still recorded.
        // updateAdminUser, which runs right after in createAuth, sets the flag to 1.
        weworkUser.setSuiteAuthTime(authTime);
        // 自建应用授权
        weworkUser.setIsAgentAuth(1);
        weworkUser.setAgentAuthTime(authTime);

        if (create) {
            log.info("save wework_user, corpId:{}, weworkUser:{}", corpId, weworkUser);
            weworkUserMapper.insertSelective(weworkUser);
        } else {
            log.info("update wework_user, corpId:{}, weworkUser:{}", corpId, weworkUser);
            weworkUserMapper.updateByPrimaryKeySelective(weworkUser);
        }

        // The same two-step user handling as updateAdminUser: rewrite a user still keyed by the
        // open id, otherwise create one if the plain id has none.
        User authUser = userMapper.selectUserByWeworkUserIdAndCorpId(openUserId, corpId);
        if (authUser != null) {
            try {
                log.info("重新配置管理员的wework_user_id, corpId:{}, weworkUserId:{}, openUserId:{}", corpId, weworkUserId, openUserId);
                authUser.setWeworkUserId(weworkUserId);
                authUser.setIdentifier(weworkUserId);
                authUser.setAvatar(userInfo.getAvatar());
                authUser.setName(userInfo.getName());
                authUser.setIsDeleted(0);
                authUser.setUpdateTime(new Date());
                userMapper.updateByPrimaryKeySelective(authUser);
            } catch (Exception e) {
                log.error("重新配置管理员失败, corpId:{}, weworkUserId:{}, openUserId:{}", corpId, weworkUserId, openUserId, e);
            }
        } else {
            User user = userMapper.getByWeworkUserIdAndCorpId(weworkUser.getWeworkUserId(), corpId);
            if (user == null) {
                log.info("createWeworkUser: 成员转化为用户，bizId:{}, weworkUser:{}", bizId, weworkUser);
                userService.insertUser(weworkUser, false);
            }
        }
    }

    /**
     * Upserts the suite token row of a new merchant for corpId and suiteId, pointing it at the
     * merchant and its authCorpId.
     */
    private void createCorpSuiteToken(BusinessCustomer biz, String suiteId) {
        Date now = new Date();
        Long bizId = biz.getId();
        String corpId = biz.getCorpId();
        String authCorpId = biz.getAuthCorpId();

        CorpSuiteToken corpSuiteToken = corpSuiteTokenMapper.getAccessToken(corpId, suiteId);
        boolean create = false;
        if (corpSuiteToken == null) {
            corpSuiteToken = new CorpSuiteToken();
            corpSuiteToken.setCorpId(corpId);
            corpSuiteToken.setSuiteId(suiteId);
            corpSuiteToken.setCreateTime(now);
            create = true;
        }

        corpSuiteToken.setBizId(bizId);
        corpSuiteToken.setAuthCorpId(authCorpId);
        // The row is reset to agent id 0, empty permanent code and access token, and an expiry of
        // now; mergeCorpSuiteToken later copies real values into it from another merchant.
        corpSuiteToken.setAgentId(0);
        corpSuiteToken.setPermanentCode("");
        corpSuiteToken.setAccessToken("");
        corpSuiteToken.setExpireTime(now);
        corpSuiteToken.setUpdateTime(now);
        if (create) {
            corpSuiteTokenMapper.insertSelective(corpSuiteToken);
            log.info("create corp suite token, corpId:{}", corpId);
        } else {
            corpSuiteTokenMapper.updateByPrimaryKeySelective(corpSuiteToken);
            log.info("update corp suite token, corpId:{}", corpId);
        }
    }
}
