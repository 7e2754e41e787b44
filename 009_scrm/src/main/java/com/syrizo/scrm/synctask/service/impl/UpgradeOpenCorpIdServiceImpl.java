/*
 * Moves each business customer over from its plain corp id to the open corp id that the customized
 * API returns, then converts its users' ids the same way. start walks all customers and
 * fetch(String) handles one. Both run fetch(BusinessCustomer) inside the transaction template.
 * That method gets the open corp id with the provider token. It then either hands both records to
 * a reset when another customer already holds that auth corp id, or rewrites the auth corp id on
 * this customer's customer, corp and suite-token rows. If the corp is authorized, it converts user
 * ids in batches of 200 and finally translates the applying user's id.
 */
package com.syrizo.scrm.synctask.service.impl;

import cn.mirevo.wework.sdk.api.CustomizedApi;
import cn.mirevo.wework.sdk.entity.custmized.OpenUserId;
import cn.mirevo.wework.sdk.entity.custmized.OpenUserIds;
import cn.mirevo.wework.sdk.exception.WeworkException;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.syrizo.scrm.callback.service.SuiteAuthService;
import com.syrizo.scrm.common.enums.WeworkCorpSyncStatus;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpSuiteTokenMapper;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.wework.dto.WeworkOpenUserId;
import com.syrizo.scrm.dal.wework.entity.WeworkCorp;
import com.syrizo.scrm.dal.wework.mapper.WeworkCorpMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.synctask.service.UpgradeOpenCorpIdService;
import com.syrizo.scrm.token.service.ProviderTokenService;
import com.syrizo.scrm.token.service.SuiteTokenService;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

@Service
public class UpgradeOpenCorpIdServiceImpl implements UpgradeOpenCorpIdService {

    private static final Logger log = LoggerFactory.getLogger(UpgradeOpenCorpIdServiceImpl.class);

    @Autowired
    private SuiteTokenService suiteTokenService;
    @Autowired
    private ProviderTokenService providerTokenService;
    @Autowired
    private CustomizedApi customizedApi;
    @Autowired
    private CorpSuiteTokenMapper corpSuiteTokenMapper;
    @Autowired
    private WeworkCorpMapper weworkCorpMapper;
    @Autowired
    private WeworkUserMapper weworkUserMapper;
    @Autowired
    private BusinessCustomerMapper businessCustomerMapper;
    @Autowired
    private SuiteAuthService suiteAuthService;
    @Autowired
    private TransactionTemplate transactionTemplate;

    @Override
    public void start() {
        List<BusinessCustomer> list = businessCustomerMapper.selectAll();
        // Each customer gets its own transaction and its own catch, so a failure rolls back and
        // logs only that customer and the loop goes on with the next one.
        for (BusinessCustomer biz : list) {
            String authCorpId = biz.getAuthCorpId();
            if (authCorpId.startsWith("wp")) {
                continue;
            }
            try {
                transactionTemplate.executeWithoutResult(status -> fetch(biz));
            } catch (Exception e) {
                log.error("失败, corpId={}", biz.getCorpId(), e);
            }
        }
    }

    @Override
    public void fetch(String corpId) {
        log.info("fetch corp, id={}", corpId);
        BusinessCustomer biz = businessCustomerMapper.getByCorpId(corpId);
        if (biz == null) {
            log.warn("corp not found, corpId={}", corpId);
            return;
        }
        transactionTemplate.executeWithoutResult(status -> fetch(biz));
    }

    /**
     * Runs as one transaction rolled back on any exception. The internal calls from start() and
     * fetch(String) run it inside a transaction template.
     */
    @Transactional(rollbackFor = Exception.class)
    public void fetch(BusinessCustomer biz) {
        Preconditions.checkArgument(biz != null, "corpId is null");
        log.info("fetch corp, id={}", biz.getCorpId());
        Long bizId = biz.getId();
        String corpId = biz.getCorpId();
        String authCorpId = biz.getAuthCorpId();
        // The open corp id lookup uses the provider-level token, while the user-id conversion
        // below uses the corp's suite token.
        String providerAccessToken = providerTokenService.getProviderToken();
        String openCorpId;
        try {
            // 获取授权方的企业ID
            openCorpId = customizedApi.getOpenCorpId(providerAccessToken, corpId);
        } catch (WeworkException e) {
            if (e.getErrorCode() == 2000002) {
                log.error("corpid not found, corpId:{}", authCorpId);
            } else if (e.getErrorCode() == 48001) {
                log.error("企业未授权:{}", authCorpId);
            } else {
                log.error("转化corpId失败:{}", e.getErrorMsg());
            }
            // Every error code, known or not, only selects the log message; returning here writes
            // nothing, so the transaction ends with no change.
            return;
        }
        BusinessCustomer authBiz = businessCustomerMapper.getByAuthCorpId(openCorpId);
        // When another customer already owns the open corp id as its auth corp id, the reset takes
        // both records. When the match is this same customer, or there is no match, the else
        // branch rewrites this customer's own rows.
        if (authBiz != null && !authBiz.getId().equals(bizId)) {
            suiteAuthService.resetAuthCorpIdByCorpId(biz, authBiz, openCorpId,
                    authBiz.getApplyWeworkUserId(), corpId, biz.getApplyWeworkUserId());
        } else {
            suiteAuthService.resetCorpIdByAuthCorpId(bizId, openCorpId, biz.getApplyWeworkUserId(),
                    corpId, biz.getApplyWeworkUserId());
            // 同步状态仍为初始化时，完成商户初始化
            if (biz.getSyncStatus() == WeworkCorpSyncStatus.INIT_SUITE.getValue()) {
                suiteAuthService.initBiz(bizId);
                businessCustomerMapper.updateSyncStatus(bizId, WeworkCorpSyncStatus.MATCH_CORP_ID.getValue());
            }
            // The same (bizId, openCorpId, corpId) update runs on the customer, corp and
            // suite-token tables so that all three carry the new auth corp id.
            businessCustomerMapper.updateAuthCorpIdByCorpId(bizId, openCorpId, corpId);
            weworkCorpMapper.updateAuthCorpIdByCorpId(bizId, openCorpId, corpId);
            corpSuiteTokenMapper.updateAuthCorpIdByCorpId(bizId, openCorpId, corpId);
        }
        WeworkCorp corp = weworkCorpMapper.getByCorpId(corpId);
        // An unauthorized corp stops after the corp id change, which is kept when the transaction
        // commits; only authorized corps go on to user-id conversion.
        if (corp.getIsAuth() == 0) {
            log.warn("企业未授权，无法转换weworkUserId。corpId={}", corpId);
            return;
        }
        List<String> weworkUserIds = weworkUserMapper.getWeworkUserIds(corpId);
        Map<String, String> map = Maps.newHashMap();

        // Ids go to the API 200 per call. For example, 450 users make three calls of 200, 200 and
        // 50, and an empty list makes none.
        List<List<String>> userIdList = Lists.partition(weworkUserIds, 200);
        for (List<String> userIds : userIdList) {
            OpenUserIds result;
            try {
                // 获取授权方的用户ID
                String suiteAccessToken = suiteTokenService.getSuiteAccessToken(corpId);
                result = customizedApi.getOpenUserIds(suiteAccessToken, userIds);
            } catch (WeworkException e) {
                log.error("获取企业参数失败, corpId={}", corpId, e);
                // WeworkException is unchecked here, so rethrowing skips the remaining batches and
                // makes the transaction template roll back this customer's database changes,
                // including the corp id rewrite.
                throw e;
            }
            List<OpenUserId> list = result.getOpenUserIdList();
            if (CollectionUtils.isNotEmpty(list)) {
                List<WeworkOpenUserId> ids = Lists.newArrayList();
                for (OpenUserId it : list) {
                    WeworkOpenUserId dto = new WeworkOpenUserId();
                    dto.setUserId(it.getUserId());
                    dto.setOpenUserId(it.getOpenUserId());
                    ids.add(dto);
                    // The map collects old-to-new user ids across all batches so that the applying
                    // user's id can be translated after the loop.
                    map.put(it.getUserId(), it.getOpenUserId());
                }
                log.info("batch update authUserId, corpId={}, ids={}", corpId, ids);
                weworkUserMapper.batchUpdateAuthUserId(corpId, ids);
            }
        }

        // The customer is reloaded because the steps above may have changed its row, so the
        // selective update starts from current values.
        biz = businessCustomerMapper.selectByPrimaryKey(bizId);
        String applyWeworkUserId = map.get(biz.getApplyWeworkUserId());
        // A null means the applying user was not among the converted ids, and the stored value is
        // left unchanged.
        if (applyWeworkUserId != null) {
            log.info("update apply wework userId, corpId={}, {} -> {}", corpId, biz.getApplyWeworkUserId(), applyWeworkUserId);
            biz.setApplyWeworkUserId(applyWeworkUserId);
            businessCustomerMapper.updateByPrimaryKeySelective(biz);
        }
    }
}
