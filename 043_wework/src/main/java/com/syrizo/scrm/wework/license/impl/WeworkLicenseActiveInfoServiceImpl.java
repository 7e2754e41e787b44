/*
 * Keeps the local record of interworking license accounts in step with the provider's license API,
 * for each authorized corp and its business customer. fetchAll walks the authorized corps and
 * calls fetch for each one. fetch checks the business customer, then pulls the activated accounts
 * with their per-user and per-code details. It inserts and updates license rows, pushes
 * interworking status onto wework_user and user rows, and mirrors that status into a Redis hash.
 * When at least one account was found, it also merges corp-level license and auto-activation
 * settings into the corp row; the two lookup methods read the same Redis hash and fall back to the
 * database when it yields nothing.
 */
package com.syrizo.scrm.wework.license.impl;

import cn.mirevo.wework.sdk.api.license.LicenseAccountClient;
import cn.mirevo.wework.sdk.api.license.LicenseAppClient;
import cn.mirevo.wework.sdk.api.license.LicenseSettingClient;
import cn.mirevo.wework.sdk.entity.license.account.ActivatedAccountDto;
import cn.mirevo.wework.sdk.entity.license.account.ActiveInfoDto;
import cn.mirevo.wework.sdk.entity.license.account.ActiveUserInfoDto;
import cn.mirevo.wework.sdk.entity.license.account.GetActiveInfoByCodeReq;
import cn.mirevo.wework.sdk.entity.license.account.GetActiveInfoByCodeResp;
import cn.mirevo.wework.sdk.entity.license.account.GetActiveInfoByUserReq;
import cn.mirevo.wework.sdk.entity.license.account.GetActiveInfoByUserResp;
import cn.mirevo.wework.sdk.entity.license.account.ListActivatedAccountReq;
import cn.mirevo.wework.sdk.entity.license.account.ListActivatedAccountResp;
import cn.mirevo.wework.sdk.entity.license.account.MergeInfoDto;
import cn.mirevo.wework.sdk.entity.license.account.ShareInfoDto;
import cn.mirevo.wework.sdk.entity.license.app.GetAppLicenseInfoReq;
import cn.mirevo.wework.sdk.entity.license.app.GetAppLicenseInfoResp;
import cn.mirevo.wework.sdk.entity.license.app.TrailInfoDto;
import cn.mirevo.wework.sdk.entity.license.setting.GetAutoActiveStatusResp;
import cn.mirevo.wework.sdk.exception.WeworkException;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.scrm.common.enums.BizStatus;
import com.syrizo.scrm.common.enums.LicenseStatusEnum;
import com.syrizo.scrm.common.enums.LicenseTypeEnum;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkCorp;
import com.syrizo.scrm.dal.wework.entity.WeworkLicenseActiveInfo;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkCorpMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkLicenseActiveInfoMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.wework.license.CorpLicenseInfo;
import com.syrizo.scrm.wework.license.WeworkLicenseActiveInfoService;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class WeworkLicenseActiveInfoServiceImpl implements WeworkLicenseActiveInfoService {

    private static final Logger        log                                = LoggerFactory.getLogger(WeworkLicenseActiveInfoServiceImpl.class);

    /**
     * Provider corp id, passed as the first argument to the account and app license clients; the
     * auto-activation lookup does not take it.
     */
    @Value(value = "${qyapi.corp.id}")
    private String                     provierCorpId;
    /**
     * Sent as the suite id when asking for the app license info in getCorpLicenseInfo.
     */
    @Value(value = "${qyapi.customized.id}")
    private String                     customizedSuitId;

    @Autowired
    private LicenseAccountClient           licenseAccountClient;
    @Autowired
    private LicenseAppClient               licenseAppClient;

    @Autowired
    private LicenseSettingClient           licenseSettingClient;

    @Autowired
    private WeworkCorpMapper           weworkCorpMapper;

    @Autowired
    private BusinessCustomerMapper     businessCustomerMapper;

    @Autowired
    private WeworkLicenseActiveInfoMapper weworkLicenseActiveInfoMapper;

    @Autowired
    private WeworkUserMapper           weworkUserMapper;


    @Autowired
    private RedisTemplate<String, Object> redisTemplate;

    @Autowired
    private UserMapper userMapper;

    /**
     * Prefix of one Redis hash per corp: the key is the prefix plus the corp id, each field is a
     * wework user id and each value a license status integer. fetchUserLicenseInfo writes it and
     * both lookup methods read it.
     */
    private static final String LICENSE_STATUS_CACHE_KEY = "LICENSE_STATUS_CACHE_KEY_";

    /**
     * Each corp is handled on its own, so an exception from one is logged and the loop moves on to
     * the next. A null or empty corp list ends the run with a log line.
     */
    @Override
    public void fetchAll() {
        List<WeworkCorp> corpList = weworkCorpMapper.selectAllAuthed();
        if (CollectionUtils.isEmpty(corpList)) {
            log.info("no authed corp found");
            return;
        }

        for (WeworkCorp weworkCorp : corpList) {
            try {
                fetch(weworkCorp);
            }
            catch (Exception e) {
                log.error("fetch weworkLicenseAccount error: authCorpId:{};errorMsg:{}", weworkCorp.getAuthCorpId(),
                        e.getMessage());
            }
        }
    }

    /**
     * Each corp field is replaced only when the provider returned a non-null value; otherwise the
     * stored value is written back. A failed remote call in getCorpLicenseInfo returns an object
     * with null fields, so the corp's license columns then keep their current values.
     */
    private void fetchCorpLicenseInfo(WeworkCorp weworkCorp) {
        if (Objects.isNull(weworkCorp)) {
            return;
        }
        // Provider calls use the authorized corp id when present and the plain corp id otherwise;
        // fetchUserLicenseInfo follows the same rule.
        String corpId = Optional.ofNullable(weworkCorp.getAuthCorpId()).orElse(weworkCorp.getCorpId());
        CorpLicenseInfo licenseSetting = getCorpLicenseInfo(corpId);
        weworkCorp.setLicenseStatus(Objects.nonNull(licenseSetting.getLicenseStatus()) ?
                licenseSetting.getLicenseStatus() : weworkCorp.getLicenseStatus());

        weworkCorp.setLicenseTrailStartTime(Objects.nonNull(licenseSetting.getTrailStartTime()) ?
                licenseSetting.getTrailStartTime() : weworkCorp.getLicenseTrailStartTime());
        weworkCorp.setLicenseTrailEndTime(Objects.nonNull(licenseSetting.getTrailEndTime()) ?
                licenseSetting.getTrailEndTime() : weworkCorp.getLicenseTrailEndTime());
        weworkCorp.setLicenseCheckTime(Objects.nonNull(licenseSetting.getLicenseCheckTime()) ?
                licenseSetting.getLicenseCheckTime() : weworkCorp.getLicenseCheckTime());
        weworkCorp.setAutoActiveLicense(Objects.nonNull(licenseSetting.getAutoActiveStatus()) ?
                licenseSetting.getAutoActiveStatus() : weworkCorp.getAutoActiveLicense());

        weworkCorpMapper.updateByPrimaryKeySelective(weworkCorp);

    }

    /**
     * 从服务商拉取商家的授权信息
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void fetch(WeworkCorp weworkCorp) {
        if (Objects.isNull(weworkCorp)) {
            return;
        }

        // get biz
        BusinessCustomer biz = businessCustomerMapper.getByCorpId(weworkCorp.getCorpId());
        if (Objects.isNull(biz)) {
            log.warn("找不到企业对应的商户id, corpId={}; ", weworkCorp.getCorpId());
            return;
        }

        // A business customer marked invalid is skipped before any remote call, so its license
        // rows keep their last values.
        if (BizStatus.INVALID.getValue() == biz.getStatus()) {
            log.warn("当前商户已过期：" + "corpId:{},expireTime:{}", weworkCorp.getCorpId(), JSON.toJSONString(biz.getExpireDate()));
            return;
        }
        try {
            // Corp-level settings are refreshed only when the account pull returned at least one
            // account, because an empty list makes the call return false. Exceptions from either
            // step are logged here and not rethrown, so fetch returns normally to fetchAll.
            boolean shouldFetchCorp = fetchUserLicenseInfo(biz, weworkCorp);
            if (shouldFetchCorp) {
                fetchCorpLicenseInfo(weworkCorp);
            }
            log.info("authCorpId:{},fetch license end:", weworkCorp.getAuthCorpId());
        }
        catch (Exception e) {
            log.error("fetch license error:", e);
        }

    }

    /**
     * @param bc 商户
     */
    private boolean fetchUserLicenseInfo(BusinessCustomer bc, WeworkCorp weworkCorp) {
        // Remote calls use this id, while database reads and the rows written use the business
        // customer's corp id.
        String corpId = Optional.ofNullable(weworkCorp.getAuthCorpId()).orElse(weworkCorp.getCorpId());

        // Exceptions from the account pull propagate up to fetch. An empty result returns false
        // before any row is touched, so stored rows are not marked stale in that case.
        List<ActivatedAccountDto> accountDtos = licenseAcountList(corpId);
        if (CollectionUtils.isEmpty(accountDtos)) {
            return false;
        }

        List<WeworkLicenseActiveInfo> activeInfos = weworkLicenseActiveInfoMapper.getByCorpId(bc.getCorpId());

        // Holds the provider's user ids. contains() below scans this list, so the stale check
        // costs stored rows times provider accounts.
        List<String> accountLicenseUserIds = accountDtos.stream().map(ActivatedAccountDto::getUserId).collect(Collectors.toList());
        // 需要去更新对应的weworkUser表和 user表
        Map<String, Integer> openWeworkUserIds = Maps.newHashMap();
        List<WeworkLicenseActiveInfo> toUpdateAccountInfos = Lists.newArrayList();
        // 将db中存在 但是服务商接口中不存在的这部分数据打上失效状态
        List<WeworkLicenseActiveInfo> toDeleteDbInfo = activeInfos.stream().filter(item -> !accountLicenseUserIds.contains(item.getAuthUserId())).collect(
                Collectors.toList());
        // Stored rows whose user no longer appears among the provider accounts get status -1 and
        // are queued for update. Each such user is also recorded with status value 1, so the
        // wework_user, user and cache updates below cover them.
        for (WeworkLicenseActiveInfo toDelete : toDeleteDbInfo) {
            openWeworkUserIds.put(toDelete.getAuthUserId(), 1);
            toDelete.setStatus(-1);
            toUpdateAccountInfos.add(toDelete);
        }
        // The key joins user id and type, e.g. user "u1" with type 2 gives "u1_2". When several
        // stored rows share a key, only the first is reused and the others are left as they are.
        Map<String, List<WeworkLicenseActiveInfo>> activeInfoMap =
                activeInfos.stream().collect(Collectors.groupingBy(item -> item.getAuthUserId() + "_" + item.getType()));
        List<WeworkLicenseActiveInfo> toAddAccountInfos = Lists.newArrayList();
        // Each provider account either reuses its matching stored row, queued for update, or
        // starts a new entity, queued for insert. The entity is queued before its fields are set,
        // so it is still written when the lookups below fail.
        for (ActivatedAccountDto dto : accountDtos) {
            WeworkLicenseActiveInfo entity = new WeworkLicenseActiveInfo();
            String mapKey = dto.getUserId() + "_" + dto.getType();
            List<WeworkLicenseActiveInfo> existActiveInfo = activeInfoMap.get(mapKey);
            if (CollectionUtils.isNotEmpty(existActiveInfo)) {
                entity = existActiveInfo.get(0);
                toUpdateAccountInfos.add(entity);
            }
            else {
                toAddAccountInfos.add(entity);
            }
            entity.setBizId(bc.getId());
            entity.setCorpId(bc.getCorpId());
            // The provider sends epoch seconds, and multiplying by 1000L in long arithmetic gives
            // milliseconds, e.g. 1000 becomes Date(1000000).
            entity.setActiveTime(new Date(dto.getActiveTime() * 1000L));
            entity.setExpireTime(new Date(dto.getExpireTime() * 1000L));
            entity.setAuthUserId(dto.getUserId());
            entity.setType(dto.getType());


            // 获取互通状态
            GetActiveInfoByUserResp activeInfoByUserResp = licenseAccountDetailByUserId(corpId, dto.getUserId());
            // licenseAccountDetailByUserId returns null when its call throws. The entity then
            // keeps the account fields set above but gets no status or code data.
            if (Objects.isNull(activeInfoByUserResp)) {
                log.error("未找到对应wework_user_id :{}的 互通信息", dto.getUserId());
                continue;
            }
            // The user-level status is only a default; each matching activation code below
            // overwrites it.
            entity.setStatus(activeInfoByUserResp.getActiveStatus());
            List<ActiveUserInfoDto> activeInfoList = activeInfoByUserResp.getActiveInfoList();
            if (CollectionUtils.isEmpty(activeInfoList)) {
                continue;
            }
            // Each activation code is looked up on its own. A null result, or a code whose type
            // differs from the account type, is skipped, and when several codes match, the last
            // one's values win.
            for (ActiveUserInfoDto activeUserInfoDto : activeInfoList) {
                GetActiveInfoByCodeReq codeReq = new GetActiveInfoByCodeReq();
                codeReq.setCorpId(bc.getCorpId());
                codeReq.setActiveCode(activeUserInfoDto.getActiveCode());
                ActiveInfoDto activeInfoDto = licenseAccountDetaiByCode(corpId, activeUserInfoDto.getActiveCode());

                if (Objects.isNull(activeInfoDto)) {
                    log.error("corpId:{} 未找到对应 ;" + "activeCode:{} 的 互通信息 ", bc.getCorpId(), activeUserInfoDto.getActiveCode());
                    continue;
                }

                // 只处理与账号类型一致的激活码
                if (!dto.getType().equals(activeInfoDto.getType())) {
                    continue;
                }
                MergeInfoDto mergeInfo = activeInfoDto.getMergeInfo();
                // Merge and share data are copied only when present, so a code without them leaves
                // whatever the reused row already held.
                if (Objects.nonNull(mergeInfo)) {
                    entity.setFromActiveCode(mergeInfo.getFromActiveCode());
                    entity.setToActiveCode(mergeInfo.getToActiveCode());
                }

                ShareInfoDto shareInfo = activeInfoDto.getShareInfo();
                if (Objects.nonNull(shareInfo)) {
                    entity.setFromCorpId(shareInfo.getFromCorpId());
                    entity.setToCorpId(shareInfo.getToCorpId());
                }

                // A non-blank user id on the code replaces the account's user id, and this is the
                // id recorded for the user-table updates.
                if (StringUtils.isNotBlank(activeInfoDto.getUserId())) {
                    entity.setAuthUserId(activeInfoDto.getUserId());
                }
                entity.setActiveCode(activeInfoDto.getActiveCode());
                entity.setStatus(activeInfoDto.getStatus());
                // Only interworking accounts feed the status map that drives the wework_user, user
                // and cache updates; other types change only the license table.
                if (LicenseTypeEnum.INTERWORKING_ACCOUNT.getValue() == entity.getType()) {
                    openWeworkUserIds.put(entity.getAuthUserId(), activeInfoDto.getStatus());
                }

                // The code's creation time arrives in epoch seconds and is turned into
                // milliseconds, or the current time is used when it is absent. -1 is written as
                // both the creator and the updater id.
                Date createTime = Optional.ofNullable(activeInfoDto.getCreateTime()).map(item -> new Date(item * 1000L)).orElse(new Date());
                entity.setCreateTime(createTime);
                entity.setCreateBy(-1L);
                entity.setUpdateBy(-1L);
                entity.setUpdateTime(new Date());
            }

        }

        log.info("corpId:{}, add    license size:{}", bc.getCorpId(), CollectionUtils.size(toAddAccountInfos));
        log.info("corpId:{}, update license size:{}", bc.getCorpId(), CollectionUtils.size(toUpdateAccountInfos));
        // 批量更新服务商数据
        // 入库
        if (CollectionUtils.isNotEmpty(toAddAccountInfos)) {
            weworkLicenseActiveInfoMapper.batchInsert(toAddAccountInfos);
        }
        for (WeworkLicenseActiveInfo update : toUpdateAccountInfos) {
            weworkLicenseActiveInfoMapper.updateByPrimaryKeySelective(update);
        }

        // 更新 wework_user 和 user 的互通信息
        Map<String, Integer> licenseStatusMap = Maps.newHashMap();
        if (MapUtils.isNotEmpty(openWeworkUserIds)) {
            List<WeworkUser> weworkUsers = weworkUserMapper.queryWeworkUserInfoListByAuthUserIds(bc.getCorpId(), openWeworkUserIds.keySet());
            // Wework users without an auth user id are dropped. Collectors.toMap throws
            // IllegalStateException if two users share a wework user id, and fetch then logs it.
            Map<String, String> weworkUserIdMaps = weworkUsers.stream().filter(item -> StringUtils.isNotBlank(item.getAuthUserId()))
                    .collect(Collectors.toMap(WeworkUser::getWeworkUserId, WeworkUser::getAuthUserId));
            Set<String> weworkUserIds = weworkUserIdMaps.keySet();
            // Maps wework user ids to user ids for this business. When none match, the method
            // returns true before updating wework_user rows or the cache.
            Map<String, Long> userIds = userMapper.queryUserIdByWeworkUserId(bc.getId(), weworkUserIds);
            if (MapUtils.isEmpty(userIds)) {
                return true;
            }
            // The status is found in two steps: from wework user id to auth user id, then to the
            // recorded status.
            for (String weworkUserId : weworkUserIds) {
                Long userId = userIds.get(weworkUserId);
                User user = new User();
                user.setId(userId);
                String authUserId = weworkUserIdMaps.get(weworkUserId);
                if (StringUtils.isBlank(authUserId)) {
                    continue;
                }
                Integer licenseStatus = openWeworkUserIds.get(authUserId);
                user.setLicenseStatus(licenseStatus);
                userMapper.updateByPrimaryKeySelective(user);
            }
            // Only wework users with a recorded status are updated, and each one is added to the
            // map that is later written to the cache.
            for (WeworkUser weworkUser : weworkUsers) {
                if (StringUtils.isBlank(weworkUser.getAuthUserId())) {
                    continue;
                }
                Integer licenseStatus = openWeworkUserIds.get(weworkUser.getAuthUserId());
                if (Objects.isNull(licenseStatus)) {
                    continue;
                }
                WeworkUser newWeworkUser = new WeworkUser();
                newWeworkUser.setId(weworkUser.getId());
                newWeworkUser.setLicenseStatus(licenseStatus);
                licenseStatusMap.put(weworkUser.getWeworkUserId(), licenseStatus);
                weworkUserMapper.updateByPrimaryKeySelective(newWeworkUser);
            }
        }
        // 同时刷新到缓存中
        try {
            // putAll only adds or overwrites fields in the corp's hash, so fields already there
            // for other users stay.
            if (MapUtils.isEmpty(licenseStatusMap)) {
                return true;
            }
            String key = LICENSE_STATUS_CACHE_KEY + bc.getCorpId();
            redisTemplate.opsForHash().putAll(key, licenseStatusMap);
        }
        catch (Exception e) {
            // A Redis failure is logged and the method still returns true, so the corp settings
            // are refreshed anyway.
            log.error("操作  redisTemplate.opsForHash().putAll error: key:{}", LICENSE_STATUS_CACHE_KEY, e);
        }

        return true;

    }

    /**
     * Returns the wework user ids whose cached status equals BINDING, or an empty set for a blank
     * corp id. When the cache read fails or finds no bound user, the database query by license
     * status gives the answer instead.
     */
    @Override
    public Set<String> getHasBindingLicenseWeworkUserId(String corpId) {
        if (StringUtils.isBlank(corpId)) {
            return Sets.newHashSet();
        }
        String key = LICENSE_STATUS_CACHE_KEY + corpId;
        HashOperations<String, String, Integer> hashOps = redisTemplate.opsForHash();
        Set<String> weworkUserIds = Sets.newHashSet();
        try {
            Map<String, Integer> entries = hashOps.entries(key);
            weworkUserIds = entries.keySet().stream().filter(item -> entries.get(item) == LicenseStatusEnum.BINDING.getValue())
                    .collect(Collectors.toSet());

        }
        catch (Exception e) {
            log.error("执行redis error:key {}", key, e);
        }

        if (CollectionUtils.isNotEmpty(weworkUserIds)) {
            return weworkUserIds;
        }

        return weworkUserMapper.queryWeworkUserIdByLicenseStatus(corpId, LicenseStatusEnum.BINDING.getValue());
    }

    /**
     * Blank arguments give false. A cached status decides the answer directly. With no cached
     * field or a Redis error, the wework_user row is read, and a missing row or null status counts
     * as UNBIND, which gives false.
     */
    @Override
    public boolean getWeworkUserLicenseStatus(String corpId, String weworkUserId) {
        boolean result = false;
        if (StringUtils.isBlank(weworkUserId) || StringUtils.isBlank(corpId)) {
            log.info("获取企微微信互通 param:corpId{};weworkUserId:{};result:{}", corpId, weworkUserId, result);
            return false;
        }


        // 先查询缓存
        String key = LICENSE_STATUS_CACHE_KEY + corpId;
        HashOperations<String, String, Integer> hashOps = redisTemplate.opsForHash();
        Integer licenseStatus = null;
        try {
            licenseStatus = hashOps.get(key, weworkUserId);
        }
        catch (Exception e) {
            log.error("执行redis error:key {}", key, e);
        }
        if (Objects.nonNull(licenseStatus)) {
            result = licenseStatus == LicenseStatusEnum.BINDING.getValue();
            log.info("获取企微微信互通 param:corpId{};weworkUserId:{};result:{}", corpId, weworkUserId, result);
            return result;
        }
        WeworkUser weworkUser = weworkUserMapper.queryWeworkUserInfo(corpId, weworkUserId);
        LicenseStatusEnum licenseStatusEnum =
                Optional.ofNullable(weworkUser).filter(item -> Objects.nonNull(item.getLicenseStatus())).map(WeworkUser::getLicenseStatus)
                        .map(LicenseStatusEnum::get).orElse(LicenseStatusEnum.UNBIND);
        result = licenseStatusEnum.getValue() == LicenseStatusEnum.BINDING.getValue();

        log.info("获取企微微信互通 param:corpId{};weworkUserId:{};result:{}", corpId, weworkUserId, result);
        return result;
    }

    // 获取互通账号
    @Override
    public List<ActivatedAccountDto> licenseAcountList(@NonNull String corpId) {
        // Pages through the provider account list 100 at a time. A non-empty page with a next
        // cursor sets the cursor on the request and loops again. A non-empty page without one
        // clears the cursor and ends the loop, and an empty page ends it at once. Every exception
        // is logged and rethrown, unlike the two detail lookups below, which return null.
        List<ActivatedAccountDto> results = Lists.newArrayList();
        ListActivatedAccountReq params = new ListActivatedAccountReq();
        params.setCorpId(corpId);
        params.setLimit(100);

        String cursor = null;

        do {

            try {
                ListActivatedAccountResp resp = licenseAccountClient.listActivatedAccount(
                        provierCorpId, params);
                List<ActivatedAccountDto> list = resp.getAccountList();
                if (CollectionUtils.isNotEmpty(list)) {
                    results.addAll(list);
                    if (StringUtils.isNotBlank(resp.getNextCursor())) {
                        cursor = resp.getNextCursor();
                        params.setCursor(cursor);
                    }
                    else {
                        cursor = null;
                        params.setCursor(null);
                    }
                    continue;
                }
                else {
                    break;
                }


            }
            catch (WeworkException e) {
                log.error("corpId:{}, {},  params:{}", corpId, e.getMessage(), params, e);
                throw e;
            }
            catch (Exception e) {
                log.error("corpId:{}, failed to license account,  params:{}",
                        corpId, params, e);
                throw e;
            }
        }
        while (StringUtils.isNotBlank(cursor));

        log.info("corpId:{} ,fetch license account list:{}", corpId, JSON.toJSONString(results));

        return results;
    }

    @Override
    public GetActiveInfoByUserResp licenseAccountDetailByUserId(String corpId, String weworkUserId) {

        // Any exception from the client is logged and null is returned; the caller treats null as
        // no details and skips the account.
        GetActiveInfoByUserReq param = new GetActiveInfoByUserReq();
        param.setCorpId(corpId);
        param.setUserId(weworkUserId);
        GetActiveInfoByUserResp resp = null;

        try {
            resp = licenseAccountClient.getActiveInfoByUser(provierCorpId, param);
        }
        catch (Exception e) {
            log.error(" corpId:{}, failed tolicenseAccountClient.getActiveInfoByUser , params:{}",
                    corpId, param, e);
        }

        return resp;
    }

    private ActiveInfoDto licenseAccountDetaiByCode(String corpId, String activeCode) {
        // A response without active info gives null, and so does any exception, including one from
        // a null response; the caller skips such codes.
        GetActiveInfoByCodeReq codeReq = new GetActiveInfoByCodeReq();
        codeReq.setCorpId(corpId);
        codeReq.setActiveCode(activeCode);

        ActiveInfoDto activeInfoDto = null;

        try {
            GetActiveInfoByCodeResp resp = licenseAccountClient.getActiveInfoByCode(provierCorpId, codeReq);
            activeInfoDto = resp.getActiveInfo();
        }
        catch (Exception e) {
            log.error(" corpId:{},  failed to licenseAccountClient.getActiveInfoByCode ,params:{}",
                    corpId, codeReq, e);
        }
        return activeInfoDto;
    }

    @Override
    public CorpLicenseInfo getCorpLicenseInfo(String corpId) {
        // The two remote calls are independent. A failure in one is logged and leaves its fields
        // null, while the other still fills its own. The returned object is never null, so callers
        // check only its fields.
        GetAppLicenseInfoReq param = new GetAppLicenseInfoReq();
        param.setCorpId(corpId);
        param.setSuiteId(customizedSuitId);
        CorpLicenseInfo result = new CorpLicenseInfo();
        GetAppLicenseInfoResp appLicenseInfoResp = null;
        try {
            appLicenseInfoResp = licenseAppClient.getAppLicenseInfo(provierCorpId, param);
            log.info("corpId:{} ,get licenseAppClient.getAppLicenseInfo result:{}", corpId, JSON.toJSONString(appLicenseInfoResp));
        }
        catch (Exception e) {
            log.error(" corpId:{}, licenseAppClient.GetAppLicenseInfo 异常：param:{},", corpId, JSON.toJSONString(param), e);
        }
        if (Objects.nonNull(appLicenseInfoResp)) {
            result.setLicenseStatus(appLicenseInfoResp.getLicenseStatus());
            TrailInfoDto trialInfo = appLicenseInfoResp.getTrailInfo();
            if (Objects.nonNull(trialInfo)) {
                // Trial times and the check time arrive as epoch seconds and become milliseconds;
                // missing values stay null.
                result.setTrailStartTime(Optional.ofNullable(trialInfo.getStartTime()).map(item -> new Date(item * 1000L)).orElse(null));
                result.setTrailEndTime(Optional.ofNullable(trialInfo.getEndTime()).map(item -> new Date(item * 1000L)).orElse(null));
            }
            result.setLicenseCheckTime(Optional.ofNullable(appLicenseInfoResp.getLicenseCheckTime()).map(item -> new Date(item * 1000L)).orElse(null));
        }

        GetAutoActiveStatusResp autoResp = null;
        try {
            // The auto-activation lookup takes only the corp id, without the provider corp id.
            autoResp = licenseSettingClient.getAutoActiveStatus(corpId);
            log.info(" corpId:{}, get licenseSettingClient.getAutoActiveStatus result:{}", corpId, JSON.toJSONString(autoResp));

        }
        catch (Exception e) {
            log.error(" corpId:{},  licenseAppClient.GetAppLicenseInfo 异常：", corpId, e);
        }

        if (Objects.nonNull(autoResp)) {
            result.setAutoActiveStatus(autoResp.getAutoActiveStatus());
        }
        log.info(" corpId:{}, getCorpLicenseInfo result:{}", corpId, JSON.toJSONString(result));
        return result;
    }


}
