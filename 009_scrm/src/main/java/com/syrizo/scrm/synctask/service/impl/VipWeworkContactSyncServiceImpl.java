/*
 * Starts and runs a task that passes WeCom contact relations, which the mapper reports as having
 * no digit ID, to IdTranslateService. sync() checks that the logged-in user's enterprise has
 * finished setting up the customized app, then delegates to SyncTaskService.start with the
 * VIP_WEWORK_CONTACT type. fetch(corpId) resolves the bizId and the available authorized user IDs,
 * and requires an agent access token. It then pages through the matching relations and calls
 * addDescription on each one.
 */
package com.syrizo.scrm.synctask.service.impl;

import cn.mirevo.scrm.vip.service.IdTranslateService;

import com.google.common.base.Preconditions;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.CustomizedAppDevStatus;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.vip.mapper.VipWeworkAuthorizeAccountMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.synctask.service.SyncTaskService;
import com.syrizo.scrm.synctask.service.VipWeworkContactSyncService;
import com.syrizo.scrm.synctask.service.enums.SyncTaskType;
import com.syrizo.scrm.token.service.CustomizedTokenService;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * vip自建应用 打通好友ID服务，代开发自建应用
 */
@Service
@Slf4j
public class VipWeworkContactSyncServiceImpl implements VipWeworkContactSyncService {

    /**
     * Number of relations loaded per mapper call in startMatchingDigitId, which bounds how many
     * are held in memory at once.
     */
    private static final int PAGE_SIZE = 1000;

    @Autowired
    private BusinessCustomerMapper businessCustomerMapper;

    @Autowired
    private WeworkUserMapper weworkUserMapper;

    @Autowired
    private WeworkContactRelationMapper weworkContactRelationMapper;

    @Autowired
    private VipWeworkAuthorizeAccountMapper vipWeworkAuthorizeAccountMapper;

    @Autowired
    private CustomizedTokenService customizedTokenService;

    @Autowired
    private SyncTaskService syncTaskService;

    @Autowired
    private IdTranslateService idTranslateService;

    @Override
    public Long sync() {
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        // Guava throws IllegalArgumentException here when no user is logged in, before any field
        // of user is read.
        Preconditions.checkArgument(user != null, "user not login");
        Long bizId = user.getBizId();
        String corpId = user.getCorpId();
        Long operatorId = user.getId();
        // A null status means the enterprise never authorized the app. Any non-null status other
        // than DONE means setup is incomplete. Both cases throw a BusinessException, so no task is
        // started.
        Integer devStatus = customizedTokenService.getAuthStatus(bizId);
        if (devStatus == null) {
            log.warn("企业未授权代开发自建应用, corpId={}", corpId);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "企业未授权代开发自建应用");
        }
        if (devStatus != CustomizedAppDevStatus.DONE.getValue()) {
            log.warn("企业代开发自建应用配置未完成, corpId={}", corpId);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "企业代开发自建应用配置未完成");
        }
        // The returned Long comes directly from SyncTaskService.start. No relation matching
        // happens in this method.
        return syncTaskService.start(bizId, corpId, SyncTaskType.VIP_WEWORK_CONTACT, operatorId);
    }

    @Override
    public void fetch(String corpId) {
        log.info("sync vip wework contact digit id, corpId:{}", corpId);
        // An unknown corpId ends the run quietly with a warning rather than an exception, unlike
        // the missing-token case below.
        Long bizId = businessCustomerMapper.getBizId(corpId);
        if (bizId == null) {
            log.warn("bizId is null, corpId:{}", corpId);
            return;
        }
        // These user IDs limit both the count and the page queries to relations that belong to
        // available authorized accounts.
        List<String> weworkUserIds = vipWeworkAuthorizeAccountMapper.queryAvailableUserIds(corpId);
        log.info("user ids:{}", weworkUserIds);
        if (CollectionUtils.isEmpty(weworkUserIds)) {
            log.warn("userIds is empty, corpId:{}", corpId);
            return;
        }
        // The token is only checked for presence here. A null result aborts with a
        // BusinessException before any relation is read.
        String accessToken = customizedTokenService.getAgentAccessToken(corpId);
        if (accessToken == null) {
            log.warn("企业未授权代开发自建应用, corpId={}", corpId);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "企业未授权代开发自建应用");
        }
        startMatchingDigitId(corpId, weworkUserIds);
    }

    private void startMatchingDigitId(String corpId, List<String> weworkUserIds) {
        // The count is taken once, and it fixes the number of pages the loop below will request.
        int count = weworkContactRelationMapper.selectNoDigitIdRelationCount(corpId, weworkUserIds);
        if (count == 0) {
            log.info("没有需要打通的好友关系数据, corpId={}, weworkUserIds={}", corpId, weworkUserIds);
            return;
        }
        PageDto pageDto = new PageDto();
        pageDto.setCount(count);
        pageDto.setPageSize(PAGE_SIZE);
        pageDto.setPageNum(1);
        int totalPageNum = pageDto.getTotalPageNum();

        for (int page = 1; page <= totalPageNum; page++) {
            pageDto.setPageNum(page);
            List<WeworkContactRelation> list = weworkContactRelationMapper.selectNoDigitIdRelation(corpId, weworkUserIds,
                    pageDto);
            log.info("match page={}/{}, size={}", page, totalPageNum, list.size());
            for (WeworkContactRelation it : list) {
                // Each relation has its own try/catch, so one failing addDescription call is
                // logged and the loop continues with the next relation and page.
                try {
                    idTranslateService.addDescription(it);
                } catch (Exception e) {
                    // The exception is passed after the three placeholder values, so SLF4J logs it
                    // as a stack trace rather than as a formatted argument.
                    log.error("修改备注描述失败, corpId={}, weworkUserId={}, contactId={}", it.getCorpId(), it.getWeworkUserId(),
                            it.getContactId(), e);
                }
            }
        }
    }
}
