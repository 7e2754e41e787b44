/*
 * Runs a stored tag-attach task. handleTask loads the task row, moves it from NOT_RUN to
 * IS_RUNNING, parses its JSON lists of tag ids to add and remove, and submits one job per sub-task
 * contact to a private five-thread pool. Each job gets the corp's agent access token, calls the
 * external mark-tag API, asks ExternalContactModService to sync that contact, records the sub-task
 * outcome (1 success, 2 failure), then mirrors the change into the local contact-tag table. The
 * task row is set to FINISH once every job is submitted, so per-contact results are kept only in
 * the sub-task rows.
 */
package com.syrizo.scrm.wework.contacttag.service.impl;

import cn.mirevo.wework.sdk.api.external.ExternalTagApi;
import cn.mirevo.wework.sdk.entity.external.croptag.MarkTagParams;

import com.google.common.collect.Lists;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.common.enums.AttachTagTaskStatus;
import com.syrizo.scrm.common.service.ExternalContactModService;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.NamedThreadFactory;
import com.syrizo.scrm.common.utils.ThreadPoolMonitorUtils;
import com.syrizo.scrm.dal.wework.dto.WeworkUserContactDto;
import com.syrizo.scrm.dal.weworkTag.entity.AttachTagTask;
import com.syrizo.scrm.dal.weworkTag.entity.WeworkContactTag;
import com.syrizo.scrm.dal.weworkTag.mapper.AttachTagSubTaskMapper;
import com.syrizo.scrm.dal.weworkTag.mapper.AttachTagTaskMapper;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkContactTagMapper;
import com.syrizo.scrm.token.service.CustomizedTokenService;
import com.syrizo.scrm.wework.contacttag.service.HandleAttachTagTaskService;
import com.syrizo.scrm.wework.weworkuser.service.WeworkUserService;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HandleAttachTagTaskServiceImpl implements HandleAttachTagTaskService {
    private static final Logger log = LoggerFactory.getLogger(HandleAttachTagTaskServiceImpl.class);

    /**
     * Task rows, per-contact sub-task rows and the local contact-tag rows are each read and
     * written through these three mappers.
     */
    @Resource
    private AttachTagTaskMapper attachTagTaskMapper;
    @Resource
    private AttachTagSubTaskMapper attachTagSubTaskMapper;
    @Resource
    private WeworkContactTagMapper weworkContactTagMapper;
    @Autowired
    private ExternalTagApi externalTagApi;
    @Autowired
    private ExternalContactModService externalContactModService;
    @Autowired
    private WeworkUserService weworkUserService;
    @Autowired
    private IdGen idGen;
    @Autowired
    private CustomizedTokenService customizedTokenService;

    /**
     * Five fixed threads with a queue bounded at 500; with the caller-runs policy, a submit
     * beyond that runs the job on the calling thread instead of rejecting it.
     */
    private ExecutorService executeService = new ThreadPoolExecutor(5, 5,
            10L, TimeUnit.SECONDS, new LinkedBlockingDeque<>(500),
            new NamedThreadFactory("HandleAttachTagTaskExecuteService"),
            new ThreadPoolExecutor.CallerRunsPolicy());

    /**
     * Registers the pool with ThreadPoolMonitorUtils once, after Spring has built the bean.
     */
    @PostConstruct
    public void init() {
        ThreadPoolMonitorUtils.addToMonitor(executeService);
    }

    @Override
    public void handleTask(Long taskId) {
        // A null id, a missing row or any status other than NOT_RUN returns without writing
        // anything.
        if (taskId == null) {
            return;
        }

        AttachTagTask task = attachTagTaskMapper.selectByPrimaryKey(taskId);
        if (task == null) {
            log.warn("AttachTagTask is null taskId: {}", taskId);
            return;
        }

        if (task.getStatus().intValue() != AttachTagTaskStatus.NOT_RUN.getValue()) {
            log.warn("task is run or finish taskId: {}", taskId);
            return;
        }

        // Setting IS_RUNNING before parsing moves the row out of NOT_RUN, so a repeated call with
        // the same id stops at the status check above.
        attachTagTaskMapper.updateTaskStatus(taskId, AttachTagTaskStatus.IS_RUNNING.getValue());
        String corpId = task.getCorpId();
        List<String> addTags = null;
        List<String> rmTags = null;
        try {
            addTags = JacksonUtil.str2List(task.getAddTags(), String.class);
            rmTags = JacksonUtil.str2List(task.getRmTags(), String.class);
        } catch (IOException e) {
            // A parse failure marks the task finished but does not return; any list not yet parsed
            // stays null and flows into the empty check below.
            attachTagTaskMapper.updateTaskStatus(taskId, AttachTagTaskStatus.FINISH.getValue());
            log.error("json parse error : {}, addTags: {}, rmTags", e, task.getAddTags(),task.getRmTags());
        }
        // With nothing to add and nothing to remove, whether null or empty, the task ends here and
        // no sub-task is touched.
        if (CollectionUtils.isEmpty(addTags) && CollectionUtils.isEmpty(rmTags)) {
            log.info("attach task addTags and rmTags is empty taskId: {}", taskId);
            attachTagTaskMapper.updateTaskStatus(taskId, AttachTagTaskStatus.FINISH.getValue());
            return;
        }

        // Each row pairs a member number with an external contact id, and one API job is built per
        // row.
        List<WeworkUserContactDto> contactDtoList = attachTagSubTaskMapper.querySubTaskList(taskId);
        for (WeworkUserContactDto contactDto : contactDtoList) {
            // The API needs the member's user id, so the stored number is resolved here; the
            // number itself still goes to the job to key its sub-task update.
            String weworkUserId = weworkUserService.getWeworkUserIdByNum(contactDto.getWeworkUserNum());
            String contactId = contactDto.getContactId();
            final MarkTagParams markTagParams = new MarkTagParams();
            markTagParams.setUserId(weworkUserId);
            markTagParams.setExternalUserId(contactId);
            markTagParams.setAddTagIds(addTags);
            markTagParams.setRemoveTagIds(rmTags);
            // When all five threads are busy and 500 jobs are queued, CallerRunsPolicy runs this
            // job on the current thread, so the loop waits for it before submitting more.
            executeService.submit(buildTask(markTagParams, taskId, task.getBizId(), corpId, task.getCreateBy(), contactDto.getWeworkUserNum()));
        }

        // FINISH is written right after submission, not after completion; jobs may still be queued
        // or running at this point.
        attachTagTaskMapper.updateTaskStatus(taskId, AttachTagTaskStatus.FINISH.getValue());
    }

    /**
     * Builds the per-contact job, capturing every argument so it can run after handleTask returns.
     * No exception leaves run: each failure is logged and written to the sub-task row keyed by
     * taskId, weworkUserNum and the external contact id.
     */
    private Runnable buildTask(final MarkTagParams markTagParams, final Long taskId, final Long bizId, final String corpId, final Long userId, final String weworkUserNum) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    String accessToken = customizedTokenService.getAgentAccessToken(corpId);
                    // A blank token means no API call is made: the sub-task is failed with that
                    // reason and local tags stay unchanged.
                    if (StringUtils.isBlank(accessToken)) {
                        log.warn("企业未授权代开发自建应用, corpId={}", corpId);
                        // 子任务状态 2: 失败
                        attachTagSubTaskMapper.updateSubTaskStatus(taskId, weworkUserNum, markTagParams.getExternalUserId(),
                                2, "accessToken为空");
                        return;
                    }
                    log.info("markTag attach tag corpId: {}", corpId);
                    // The remote call comes first; if it throws, the catch block records the
                    // failure, and neither the sync nor the local tag writes run.
                    externalTagApi.markTag(accessToken, markTagParams);
                    externalContactModService.syncSignalExternalContact(corpId,
                            markTagParams.getUserId(), markTagParams.getExternalUserId());
                    // 子任务状态 1: 成功
                    attachTagSubTaskMapper.updateSubTaskStatus(taskId, weworkUserNum, markTagParams.getExternalUserId(),
                            1, null);
	                // Tag ids already stored for this member and contact are skipped, so only
	                // missing ones are inserted; for example, adding [a, b] when curTags is [b]
	                // inserts one row, for a.
	                List<String> curTags = weworkContactTagMapper.queryWeworkTagIds(corpId, markTagParams.getUserId(), markTagParams.getExternalUserId());
	                List<WeworkContactTag> addTags = Lists.newArrayList();
	                // getAddTagIds is null when the task has only tags to remove.
	                for (String addTag : CollectionUtils.emptyIfNull(markTagParams.getAddTagIds())) {
		                if (curTags.contains(addTag)) {
			                continue;
		                }
		                // Each new row gets a fresh number from IdGen and the task's bizId, and
		                // the task creator is written as both creator and updater.
		                WeworkContactTag weworkContactTag = new WeworkContactTag();
                        weworkContactTag.setNum(idGen.getNum());
                        weworkContactTag.setBizId(bizId);
		                weworkContactTag.setCorpId(corpId);
		                weworkContactTag.setWeworkUserId(markTagParams.getUserId());
		                weworkContactTag.setContactId(markTagParams.getExternalUserId());
		                weworkContactTag.setTagId(addTag);
                        weworkContactTag.setType(1);
                        weworkContactTag.setCreateBy(userId);
                        weworkContactTag.setCreateTime(new Date());
                        weworkContactTag.setUpdateBy(userId);
                        weworkContactTag.setUpdateTime(new Date());
		                addTags.add(weworkContactTag);
	                }

	                log.info("taskId: {}, addTags: {}, delTags: {}", taskId, addTags, markTagParams.getRemoveTagIds());
	                if (CollectionUtils.isNotEmpty(addTags)) {
		                weworkContactTagMapper.batchInsert(addTags);
	                }
	                if (CollectionUtils.isNotEmpty(markTagParams.getRemoveTagIds())) {
                        // Removed tags go to delTags with the task creator's id; unlike added
                        // tags, they are not checked against curTags first.
                        weworkContactTagMapper.delTags(corpId, markTagParams.getUserId(), markTagParams.getExternalUserId(), markTagParams.getRemoveTagIds(), userId);
	                }
                } catch (Exception e) {
                    log.error("attach tag error", e);
                    attachTagSubTaskMapper.updateSubTaskStatus(taskId, weworkUserNum, markTagParams.getExternalUserId(),
                            2, e.getMessage());
                }
            }
        };
    }
}
