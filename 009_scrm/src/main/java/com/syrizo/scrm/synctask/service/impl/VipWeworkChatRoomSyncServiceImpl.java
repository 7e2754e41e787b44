/*
 * Matches the chat rooms of a corp's available VIP-authorized accounts to their digit ids. sync()
 * is the entry point for the logged-in user: it requires the customized app dev status to be DONE
 * and hands the work to SyncTaskService as a VIP_WEWORK_CHAT_ROOM task. fetch(corpId) does the
 * matching. It finds the biz id and the account user ids and checks that an agent token exists. It
 * then reads every room still lacking a digit id, page by page, and submits one translation task
 * per room to a shared pool, returning without waiting.
 */
package com.syrizo.scrm.synctask.service.impl;

import cn.mirevo.scrm.vip.service.IdTranslateService;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.CustomizedAppDevStatus;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.vip.mapper.VipWeworkAuthorizeAccountMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoom;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.synctask.service.SyncTaskService;
import com.syrizo.scrm.synctask.service.VipWeworkChatRoomSyncService;
import com.syrizo.scrm.synctask.service.enums.SyncTaskType;
import com.syrizo.scrm.token.service.CustomizedTokenService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VipWeworkChatRoomSyncServiceImpl implements VipWeworkChatRoomSyncService {

    private static final Logger log = LoggerFactory.getLogger(VipWeworkChatRoomSyncServiceImpl.class);
    private static final int PAGE_SIZE = 1000;

    /**
     * The pool lives as long as the bean and is shared by all fetch calls. Because the core size
     * is 0 and the queue is unbounded, ThreadPoolExecutor adds a thread only when none is running.
     * Queued tasks therefore run one at a time on a single worker despite the maximum of 8, and
     * that worker ends after 60 idle seconds.
     */
    private final ExecutorService executor = new ThreadPoolExecutor(0, 8, 60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), new ThreadFactoryBuilder()
            .setNameFormat("sync-vip-wework-chat-room-digit-id-%d").build());

    @Autowired
    private BusinessCustomerMapper businessCustomerMapper;
    @Autowired
    private WeworkUserMapper weworkUserMapper;
    @Autowired
    private WeworkContactRelationMapper weworkContactRelationMapper;
    @Autowired
    private WeworkChatRoomMapper weworkChatRoomMapper;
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
        Preconditions.checkArgument(user != null, "user not login");

        Long bizId = user.getBizId();
        String corpId = user.getCorpId();
        Long operatorId = user.getId();
        // A null status means no authorization record. Any value other than DONE is reported as an
        // incomplete configuration, and both cases throw before a task is started.
        Integer devStatus = customizedTokenService.getAuthStatus(bizId);
        if (devStatus == null) {
            log.warn("企业未授权代开发自建应用, corpId={}", corpId);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "企业未授权代开发自建应用");
        } else if (devStatus != CustomizedAppDevStatus.DONE.getValue()) {
            log.warn("企业代开发自建应用配置未完成, corpId={}", corpId);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "企业代开发自建应用配置未完成");
        }
        // The returned Long comes straight from SyncTaskService.start; this method does no
        // matching itself.
        return syncTaskService.start(bizId, corpId, SyncTaskType.VIP_WEWORK_CHAT_ROOM, operatorId);
    }

    @Override
    public void fetch(String corpId) {
        log.info("sync vip wework chat room digit id, corpId:{}", corpId);
        // A missing biz id or an empty account list ends quietly with a log, while a missing agent
        // token throws.
        Long bizId = businessCustomerMapper.getBizId(corpId);
        if (bizId == null) {
            log.warn("bizId is null, corpId:{}", corpId);
            return;
        }
        // vip账号客户群的授权同步
        List<String> weworkUserIds = vipWeworkAuthorizeAccountMapper.queryAvailableUserIds(corpId);
        log.info("user ids:{}", weworkUserIds);
        if (CollectionUtils.isEmpty(weworkUserIds)) {
            log.warn("userIds is empty, corpId:{}", corpId);
            return;
        }
        // The token is only checked for presence and is not passed on, so a blank but non-null
        // token passes this check.
        String accessToken = customizedTokenService.getAgentAccessToken(corpId);
        if (accessToken == null) {
            log.warn("企业未授权代开发自建应用, corpId={}", corpId);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "企业未授权代开发自建应用");
        }

        startMatchingDigitId(corpId, weworkUserIds);
    }

    private void startMatchingDigitId(String corpId, List<String> weworkUserIds) {
        // The same corpId and user-id filter is used by the count and by each page query, so the
        // count decides how many pages are read.
        int count = weworkChatRoomMapper.selectNoDigitIdCount(corpId, weworkUserIds);
        if (count == 0) {
            log.info("没有需要打通的客户群数据, corpId={}, weworkUserIds={}", corpId, weworkUserIds);
            return;
        }

        PageDto pageDto = new PageDto();
        // The page count comes from the initial count, for example 2500 rooms give 3 pages of
        // 1000. All pages are read before any task is submitted, so the "no digit id" set does not
        // shrink between reads and the pages do not shift.
        pageDto.setCount(count);
        pageDto.setPageSize(PAGE_SIZE);
        pageDto.setPageNum(1);
        int totalPageNum = pageDto.getTotalPageNum();

        List<WeworkChatRoom> rooms = new ArrayList<>();
        for (int page = 1; page <= totalPageNum; page++) {
            pageDto.setPageNum(page);
            List<WeworkChatRoom> list = weworkChatRoomMapper.selectNoDigitIdList(corpId, weworkUserIds, pageDto);
            log.info("match page={}/{}, size={}", page, totalPageNum, list.size());
            rooms.addAll(list);
        }
        // Each room becomes its own task. The loop only submits them, so fetch returns before
        // matching finishes and nothing here waits for or collects the results.
        for (WeworkChatRoom it : rooms) {
            executor.submit(() -> {
                try {
                    idTranslateService.matchChatRoomDigitId(it);
                } catch (Exception e) {
                    log.error("匹配增强版群ID失败, corpId={}, weworkRoomId={}", it.getCorpId(),
                            it.getWeworkRoomId(), e);
                }
            });
        }
    }
}
