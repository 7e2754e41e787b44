/*
 * Decides, per journey stage of each enabled SOP, whether template tasks fall inside a look-ahead
 * window or a template-less reminder is due. Scan runs ask an external service to compute each
 * stage's customers. They save SopStageCalculate rows under one main request id, plus
 * SopTaskScanLog rows that block repeat requests. When calculateDone or the
 * continueExecuteWhenOccurError sweep sees results, SopFinalCustomer rows are synced, customers
 * are pruned from lower stages, and doBusinessBySop reruns on the saved snapshot to write
 * SopTaskDetail rows and reminders. executeTasksInAdvance turns waiting details into SMS, call,
 * add-friend and group-send tasks, and lifecycle hooks clear or restart this state.
 */
package com.syrizo.scrm.sop.service.impl;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUnit;
import cn.hutool.core.date.DateUtil;
import cn.mirevo.link.common_dto.dto.BaseResponse;
import cn.mirevo.link.service.OperateService;
import cn.mirevo.link.service.response.WeworkStatusInfo;
import cn.mirevo.scrm.vip.dto.req.VipAddFriendAddReqDto;
import cn.mirevo.scrm.vip.service.VipFriendService;
import com.alibaba.fastjson.JSONObject;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.call.dto.req.CallTaskReqDto;
import com.syrizo.scrm.call.service.CallTaskService;
import com.syrizo.scrm.common.component.DistributedLock;
import com.syrizo.scrm.common.dto.OperatorResult;
import com.syrizo.scrm.common.dto.OperatorResultItemDto;
import com.syrizo.scrm.common.dto.addfriend.TelAndRemarkDto;
import com.syrizo.scrm.common.enums.BizStatus;
import com.syrizo.scrm.common.enums.GroupSendTaskType;
import com.syrizo.scrm.common.enums.OperatorResultCustomerType;
import com.syrizo.scrm.common.enums.OperatorResultStatus;
import com.syrizo.scrm.common.enums.ReceiveType;
import com.syrizo.scrm.common.enums.SopTemplateTaskTypeEnum;
import com.syrizo.scrm.common.enums.addfriend.AddFriendsTaskType;
import com.syrizo.scrm.common.enums.addfriend.TelAddType;
import com.syrizo.scrm.common.enums.sop.SopRemindType;
import com.syrizo.scrm.common.enums.sop.TaskRunStatusEnum;
import com.syrizo.scrm.common.service.SettingService;
import com.syrizo.scrm.common.service.dto.CustomerDto;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.NamedThreadFactory;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpCustomizedTokenMapper;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendTask;
import com.syrizo.scrm.dal.marketing.dto.sop.SopFinalCustomerBatchUpdateDto;
import com.syrizo.scrm.dal.marketing.entity.Sop;
import com.syrizo.scrm.dal.marketing.entity.SopContent;
import com.syrizo.scrm.dal.marketing.entity.SopFinalCustomer;
import com.syrizo.scrm.dal.marketing.entity.SopStageCalculate;
import com.syrizo.scrm.dal.marketing.entity.SopTaskDetail;
import com.syrizo.scrm.dal.marketing.entity.SopTaskScanLog;
import com.syrizo.scrm.dal.marketing.entity.SopTemplate;
import com.syrizo.scrm.dal.marketing.entity.SopTemplateTimes;
import com.syrizo.scrm.dal.marketing.entity.SopTemplateTimesTask;
import com.syrizo.scrm.dal.marketing.entity.SopUser;
import com.syrizo.scrm.dal.marketing.mapper.SopContentMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopFinalCustomerMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopStageCalculateMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopTaskDetailMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopTaskScanLogMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopTemplateMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopTemplateTimesMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopTemplateTimesTaskMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopUserMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.wework.dto.WeworkUserInfo;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.groupsend.dto.WeworkUserSendTargetPair;
import com.syrizo.scrm.groupsend.dto.request.AddOrModInnerGroupSendReq;
import com.syrizo.scrm.groupsend.service.GroupSendWrapService;
import com.syrizo.scrm.remind.dto.req.AddSopRemindDto;
import com.syrizo.scrm.remind.dto.req.DelSopRemindDto;
import com.syrizo.scrm.remind.service.RemindService;
import com.syrizo.scrm.sms.dto.SmsTaskReqDto;
import com.syrizo.scrm.sms.service.SmsTaskService;
import com.syrizo.scrm.sop.dto.CallSopCalcTaskReq;
import com.syrizo.scrm.sop.dto.NextExecuteTaskDto;
import com.syrizo.scrm.sop.dto.req.BatchAddFriendDto;
import com.syrizo.scrm.sop.dto.req.GroupSendDto;
import com.syrizo.scrm.sop.dto.req.ManualCallDto;
import com.syrizo.scrm.sop.dto.req.SmsDto;
import com.syrizo.scrm.sop.enums.CalculateStatusEnum;
import com.syrizo.scrm.sop.operators.convert.ConvertServiceImpl;
import com.syrizo.scrm.sop.service.OperatorResultService;
import com.syrizo.scrm.sop.service.SopCalTaskService;
import com.syrizo.scrm.sop.service.SopTaskExecuteService;
import com.syrizo.scrm.teladdfriend.dto.TelAddFriendAddReqDto;
import com.syrizo.scrm.teladdfriend.service.TelAddFriendService;
import com.syrizo.scrm.vip.dto.enums.SystemParamName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring singleton whose only in-memory state is the four configured second offsets and the
 * sopTaskExeService pool. Everything else it reads and writes goes through the injected mappers
 * and services, so concurrent scheduler runs and callbacks coordinate only through database rows
 * and the DistributedLock.
 */
@Service
public class SopTaskExecuteServiceImpl implements SopTaskExecuteService {

    private static final Logger log = LoggerFactory.getLogger(SopTaskExecuteServiceImpl.class);

    // 提前生成任务的间隔时间(单位:秒)
    @Value("${marketing.sop.advanceJob.gapSeconds}")
    private Integer advanceJobGapSeconds;

    // 查找接下来多少秒内要执行的任务(单位:秒)
    @Value("${marketing.sop.advanceJob.includeFeatureTaskSeconds}")
    private Integer includeFeatureTaskSeconds;

    /**
     * Look-ahead in seconds for executeTasksInAdvance: waiting task details whose run time falls
     * before now plus this value are turned into real tasks in the current run.
     */
    @Value("${marketing.sop.advanceJob.taskDetailFeatureSeconds}")
    private Integer taskDetailFeatureSeconds;

    /**
     * Grace period in seconds for continueExecuteWhenOccurError. The sweep retries only main
     * calculation rows that are still IN_CAL and were created at least this long ago, but no more
     * than one hour ago. Younger rows are left to their own callback.
     */
    @Value("${marketing.sop.advanceJob.calculateNormalExpendSeconds}")
    private Integer calculateNormalExpendSeconds;

    @Resource
    private SopMapper sopMapper;

    @Resource
    private SopContentMapper sopContentMapper;

    @Resource
    private SopTemplateMapper sopTemplateMapper;

    @Resource
    private SopTemplateTimesMapper sopTemplateTimesMapper;

    @Resource
    private SopTemplateTimesTaskMapper sopTemplateTimesTaskMapper;

    @Resource
    private SopUserMapper sopUserMapper;

    @Resource
    private SopStageCalculateMapper sopStageCalculateMapper;

    @Resource
    private SopFinalCustomerMapper sopFinalCustomerMapper;

    @Resource
    private SopTaskDetailMapper sopTaskDetailMapper;

    @Resource
    private SopTaskScanLogMapper sopTaskScanLogMapper;

    @Resource
    private IdGen idGen;

    @Resource
    private RemindService remindService;

    @Resource
    private WeworkUserMapper weworkUserMapper;

    @Resource
    private OperateService operateService;

    @Resource
    private SmsTaskService smsTaskService;

    @Resource
    private BusinessCustomerMapper businessCustomerMapper;

    @Resource
    private CallTaskService callTaskService;

    /**
     * Submits stage customer calculations (callSopCalTask, returning a request id) and reports
     * their status (queryStatus) for the recovery sweep.
     */
    @Resource
    private SopCalTaskService sopCalTaskService;

    @Resource
    private OperatorResultService operatorResultService;

    /**
     * Translates batches of customer identifiers from one OperatorResultCustomerType to another,
     * returning a map from each input id to its converted id.
     */
    @Resource
    private ConvertServiceImpl convertServiceImpl;

    @Resource
    private TelAddFriendService telAddFriendService;

    @Resource
    private VipFriendService vipFriendService;

    @Resource
    private UserMapper userMapper;

    @Resource
    private GroupSendWrapService groupSendWrapService;

    /**
     * Cross-process lock used with three key families: the main calculation request id in
     * calculateDone, the stage id in handleCalculateByReqId, and the customer-step key in
     * updateFinalCustomerStepWhenCreated.
     */
    @Autowired
    private DistributedLock lock;

    /**
     * Supplies the per-business SOP_USER_EFFECTIVE_POLICY setting that existRecentUpdateSopUsers
     * branches on.
     */
    @Resource
    private SettingService settingService;

    /**
     * Returns an authorization flag per business id; only businesses mapped to 1 take part in
     * generateTasksInAdvance.
     */
    @Resource
    private CorpCustomizedTokenMapper corpCustomizedTokenMapper;

    /**
     * The core pool size equals the processor count; the pool below may grow to twice that.
     */
    private final int size = Runtime.getRuntime().availableProcessors();

    /**
     * Used only by doBusinessWhenSopTemplateEdit to re-scan affected SOPs asynchronously. The
     * queue holds at most 10 waiting jobs. Once it is full and all 2 × size threads are busy,
     * CallerRunsPolicy runs the job on the submitting thread, so that caller blocks until the job
     * finishes rather than losing it.
     */
    private final ExecutorService sopTaskExeService = new ThreadPoolExecutor(size, size * 2,
            10L, TimeUnit.SECONDS,
            new LinkedBlockingDeque<>(10),
            new NamedThreadFactory("sopTaskExeService"), new ThreadPoolExecutor.CallerRunsPolicy());

    /**
     * Scheduler entry point: a null sopId scans every enabled SOP, otherwise only that one. An SOP
     * is kept only when its business has NORMAL status and an authorization flag of 1. Example:
     * bizIds {1,2,3}, with 1 and 2 normal and auth map {1:1, 2:0, 3:1}, give the valid set {1}.
     * Each SOP runs in its own try block, so a failure in one is logged and the rest still run.
     */
    @Override
    public void generateTasksInAdvance(Long sopId) {
        Date taskExecTime = new Date();
        log.info("generateTasksInAdvance taskExecTime:{}", taskExecTime);
        Sop selectSop = new Sop();
        selectSop.setIsEnable(1);
        if (sopId != null) {
            selectSop.setId(sopId);
        }
        // Query by example: enabled flag 1, plus the id when one was given.
        List<Sop> sopList = sopMapper.select(selectSop);
        if (CollectionUtils.isEmpty(sopList)) {
            log.info("generateTasksInAdvance end, enable sopList is empty");
            return;
        }

        Set<Long> bizIds = sopList.stream().map(Sop::getBizId).collect(Collectors.toSet());
        // A biz id missing from the returned list never reaches the valid set.
        List<BusinessCustomer> businessCustomers = businessCustomerMapper.selectByIds(bizIds);
        if (CollectionUtils.isEmpty(businessCustomers)) {
            log.info("generateTasksInAdvance end, businessCustomers is empty");
            return;
        }
        // 正常状态
        Set<Long> normalBizIds = businessCustomers.stream().filter(x -> BizStatus.NORMAL.getValue() == x.getStatus()).map(BusinessCustomer::getId).collect(Collectors.toSet());

        // 授权状态
        Map<Long, Integer> bizIsAuthMap = corpCustomizedTokenMapper.selectIsAuthByBizIds(bizIds);
        // An empty authorization map ends the whole run. A business missing from a non-empty map
        // counts as unauthorized, because only an explicit value of 1 is collected below.
        if (bizIsAuthMap.isEmpty()) {
            log.info("generateTasksInAdvance end, bizIsAuthMap is empty");
            return;
        }
        Set<Long> corpIsAuthBizIds = new HashSet<>();
        for (Map.Entry<Long, Integer> entry: bizIsAuthMap.entrySet()) {
            Long bizId = entry.getKey();
            Integer isAuth = entry.getValue();
            // Calling equals on the constant also treats a null flag as unauthorized, instead of
            // throwing on unboxing.
            if (NumberUtils.INTEGER_ONE.equals(isAuth)) {
                corpIsAuthBizIds.add(bizId);
            }
        }
        // Intersection of normal-status and authorized businesses; SOPs whose business falls
        // outside it are skipped with a log line.
        normalBizIds.retainAll(corpIsAuthBizIds);
        log.info("generateTasksInAdvance,valid biz:{}", normalBizIds);

        for (Sop sop: sopList) {
            if (!normalBizIds.contains(sop.getBizId())) {
                log.info("generateTasksInAdvance,biz status is not normal,bizId:{}", sop.getBizId());
                continue;
            }
            try {
                // Scan mode: false, with no stage id and no snapshot, means the date gates run,
                // tasks are judged fresh from the template, and the scan log filters out tasks
                // already requested.
                doBusinessBySop(sop, false, null, null);
            } catch (Exception e) {
                log.error("generateTasksInAdvance, doBusinessBySop error", e);
            }
        }
    }

    /**
     * Works out the day to schedule for, then hands every undeleted stage to
     * doBusinessBySopContent, or only sopContentId when one is given. When sopContentId is set,
     * sopContents holds just that stage, so any calculation task created downstream covers only
     * it. Callback callers pass allStageCustomerCalculateDone true together with the task snapshot
     * saved at request time; scan callers pass false and null.
     */
    private void doBusinessBySop(Sop sop, boolean allStageCustomerCalculateDone, Long sopContentId, List<NextExecuteTaskDto> nextExecuteTaskDtos) {
        log.info("doBusinessBySop,sopId:{},allStageCustomerCalculateDone:{},sopContentId:{}", sop.getId(), allStageCustomerCalculateDone, sopContentId);
        Date now = new Date();
        Date updateTime = sop.getUpdateTime();
        String updateDay = DateUtil.format(updateTime, "yyyy-MM-dd");
        String nowDay = DateUtil.format(now, "yyyy-MM-dd");
        String executeDay = nowDay;
        // An SOP updated today is not run today. It proceeds only once now plus
        // advanceJobGapSeconds lands on tomorrow, and then it schedules for tomorrow. Example:
        // with a gap of 600 at 23:55, the offset gives 00:05 tomorrow, so executeDay becomes
        // tomorrow; at 14:00 the offset stays on today and the method returns. Because this check
        // comes before the mode switch, callback runs for an SOP updated today are held back the
        // same way.
        if (updateDay.equals(nowDay)) {
            DateTime nextTaskExecTime = DateUtil.offsetSecond(now, advanceJobGapSeconds);
            DateTime nextDayDateTime = DateUtil.offsetDay(now, 1);
            String nextDay = DateUtil.format(nextDayDateTime, "yyyy-MM-dd");
            String nextTaskExecDay = DateUtil.format(nextTaskExecTime, "yyyy-MM-dd");
            if (!nextDay.equals(nextTaskExecDay)) {
                log.info("doBusinessBySop,sopId:{},sop更新时间是当天,本次不执行,updateDay:{},nextTaskExecDay:{}", sop.getId(), updateDay, nextTaskExecDay);
                return;
            }
            // Tomorrow's date string becomes the day every stage below schedules against.
            executeDay = nextDay;
        }
        SopContent select = new SopContent();
        select.setSopId(sop.getId());
        select.setIsDeleted(0);
        // Narrows the stage query so template-edit, recovery and callback flows touch only the
        // stage they were started for.
        if (sopContentId != null) {
            select.setId(sopContentId);
        }
        List<SopContent> sopContents = sopContentMapper.select(select);
        if (CollectionUtils.isEmpty(sopContents)) {
            log.info("doBusinessBySop,sopId:{},旅程阶段为空", sop.getId());
            return;
        }
        // Stages run independently; an exception in one stage is logged and the others still run.
        for (SopContent sopContent: sopContents) {
            try {
                doBusinessBySopContent(sop, sopContent, sopContents, allStageCustomerCalculateDone, executeDay, nextExecuteTaskDtos);
            } catch (Exception e) {
                log.error("doBusinessBySop,sopId:{},doBusinessBySopContent error", sop.getId(), e);
            }
        }
    }

    /**
     * Decides what to do for one stage. In scan mode it applies the end-date and every-N-days
     * gates, judges due template tasks and drops those already in the scan log. In callback mode
     * it reuses the passed snapshot and drops tasks whose time has passed. Stages with a template
     * go to executeTaskInAdvance and stages without one go to remindUserByNoTemplate; both need at
     * least one effective SOP user.
     */
    private void doBusinessBySopContent(Sop sop, SopContent sopContent, List<SopContent> sopContents, boolean allStageCustomerCalculateDone, String executeDay, List<NextExecuteTaskDto> nextExecuteTaskDtos) {
        log.info("doBusinessBySopContent,sopId:{},sopContentId:{},allStageCustomerCalculateDone:{},executeDay:{}", sop.getId(), sopContent.getId(), allStageCustomerCalculateDone, executeDay);
        // Callback runs reuse the task list chosen when the calculation was requested, so the date
        // gates apply only when scanning.
        if (!allStageCustomerCalculateDone) {
            Date endDate = sopContent.getEndDate();
            if (endDate != null) {
                String endDateFormatDay = DateUtil.format(endDate, "yyyy-MM-dd");
                // The end date is widened to 23:59:59 of its day, so a stage still runs on its
                // last calendar day and stops from the next day on.
                endDate = DateUtil.parseDate(endDateFormatDay + " 23:59:59");
                if (endDate.before(new Date())) {
                    log.info("doBusinessBySopContent,sopId:{},sopContentId:{},旅程阶段已达任务结束日期,endDate:{}", sop.getId(), sopContent.getId(), endDate);
                    return;
                }
            }
            Long remindGapDay = sopContent.getRemindGap();
            DateTime executeDayTime = DateUtil.parse(executeDay, "yyyy-MM-dd");
            String updateDayString = DateUtil.format(sop.getUpdateTime(), "yyyy-MM-dd");
            DateTime updateDayTime = DateUtil.parse(updateDayString, "yyyy-MM-dd");
            // Counts whole days from the SOP's update day to the execute day; the stage runs only
            // on multiples of remindGap. Example: with remindGap 3 and update day D, execute day
            // D+6 gives 6 % 3 = 0 and runs, while D+7 gives 1 and returns. A null or zero
            // remindGap throws here, and doBusinessBySop's catch logs it.
            long sopGapDay = DateUtil.between(updateDayTime, executeDayTime, DateUnit.DAY);
            if (sopGapDay % remindGapDay != 0) {
                log.info("doBusinessBySopContent,sopId:{},sopContentId:{},当前天不是每X天,remindGapDay:{},sopUpdateTime:{},sopGapDay:{}", sop.getId(), sopContent.getId(), remindGapDay, sop.getUpdateTime(), sopGapDay);
                return;
            }
        }
        // Users of this SOP minus those who count as belonging to a more recent SOP; an empty
        // result stops the stage in both modes.
        Set<Long> sopUserIds = querySopUsers(sop.getId());
        if (CollectionUtils.isEmpty(sopUserIds)) {
            log.info("doBusinessBySopContent,sopId:{},sopContentId:{},SOP执行员工为空", sop.getId(), sopContent.getId());
            return;
        }

        // A non-null, non-zero template id selects the template branch; 0 and null both mean no
        // template.
        if (sopContent.getSopTmpId() != null && !sopContent.getSopTmpId().equals(0L)) {
            // 阶段配置了模板
            if (!allStageCustomerCalculateDone) {
                try {
                    // Overwrites the null list passed in scan mode. If judging throws, the list
                    // stays null and the emptiness check below ends the stage.
                    nextExecuteTaskDtos = judgeHaveExecuteTask(sop, sopContent, executeDay);
                } catch (Exception e) {
                    log.error("doBusinessBySopContent,sopId:{},sopContentId:{},judgeHaveExecuteTask error", sop.getId(), sopContent.getId(), e);
                }
            }

            // In callback mode, an empty or unparsable snapshot also ends here.
            if (CollectionUtils.isEmpty(nextExecuteTaskDtos)) {
                log.info("doBusinessBySopContent,sopId:{},sopContentId:{},接下来{}秒没有要执行的任务", sop.getId(), sopContent.getId(), includeFeatureTaskSeconds);
                return;
            }

            // The calculation may finish after some snapshot tasks were due, so tasks whose
            // execute time has already passed are dropped rather than written with a run time in
            // the past.
            if (allStageCustomerCalculateDone) {
                List<NextExecuteTaskDto> nextExecuteTaskDtosBySnapshot = new ArrayList<>();
                Date now = new Date();
                for (NextExecuteTaskDto nextExecuteTaskDto: nextExecuteTaskDtos) {
                    if (now.after(nextExecuteTaskDto.getExecuteTime())) {
                        continue;
                    }
                    nextExecuteTaskDtosBySnapshot.add(nextExecuteTaskDto);
                }
                if (CollectionUtils.isEmpty(nextExecuteTaskDtosBySnapshot)) {
                    log.info("doBusinessBySopContent,sopId:{},sopContentId:{},从计算快照中获取到要执行的任务,任务已经全部过了执行时间", sop.getId(), sopContent.getId());
                    return;
                }
                nextExecuteTaskDtos = nextExecuteTaskDtosBySnapshot;
            }
            // Successive scheduler runs can have overlapping look-ahead windows, so without this
            // filter the same task occurrence would trigger a second calculation request.
            // createCalculateTask writes the scan-log rows, so a task counts as handled once its
            // calculation has been requested.
            if (!allStageCustomerCalculateDone) {
                // 检测当前要执行的任务是否被之前的定时任务处理过
                nextExecuteTaskDtos = judgeNextExecuteTaskAlreadyHandled(nextExecuteTaskDtos, sop.getId(), sopContent.getId());
                if (CollectionUtils.isEmpty(nextExecuteTaskDtos)) {
                    log.info("doBusinessBySopContent,sopId:{},sopContentId:{},当前要执行的任务被之前的定时任务处理过", sop.getId(), sopContent.getId());
                    return;
                }
            }
            try {
                // Failures are logged and the stage ends without a retry until the next scan.
                executeTaskInAdvance(sop, sopContent, nextExecuteTaskDtos, allStageCustomerCalculateDone, sopContents, sopUserIds);
            } catch (Exception e) {
                log.info("doBusinessBySopContent,sopId:{},sopContentId:{},executeTaskInAdvance error", sop.getId(), sopContent.getId(), e);
            }
        } else {
            if (!allStageCustomerCalculateDone) {
                // For template-less stages, the scan-log marker written by createCalculateTask
                // plays the same role, keyed by the stage and the day's remind time.
                boolean alreadyHandled = judgeRemindAlreadyHandled(executeDay, sopContent);
                if (alreadyHandled) {
                    log.info("doBusinessBySopContent,sopId:{},sopContentId:{},当前要执行的提醒处理过", sop.getId(), sopContent.getId());
                    return;
                }
            }
            // 阶段未配置模板
            log.info("doBusinessBySopContent,sopId:{},sopContentId:{},SOP没有配置模板", sop.getId(), sopContent.getId());
            try {
                // Failures are logged; other stages are unaffected.
                remindUserByNoTemplate(sop, allStageCustomerCalculateDone, sopContent, sopUserIds, executeDay, sopContents);
            } catch (Exception e) {
                log.error("doBusinessBySopContent,sopId:{},sopContentId:{},remindUserByNoTemplate error", sop.getId(), sopContent.getId(), e);
            }
        }
    }

    /**
     * Looks for the marker row that createCalculateTask writes for template-less stages: all three
     * template ids are -1, and both the update time and the run time equal executeDay plus the
     * stage's remind time. Example: executeDay D and remindTime 09:00:00 give D 09:00:00. Any
     * matching row makes this true. remindTime must be in HH:mm:ss form or parsing fails.
     */
    private boolean judgeRemindAlreadyHandled(String executeDay, SopContent sopContent) {
        String remindTimeHMSString = sopContent.getRemindTime();
        DateTime remindTime = DateUtil.parse(executeDay + " " + remindTimeHMSString, "yyyy-MM-dd HH:mm:ss");
        SopTaskScanLog select = new SopTaskScanLog();
        select.setBizId(sopContent.getBizId());
        select.setSopId(sopContent.getSopId());
        select.setSopContentId(sopContent.getId());
        select.setSopTaskTemplateId(-1L);
        select.setSopTaskTemplateTimesId(-1L);
        select.setSopTaskTemplateTimesTaskId(-1L);
        select.setSopTaskTemplateTimesUpdateTime(remindTime);
        select.setRunTime(remindTime);
        int count = sopTaskScanLogMapper.selectCount(select);
        return count != 0;
    }

    /**
     * Handles a template-less stage. When results are already calculated it only inserts
     * reminders. In scan mode it requests calculations and writes the day's marker, and the
     * reminders are created when the callback comes back here in callback mode. sopType values
     * other than 0 and 1 do nothing.
     */
    private void remindUserByNoTemplate(Sop sop, boolean allStageCustomerCalculateDone, SopContent sopContent, Set<Long> sopUserIds, String executeDay, List<SopContent> sopContents) {
        log.info("remindUserByNoTemplate,sopId:{},allStageCustomerCalculateDone:{},sopContentId:{},sopUserIds:{},executeDay:{}", sop.getId(), allStageCustomerCalculateDone, sopContent.getId(), sopUserIds, executeDay);
        Integer sopType = sop.getSopType();
        if (sopType == 0) {
            // 动态圈客
            if (allStageCustomerCalculateDone) {
                // 已进行过全量圈客, 只创建提醒即可
                insertRemindByNoTemplate(sopContent, sopUserIds, executeDay);
            } else {
                // 没进行过全量圈客, 增量圈客, 创建圈客计算任务
                Map<Long, SopContent> sopContentIdMap = sopContents.stream().collect(Collectors.toMap(SopContent::getId, Function.identity()));
                try {
                    // Every stage passed in goes into the map, so one calculation is requested per
                    // stage (only one when the caller scoped to a single stage). No tasks and a
                    // real executeDay make createCalculateTask write the remind marker that
                    // judgeRemindAlreadyHandled checks next time.
                    createCalculateTask(sop.getBizId(), sopContentIdMap, null, null, sopContent.getId(), executeDay);
                } catch (Exception e) {
                    log.error("remindUserByNoTemplate,sopId:{},allStageCustomerCalculateDone:{},sopContentId:{},sopUserIds:{},executeDay:{}, 创建圈客计算任务异常", sop.getId(), false, sopContent.getId(), sopUserIds, executeDay, e);
                }
            }
        } else if (sopType == 1) {
            // 静态圈客
            if (allStageCustomerCalculateDone) {
                // 已进行过全量圈客, 只创建提醒即可
                insertRemindByNoTemplate(sopContent, sopUserIds, executeDay);
            } else {
                // 没进行过全量圈客, 增量圈客, 调用算子计算
                SopStageCalculate staticSopFirstCalculate = sopStageCalculateMapper.selectStaticSopFirstCalculate(sop.getId(), sop.getUpdateTime(), CalculateStatusEnum.CAL_USED.getStatus());
                // A static SOP needs its first calculation since the last update to be in CAL_USED
                // state. Until then this run does nothing and a later run tries again.
                if (staticSopFirstCalculate != null) {
                    log.info("remindUserByNoTemplate,sopId:{},allStageCustomerCalculateDone:{},sopContentId:{},静态圈客调用算子计算,staticSopFirstCalculate:{}", sop.getId(), allStageCustomerCalculateDone, sopContent.getId(), staticSopFirstCalculate.getId());
                    Map<Long, SopContent> sopContentIdMap = sopContents.stream().collect(Collectors.toMap(SopContent::getId, Function.identity()));
                    try {
                        // Passing the first calculation's id lets createCalculateTask chain every
                        // new request to that calculation's request id.
                        createCalculateTask(sop.getBizId(), sopContentIdMap, staticSopFirstCalculate.getId(), null, sopContent.getId(), executeDay);
                    } catch (Exception e) {
                        log.error("remindUserByNoTemplate,sopId:{},allStageCustomerCalculateDone:{},sopContentId:{},sopUserIds:{},executeDay:{}, 创建圈客计算任务异常", sop.getId(), false, sopContent.getId(), sopUserIds, executeDay, e);
                    }
                }
            }
        }
    }

    /**
    * 无模板提醒
    */
    private void insertRemindByNoTemplate(SopContent sopContent, Set<Long> sopUserIds,String executeDay) {
        // Creates one reminder per final-customer row of this stage whose user is in sopUserIds,
        // all with the same remind time, content and type. An empty customer list ends without
        // calling the remind service.
        Long sopContentId = sopContent.getId();
        Long sopId = sopContent.getSopId();
        Long bizId = sopContent.getBizId();
        log.info("insertRemindByNoTemplate,sopId:{},sopContentId:{},sopUserIds:{}",sopId,sopContentId,sopUserIds);
        List<SopFinalCustomer> sopFinalCustomerList = sopFinalCustomerMapper.selectBySopIdAndSopContentIdAndUserIds(sopId, sopContentId, sopUserIds);
        if(CollectionUtils.isEmpty(sopFinalCustomerList)){
            log.info("insertRemindByNoTemplate,sopId:{},sopContentId:{},筛选出的客户为空",sopId,sopContentId);
            return;
        }
        //提醒时间是：提醒执行日期+提醒时分秒拼接
        String remindTimeHMSString = sopContent.getRemindTime();
        // The remind time is executeDay plus the stage's HH:mm:ss time, so a tomorrow executeDay
        // gives tomorrow's reminder.
        DateTime remindTime = DateUtil.parse(executeDay + " " + remindTimeHMSString, "yyyy-MM-dd HH:mm:ss");
        List<AddSopRemindDto> remindList = new ArrayList<>();
        // 生成公共 main_num
        String sopRemindMainNum = idGen.getNum();
        for (SopFinalCustomer sopFinalCustomer : sopFinalCustomerList) {
            AddSopRemindDto dto = new AddSopRemindDto();
            dto.setBizId(bizId);
            dto.setRemindTime(remindTime);
            dto.setUserId(sopFinalCustomer.getUserId());
            dto.setCustomerId(sopFinalCustomer.getCustomerId());
            dto.setCustomerType(sopFinalCustomer.getCustomerType());
            dto.setMainNum(sopRemindMainNum);
            dto.setRemindContent(sopContent.getRemindContent());
            dto.setRemindType(SopRemindType.NO_TEMPLATE.getValue());//无模板提醒
            dto.setSopId(sopId);
            remindList.add(dto);
        }
        if(CollectionUtils.isNotEmpty(remindList)){
            remindService.addSopRemind(remindList);
        }
    }

    /**
     * Returns the given tasks minus those already recorded in the scan log for this stage. The key
     * joins times id, task update time, execute time and task id. Because the update time is part
     * of the key, editing a template task gives its occurrence a fresh key and makes it eligible
     * again. Inputs with the same key collapse into one, and the result follows HashMap order, not
     * input order.
     */
    private List<NextExecuteTaskDto> judgeNextExecuteTaskAlreadyHandled(List<NextExecuteTaskDto> nextExecuteTaskDtos, Long sopId, Long sopContentId) {
        log.info("judgeNextExecuteTaskAlreadyHandled,sopId:{},sopContentId:{},nextExecuteTaskDtos:{}",sopId,sopContentId,nextExecuteTaskDtos);
        Map<String, NextExecuteTaskDto> map = new HashMap<>();
        for (NextExecuteTaskDto nextExecuteTaskDto : nextExecuteTaskDtos) {
            String key = nextExecuteTaskDto.getTemplateTimesId() + "$" + nextExecuteTaskDto.getTaskUpdateTime() + "$" + nextExecuteTaskDto.getExecuteTime() + "$" + nextExecuteTaskDto.getTemplateTimesTaskId();
            map.put(key,nextExecuteTaskDto);
        }
        for (NextExecuteTaskDto nextExecuteTaskDto : nextExecuteTaskDtos) {
            String key = nextExecuteTaskDto.getTemplateTimesId() + "$" + nextExecuteTaskDto.getTaskUpdateTime() + "$" + nextExecuteTaskDto.getExecuteTime() + "$" + nextExecuteTaskDto.getTemplateTimesTaskId();
            // Each task is checked with its own query; one existing row is enough to remove it.
            SopTaskScanLog select = new SopTaskScanLog();
            select.setSopContentId(sopContentId);
            select.setSopTaskTemplateTimesId(nextExecuteTaskDto.getTemplateTimesId());
            select.setSopTaskTemplateTimesUpdateTime(nextExecuteTaskDto.getTaskUpdateTime());
            select.setRunTime(nextExecuteTaskDto.getExecuteTime());
            select.setSopTaskTemplateTimesTaskId(nextExecuteTaskDto.getTemplateTimesTaskId());
            SopTaskScanLog sopTaskScanLog = sopTaskScanLogMapper.selectOne(select);
            if(sopTaskScanLog != null){
                log.info("judgeNextExecuteTaskAlreadyHandled,sopId:{},sopContentId:{},当前要执行的任务被之前的定时任务处理过,tmpTimesId:{},tmpTimesUpdateTime:{},runTime:{}",sopId,sopContentId,nextExecuteTaskDto.getTemplateTimesId(),nextExecuteTaskDto.getTaskUpdateTime(),nextExecuteTaskDto.getExecuteTime());
                map.remove(key);
            }
        }
        return new ArrayList<>(map.values());
    }


    /**
    * 提前执行任务，筛选客户未计算完毕时创建计算任务
    */
    private void executeTaskInAdvance(Sop sop, SopContent sopContent,
                                         List<NextExecuteTaskDto> nextExecuteTaskDtos,
                                         boolean allStageCustomerCalculateDone,
                                         List<SopContent> sopContents,
                                         Set<Long> sopUserIds) {
        // Chooses between requesting a calculation and writing task details directly. For sopType
        // 0, scan mode requests calculations for all passed stages and callback mode writes
        // details. For sopType 1, nothing happens until the SOP's first static calculation is
        // CAL_USED; after that the same split applies, with new requests chained to that
        // calculation. Other sopType values do nothing, and details are always written with
        // reminders enabled.
        log.info("executeTaskInAdvance,sopId:{},sopContentId:{},allStageCustomerCalculateDone:{},nextExecuteTaskDtos:{}",sop.getId(), sopContent.getId(),allStageCustomerCalculateDone,nextExecuteTaskDtos);
        Map<Long, SopContent> sopContentIdMap = sopContents.stream().collect(Collectors.toMap(SopContent::getId, Function.identity()));
        Integer sopType = sop.getSopType();
        if(sopType == 0){
            //动态标签的SOP
            if(!allStageCustomerCalculateDone){
                //如果全部阶段的圈客未计算完毕，则本次调用算子计算引擎计算
                log.info("executeTaskInAdvance,sopId:{},sopContentId:{},动态SOP筛选客户未计算",sop.getId(), sopContent.getId());
                try {
                    // An empty executeDay is passed because the task list is non-empty here, so
                    // createCalculateTask never parses it.
                    createCalculateTask(sop.getBizId(),sopContentIdMap,null,nextExecuteTaskDtos, sopContent.getId(),"");
                } catch (Exception e) {
                    log.error("executeTaskInAdvance,sopId:{},sopContentId:{},创建圈客计算任务异常",sop.getId(),sopContent.getId(),e);
                }
            }else{
                //动态标签的SOP如果筛选客户计算完毕，需要立马提前执行
                try {
                    // Runs in callback mode, where the stage's final customers are already synced.
                    insertSopTaskDetailInAdvance(sop, sopContent, nextExecuteTaskDtos, sopUserIds, true);
                } catch (Exception e) {
                   log.error("executeTaskInAdvance,sopId:{},sopContentId:{},insertSopTaskDetailInAdvance error",sop.getId(),sopContent.getId(),e);
                }
            }
        }else if(sopType ==1){
            //静态标签的SOP
            //查看第一次筛选第一个阶段的客户是否计算完毕,使用这个客户能否来计算这次要执行的SOP
            SopStageCalculate staticSopFirstCalculate = sopStageCalculateMapper.selectStaticSopFirstCalculate(sop.getId(), sop.getUpdateTime(), CalculateStatusEnum.CAL_USED.getStatus());
            log.info("executeTaskInAdvance,sopId:{},sopContentId:{},第一次筛选第一阶段的客户是否计算完毕:{}",sop.getId(),sopContent.getId(),staticSopFirstCalculate);
            if (staticSopFirstCalculate != null) {
                //第一次筛选第一阶段的客户计算完毕,可以用于本次SOP TASK the sopContent执行的筛选条件
                if(allStageCustomerCalculateDone){
                    try {
                        insertSopTaskDetailInAdvance(sop, sopContent, nextExecuteTaskDtos, sopUserIds, true);
                    } catch (Exception e) {
                        log.error("executeTaskInAdvance,sopId:{},sopContentId:{},insertSopTaskDetailInAdvance error",sop.getId(),sopContent.getId(),e);
                    }
                }else{
                    //如果第一次筛选第一阶段的客户计算完毕,但是此次客户筛选的sopContent，客户未计算完毕,则不提前执行，而是创建计算任务
                    log.info("executeTaskInAdvance,sopId:{},sopContentId:{},静态SOP第一次筛选第一个阶段的客户计算完毕,本次接下来要执行的任务筛选客户未计算",sop.getId(),sopContent.getId());
                    try {
                        createCalculateTask(sop.getBizId(),sopContentIdMap,staticSopFirstCalculate.getId(),nextExecuteTaskDtos, sopContent.getId(),"");
                    } catch (Exception e) {
                        log.error("executeTaskInAdvance,sopId:{},sopContentId:{},创建圈客计算任务异常",sop.getId(),sopContent.getId(),e);
                    }
                }
            }
        }
    }

    /**
    * 创建主子任务
    */
    @Transactional(rollbackFor = Exception.class)
    void createCalculateTask(Long bizId,Map<Long, SopContent> sopContentIdMap,Long staticSopFirstCalculateId,List<NextExecuteTaskDto> nextExecuteTaskDtos, Long sopContentId,String executeDay) {
        // Requests a calculation for the current stage first and aborts with nothing written if
        // that fails. Its row is the main row: its resultRequestId equals mainResultRequestId,
        // which is how calculateDone later finds the stage to continue with. Then it makes one
        // request per other stage in the map, each row sharing the main id and task snapshot.
        // Example: stages A (current), B and C give three requests and three rows, all with main
        // id reqA, but only A's row has reqA as its own id.
        log.info("createCalculateTask,sopContentId:{},staticSopFirstCalculateId:{},executeDay:{}",sopContentId,staticSopFirstCalculateId,executeDay);
        String preRequestId = null;
        // For static SOPs, the first calculation's request id is passed along as preRequestId; a
        // missing row leaves it null.
        if(staticSopFirstCalculateId != null){
            SopStageCalculate sopStageCalculate = sopStageCalculateMapper.selectByPrimaryKey(staticSopFirstCalculateId);
            preRequestId = sopStageCalculate != null ? sopStageCalculate.getResultRequestId() : null;
        }
        List<SopStageCalculate> insertCalculateList = new ArrayList<>();
        Date now = new Date();
        SopContent currentSopContent = sopContentIdMap.get(sopContentId);
        String mainReqId = reqCreateCalculateTask(bizId, sopContentId, preRequestId);
        if(StringUtils.isBlank(mainReqId)){
            log.error("createCalculateTask,sopContentId:{},创建主计算任务失败,本次调用算子计算引擎跳过",sopContentId);
            return;
        }
        // The snapshot stores the due tasks as JSON, and callbacks parse it back to run exactly
        // these tasks. The final 0 marks the row as not a static first calculation.
        SopStageCalculate insertMainCalculate = buildSopStageCalculate(now, bizId, currentSopContent.getSopId(), sopContentId, mainReqId, JSONObject.toJSONString(nextExecuteTaskDtos), mainReqId, currentSopContent.getStageSeq(),0);
        insertCalculateList.add(insertMainCalculate);

        List<SopTaskScanLog> insertScanLogList = new ArrayList<>();
        // Writes one scan-log row per task occurrence, using the same fields that
        // judgeNextExecuteTaskAlreadyHandled queries on.
        if(CollectionUtils.isNotEmpty(nextExecuteTaskDtos)){
            for (NextExecuteTaskDto nextExecuteTaskDto : nextExecuteTaskDtos) {
                SopTaskScanLog insertScanLog = new SopTaskScanLog();
                insertScanLog.setBizId(bizId);
                insertScanLog.setSopId(currentSopContent.getSopId());
                insertScanLog.setSopContentId(sopContentId);
                insertScanLog.setSopTaskTemplateId(nextExecuteTaskDto.getTemplateId());
                insertScanLog.setSopTaskTemplateTimesId(nextExecuteTaskDto.getTemplateTimesId());
                insertScanLog.setSopTaskTemplateTimesTaskId(nextExecuteTaskDto.getTemplateTimesTaskId());
                insertScanLog.setSopTaskTemplateTimesUpdateTime(nextExecuteTaskDto.getTaskUpdateTime());
                insertScanLog.setRunTime(nextExecuteTaskDto.getExecuteTime());
                insertScanLog.setCreateTime(now);
                insertScanLogList.add(insertScanLog);
            }
        }else{
            // Without tasks this is a template-less stage, so a single marker row with -1 ids and
            // the day's remind time is written, matching the query in judgeRemindAlreadyHandled.
            // executeDay must be a real date here.
            String remindTimeHMSString = currentSopContent.getRemindTime();
            DateTime remindTime = DateUtil.parse(executeDay + " " + remindTimeHMSString, "yyyy-MM-dd HH:mm:ss");
            SopTaskScanLog insert = new SopTaskScanLog();
            insert.setBizId(bizId);
            insert.setSopId(currentSopContent.getSopId());
            insert.setSopContentId(sopContentId);
            insert.setSopTaskTemplateId(-1L);
            insert.setSopTaskTemplateTimesId(-1L);
            insert.setSopTaskTemplateTimesTaskId(-1L);
            insert.setSopTaskTemplateTimesUpdateTime(remindTime);
            insert.setRunTime(remindTime);
            insert.setCreateTime(new Date());
            insertScanLogList.add(insert);
        }
        // The main stage is skipped because its request was made above.
        for (Map.Entry<Long, SopContent> entry : sopContentIdMap.entrySet()) {
            Long contentId = entry.getKey();
            if(contentId.equals(sopContentId)){
                //跳过当前sopContent，其主计算任务已创建
                continue;
            }
            SopContent sopContent = entry.getValue();
            String reqId = reqCreateCalculateTask(bizId, contentId, preRequestId);
            //其他sopContent圈客任务创建失败，直接抛异常回滚
            if(StringUtils.isBlank(reqId)){
                // Both batch inserts come after this loop, so throwing here writes no
                // stage-calculate or scan-log row for this batch. Requests the calculation service
                // has already accepted are not withdrawn.
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"创建计算任务失败");
            }
            SopStageCalculate insertCalculate = buildSopStageCalculate(now, bizId, sopContent.getSopId(), contentId, reqId, JSONObject.toJSONString(nextExecuteTaskDtos), mainReqId, sopContent.getStageSeq(),0);
            insertCalculateList.add(insertCalculate);
        }
        if(CollectionUtils.isNotEmpty(insertCalculateList)){
            sopStageCalculateMapper.batchInsert(insertCalculateList);
        }
        if(CollectionUtils.isNotEmpty(insertScanLogList)){
            sopTaskScanLogMapper.batchInsert(insertScanLogList);
        }
    }

    /**
     * Every row starts IN_CAL and undeleted, with equal create and update times.
     * isStaticSopFirstCalculate is 1 only when called from calculateByStaticSop; calculateDone and
     * handleByMainCalculate branch on it.
     */
    private SopStageCalculate buildSopStageCalculate(Date now, Long bizId, Long sopId, Long sopContentId, String reqId, String snapshotContent,String mainReqId,Long stageSeq,Integer isStaticSopFirstCalculate) {
        SopStageCalculate insertCalculate = new SopStageCalculate();
        insertCalculate.setBizId(bizId);
        insertCalculate.setSopId(sopId);
        insertCalculate.setSopContentId(sopContentId);
        insertCalculate.setResultRequestId(reqId);
        insertCalculate.setStatus(CalculateStatusEnum.IN_CAL.getStatus());
        insertCalculate.setCreateTime(now);
        insertCalculate.setUpdateTime(now);
        insertCalculate.setIsDeleted(0);
        insertCalculate.setSnapshotContent(snapshotContent);
        insertCalculate.setMainResultRequestId(mainReqId);
        insertCalculate.setStageSeq(stageSeq);
        insertCalculate.setIsStaticSopFirstCalculate(isStaticSopFirstCalculate);
        return insertCalculate;
    }

    /**
    * 请求计算任务，失败时最多尝试3次
    */
    private String reqCreateCalculateTask(Long bizId, Long sopContentId,String preRequestId) {
        // Tries callSopCalTask up to three times back to back, with no delay, retrying only when
        // it throws. The first call that returns ends the loop, even with a blank id, which
        // callers then treat as failure. Example: two exceptions followed by a success return the
        // third call's id, while three exceptions return null.
        CallSopCalcTaskReq req = new CallSopCalcTaskReq();
        req.setBizId(bizId);
        req.setSopContentId(sopContentId);
        // A blank preRequestId is left unset rather than sent as an empty value.
        if(StringUtils.isNotBlank(preRequestId)){
            req.setPreRequestId(preRequestId);
        }
        int tryTimes = 3;
        while (tryTimes > 0) {
            try {
                return sopCalTaskService.callSopCalTask(req);
            } catch (Exception e) {
                tryTimes--;
                log.error("reqCreateCalculateTask,sopContentId:{},tryTimes:{},callSopCalTask error",sopContentId,tryTimes,e);
            }
        }
        return null;
    }

    /**
     * Writes SopTaskDetail rows for the due tasks of one stage. Final customers are deduplicated,
     * each customer's next step is computed from tmpStep, and only tasks whose times sort equals
     * that step apply. Mobile numbers or contact ids are resolved in bulk first. Then one
     * WAIT_EXECUTE detail is inserted per customer and task, plus a reminder per non-SMS detail
     * when the flag is true. Callers guarantee a non-empty task list.
     */
    private void insertSopTaskDetailInAdvance(Sop sop, SopContent sopContent,
                                              List<NextExecuteTaskDto> nextExecuteTaskDtos,
                                              Set<Long> sopUserIds, boolean allStageCustomerCalculateDone) {
        log.info("insertSopTaskDetailInAdvance,sopId:{},sopContentId:{},sopUserIds:{},nextExecuteTaskDtos:{}",
                sop.getId(), sopContent.getId(), sopUserIds, nextExecuteTaskDtos);
        List<SopFinalCustomer> sopFinalCustomerList = sopFinalCustomerMapper.selectBySopIdAndSopContentIdAndUserIds(
                sop.getId(), sopContent.getId(), sopUserIds);
        if (CollectionUtils.isEmpty(sopFinalCustomerList)) {
            log.info("insertSopTaskDetailInAdvance,sopId:{},sopContentId:{},筛选出的客户为空",
                    sop.getId(), sopContent.getId());
            return;
        }
        // Keeps one row per customerId;userId pair (the first one met), sorted by that string, so
        // duplicate final-customer rows do not create duplicate details.
        if (CollectionUtils.isNotEmpty(sopFinalCustomerList)) {
            sopFinalCustomerList = sopFinalCustomerList.stream().collect(Collectors.collectingAndThen(Collectors.toCollection(
                    () -> new TreeSet<>(Comparator.comparing(o -> o.getCustomerId() + ";" + o.getUserId()))), ArrayList::new));
        }
        // Groups tasks by times sort so that a customer's next step looks up its tasks directly.
        Map<Integer, List<NextExecuteTaskDto>> timesSortMap = new HashMap<>();
        for (NextExecuteTaskDto nextExecuteTaskDto : nextExecuteTaskDtos) {
            List<NextExecuteTaskDto> taskDtoList = timesSortMap.getOrDefault(nextExecuteTaskDto.getTimesSort(),
                new ArrayList<>());
            taskDtoList.add(nextExecuteTaskDto);
            timesSortMap.put(nextExecuteTaskDto.getTimesSort(), taskDtoList);
        }
        // 下一步要执行的任务中,最大的 timesSort
        Integer frequencyType = sopContent.getFrequencyType();
        // Every task from one judging carries the same max sort, so the first one stands for all
        // of them.
        Integer timesMaxSort = nextExecuteTaskDtos.get(0).getTimesMaxSort();
        
        // Users whose wework account reports online get isVip 1 on their details; everyone else
        // gets 0.
        Map<Long, Integer> userIdVipOnlineMap = selectOnlineVipUser(sop.getBizId(), sopUserIds);

        List<SopFinalCustomer> haveTaskFinalCustomerList = new ArrayList<>();
        Set<String> customerNum2MobileSet = new HashSet<>();
        Set<String> customerNum2WeworkContactIdSet = new HashSet<>();
        for (SopFinalCustomer sopFinalCustomer : sopFinalCustomerList) {
            // The next step is tmpStep + 1. Past the max sort, frequencyType 1 drops the customer
            // and any other value wraps around. Example with max 3: tmpStep 3 gives 4 % 3 = 1,
            // tmpStep 4 gives 5 % 3 = 2, and tmpStep 5 gives 6 % 3 = 0, which becomes 1. A max
            // sort of 0 is raised to 1 so the modulo cannot divide by zero, and the raised value
            // stays for all later customers.
            Long nextTmpStep = sopFinalCustomer.getTmpStep() + 1;
            if (nextTmpStep.intValue() > timesMaxSort) {
                if (frequencyType == 1) {
                    continue;
                }
                if (timesMaxSort == 0) {
                    timesMaxSort = 1;
                }
                // 超过最大次数时按周期循环
                nextTmpStep = nextTmpStep % timesMaxSort;
                if (nextTmpStep.equals(0L)) {
                    nextTmpStep = 1L;
                }
            }
            // A customer whose next step has no task in this window gets nothing this run.
            List<NextExecuteTaskDto> taskDtoList = timesSortMap.get(nextTmpStep.intValue());
            log.info("insertSopTaskDetailInAdvance,sopId:{},sopContentId:{},sopFinalCustomer:{},sopFinalCustomer.tmpStep:{}",
                    sop.getId(), sopContent.getId(), sopFinalCustomer.getId(), sopFinalCustomer.getTmpStep());
            if (CollectionUtils.isEmpty(taskDtoList)) {
                log.info("insertSopTaskDetailInAdvance,sopId:{},sopContentId:{},sopFinalCustomer:{},sopFinalCustomer.tmpStep:{},接下来要执行的任务中,没有符合当前客户的次数",
                        sop.getId(), sopContent.getId(), sopFinalCustomer.getId(), sopFinalCustomer.getTmpStep());
                continue;
            }
            haveTaskFinalCustomerList.add(sopFinalCustomer);

            for (NextExecuteTaskDto taskDto : taskDtoList) {
                // SMS, manual-call and batch-add-friend tasks address the customer by mobile;
                // every other type uses the wework contact id. A customer with both kinds of tasks
                // lands in both sets.
                if (SopTemplateTaskTypeEnum.SMS.getValue() == taskDto.getTaskType()
                    || SopTemplateTaskTypeEnum.MANUAL_CALL.getValue() == taskDto.getTaskType()
                    || SopTemplateTaskTypeEnum.BATCH_ADD_FRIEND.getValue() == taskDto.getTaskType()) {
                    customerNum2MobileSet.add(sopFinalCustomer.getCustomerId());
                } else {
                    customerNum2WeworkContactIdSet.add(sopFinalCustomer.getCustomerId());
                }
            }
        }
        Map<String, String> customerNumAndMobileMap = new HashMap<>();
        if (CollectionUtils.isNotEmpty(customerNum2MobileSet)) {
            // The first pass maps each customer number directly to a mobile.
            Map<String, String> mapByCustomerNum = convertServiceImpl.execConvert(sop.getBizId(),
                customerNum2MobileSet, OperatorResultCustomerType.CUSTOMER_NUM, OperatorResultCustomerType.MOBILE);
            if (!mapByCustomerNum.isEmpty()) {
                mapByCustomerNum.forEach((k, v) -> {
                    String mobile = v instanceof String ? v : v.toString();
                    // Entries for numbers that were not asked for are ignored.
                    if (!customerNum2MobileSet.contains(k)) {
                        return;
                    }
                    customerNumAndMobileMap.put(k, mobile);
                });
            }

            // 再通过 customerMainNum 转手机号, 覆盖 customerNum 转到的结果
            Map<String ,Set<String>> customerMainNumAndNumMap = new HashMap<>();
            // The second pass maps customer number to main id, then main id to mobile. A mobile
            // found this way overwrites the direct one for every customer number sharing that main
            // id. Example: n1 and n2 both map to main id m, and m maps to mobile p, so both get p
            // even if the first pass gave n1 a different number.
            Set<String> customerMainNumSet = new HashSet<>();
            Map<String, String> customerMap = convertServiceImpl.execConvert(sop.getBizId(),
                    customerNum2MobileSet, OperatorResultCustomerType.CUSTOMER_NUM, OperatorResultCustomerType.CUSTOMER_MAIN_ID);
            if (!customerMap.isEmpty()) {
                customerMap.forEach((k, v) -> {
                    String mainNum = v;
                    // Numbers without a main id keep whatever the first pass found.
                    if (StringUtils.isBlank(mainNum)) {
                        return;
                    }
                    Set<String> nums = customerMainNumAndNumMap.getOrDefault(mainNum, new HashSet<>());
                    nums.add(k);
                    customerMainNumAndNumMap.put(mainNum, nums);
                    customerMainNumSet.add(mainNum);
                });
            }
            if (CollectionUtils.isNotEmpty(customerMainNumSet)) {
                Map<String, String> map = convertServiceImpl.execConvert(sop.getBizId(),
                        customerMainNumSet, OperatorResultCustomerType.CUSTOMER_NUM, OperatorResultCustomerType.MOBILE);
                if (!map.isEmpty()) {
                    map.forEach((k, v) -> {
                        String mobile = v;
                        if (!customerMainNumSet.contains(k)) {
                            return;
                        }
                        Set<String> nums = customerMainNumAndNumMap.get(k);
                        for (String customerNum : nums) {
                            customerNumAndMobileMap.put(customerNum, mobile);
                        }
                    });
                }
            }
        }

        // Contact ids come from a single conversion with no main-id pass.
        Map<String, String> customerNumAndContactIdMap = new HashMap<>();
        if (CollectionUtils.isNotEmpty(customerNum2WeworkContactIdSet)) {
            Map<String, String> map = convertServiceImpl.execConvert(sop.getBizId(),
                customerNum2WeworkContactIdSet, OperatorResultCustomerType.CUSTOMER_NUM, OperatorResultCustomerType.WEWORK_CONTACT_ID);
            if (!map.isEmpty()) {
                map.forEach((k, v) -> {
                    String weworkContactId = v instanceof String ? v : v.toString();
                    customerNumAndContactIdMap.put(k, weworkContactId);
                });
            }
        }

        // Holds one reminder main number per template task id, generated on first use and shared
        // by all reminders of that task across customers in this call.
        Map<Long, String> taskIdSopRemindMainNumMap = new HashMap<>();

        List<SopTaskDetail> insertList = new ArrayList<>();
        List<AddSopRemindDto> remindList = new ArrayList<>();

        for (SopFinalCustomer sopFinalCustomer : haveTaskFinalCustomerList) {
            // Uses the same step computation as the first pass, so each detail's tmpStep matches
            // the tasks chosen there.
            Long nextTmpStep = sopFinalCustomer.getTmpStep() + 1;
            if (nextTmpStep.intValue() > timesMaxSort) {
                if (frequencyType == 1) {
                    continue;
                }
                if (timesMaxSort == 0) {
                    timesMaxSort = 1;
                }
                // 超过最大次数时按周期循环
                // 1 2 3 4 5 6 1 2 3 4...
                nextTmpStep = nextTmpStep % timesMaxSort;
                if (nextTmpStep.equals(0L)) {
                    nextTmpStep = 1L;
                }
            }
            List<NextExecuteTaskDto> taskDtoList = timesSortMap.get(nextTmpStep.intValue());
            log.info("insertSopTaskDetailInAdvance,sopId:{},sopContentId:{},sopFinalCustomer:{},sopFinalCustomer.tmpStep:{}",
                    sop.getId(), sopContent.getId(), sopFinalCustomer.getId(), sopFinalCustomer.getTmpStep());
            if (CollectionUtils.isEmpty(taskDtoList)) {
                log.info("insertSopTaskDetailInAdvance,sopId:{},sopContentId:{},sopFinalCustomer:{},sopFinalCustomer.tmpStep:{},接下来要执行的任务中,没有符合当前客户的次数",
                        sop.getId(), sopContent.getId(), sopFinalCustomer.getId(), sopFinalCustomer.getTmpStep());
                continue;
            }
            for (NextExecuteTaskDto taskDto : taskDtoList) {
                String mobile = null;
                String weworkContactId = null;
                if (SopTemplateTaskTypeEnum.SMS.getValue() == taskDto.getTaskType()
                    || SopTemplateTaskTypeEnum.MANUAL_CALL.getValue() == taskDto.getTaskType()
                    || SopTemplateTaskTypeEnum.BATCH_ADD_FRIEND.getValue() == taskDto.getTaskType()) {
                    mobile = customerNumAndMobileMap.get(sopFinalCustomer.getCustomerId());
                    // Without a mobile, the task is skipped for this customer and no detail row is
                    // written; the customer's other tasks still proceed.
                    if (StringUtils.isBlank(mobile)) {
                        log.info("insertSopTaskDetailInAdvance,sopId:{},sopContentId:{},通过customerNum获取不到mobile,无法执行任务,sopFinalCustomerId:{},customerNum:{}",
                                sop.getId(), sopContent.getId(), sopFinalCustomer.getId(), sopFinalCustomer.getCustomerId());
                        continue;
                    }
                } else {
                    weworkContactId = customerNumAndContactIdMap.get(sopFinalCustomer.getCustomerId());
                    // The same rule applies to contact-id tasks.
                    if (StringUtils.isBlank(weworkContactId)) {
                        log.info("insertSopTaskDetailInAdvance,sopId:{},sopContentId:{},通过customerNum获取不到weworkContactId,无法执行任务,sopFinalCustomerId:{},customerNum:{}",
                                sop.getId(), sopContent.getId(), sopFinalCustomer.getId(), sopFinalCustomer.getCustomerId());
                        continue;
                    }
                }

                if (!taskIdSopRemindMainNumMap.containsKey(taskDto.getTemplateTimesTaskId())) {
                    String num = idGen.getNum();
                    log.info("insertSopTaskDetailInAdvance,sopId:{},sopContentId:{},taskId:{},remindMainNum:{}",
                            sop.getId(), sopContent.getId(), taskDto.getTemplateTimesTaskId(), num);
                    taskIdSopRemindMainNumMap.put(taskDto.getTemplateTimesTaskId(), num);
                }

                log.info("insertSopTaskDetailInAdvance,sopId:{},sopContentId:{},当前客户接下来有要执行的任务,sopFinalCustomerId:{}, nextTmpStep:{}, taskDto:{}",
                        sop.getId(), sopContent.getId(), sopFinalCustomer.getId(), nextTmpStep, taskDto);
                Date now = new Date();
                SopTaskDetail insert = new SopTaskDetail();
                insert.setBizId(sopFinalCustomer.getBizId());
                insert.setSopId(sop.getId());
                insert.setSopContentId(sopContent.getId());
                insert.setUserId(sopFinalCustomer.getUserId());
                // userIdExtra normally copies userId; SMS details store -1 instead.
                insert.setUserIdExtra(sopFinalCustomer.getUserId());
                // 短信任务, -1
                if (SopTemplateTaskTypeEnum.SMS.getValue() == taskDto.getTaskType()) {
                    insert.setUserIdExtra(-1L);
                }
                if (SopTemplateTaskTypeEnum.SMS.getValue() == taskDto.getTaskType()
                        || SopTemplateTaskTypeEnum.MANUAL_CALL.getValue() == taskDto.getTaskType()
                        || SopTemplateTaskTypeEnum.BATCH_ADD_FRIEND.getValue() == taskDto.getTaskType()) {
                    // customerId holds the resolved mobile or contact id the task will use, and
                    // customerType says which. customerNum keeps the original customer number,
                    // used for step updates and reminders.
                    insert.setCustomerId(mobile);
                    insert.setCustomerType(OperatorResultCustomerType.MOBILE.getType());
                } else {
                    insert.setCustomerId(weworkContactId);
                    insert.setCustomerType(OperatorResultCustomerType.WEWORK_CONTACT_ID.getType());
                }
                insert.setCustomerNum(sopFinalCustomer.getCustomerId());

                insert.setSopTaskTemplateTimesId(taskDto.getTemplateTimesId());
                insert.setSopTaskTemplateId(taskDto.getTemplateId());
                // executeTasksInAdvance compares this step with the times sort and deletes the
                // detail if the template's order has changed since.
                insert.setTmpStep(nextTmpStep);
                insert.setSopTaskTemplateTimesTaskId(taskDto.getTemplateTimesTaskId());
                insert.setTaskType(taskDto.getTaskType());
                // The run time sets when executeTasksInAdvance will convert this detail, once it
                // falls inside that method's look-ahead window.
                insert.setRunTime(taskDto.getExecuteTime());
                insert.setRunStatus(TaskRunStatusEnum.WAIT_EXECUTE.getStatus());
                insert.setCreateBy(-1L);
                insert.setCreateTime(now);
                insert.setUpdateBy(-1L);
                insert.setUpdateTime(now);
                insert.setIsDeleted(0);
                insert.setTaskContent(taskDto.getContent());
                // Users missing from the online map default to 0.
                insert.setIsVip(userIdVipOnlineMap.getOrDefault(sopFinalCustomer.getUserId(), 0));
                insertList.add(insert);
                // 短信不用提醒
                if (allStageCustomerCalculateDone
                        && !Objects.equals(SopTemplateTaskTypeEnum.SMS.getValue(), insert.getTaskType())) {
                    // SMS details never produce reminders; other types get one only when the
                    // caller passes true.
                    remindList.add(this.buildAddSopRemindDto(taskIdSopRemindMainNumMap.get(taskDto.getTemplateTimesTaskId()), insert));
                }
            }
        }
        if (CollectionUtils.isNotEmpty(insertList)) {
            // Details and reminders are each inserted in one batch after all customers are
            // processed.
            sopTaskDetailMapper.batchInsert(insertList);
        }
        if (CollectionUtils.isNotEmpty(remindList)) {
            remindService.addSopRemind(remindList);
        }
    }

    /**
     * Returns a map from userId to 1 or 0, depending on whether the user's wework account is
     * online. Only distinct non-blank digit ids are queried, and when several users share one
     * digit id, the first user keeps it. A null response, a non-zero code or empty data returns an
     * empty map, so every user then counts as 0.
     */
    private Map<Long, Integer> selectOnlineVipUser(Long bizId, Set<Long> userIds) {
        log.info("selectOnlineVipUser,bizId:{},userIds:{}", bizId, userIds);
        if (CollectionUtils.isEmpty(userIds)) {
            return Collections.emptyMap();
        }
        List<WeworkUserInfo> weworkUserInfos = weworkUserMapper.queryWeworkUserByBizIdUserIds(bizId, userIds);
        if (CollectionUtils.isEmpty(weworkUserInfos)) {
            return Collections.emptyMap();
        }
        List<String> digitIds = new ArrayList<>();
        Map<String, Long> digitIdUserIdMap = new HashMap<>();
        for (WeworkUserInfo weworkUserInfo : weworkUserInfos) {
            if (StringUtils.isBlank(weworkUserInfo.getWeworkDigitId())
                    || digitIds.contains(weworkUserInfo.getWeworkDigitId())) {
                continue;
            }
            digitIds.add(weworkUserInfo.getWeworkDigitId());
            digitIdUserIdMap.put(weworkUserInfo.getWeworkDigitId(), weworkUserInfo.getUserId());
        }
        if (CollectionUtils.isEmpty(digitIds)) {
            return Collections.emptyMap();
        }
        BaseResponse<List<WeworkStatusInfo>> weworkStatus = operateService.queryWeworksStatus(
                bizId, digitIds);
        // Code 0 is taken as success; anything else is treated like no data.
        if (weworkStatus == null || weworkStatus.getCode() != 0) {
            log.info("selectOnlineVipUser,bizId:{},userIds:{},queryWeworksStatus fail,weworkStatus:{}", bizId,
                    userIds, weworkStatus);
            return Collections.emptyMap();
        }
        List<WeworkStatusInfo> weworkStatusInfoList = weworkStatus.getData();
        if (CollectionUtils.isEmpty(weworkStatusInfoList)) {
            log.info("selectOnlineVipUser,bizId:{},userIds:{},weworkStatusInfoList is empty", bizId,
                    userIds);
            return Collections.emptyMap();
        }
        Map<Long, Integer> userIdVipOnlineMap = new HashMap<>();
        for (WeworkStatusInfo weworkStatusInfo : weworkStatusInfoList) {
            // Status entries whose id matches none of the queried digit ids are ignored.
            Long userId = digitIdUserIdMap.get(weworkStatusInfo.getWeworkId());
            if (userId == null) {
                continue;
            }
            userIdVipOnlineMap.put(userId, weworkStatusInfo.isOnline() ? 1 : 0);
        }
        return userIdVipOnlineMap;
    }

    /**
     * Builds a reminder from a written detail. The run time becomes the remind time, and the
     * customer is referenced by customerNum with type CUSTOMER_NUM rather than by the resolved id.
     * Group send maps to GROUP_SEND (YXB_SEND when isVip is 1), manual call to CALL, and batch add
     * friend to TEL_ADD_FRIEND_OFFCIAL (TEL_ADD_FRIEND_YXB when isVip is 1). Any other task type
     * leaves the remind type unset.
     */
    private AddSopRemindDto buildAddSopRemindDto(String sopRemindMainNum, SopTaskDetail sopTaskDetail) {
        AddSopRemindDto dto = new AddSopRemindDto();
        dto.setBizId(sopTaskDetail.getBizId());
        dto.setRemindTime(sopTaskDetail.getRunTime());
        dto.setUserId(sopTaskDetail.getUserId());
        dto.setCustomerId(sopTaskDetail.getCustomerNum());
        dto.setCustomerType(OperatorResultCustomerType.CUSTOMER_NUM.getType());
        dto.setMainNum(sopRemindMainNum);
        dto.setSopId(sopTaskDetail.getSopId());
        if (Objects.equals(SopTemplateTaskTypeEnum.WEWORK_GROUP_SEND.getValue(), sopTaskDetail.getTaskType())) {
            dto.setRemindType(SopRemindType.GROUP_SEND.getValue());
            if (sopTaskDetail.getIsVip() == 1) {
                dto.setRemindType(SopRemindType.YXB_SEND.getValue());
            }
        } else if (Objects.equals(SopTemplateTaskTypeEnum.MANUAL_CALL.getValue(), sopTaskDetail.getTaskType())) {
            dto.setRemindType(SopRemindType.CALL.getValue());
        } else if (Objects.equals(SopTemplateTaskTypeEnum.BATCH_ADD_FRIEND.getValue(), sopTaskDetail.getTaskType())) {
            dto.setRemindType(SopRemindType.TEL_ADD_FRIEND_OFFCIAL.getValue());
            if (sopTaskDetail.getIsVip() == 1) {
                dto.setRemindType(SopRemindType.TEL_ADD_FRIEND_YXB.getValue());
            }
        }
        return dto;
    }

    /**
     * Returns the SOP's undeleted users minus those that existRecentUpdateSopUsers reports as
     * belonging to a more recent SOP. Example: users {1,2,3}, with user 2 in a later-updated SOP,
     * give {1,3}. An SOP with no users gives an empty set.
     */
    private Set<Long> querySopUsers(Long sopId) {
        SopUser selectUsers = new SopUser();
        selectUsers.setIsDeleted(0);
        selectUsers.setSopId(sopId);
        List<SopUser> sopUserList = sopUserMapper.select(selectUsers);
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(sopUserList)) {
            return Collections.emptySet();
        }
        Set<Long> originUserIds = sopUserList.stream().map(SopUser::getUserId).collect(Collectors.toSet());
        Set<Long> newSopUserIds = existRecentUpdateSopUsers(sopId, originUserIds);
        if (CollectionUtils.isEmpty(newSopUserIds)) {
            return originUserIds;
        }
        log.info("querySopUsers,sopId:{},originUserIds:{},newSopUserIds:{}", sopId, originUserIds, newSopUserIds);
        // Removing from the freshly collected set does not touch the loaded rows.
        originUserIds.removeAll(newSopUserIds);
        return originUserIds;
    }

    /**
     * 查询当前成员中已经在其他较新的SOP中生效的成员.
     */
    private Set<Long> existRecentUpdateSopUsers(Long currentSopId, Collection<Long> currentUserIds) {
        // Policy 1 (a per-business setting, default 0) delegates to a mapper query on larger SOP
        // ids. Any other policy compares update times: a user is reported when another SOP they
        // belong to was updated after this one. Example: this SOP updated at 10:00 and the other
        // at 11:00, so the user is reported. A null SOP id, no users or a missing SOP give an
        // empty set.
        if (currentSopId == null) {
            return Collections.emptySet();
        }
        if (CollectionUtils.isEmpty(currentUserIds)) {
            return Collections.emptySet();
        }
        log.info("existRecentUpdateSopUsers,currentSopId:{},currentUserIds:{}", currentSopId, currentUserIds);
        Sop sop = sopMapper.selectByPrimaryKey(currentSopId);
        if (sop == null) {
            return Collections.emptySet();
        }
        Integer policy = settingService.getIntegerOrDefault(sop.getBizId(), SystemParamName.SOP_USER_EFFECTIVE_POLICY.getKey(), 0);
        if (policy != null && policy.equals(1)) {
            //按照SOP创建时间作为判断成员是否在当前SOP中生效
            log.info("existRecentUpdateSopUsers,currentSopId:{},按照SOP创建时间判断员工是否在当前SOP中生效", currentSopId);
            return sopUserMapper.selectByUserIdsAndGreaterThanSopId(sop.getId(), currentUserIds);
        } else {
            List<SopUser> sopUserList = sopUserMapper.selectUsersIsExistOtherSop(currentSopId, currentUserIds);
            if (CollectionUtils.isEmpty(sopUserList)) {
                log.info("existRecentUpdateSopUsers,currentSopId:{},当前员工是不在其他sop当中", currentSopId);
                return Collections.emptySet();
            }
            // userSopMap keeps only the last other SOP seen for each user, so a user in several
            // other SOPs is judged against that one SOP.
            Set<Long> otherSopIds = new HashSet<>();
            Map<Long, Long> userSopMap = new HashMap<>();
            sopUserList.forEach(sopUser -> {
                otherSopIds.add(sopUser.getSopId());
                userSopMap.put(sopUser.getUserId(), sopUser.getSopId());
            });
            Date currentSopUpdateTime = sop.getUpdateTime();
            Map<Long, Date> sopUpdateMap = sopMapper.queryUpdateTimeByIds(sop.getBizId(), otherSopIds);
            // Without update times for the other SOPs, nobody is reported.
            if (sopUpdateMap == null || sopUpdateMap.isEmpty()) {
                return Collections.emptySet();
            }
            Set<Long> existRecentUpdateSopUsers = new HashSet<>();
            for (Map.Entry<Long, Long> entry : userSopMap.entrySet()) {
                Long userId = entry.getKey();
                Long sopId = entry.getValue();
                Date sopUpdateTime = sopUpdateMap.get(sopId);
                // A strictly later update time is required; equal times keep the user in this SOP.
                if (sopUpdateTime != null && sopUpdateTime.after(currentSopUpdateTime)) {
                    log.info("existRecentUpdateSopUsers,成员在其他SOP当中,currentSopId:{},userId:{},currentSopUpdateTime:{},newSopId:{},newSopUpdateTime:{}", currentSopId, userId, currentSopUpdateTime, sopId, sopUpdateTime);
                    existRecentUpdateSopUsers.add(userId);
                }
            }
            return existRecentUpdateSopUsers;
        }
    }

    /***
     * 判断当前模板的所有次数任务中是否存在需要执行的任务.
     * @return executeDay当天执行时间在当前时间到includeFeatureTaskSeconds秒之后之间的任务列表
     */
    private List<NextExecuteTaskDto> judgeHaveExecuteTask(Sop sop, SopContent sopContent, String executeDay) {
        // Both window ends are inclusive. Example: with a window of 600 and now 08:55 on the
        // execute day, a 09:00 task is kept and a 09:10 task is not. When doBusinessBySop sets
        // executeDay to tomorrow near midnight, only tasks just after midnight that fall inside
        // the window qualify. A missing template, no times or no tasks give an empty list.
        log.info("judgeHaveExecuteTask,sopId:{},sopContentId:{},executeDay:{}", sop.getId(), sopContent.getId(), executeDay);
        Long sopTmpId = sopContent.getSopTmpId();
        SopTemplate selectSopTemplate = new SopTemplate();
        selectSopTemplate.setId(sopTmpId);
        selectSopTemplate.setIsDeleted(0);
        SopTemplate sopTemplate = sopTemplateMapper.selectOne(selectSopTemplate);
        if (sopTemplate == null) {
            log.info("judgeHaveExecuteTask,sopId:{},sopContentId:{},sopTmpId:{},旅程阶段设置的模板不存在或已删除", sop.getId(), sopContent.getId(), sopTmpId);
            return Collections.emptyList();
        }
        SopTemplateTimes selectTimes = new SopTemplateTimes();
        selectTimes.setTemplateId(sopTemplate.getId());
        selectTimes.setIsDeleted(0);
        List<SopTemplateTimes> sopTemplateTimesList = sopTemplateTimesMapper.select(selectTimes);
        if (CollectionUtils.isEmpty(sopTemplateTimesList)) {
            log.info("judgeHaveExecuteTask,sopId:{},sopContentId:{},sopTmpId:{},模板次数为空", sop.getId(), sopContent.getId(), sopTmpId);
            return Collections.emptyList();
        }
        Set<Long> timesIds = new HashSet<>();
        Map<Long, Integer> timesSortMap = new HashMap<>();
        // timesMaxSort ends as the highest sort among the template's times, and is copied into
        // every returned task for the wrap-around step logic.
        int timesMaxSort = 0;
        for (SopTemplateTimes sopTemplateTimes : sopTemplateTimesList) {
            timesIds.add(sopTemplateTimes.getId());
            timesSortMap.put(sopTemplateTimes.getId(), sopTemplateTimes.getSort());
            if (timesMaxSort <= sopTemplateTimes.getSort()) {
                timesMaxSort = sopTemplateTimes.getSort();
            }
        }
        List<SopTemplateTimesTask> sopTemplateTimesTaskList = sopTemplateTimesTaskMapper.selectByTmpIdAndTmpTimesIds(sopTemplate.getId(), timesIds);
        if (CollectionUtils.isEmpty(sopTemplateTimesTaskList)) {
            log.info("judgeHaveExecuteTask,sopId:{},sopContentId:{},sopTmpId:{},sopTmpTimesIds:{},模板次数任务为空", sop.getId(), sopContent.getId(), sopTmpId, timesIds);
            return Collections.emptyList();
        } else {
            List<NextExecuteTaskDto> resList = new ArrayList<>();
            Date now = new Date();
            for (SopTemplateTimesTask sopTemplateTimesTask : sopTemplateTimesTaskList) {
                Date taskTime = sopTemplateTimesTask.getTaskTime();
                // Only the time of day of the stored task time is used; its date part is ignored.
                String taskTimeString = DateUtil.format(taskTime, "HH:mm:ss");
                DateTime nowTaskTime = DateUtil.parse(executeDay + " " + taskTimeString, "yyyy-MM-dd HH:mm:ss");
                DateTime includeEndTime = DateUtil.offsetSecond(now, includeFeatureTaskSeconds);
                log.info("judgeHaveExecuteTask,sopId:{},sopContentId:{},sopTmpId:{},tmpTimesTaskId:{},now:{},nowTaskTime:{},includeEndTime:{}", sop.getId(), sopContent.getId(), sopTmpId, sopTemplateTimesTask.getId(), now, nowTaskTime, includeEndTime);
                if (nowTaskTime.before(now) || nowTaskTime.after(includeEndTime)) {
                    continue;
                }
                NextExecuteTaskDto dto = new NextExecuteTaskDto();
                dto.setTemplateId(sopTemplateTimesTask.getTemplateId());
                dto.setTemplateTimesId(sopTemplateTimesTask.getTemplateTimesId());
                dto.setTemplateTimesTaskId(sopTemplateTimesTask.getId());
                // The sort comes from the task's times row, which is present because tasks were
                // selected by these times ids.
                dto.setTimesSort(timesSortMap.get(sopTemplateTimesTask.getTemplateTimesId()));
                dto.setTimesMaxSort(timesMaxSort);
                // The task's update time is part of the scan-log key, so editing a task makes its
                // occurrence new.
                dto.setTaskUpdateTime(sopTemplateTimesTask.getUpdateTime());
                dto.setTaskType(sopTemplateTimesTask.getTaskType());
                dto.setContent(sopTemplateTimesTask.getContent());
                dto.setExecuteTime(nowTaskTime);
                Date expectCompleteTime = sopTemplateTimesTask.getExpectCompleteTime();
                // The expected completion time, when set, is also moved onto executeDay.
                if (expectCompleteTime != null) {
                    String expectCompleteTimeString = DateUtil.format(expectCompleteTime, "HH:mm:ss");
                    DateTime nowExpectCompleteTime = DateUtil.parse(executeDay + " " + expectCompleteTimeString, "yyyy-MM-dd HH:mm:ss");
                    dto.setExpectCompleteTime(nowExpectCompleteTime);
                }
                resList.add(dto);
            }
            return resList;
        }
    }

    /**
     * Callback for one finished calculation request. It skips unknown or already consumed rows.
     * Then, under a lock on the main request id, it syncs this stage's final customers, removes
     * them from lower stages (and from this stage when a higher stage holds them), and marks this
     * row CAL_DONE. Only when every sibling row is CAL_DONE does it rerun doBusinessBySop on the
     * main stage with the saved snapshot and mark all rows CAL_USED.
     */
    @Override
    public void calculateDone(String requestId) {
        log.info("calculateDone,requestId:{}", requestId);
        if (StringUtils.isBlank(requestId)) {
            return;
        }
        SopStageCalculate select = new SopStageCalculate();
        select.setIsDeleted(0);
        select.setResultRequestId(requestId);
        SopStageCalculate sopStageCalculate = sopStageCalculateMapper.selectOne(select);
        if (sopStageCalculate == null) {
            log.info("calculateDone,requestId:{},通过reqId查询不到sopStageCalculate", requestId);
            return;
        }
        // CAL_USED rows were already consumed, so a repeated callback is ignored.
        if (sopStageCalculate.getStatus().equals(CalculateStatusEnum.CAL_USED.getStatus())) {
            log.info("calculateDone,requestId:{},当前计算结果已经被使用", requestId);
            return;
        }
        SopStageCalculate selectByMainReqId = new SopStageCalculate();
        selectByMainReqId.setIsDeleted(0);
        selectByMainReqId.setMainResultRequestId(sopStageCalculate.getMainResultRequestId());
        // All stages of one request batch share this key, so their callbacks run one at a time and
        // exactly one of them sees every sibling done.
        String lockKey = "calculateDone:" + sopStageCalculate.getMainResultRequestId();
        try {
            // 按主计算请求ID加分布式锁, 同一主计算任务的各阶段回调串行处理
            lock.lock(lockKey);
            // Siblings are re-read inside the lock so the status check below sees updates made by
            // earlier callbacks.
            List<SopStageCalculate> stageCalculateListByMainReqId = sopStageCalculateMapper.select(selectByMainReqId);
            Set<Long> allSopStageCalculateIds = new HashSet<>();
            //记录主流程对应的sopContentId
            Long mainSopContentId = null;
            for (SopStageCalculate stageCalculate : stageCalculateListByMainReqId) {
                allSopStageCalculateIds.add(stageCalculate.getId());
                // The main row is the one whose own request id equals the main id; its stage is
                // the one the business run continues with.
                if (stageCalculate.getResultRequestId().equals(stageCalculate.getMainResultRequestId())) {
                    mainSopContentId = stageCalculate.getSopContentId();
                }
            }
            Long sopId = sopStageCalculate.getSopId();
            Long sopContentId = sopStageCalculate.getSopContentId();
            Sop sop = sopMapper.selectByPrimaryKey(sopId);
            if (sop == null) {
                log.error("calculateDone,requestId:{},sop不存在,sopId:{}", requestId, sopId);
                // Marking every row CAL_USED takes the batch out of the IN_CAL set that the
                // recovery sweep scans, so a missing SOP is not retried.
                sopStageCalculateMapper.batchUpdateStatusByIds(allSopStageCalculateIds, CalculateStatusEnum.CAL_USED.getStatus());
                return;
            }
            if (sop.getIsEnable() == 0) {
                log.info("calculateDone,requestId:{},SOP未启用", requestId);
                sopStageCalculateMapper.batchUpdateStatusByIds(allSopStageCalculateIds, CalculateStatusEnum.CAL_USED.getStatus());
                return;
            }
            //静态圈客SOP第一次计算第一个旅程阶段时不查询计算结果
            boolean calculateDone;
            // A static first calculation is a single row with no result sync here. calculateDone
            // stays false, so the business run below works in scan mode for that stage.
            if (sopStageCalculate.getIsStaticSopFirstCalculate() == 1) {
                log.info("calculateDone,requestId:{},当前回调是静态圈客sop的第一次计算第一个旅程阶段的场景,当前不需要查询计算结果", requestId);
                calculateDone = false;
            } else {
                List<SopFinalCustomer> currentCalculateSopFinalCustomerList;
                //1.根据requestId处理当前阶段的圈客计算结果
                try {
                    // A failure returns before any status change; if the main row is still IN_CAL,
                    // the recovery sweep can pick the batch up again.
                    currentCalculateSopFinalCustomerList = handleCalculateByReqId(requestId, sopId, sopContentId);
                } catch (Exception e) {
                    log.error("calculateDone,requestId:{},handleCalculateByReqId error", requestId);
                    return;
                }
                // An empty stage result marks only its own row CAL_DONE and returns without
                // checking siblings, so no business run follows from this particular callback.
                if (CollectionUtils.isEmpty(currentCalculateSopFinalCustomerList)) {
                    log.info("calculateDone,requestId:{},根据reqId查询结果并计算够,当前圈客结果为空,退出", requestId);
                    sopStageCalculateMapper.batchUpdateStatusByIds(Collections.singletonList(sopStageCalculate.getId()), CalculateStatusEnum.CAL_DONE.getStatus());
                    return;
                }
                //2.删除较低阶段中的这些客户
                try {
                    // Removes these customers from stages with a lower stageSeq; a failure is
                    // logged and processing continues.
                    delLowerStageSeqFinalCustomers(sopStageCalculate, currentCalculateSopFinalCustomerList);
                } catch (Exception e) {
                    log.error("calculateDone,requestId:{},delLowerStageSeqFinalCustomers error", requestId);
                }
                //3.客户已在更高阶段时,从当前结果中删除这些客户
                try {
                    // Then removes them from this stage when a higher stage already holds them; a
                    // failure is logged and processing continues.
                    delCurrentCustomersWhenCustomerInHigherStage(sopStageCalculate, currentCalculateSopFinalCustomerList);
                } catch (Exception e) {
                    log.error("calculateDone,requestId:{},delCurrentCustomersWhenCustomerInHigherStage error", requestId);
                }
                //只有一条计算任务时视为全部计算完成,否则需要其他计算任务均已计算完成
                if (stageCalculateListByMainReqId.size() == 1) {
                    calculateDone = true;
                } else {
                    // The current row is excluded because its status is set only after this check.
                    // Example: rows A, B and C, where B's callback sees A done and C still IN_CAL,
                    // so B is marked CAL_DONE and returns. C's callback later sees A and B done
                    // and continues.
                    calculateDone = stageCalculateListByMainReqId.stream().filter(x -> !x.getId().equals(sopStageCalculate.getId())).allMatch(x -> x.getStatus().equals(CalculateStatusEnum.CAL_DONE.getStatus()));
                }
                if (!calculateDone) {
                    log.info("calculateDone,requestId:{},当前SOP的计算任务未全部计算完,stageCalculateListByMainReqId:{}", requestId, stageCalculateListByMainReqId);
                    sopStageCalculateMapper.batchUpdateStatusByIds(Collections.singletonList(sopStageCalculate.getId()), CalculateStatusEnum.CAL_DONE.getStatus());
                    return;
                }
            }
            // Without a main row there is no stage to continue with, and statuses are left
            // unchanged.
            if (mainSopContentId == null) {
                log.info("calculateDone,requestId:{},mainSopContentId is null", requestId);
                return;
            }
            //4.按快照中的任务进行业务处理
            try {
                // All siblings carry the same snapshot, so the callback row's snapshot runs the
                // tasks chosen when the batch was requested. If the business run throws, the rows
                // are not marked CAL_USED.
                doBusinessBySop(sop, calculateDone, mainSopContentId, JSONObject.parseArray(sopStageCalculate.getSnapshotContent(), NextExecuteTaskDto.class));
                //业务处理结束,全部置为已使用
                sopStageCalculateMapper.batchUpdateStatusByIds(allSopStageCalculateIds, CalculateStatusEnum.CAL_USED.getStatus());
            } catch (Exception e) {
                log.error("calculateDone,requestId:{},doBusinessBySop error", requestId, e);
            }
        } catch (Exception e) {
            log.error("calculateDone,requestId:{}, error", requestId, e);
        } finally {
            // Runs on every path, including the early returns inside the try.
            lock.unlock(lockKey);
        }
    }

    /**
     * 当客户继续输出到了下一首阶段, 删除上一阶段计算出的自身
     */
    private void delCurrentCustomersWhenCustomerInHigherStage(SopStageCalculate sopStageCalculate,
                                                       List<SopFinalCustomer> currentCalculateSopFinalCustomerList) {
        // Deletes this stage's rows for customers who already appear in a higher stage of the same
        // SOP, keeping each customer in the highest stage reached. Example: a customer in this
        // stage (seq 1) and in a seq 2 stage loses every seq 1 row, for all users. Stages with an
        // equal stageSeq count as neither higher nor lower.
        log.info("delCurrentCustomersWhenCustomerInHigherStage,sopStageCalculateId:{}", sopStageCalculate.getId());
        if (CollectionUtils.isEmpty(currentCalculateSopFinalCustomerList)) {
            return;
        }
        Set<String> currentCustomerIds = new HashSet<>();
        // Maps each customer id to all of its row ids in this stage, since one customer can have
        // rows for several users.
        Map<String, Set<Long>> currentCustomerIdMap = new HashMap<>();
        Set<Long> currentCustomerDbIds = new HashSet<>();
        for (SopFinalCustomer sopFinalCustomer : currentCalculateSopFinalCustomerList) {
            currentCustomerIds.add(sopFinalCustomer.getCustomerId());
            Set<Long> ids = currentCustomerIdMap.getOrDefault(sopFinalCustomer.getCustomerId(), new HashSet<>());
            ids.add(sopFinalCustomer.getId());
            currentCustomerIdMap.put(sopFinalCustomer.getCustomerId(), ids);
            currentCustomerDbIds.add(sopFinalCustomer.getId());
        }
        log.info("delLowerStageSeqFinalCustomers,sopStageCalculateId:{}, currentCustomerDbIds:{}", sopStageCalculate.getId(), currentCustomerDbIds);
        SopContent selectContent = new SopContent();
        selectContent.setIsDeleted(0);
        selectContent.setSopId(sopStageCalculate.getSopId());
        List<SopContent> sopContentList = sopContentMapper.select(selectContent);
        if (CollectionUtils.isEmpty(sopContentList)) {
            log.info("delCurrentCustomersWhenCustomerInHigherStage,sopStageCalculateId:{},sopContentList is empty", sopStageCalculate.getId());
            return;
        }
        Set<Long> higherSopContentId = new HashSet<>();
        for (SopContent sopContent : sopContentList) {
            if (sopContent.getId().equals(sopStageCalculate.getSopContentId())) {
                continue;
            }
            // Only strictly higher stageSeq values qualify.
            if (sopContent.getStageSeq() <= sopStageCalculate.getStageSeq()) {
                continue;
            }
            higherSopContentId.add(sopContent.getId());
        }

        if (CollectionUtils.isEmpty(higherSopContentId)) {
            log.info("delCurrentCustomersWhenCustomerInHigherStage,sopStageCalculateId:{},higherSopContentId is empty", sopStageCalculate.getId());
            return;
        }

        // Returns which of these customer ids exist in any of the higher stages.
        Set<String> higherCustomerIds = sopFinalCustomerMapper.selectCustomerIdBySopIdAndCustomerIds(
                sopStageCalculate.getSopId(), currentCustomerIds, higherSopContentId);
        if (CollectionUtils.isEmpty(higherCustomerIds)) {
            log.info("delCurrentCustomersWhenCustomerInHigherStage,sopStageCalculateId:{},higherCustomerIds is empty", sopStageCalculate.getId());
            return;
        }
        Set<Long> needDelCurrentCustomerIds = new HashSet<>();
        for (String higherCustomerId : higherCustomerIds) {
            needDelCurrentCustomerIds.addAll(currentCustomerIdMap.get(higherCustomerId));
        }
        if (CollectionUtils.isEmpty(needDelCurrentCustomerIds)) {
            log.info("delCurrentCustomersWhenCustomerInHigherStage,sopStageCalculateId:{},needDelCurrentCustomerIds is empty", sopStageCalculate.getId());
            return;
        }
        log.info("delCurrentCustomersWhenCustomerInHigherStage,sopStageCalculateId:{},higherSopContentId:{},higherCustomerIds:{},needDelCurrentCustomerIds:{}", sopStageCalculate.getId(), higherSopContentId, higherCustomerIds, needDelCurrentCustomerIds);
        sopFinalCustomerMapper.batchDelByIds(needDelCurrentCustomerIds);
    }

    /**
     * 上一阶段的结果输入到数据库后，比其stageSeq小的阶段如果查出该客户，则需要删除
     */
    private void delLowerStageSeqFinalCustomers(SopStageCalculate sopStageCalculate, List<SopFinalCustomer> currentCalculateSopFinalCustomerList) {
        // Deletes rows in lower stages of the same SOP for customers found in this stage's result,
        // so a customer who moves up leaves the earlier stage. Both callers run this before
        // delCurrentCustomersWhenCustomerInHigherStage. Example: with stages seq 0, 1 and 2 and a
        // customer in all three results, processing seq 1 deletes the seq 0 row. The higher check
        // then deletes the seq 1 row, because seq 2 holds the customer.
        log.info("delLowerStageSeqFinalCustomers,sopStageCalculateId:{}", sopStageCalculate.getId());
        if (CollectionUtils.isEmpty(currentCalculateSopFinalCustomerList)) {
            return;
        }
        Set<String> currentCustomerIds = new HashSet<>();
        Map<String, Set<Long>> currentCustomerIdMap = new HashMap<>();
        Set<Long> currentCustomerDbIds = new HashSet<>();
        for (SopFinalCustomer sopFinalCustomer : currentCalculateSopFinalCustomerList) {
            currentCustomerIds.add(sopFinalCustomer.getCustomerId());
            Set<Long> ids = currentCustomerIdMap.getOrDefault(sopFinalCustomer.getCustomerId(), new HashSet<>());
            ids.add(sopFinalCustomer.getId());
            currentCustomerIdMap.put(sopFinalCustomer.getCustomerId(), ids);
            currentCustomerDbIds.add(sopFinalCustomer.getId());
        }
        log.info("delLowerStageSeqFinalCustomers,sopStageCalculateId:{}, currentCustomerDbIds:{}", sopStageCalculate.getId(), currentCustomerDbIds);
        SopContent selectContent = new SopContent();
        selectContent.setIsDeleted(0);
        selectContent.setSopId(sopStageCalculate.getSopId());
        List<SopContent> sopContentList = sopContentMapper.select(selectContent);
        if (CollectionUtils.isEmpty(sopContentList)) {
            log.info("delLowerStageSeqFinalCustomers,sopStageCalculateId:{},sopContentList is empty", sopStageCalculate.getId());
            return;
        }
        Set<Long> lowerSopContentId = new HashSet<>();
        for (SopContent sopContent : sopContentList) {
            if (sopStageCalculate.getSopContentId().equals(sopContent.getId())) {
                continue;
            }
            // Only strictly lower stageSeq values qualify; the current stage is also excluded by
            // id.
            if (sopContent.getStageSeq() >= sopStageCalculate.getStageSeq()) {
                continue;
            }
            lowerSopContentId.add(sopContent.getId());
        }

        if (CollectionUtils.isEmpty(lowerSopContentId)) {
            log.info("delLowerStageSeqFinalCustomers,sopStageCalculateId:{},lowerSopContentId is empty", sopStageCalculate.getId());
            return;
        }

        // Returns row ids rather than customer ids, so every user's row for a matching customer in
        // a lower stage is deleted.
        Set<Long> lowerIds = sopFinalCustomerMapper.selectIdBySopIdAndCustomerIds(
                sopStageCalculate.getSopId(), currentCustomerIds, lowerSopContentId);
        if (CollectionUtils.isEmpty(lowerIds)) {
            log.info("delLowerStageSeqFinalCustomers,sopStageCalculateId:{},lowerIds is empty", sopStageCalculate.getId());
            return;
        }
        log.info("delLowerStageSeqFinalCustomers,sopStageCalculateId:{},lowerSopContentId:{},lowerIds:{}", sopStageCalculate.getId(), lowerSopContentId, lowerIds);
        sopFinalCustomerMapper.batchDelByIds(lowerIds);
    }

    /**
     * Serializes result syncs for one stage, so a callback and the recovery sweep cannot
     * interleave deletes and inserts on that stage's rows. Any failure is logged and rethrown as
     * BusinessException carrying the request id.
     */
    private List<SopFinalCustomer> handleCalculateByReqId(String reqId, Long sopId, Long sopContentId) {
        log.info("handleCalculateByReqId,reqId:{},sopId:{},sopContentId:{}", reqId, sopId, sopContentId);
        String key = "batchInsertSopFinalCustomer:" + sopContentId;
        try {
            lock.lock(key);
            return queryCalculateByReqId(reqId, sopId, sopContentId);
        } catch (Exception e) {
            log.error("handleCalculateByReqId,reqId:{},sopId:{},sopContentId:{},queryCalculateByReqId error", reqId,
                    sopId, sopContentId, e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "handleCalculateByReqId error,reqId:" + reqId);
        } finally {
            lock.unlock(key);
        }
    }

    /**
     * Syncs the stage's SopFinalCustomer rows to the finished calculation result and returns the
     * stage's undeleted rows afterwards. A missing result or a status other than FINISH returns an
     * empty list without touching any rows. Rows are matched on userId$customerId against
     * memberId$customerId from the result. Stale rows are deleted, new pairs are inserted with
     * tmpStep 0, and matching rows keep their tmpStep. Example: existing {u1$c1, u1$c2} and result
     * {u1$c1, u2$c3} delete u1$c2, insert u2$c3 and keep u1$c1.
     */
    private List<SopFinalCustomer> queryCalculateByReqId(String reqId, Long sopId, Long sopContentId) {
        log.info("queryCalculateByReqId,reqId:{},sopId:{},sopContentId:{}", reqId, sopId, sopContentId);
        OperatorResult operatorResult = operatorResultService.queryByRequestId(reqId);
        if (operatorResult == null) {
            log.info("handleCalculateByReqId,reqId:{},sopId:{},sopContentId:{},查询计算结果为空", reqId, sopId, sopContentId);
            return Collections.emptyList();
        }
        if (!OperatorResultStatus.FINISH.getStatus().equals(operatorResult.getStatus())) {
            log.info("handleCalculateByReqId,reqId:{},sopId:{},sopContentId:{},计算状态不是成功,operatorResult:{}", reqId, sopId, sopContentId, operatorResult.getStatus());
            return Collections.emptyList();
        }
        log.info("queryCalculateByReqId,reqId:{},sopId:{},sopContentId:{},operatorResult:{}", reqId, sopId, sopContentId, operatorResult);
        List<OperatorResultItemDto> list = operatorResult.getList();
        List<SopFinalCustomer> insertFinalCustomerList = new ArrayList<>();
        Date now = new Date();
        if (CollectionUtils.isNotEmpty(list)) {
            // Duplicate result items with the same customerId;memberId are reduced to one.
            list = list.stream().collect(Collectors.collectingAndThen(Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(o -> o.getCustomerId() + ";" + o.getMemberId()))), ArrayList::new));
        }

        SopFinalCustomer selectFinalCustomer = new SopFinalCustomer();
        selectFinalCustomer.setIsDeleted(0);
        selectFinalCustomer.setSopId(sopId);
        selectFinalCustomer.setSopContentId(sopContentId);
        List<SopFinalCustomer> sopFinalCustomerList = sopFinalCustomerMapper.select(selectFinalCustomer);
        if (CollectionUtils.isNotEmpty(sopFinalCustomerList)) {
            // A finished but empty result clears every existing row of the stage.
            if (CollectionUtils.isEmpty(list)) {
                Set<Long> ids = sopFinalCustomerList.stream().map(SopFinalCustomer::getId).collect(Collectors.toSet());
                sopFinalCustomerMapper.batchDelByIds(ids);
                log.info("handleCalculateByReqId,reqId:{},sopId:{},sopContentId:{},查出的集合为空,将之前查出的数据删除,ids:{}", reqId, sopId, sopContentId, ids);
                return Collections.emptyList();
            }
            Map<String, Set<Long>> oldSopFinalCustomerMap = new HashMap<>();
            for (SopFinalCustomer sopFinalCustomer : sopFinalCustomerList) {
                // One key may map to several row ids when duplicates exist; all of them are
                // deleted together.
                String key = sopFinalCustomer.getUserId() + "$" + sopFinalCustomer.getCustomerId();
                Set<Long> ids = oldSopFinalCustomerMap.getOrDefault(key, new HashSet<>());
                ids.add(sopFinalCustomer.getId());
                oldSopFinalCustomerMap.put(key, ids);
            }
            Set<String> newSopFinalCustomer = new HashSet<>();
            for (OperatorResultItemDto operatorResultItemDto : list) {
                newSopFinalCustomer.add(operatorResultItemDto.getMemberId() + "$" + operatorResultItemDto.getCustomerId());
            }
            Set<String> needDelOldSopFinalCustomer = new HashSet<>(oldSopFinalCustomerMap.keySet());
            needDelOldSopFinalCustomer.removeAll(newSopFinalCustomer);
            if (CollectionUtils.isNotEmpty(needDelOldSopFinalCustomer)) {
                Set<Long> ids = new HashSet<>();
                for (String key : needDelOldSopFinalCustomer) {
                    ids.addAll(oldSopFinalCustomerMap.get(key));
                }
                if (CollectionUtils.isNotEmpty(ids)) {
                    sopFinalCustomerMapper.batchDelByIds(ids);
                    log.info("handleCalculateByReqId,reqId:{},sopId:{},sopContentId:{},将不在新查询结果中 之前查出的数据删除,ids:{}", reqId, sopId, sopContentId, ids);
                }
            }
            Set<String> needInsertSopFinalCustomer  = new HashSet<>(newSopFinalCustomer);
            needInsertSopFinalCustomer.removeAll(oldSopFinalCustomerMap.keySet());
            if (CollectionUtils.isNotEmpty(needInsertSopFinalCustomer)) {
                for (String key : needInsertSopFinalCustomer) {
                    String[] split = key.split("\\$");
                    // The key's first part is the member id, parsed as the user id; a non-numeric
                    // member id throws and fails the whole sync.
                    SopFinalCustomer sopFinalCustomer = buildFinalCustomerByOperatorResultItemDto(operatorResult.getBizId(), sopId, sopContentId, Long.parseLong(split[0]), split[1], operatorResult.getCustomerType(), now);
                    insertFinalCustomerList.add(sopFinalCustomer);
                }
            }
        } else {
            // With no old rows and an empty result, there is nothing to write.
            if (CollectionUtils.isEmpty(list)) {
                return Collections.emptyList();
            }
            for (OperatorResultItemDto operatorResultItemDto : list) {
                SopFinalCustomer sopFinalCustomer = buildFinalCustomerByOperatorResultItemDto(operatorResult.getBizId(), sopId, sopContentId, Long.parseLong(operatorResultItemDto.getMemberId()), operatorResultItemDto.getCustomerId(), operatorResult.getCustomerType(), now);
                insertFinalCustomerList.add(sopFinalCustomer);
            }
        }
        if (CollectionUtils.isNotEmpty(insertFinalCustomerList)) {
            sopFinalCustomerMapper.batchInsert(insertFinalCustomerList);
            log.info("handleCalculateByReqId,reqId:{},sopId:{},sopContentId:{},插入新查筛选出的客户,size:{}", reqId, sopId, sopContentId, insertFinalCustomerList.size());
        }
        // Re-reading returns kept rows with their stored steps alongside the new ones.
        return sopFinalCustomerMapper.select(selectFinalCustomer);
    }

    /**
     * A new row starts at tmpStep 0, so insertSopTaskDetailInAdvance gives it step 1 next.
     */
    private SopFinalCustomer buildFinalCustomerByOperatorResultItemDto(Long bizId, Long sopId, Long sopContentId, Long userId, String customerId, Integer customerType, Date now) {
        SopFinalCustomer insert = new SopFinalCustomer();
        insert.setBizId(bizId);
        insert.setSopId(sopId);
        insert.setSopContentId(sopContentId);
        insert.setUserId(userId);
        insert.setCustomerId(customerId);
        insert.setCustomerType(customerType);
        insert.setTmpStep(0L);
        insert.setCreateBy(-1L);
        insert.setCreateTime(now);
        insert.setUpdateBy(-1L);
        insert.setUpdateTime(now);
        insert.setIsDeleted(0);
        return insert;
    }

    /**
     * Converts waiting task details due within the look-ahead window into real tasks. A detail is
     * soft-deleted when its SOP is disabled, its user is now in a more recent SOP, its template
     * task or times is missing, or its times sort no longer equals tmpStep. The rest are grouped
     * per task type and sent to the four create methods. Each method is guarded, so one type's
     * failure leaves the others running, and successful creations feed the customer step update.
     */
    @Override
    public void executeTasksInAdvance(Long sopId) {
        Date now = new Date();
        // Details due before now plus taskDetailFeatureSeconds are handled, including overdue ones
        // that are still WAIT_EXECUTE.
        DateTime endExecuteTime = DateUtil.offsetSecond(now, taskDetailFeatureSeconds);
        log.info("executeTasksInAdvance start,now:{},endExecuteTime:{}", now, endExecuteTime);

        List<SopTaskDetail> sopTaskDetails = sopTaskDetailMapper.selectByStatusAndLessThanRunTime(TaskRunStatusEnum.WAIT_EXECUTE.getStatus(), endExecuteTime, sopId);
        if (CollectionUtils.isEmpty(sopTaskDetails)) {
            log.info("executeTasksInAdvance end,sopTaskDetails is empty,endExecuteTime:{}", endExecuteTime);
            return;
        }
        Set<Long> sopIds = new HashSet<>();
        Map<Long, Set<Long>> sopAndUserMap = new HashMap<>();

        // Users are collected per SOP so the recent-SOP check runs once per SOP rather than once
        // per detail.
        for (SopTaskDetail sopTaskDetail : sopTaskDetails) {
            sopIds.add(sopTaskDetail.getSopId());
            Set<Long> userIds = sopAndUserMap.getOrDefault(sopTaskDetail.getSopId(), new HashSet<>());
            userIds.add(sopTaskDetail.getUserId());
            sopAndUserMap.put(sopTaskDetail.getSopId(), userIds);
        }
        //启用的SOP
        Set<Long> enableSopIds = sopMapper.selectSopIdByIsEnable(1, sopIds);


        // Computed per SOP from the users actually present in the waiting details.
        Map<Long, Set<Long>> existNewSopUserMap = new HashMap<>();
        for (Map.Entry<Long, Set<Long>> entry : sopAndUserMap.entrySet()) {
            Set<Long> userIds = existRecentUpdateSopUsers(entry.getKey(), entry.getValue());
            if (CollectionUtils.isNotEmpty(userIds)) {
                existNewSopUserMap.put(entry.getKey(), userIds);
            }
        }
        // Per-run caches where left is true when the row was missing and right holds the row. Each
        // template task and times id is therefore queried at most once per run, misses included.
        Map<Long, MutablePair<Boolean, SopTemplateTimesTask>> templateTimesTaskMap = new HashMap<>();

        Map<Long, MutablePair<Boolean, SopTemplateTimes>> templateTimesMap = new HashMap<>();

        Map<String, List<SopTaskDetail>> smsRunTimeMobilesMap = new HashMap<>();

        Map<String, List<SopTaskDetail>> batchAddFriendRunTimeMobilesMap = new HashMap<>();

        Map<String, List<SopTaskDetail>> manualCallRunTimeMobilesMap = new HashMap<>();

        Map<String, List<SopTaskDetail>> groupSendDetailMap = new HashMap<>();

        for (SopTaskDetail sopTaskDetail : sopTaskDetails) {
            log.info("executeTasksInAdvance,sopTaskDetail:{}", sopTaskDetail);
            // Details of SOPs that are not enabled are soft-deleted rather than left waiting.
            if (!enableSopIds.contains(sopTaskDetail.getSopId())) {
                log.info("executeTasksInAdvance,sopTaskDetailId:{},SOP\u5df2\u7981\u7528", sopTaskDetail.getId());
                delSopTaskDetail(sopTaskDetail, now);
                continue;
            }
            Set<Long> existNewSopUserIds = existNewSopUserMap.get(sopTaskDetail.getSopId());
            // The user now belongs to a more recent SOP, so this SOP's detail is dropped.
            if (CollectionUtils.isNotEmpty(existNewSopUserIds) && existNewSopUserIds.contains(sopTaskDetail.getUserId())) {
                log.info("executeTasksInAdvance,sopTaskDetailId:{},\u5458\u5de5\u5b58\u5728\u65b0\u521b\u5efa\u7684SOP\u4e2d", sopTaskDetail.getId());
                delSopTaskDetail(sopTaskDetail, now);
                continue;
            }

            MutablePair<Boolean, SopTemplateTimesTask> timesTaskMutablePair =
                    templateTimesTaskMap.get(sopTaskDetail.getSopTaskTemplateTimesTaskId());
            // A cached miss deletes the detail without querying again.
            if (timesTaskMutablePair != null && timesTaskMutablePair.getLeft()) {
                log.info("executeTasksInAdvance,sopTaskDetailId:{},\u6a21\u677f\u6b21\u6570\u4efb\u52a1\u4e0d\u5b58\u5728\u6216\u5df2\u5220\u9664", sopTaskDetail.getId());

                delSopTaskDetail(sopTaskDetail, now);
                continue;
            }

            SopTemplateTimesTask sopTemplateTimesTask;
            if (timesTaskMutablePair == null) {
                SopTemplateTimesTask select = new SopTemplateTimesTask();
                select.setIsDeleted(0);
                select.setId(sopTaskDetail.getSopTaskTemplateTimesTaskId());
                sopTemplateTimesTask = sopTemplateTimesTaskMapper.selectOne(select);

                timesTaskMutablePair = MutablePair.of(sopTemplateTimesTask == null, sopTemplateTimesTask);
                templateTimesTaskMap.put(sopTaskDetail.getSopTaskTemplateTimesTaskId(), timesTaskMutablePair);
                if (sopTemplateTimesTask == null) {
                    log.info("executeTasksInAdvance,sopTaskDetailId:{},\u6a21\u677f\u6b21\u6570\u4efb\u52a1\u4e0d\u5b58\u5728\u6216\u5df2\u5220\u9664", sopTaskDetail.getId());
                    delSopTaskDetail(sopTaskDetail, now);
                    continue;
                }
            } else {
                sopTemplateTimesTask = timesTaskMutablePair.getRight();
            }

            // The times row is looked up through the task's times id and cached the same way.
            MutablePair<Boolean, SopTemplateTimes> timesMutablePair = templateTimesMap.get(sopTemplateTimesTask.getTemplateTimesId());
            if (timesMutablePair != null && timesMutablePair.getLeft()) {
                log.info("executeTasksInAdvance,sopTaskDetailId:{},\u6a21\u677f\u6b21\u6570\u4e0d\u5b58\u5728\u6216\u5df2\u5220\u9664", sopTaskDetail.getId());
                delSopTaskDetail(sopTaskDetail, now);
                continue;
            }

            SopTemplateTimes sopTemplateTimes;
            if (timesMutablePair == null) {
                SopTemplateTimes select = new SopTemplateTimes();
                select.setIsDeleted(0);
                select.setId(sopTemplateTimesTask.getTemplateTimesId());
                sopTemplateTimes = sopTemplateTimesMapper.selectOne(select);
                timesMutablePair = MutablePair.of(sopTemplateTimes == null, sopTemplateTimes);
                templateTimesMap.put(sopTemplateTimesTask.getTemplateTimesId(), timesMutablePair);
                if (sopTemplateTimes == null) {
                    log.info("executeTasksInAdvance,sopTaskDetailId:{},\u6a21\u677f\u6b21\u6570\u4e0d\u5b58\u5728\u6216\u5df2\u5220\u9664", sopTaskDetail.getId());
                    delSopTaskDetail(sopTaskDetail, now);
                    continue;
                }
            } else {
                sopTemplateTimes = timesMutablePair.getRight();
            }

            // The detail was written for step tmpStep. If the times' sort has changed since, the
            // step no longer matches and the detail is dropped; for example, tmpStep 2 while the
            // times now has sort 3.
            if (!sopTemplateTimes.getSort().equals(sopTaskDetail.getTmpStep().intValue())) {
                log.info("executeTasksInAdvance,sopTaskDetailId:{},\u6a21\u677f\u6b21\u6570\u987a\u5e8f\u6539\u53d8\u4e86,tmpStep:{},timesSort:{}", sopTaskDetail.getId(), sopTaskDetail.getTmpStep(), sopTemplateTimes.getSort());
                delSopTaskDetail(sopTaskDetail, now);
                continue;
            }

            Date runTime = sopTaskDetail.getRunTime();
            // Run time at second precision is part of most grouping keys, so details due at
            // different seconds become separate tasks.
            String runTimeString = DateUtil.format(runTime, "yyyy-MM-dd HH:mm:ss");


            //按任务类型把任务明细分组，同组的明细一起创建任务
            Integer taskType = sopTaskDetail.getTaskType();
            // SMS details group by run time, business, template task and stage; createSmsTask
            // parses the first three parts back out.
            if (taskType == SopTemplateTaskTypeEnum.SMS.getValue()) {
                String key = runTimeString + "$" + sopTaskDetail.getBizId() + "$" + sopTaskDetail.getSopTaskTemplateTimesTaskId() + "$" + sopTaskDetail.getSopContentId();
                List<SopTaskDetail> mobiles = smsRunTimeMobilesMap.getOrDefault(key, new ArrayList<>());
                mobiles.add(sopTaskDetail);
                smsRunTimeMobilesMap.put(key, mobiles);
            }

            // Batch-add-friend details group by template task, isVip, business, SOP and stage with
            // no run time. Every due detail of one task therefore merges into one add-friend task,
            // whatever its run time.
            if (taskType == SopTemplateTaskTypeEnum.BATCH_ADD_FRIEND.getValue()) {
                String key = sopTaskDetail.getSopTaskTemplateTimesTaskId() + "$" + sopTaskDetail.getIsVip() + "$" + sopTaskDetail.getBizId() + "$" + sopTaskDetail.getSopId() + "$" + sopTaskDetail.getSopContentId();
                List<SopTaskDetail> mobiles = batchAddFriendRunTimeMobilesMap.getOrDefault(key, new ArrayList<>());
                mobiles.add(sopTaskDetail);
                batchAddFriendRunTimeMobilesMap.put(key, mobiles);
            }

            // Manual-call details group by run time, business, template task, stage and SOP;
            // createManualCallTask reads parts 0, 1, 2 and 4.
            if (taskType == SopTemplateTaskTypeEnum.MANUAL_CALL.getValue()) {
                String key = runTimeString + "$" + sopTaskDetail.getBizId() + "$" + sopTaskDetail.getSopTaskTemplateTimesTaskId() + "$" + sopTaskDetail.getSopContentId() + "$" + sopTaskDetail.getSopId();
                List<SopTaskDetail> mobiles = manualCallRunTimeMobilesMap.getOrDefault(key, new ArrayList<>());
                mobiles.add(sopTaskDetail);
                manualCallRunTimeMobilesMap.put(key, mobiles);
            }

            // Group-send details group by run time, business, template task, isVip and stage, so
            // VIP and non-VIP details go through different task types.
            if (taskType == SopTemplateTaskTypeEnum.WEWORK_GROUP_SEND.getValue()) {
                String key = runTimeString + "$" + sopTaskDetail.getBizId() + "$" + sopTaskDetail.getSopTaskTemplateTimesTaskId() + "$" + sopTaskDetail.getIsVip() + "$" + sopTaskDetail.getSopContentId();
                List<SopTaskDetail> details = groupSendDetailMap.getOrDefault(key, new ArrayList<>());
                details.add(sopTaskDetail);
                groupSendDetailMap.put(key, details);
            }
        }

        // Only details whose task creation succeeded add entries here.
        List<SopFinalCustomerBatchUpdateDto> batchUpdateDtos = new ArrayList<>();
        if (!smsRunTimeMobilesMap.isEmpty()) {
            try {
                List<SopFinalCustomerBatchUpdateDto> updateDtos = createSmsTask(smsRunTimeMobilesMap);
                batchUpdateDtos.addAll(updateDtos);
            } catch (Exception e) {
                log.error("executeTasksInAdvance,createSmsTask error", e);
            }
        }

        if (!batchAddFriendRunTimeMobilesMap.isEmpty()) {
            try {
                List<SopFinalCustomerBatchUpdateDto> updateDtos = createBatchAddFriendTask(batchAddFriendRunTimeMobilesMap);
                batchUpdateDtos.addAll(updateDtos);

            } catch (Exception e) {
                log.error("executeTasksInAdvance,createBatchAddFriendTask error", e);
            }
        }

        if (!manualCallRunTimeMobilesMap.isEmpty()) {
            try {
                List<SopFinalCustomerBatchUpdateDto> updateDtos = createManualCallTask(manualCallRunTimeMobilesMap);
                batchUpdateDtos.addAll(updateDtos);
            } catch (Exception e) {

                log.error("executeTasksInAdvance,createManualCallTask error", e);
            }
        }

        if (!groupSendDetailMap.isEmpty()) {
            try {
                List<SopFinalCustomerBatchUpdateDto> updateDtos = createWeworkGroupSend(groupSendDetailMap);
                batchUpdateDtos.addAll(updateDtos);
            } catch (Exception e) {
                log.error("executeTasksInAdvance,createWeworkGroupSend error", e);
            }
        }
        try {
            // Runs after every type has been processed, so step checks see all details created in
            // this run.
            updateFinalCustomerStepWhenCreated(batchUpdateDtos);
        } catch (Exception e) {
            log.error("executeTasksInAdvance,updateFinalCustomerStepWhenCreated error", e);
        }

    }

    /**
     * 当前阶段的任务全部执行后更新客户步骤
     *
     * @param batchUpdateDtos 待更新的客户步骤
     */
    private void updateFinalCustomerStepWhenCreated(List<SopFinalCustomerBatchUpdateDto> batchUpdateDtos) {
        // For each distinct customer, user, times, stage and SOP key, advances the final
        // customer's step once the whole times set is done. No undeleted detail of that times may
        // still be WAIT_EXECUTE, and every undeleted task of the times must have a detail;
        // batchUpdateStep then writes the new step from the dto. Example: a times with tasks t1
        // and t2, where only t1's detail exists, is skipped; once t2's detail is also created, the
        // step is updated.
        log.info("updateFinalCustomerStepWhenCreated,batchUpdateDtos:{}", batchUpdateDtos.size());
        Set<String> keys = new HashSet<>();
        for (SopFinalCustomerBatchUpdateDto batchUpdateDto : batchUpdateDtos) {
            String key = batchUpdateDto.getCustomerId() + "$" + batchUpdateDto.getUserId() + "$" + batchUpdateDto.getSopTaskTemplateTimesId() + "$" + batchUpdateDto.getSopContentId() + "$" + batchUpdateDto.getSopId();
            log.info("updateFinalCustomerStepWhenCreated,key:{},batchUpdateDto:{}", key, batchUpdateDto);
            // Several details of one customer and times produce the same key; only the first is
            // processed.
            if (keys.contains(key)) {
                log.info("updateFinalCustomerStepWhenCreated,key:{},contains key", key);
                continue;
            }
            keys.add(key);
            try {
                // Locks per key so concurrent runs cannot both advance the same customer's step;
                // the finally below also releases the lock on every continue.
                lock.lock(key);
                SopTaskDetail select = new SopTaskDetail();
                select.setUserId(batchUpdateDto.getUserId());
                select.setCustomerNum(batchUpdateDto.getCustomerId());
                select.setSopTaskTemplateTimesId(batchUpdateDto.getSopTaskTemplateTimesId());
                select.setSopContentId(batchUpdateDto.getSopContentId());
                select.setSopId(batchUpdateDto.getSopId());
                select.setIsDeleted(0);

                // Matches on customerNum, the original customer number, which the dto stores as
                // its customerId.
                List<SopTaskDetail> sopTaskDetails = sopTaskDetailMapper.select(select);
                if (CollectionUtils.isEmpty(sopTaskDetails)) {
                    log.info("updateFinalCustomerStepWhenCreated,key:{},sopTaskDetails isEmpty", key);
                    continue;
                }

                boolean allExecute = sopTaskDetails.stream().allMatch(x -> TaskRunStatusEnum.WAIT_EXECUTE.getStatus() != x.getRunStatus());
                if (!allExecute) {
                    log.info("updateFinalCustomerStepWhenCreated,key:{},allExecute:{}", key, false);
                    continue;
                }

                SopTemplateTimesTask selectTask = new SopTemplateTimesTask();
                selectTask.setIsDeleted(0);
                selectTask.setTemplateTimesId(batchUpdateDto.getSopTaskTemplateTimesId());
                List<SopTemplateTimesTask> sopTemplateTimesTasks = sopTemplateTimesTaskMapper.select(selectTask);
                if (CollectionUtils.isEmpty(sopTemplateTimesTasks)) {
                    log.info("updateFinalCustomerStepWhenCreated,key:{},\u901a\u8fc7\u6a21\u677f\u6b21\u6570id\u67e5\u8be2\u6b21\u6570\u4efb\u52a1\u4e3a\u7a7a", key);
                    continue;
                }

                Set<Long> taskIds = sopTemplateTimesTasks.stream().map(SopTemplateTimesTask::getId).collect(Collectors.toSet());
                Set<Long> executedTaskIds = sopTaskDetails.stream().map(SopTaskDetail::getSopTaskTemplateTimesTaskId).collect(Collectors.toSet());

                // Any template task without a detail for this customer means the times set is not
                // complete yet.
                taskIds.removeAll(executedTaskIds);
                if (!CollectionUtils.isEmpty(taskIds)) {
                    log.info("updateFinalCustomerStepWhenCreated,key:{},\u5f53\u524d\u5ba2\u6237\u5728\u5f53\u524dSOP\u9636\u6bb5\u5bf9\u5e94\u7684\u4efb\u52a1\u6b21\u6570\u6ca1\u6709\u5168\u90e8\u6267\u884c\u5b8c\u6bd5,taskIds:{},executedTaskIds:{}", key, taskIds, executedTaskIds);
                    continue;
                }

                SopFinalCustomer selectCustomer = new SopFinalCustomer();
                selectCustomer.setIsDeleted(0);
                selectCustomer.setCustomerId(batchUpdateDto.getCustomerId());
                selectCustomer.setUserId(batchUpdateDto.getUserId());
                selectCustomer.setSopContentId(batchUpdateDto.getSopContentId());
                selectCustomer.setSopId(batchUpdateDto.getSopId());
                // Only the existence of the final-customer row is checked; the dto drives the
                // update itself.
                List<SopFinalCustomer> finalCustomers = sopFinalCustomerMapper.select(selectCustomer);
                if (CollectionUtils.isEmpty(finalCustomers)) {
                    log.info("updateFinalCustomerStepWhenCreated,key:{},SopFinalCustomer isEmpty", key);
                    continue;
                }


                SopFinalCustomer sopFinalCustomer = finalCustomers.get(0);

                log.info("updateFinalCustomerStepWhenCreated,key:{},sopFinalCustomer:{},\u66f4\u65b0\u5ba2\u6237tmpStep", key, sopFinalCustomer);
                sopFinalCustomerMapper.batchUpdateStep(Collections.singletonList(batchUpdateDto));

            } catch (Exception e) {
                // Errors are logged per key, and the remaining keys are still processed.
                log.info("updateFinalCustomerStepWhenCreated, error", e);
            } finally {
                lock.unlock(key);
            }
        }

    }

    /**
     * Creates one inner group-send task per group key, where part 2 of the key is the template
     * task id. VIP groups need both the user's and the contact's digit ids; non-VIP groups need
     * only the user's wework number. Details that cannot be paired stay WAIT_EXECUTE. On success,
     * the paired details become CREATED with the task id, and each one adds a step-update entry.
     */
    private List<SopFinalCustomerBatchUpdateDto> createWeworkGroupSend(Map<String, List<SopTaskDetail>> groupSendDetailMap) {
        log.info("createWeworkGroupSend");
        Map<Long, BusinessCustomer> businessCustomerMap = new HashMap<>();
        List<SopFinalCustomerBatchUpdateDto> updateStepCustomers = new ArrayList<>();
        for(Map.Entry<String, List<SopTaskDetail>> entry: groupSendDetailMap.entrySet()) {
            // key format: runTime$bizId$sopTaskTemplateTimesId$isVip
            String key = entry.getKey();
            String[] ids = key.split("\\$");
            String runTimeString = ids[0];
            Long bizId = Long.valueOf(ids[1]);
            Long sopTaskTemplateTimesId = Long.valueOf(ids[2]);
            Integer isVip = Integer.parseInt(ids[3]);;
            List<SopTaskDetail> taskDetails = entry.getValue();
            AddOrModInnerGroupSendReq req = new AddOrModInnerGroupSendReq();
            req.setTaskName("营销SOP企微群发");
            req.setSendType(1);
            req.setSendTime(DateUtil.parse(runTimeString, "yyyy-MM-dd HH:mm:ss"));
            req.setReceiveType(ReceiveType.CONTACT.getType());
            req.setVisible(NumberUtils.INTEGER_ZERO);
            // Every detail in the group shares the template task id, so the first one's stored
            // JSON content is parsed for the whole group.
            GroupSendDto groupSendDto = JSONObject.parseObject(taskDetails.get(0).getTaskContent(), GroupSendDto.class);
            req.setFkTaskId(groupSendDto.getFkTaskId());
            req.setFkType(groupSendDto.getFkType());
            req.setContentList(groupSendDto.getContentList());
            List<WeworkUserSendTargetPair> sendTargetList = new ArrayList<>();
            req.setBizId(bizId);
            // Business rows are cached per call. A missing business skips the group and leaves its
            // details WAIT_EXECUTE for the next run.
            if(!businessCustomerMap.containsKey(bizId)) {
                BusinessCustomer businessCustomer = businessCustomerMapper.selectByPrimaryKey(bizId);
                if(businessCustomer == null) {
                    continue;
                }
                req.setCorpId(businessCustomer.getCorpId());
                businessCustomerMap.put(bizId, businessCustomer);
            } else {
                req.setCorpId(businessCustomerMap.get(bizId).getCorpId());
            }
            Set<Long> userIds = new HashSet<>();
            Set<String> weworkContactIds = new HashSet<>();
            Set<Long> detailIds = new HashSet<>();
            List<SopTaskDetail> executedDetails = new ArrayList<>();
            for(SopTaskDetail sopTaskDetail: taskDetails) {
                weworkContactIds.add(sopTaskDetail.getCustomerId());
                userIds.add(sopTaskDetail.getUserId());
            }
            log.info("createWeworkGroupSend,runTimeString:{},bizId:{},sopTaskTemplateTimesId:{},isVip:{},detailIds:{}", runTimeString, bizId, sopTaskTemplateTimesId, isVip, detailIds);
            List<WeworkUserInfo> weworkUserInfos = weworkUserMapper.queryWeworkUserByBizIdUserIds(bizId, userIds);
            Map<Long, WeworkUserInfo> weworkUserInfoMap = weworkUserInfos.stream().collect(Collectors.toMap(WeworkUserInfo::getUserId, Function.identity()));
            // VIP sends use the VIP group-send type and need digit ids for both sides.
            if(isVip.equals(1)) {
                req.setTaskType(GroupSendTaskType.VIP_GROUP_SEND_CUSTOMER.getValue());
                Map<String, String> weworkContactIdAndDigitIdMap = new HashMap<>();
                Map map = convertServiceImpl.execConvert(bizId, weworkContactIds, OperatorResultCustomerType.WEWORK_CONTACT_ID, OperatorResultCustomerType.WEWORK_CONTACT_DIGIT_ID);
                if (!map.isEmpty()) {
                    map.forEach((k, v) -> {
                        log.info("createWeworkGroupSend,runTimeString:{},bizId:{},sopTaskTemplateTimesId:{},isVip:{},weworkContactId to digitId,{}:{}", runTimeString, bizId, sopTaskTemplateTimesId, isVip, k, v);
                        // Contacts that convert to null get no digit id and are left out below.
                        if (v == null) {
                            return;
                        }
                        String weworkDigitId;
                        if (v instanceof String) {
                            weworkDigitId = (String) v;
                        } else {
                            weworkDigitId = v.toString();
                        }
                        weworkContactIdAndDigitIdMap.put((String) k, weworkDigitId);
                    });
                }
                for (SopTaskDetail taskDetail : taskDetails) {
                    WeworkUserInfo weworkUserInfo = weworkUserInfoMap.get(taskDetail.getUserId());
                    if (weworkUserInfo == null) {
                        log.info("createWeworkGroupSend,通过userId获取不到WeworkUserInfo,userId:{}", taskDetail.getUserId());
                        continue;
                    }
                    String weworkUserDigitId = weworkUserInfo.getWeworkDigitId();
                    if (StringUtils.isBlank(weworkUserDigitId)) {
                        log.info("createWeworkGroupSend,通过userId对应的weworkUserDigitId为空");
                        continue;
                    }
                    String weworkContactDigitId = weworkContactIdAndDigitIdMap.get(taskDetail.getCustomerId());
                    if (StringUtils.isBlank(weworkContactDigitId)) {
                        log.info("createWeworkGroupSend,通过customerNum获取不到weworkContactDigitId,customerNum:{}", taskDetail.getCustomerId());
                        continue;
                    }
                    WeworkUserSendTargetPair pair = new WeworkUserSendTargetPair();
                    pair.setWeworkUserNum(weworkUserInfo.getNum());
                    pair.setTargetId(taskDetail.getCustomerId());
                    pair.setWeworkDigitId(weworkUserDigitId);
                    pair.setTargetDigitId(weworkContactDigitId);
                    sendTargetList.add(pair);
                    detailIds.add(taskDetail.getId());
                    executedDetails.add(taskDetail);
                }
            } else {
                // Non-VIP sends use the QYAPI type and pair only the user's wework number with the
                // contact id.
                req.setTaskType(GroupSendTaskType.QYAPI.getValue());
                for(SopTaskDetail taskDetail: taskDetails) {
                    WeworkUserInfo weworkUserInfo = weworkUserInfoMap.get(taskDetail.getUserId());
                    if(weworkUserInfo == null) {
                        log.info("");
                        continue;
                    }
                    WeworkUserSendTargetPair pair = new WeworkUserSendTargetPair();
                    pair.setWeworkUserNum(weworkUserInfo.getNum());
                    pair.setTargetId(taskDetail.getCustomerId());
                    sendTargetList.add(pair);
                    detailIds.add(taskDetail.getId());
                    executedDetails.add(taskDetail);
                }
            }
            req.setSendTargetPairs(sendTargetList);
            // send time already passed: mark the details as not executed
            if(req.getSendTime().before(new Date())) {
                // Only the paired details are marked UNEXECUTE, which removes them from later
                // WAIT_EXECUTE scans. Unpaired ones stay waiting, and no step update is produced
                // for either.
                sopTaskDetailMapper.batchUpdateFkByIds(detailIds, null, null, TaskRunStatusEnum.UNEXECUTE.getStatus());
                continue;
            }
            try {
                log.info("createWeworkGroupSend,sopTaskTemplateTimesId:{},runTimeString:{},req:{}", sopTaskTemplateTimesId, runTimeString, req);
                MessageGroupSendTask messageGroupSendTask = groupSendWrapService.addOrModInnerGroupSend(req);
                log.info("createWeworkGroupSend,sopTaskTemplateTimesId:{},runTimeString:{},taskId:{}", sopTaskTemplateTimesId, runTimeString, messageGroupSendTask.getId());
                // Marks the paired details CREATED with the group-send task id; if creation
                // throws, they stay WAIT_EXECUTE for the next run.
                sopTaskDetailMapper.batchUpdateFkByIds(detailIds, messageGroupSendTask.getId(), null, TaskRunStatusEnum.CREATED.getStatus());
                for(SopTaskDetail taskDetail: executedDetails) {
                    SopFinalCustomerBatchUpdateDto batchUpdateDto = new SopFinalCustomerBatchUpdateDto();
                    batchUpdateDto.setSopId(taskDetail.getSopId());
                    batchUpdateDto.setSopContentId(taskDetail.getSopContentId());
                    batchUpdateDto.setUserId(taskDetail.getUserId());
                    batchUpdateDto.setCustomerId(taskDetail.getCustomerNum());
                    batchUpdateDto.setSopTaskTemplateTimesId(taskDetail.getSopTaskTemplateTimesId());
                    batchUpdateDto.setSopTaskTemplateId(taskDetail.getSopTaskTemplateId());
                    updateStepCustomers.add(batchUpdateDto);
                }
            } catch (Exception e) {
                log.error("createWeworkGroupSend,addOrModInnerGroupSend error", e);
            }
        }
        return updateStepCustomers;
    }
    /**
     * Creates one call task per group key, where part 2 is the template task id and part 4 the SOP
     * id, whose creator becomes the task's creator. Customers are the details' mobiles with their
     * user ids. Callers are the users' numbers, cached per call, with unknown users left out. On
     * success, all details in the group become CREATED with the task id.
     */
    private List<SopFinalCustomerBatchUpdateDto> createManualCallTask(Map<String, List<SopTaskDetail>> manualCallRunTimeMobilesMap) {
        Map<Long, BusinessCustomer> businessCustomerMap = new HashMap<>();
        Map<Long, String> userIdMap = new HashMap<>();
        List<SopFinalCustomerBatchUpdateDto> updateStepCustomers = new ArrayList<>();
        Map<Long, SopTemplateTimesTask> taskMap = new HashMap<>();
        for(Map.Entry<String, List<SopTaskDetail>> entry: manualCallRunTimeMobilesMap.entrySet()) {
            // key format: runTime$bizId$sopTaskTemplateTimesTaskId$...$sopId
            String runTimeBizId = entry.getKey();
            String[] runTimeAndBizId = runTimeBizId.split("\\$");
            String runTimeString = runTimeAndBizId[0];
            Long bizId = Long.valueOf(runTimeAndBizId[1]);
            Long sopTaskTemplateTimesTaskId = Long.valueOf(runTimeAndBizId[2]);
            Long sopId = Long.valueOf(runTimeAndBizId[4]);
            List<SopTaskDetail> sopTaskDetails = entry.getValue();
            Sop sop = sopMapper.selectByPrimaryKey(sopId);
            // The template task is cached per id for this call; a missing task only means there is
            // no planned completion time.
            if(!taskMap.containsKey(sopTaskTemplateTimesTaskId)) {
                SopTemplateTimesTask sopTemplateTimesTask = sopTemplateTimesTaskMapper.selectByPrimaryKey(sopTaskTemplateTimesTaskId);
                if(sopTemplateTimesTask != null) {
                    if(sopTemplateTimesTask.getExpectCompleteTime() != null) {
                        // expected completion: run day combined with the template's time of day
                        String runDayString = DateUtil.format(sopTaskDetails.get(0).getRunTime(), "yyyy-MM-dd");
                        String completeTimeString = DateUtil.format(sopTemplateTimesTask.getExpectCompleteTime(), "HH:mm:ss");
                        DateTime completeTime = DateUtil.parse(runDayString + " " + completeTimeString, "yyyy-MM-dd HH:mm:ss");
                        sopTemplateTimesTask.setExpectCompleteTime(completeTime);
                    }
                    taskMap.put(sopTaskTemplateTimesTaskId, sopTemplateTimesTask);
                }
            }
            Set<Long> detailIds = new HashSet<>();
            List<SopTaskDetail> executeDetails = new ArrayList<>();
            List<String> userIds = new ArrayList<>();
            List<CustomerDto> customers = new ArrayList<>();
            for(SopTaskDetail sopTaskDetail: sopTaskDetails) {
                detailIds.add(sopTaskDetail.getId());
                executeDetails.add(sopTaskDetail);
                CustomerDto dto = new CustomerDto();
                dto.setPhone(sopTaskDetail.getCustomerId());
                dto.setUserId(sopTaskDetail.getUserId());
                customers.add(dto);
                // A user with no user row is queried again for each detail, since nothing is
                // cached for it.
                String userNum = userIdMap.get(sopTaskDetail.getUserId());
                if(StringUtils.isBlank(userNum)) {
                    User user = userMapper.selectByPrimaryKey(sopTaskDetail.getUserId());
                    if (user != null) {
                        userIdMap.put(sopTaskDetail.getUserId(), user.getNum());
                        userIds.add(user.getNum());
                    }
                } else {
                    userIds.add(userNum);
                }
            }
            ManualCallDto manualCallDto = JSONObject.parseObject(sopTaskDetails.get(0).getTaskContent(), ManualCallDto.class);
            CallTaskReqDto reqDto = new CallTaskReqDto();
            reqDto.setCustomers(customers);
            reqDto.setName(manualCallDto.getTaskName());
            reqDto.setType(0);
            reqDto.setAllocMode(-1);
            reqDto.setSendType(1);
            // The send time is the first detail's run time; all details in the group share it
            // because run time is part of the key.
            reqDto.setSendTime(sopTaskDetails.get(0).getRunTime());
            reqDto.setBizId(bizId);
            reqDto.setUserIds(userIds);
            SopTemplateTimesTask sopTemplateTimesTask = taskMap.get(sopTaskTemplateTimesTaskId);
            if(sopTemplateTimesTask != null && sopTemplateTimesTask.getExpectCompleteTime() != null) {
                reqDto.setPlanCompleteTime(sopTemplateTimesTask.getExpectCompleteTime());
            }
            reqDto.setCreateBy(sop != null ? sop.getCreateBy() : null);
            // A missing business skips the group, leaving its details WAIT_EXECUTE.
            if(!businessCustomerMap.containsKey(bizId)) {
                BusinessCustomer businessCustomer = businessCustomerMapper.selectByPrimaryKey(bizId);
                if(businessCustomer == null) {
                    continue;
                }
                reqDto.setCorpId(businessCustomer.getCorpId());
                businessCustomerMap.put(bizId, businessCustomer);
            } else {
                reqDto.setCorpId(businessCustomerMap.get(bizId).getCorpId());
            }
            try {
                log.info("createManualCallTask,sopTaskTemplateTimesTaskId:{},runTimeString:{},req:{}", sopTaskTemplateTimesTaskId, runTimeString, reqDto);
                Long taskId = callTaskService.create(reqDto);
                log.info("createManualCallTask,sopTaskTemplateTimesTaskId:{},runTimeString:{},taskId:{}", sopTaskTemplateTimesTaskId, runTimeString, taskId);
                sopTaskDetailMapper.batchUpdateFkByIds(detailIds, taskId, null, TaskRunStatusEnum.CREATED.getStatus());
                for(SopTaskDetail sopTaskDetail: executeDetails) {
                    SopFinalCustomerBatchUpdateDto batchUpdateDto = new SopFinalCustomerBatchUpdateDto();
                    batchUpdateDto.setSopId(sopTaskDetail.getSopId());
                    batchUpdateDto.setSopContentId(sopTaskDetail.getSopContentId());
                    batchUpdateDto.setUserId(sopTaskDetail.getUserId());
                    batchUpdateDto.setCustomerId(sopTaskDetail.getCustomerNum());
                    batchUpdateDto.setSopTaskTemplateTimesId(sopTaskDetail.getSopTaskTemplateTimesId());
                    batchUpdateDto.setSopTaskTemplateId(sopTaskDetail.getSopTaskTemplateId());
                    updateStepCustomers.add(batchUpdateDto);
                }
            } catch (Exception e) {
                log.error("createManualCallTask,sopTaskTemplateTimesTaskId:{},runTimeString:{},req:{},createTask error", sopTaskTemplateTimesTaskId, runTimeString, reqDto, e);
            }
        }
        return updateStepCustomers;
    }

    /**
     * 创建批量加好友任务
     */
    private List<SopFinalCustomerBatchUpdateDto> createBatchAddFriendTask(Map<String, List<SopTaskDetail>> batchAddFriendRunTimeMobilesMap) {
        // Creates one add-friend task per group key: part 0 is the template task id, part 1 isVip,
        // part 2 the business and part 3 the SOP, whose creator becomes the task's user. Details
        // whose user has no wework account are left out and stay WAIT_EXECUTE. VIP groups go to
        // vipFriendService as an enhanced add and others go to telAddFriendService. Remark,
        // welcome message and tags come from the first detail's content and are set only when
        // present.
        log.info("createBatchAddFriendTask");
        Map<Long, BusinessCustomer> businessCustomerMap = new HashMap<>();
        List<SopFinalCustomerBatchUpdateDto> updateStepCustomers = new ArrayList<>();

        for (Map.Entry<String, List<SopTaskDetail>> entry : batchAddFriendRunTimeMobilesMap.entrySet()) {
            String key = entry.getKey();
            String[] ids = key.split("\\$");
            Long sopTaskTemplateTimesId = Long.valueOf(ids[0]);
            Integer isVip = Integer.valueOf(ids[1]);
            Long bizId = Long.valueOf(ids[2]);
            Long sopId = Long.valueOf(ids[3]);
            Sop sop = sopMapper.selectByPrimaryKey(sopId);

            List<SopTaskDetail> taskDetails = entry.getValue();
            // The first detail's content stands for the group, since all details share the
            // template task.
            SopTaskDetail sopTaskDetail = taskDetails.get(0);
            Set<Long> userIds = new HashSet<>();
            for (SopTaskDetail taskDetail : taskDetails) {
                userIds.add(taskDetail.getUserId());
            }
            List<WeworkUserInfo> weworkUserInfos = weworkUserMapper.queryWeworkUserByBizIdUserIds(bizId, userIds);
            // If no user has a wework account, the whole group is skipped.
            if (CollectionUtils.isEmpty(weworkUserInfos)) {
                log.info("createBatchAddFriendTask,weworkUserInfos is empty,userIds:{}", userIds);
                continue;
            }

            Set<TelAndRemarkDto> telAndRemarkDtoList = new HashSet<>();
            Set<Long> detailIds = new HashSet<>();
            List<SopTaskDetail> executeDetails = new ArrayList<>();
            //会员版本
            if (isVip.equals(1)) {
                Map<Long, WeworkUserInfo> userIdMap = weworkUserInfos.stream().collect(Collectors.toMap(WeworkUserInfo::getUserId, Function.identity()));
                // Holds one wework number per included detail, so a number may repeat; the non-VIP
                // branch collects them into a set instead.
                List<String> weworkUserNums = new ArrayList<>();
                for (SopTaskDetail taskDetail : taskDetails) {
                    WeworkUserInfo weworkUserInfo = userIdMap.get(taskDetail.getUserId());
                    if (weworkUserInfo == null) {
                        continue;
                    }
                    detailIds.add(taskDetail.getId());
                    executeDetails.add(taskDetail);
                    weworkUserNums.add(weworkUserInfo.getNum());
                    TelAndRemarkDto dto = new TelAndRemarkDto();
                    dto.setTel(taskDetail.getCustomerId());
                    dto.setWeworkUserNum(weworkUserInfo.getNum());
                    telAndRemarkDtoList.add(dto);
                }
                if (CollectionUtils.isEmpty(telAndRemarkDtoList)) {
                    log.info("createBatchAddFriendTask,telAndRemarkDtoList is empty");
                    continue;
                }
                VipAddFriendAddReqDto reqDto = new VipAddFriendAddReqDto();
                reqDto.setBizId(bizId);
                reqDto.setWeworkUserNums(weworkUserNums);
                reqDto.setAddType(TelAddType.MANUAL.getValue());
                reqDto.setTelAndRemarkDtos(telAndRemarkDtoList);
                reqDto.setIsMarketingSop(true);
                reqDto.setIsDistinct(0);
                reqDto.setUserId(sop != null ? sop.getCreateBy() : null);
                reqDto.setTaskName("营销SOP批量加好友");
                reqDto.setTaskType(AddFriendsTaskType.ENHANCE_ADD.getValue());
                reqDto.setAllocType(NumberUtils.INTEGER_ZERO);
                // A missing business skips the group after its details were collected, leaving
                // them WAIT_EXECUTE.
                if (!businessCustomerMap.containsKey(bizId)) {
                    BusinessCustomer businessCustomer = businessCustomerMapper.selectByPrimaryKey(bizId);
                    if (businessCustomer == null) {
                        continue;
                    }
                    reqDto.setCorpId(businessCustomer.getCorpId());
                    businessCustomerMap.put(bizId, businessCustomer);
                } else {
                    reqDto.setCorpId(businessCustomerMap.get(bizId).getCorpId());
                }
                BatchAddFriendDto batchAddFriendDto = JSONObject.parseObject(sopTaskDetail.getTaskContent(), BatchAddFriendDto.class);
                //备注
                if (StringUtils.isNotBlank(batchAddFriendDto.getFriendRemark())) {
                    reqDto.setFriendRemark(batchAddFriendDto.getFriendRemark());
                }
                //欢迎语
                if (batchAddFriendDto.getFriendWelcomeDto() != null) {
                    reqDto.setFriendWelcome(batchAddFriendDto.getFriendWelcomeDto());
                }
                //标签
                if (CollectionUtils.isNotEmpty(batchAddFriendDto.getTagIds())) {
                    reqDto.setTagIds(new HashSet<>(batchAddFriendDto.getTagIds()));
                }
                try {
                    log.info("createBatchAddFriendTask,vipFriendService,sopTaskTemplateTimesId:{},req:{}", sopTaskTemplateTimesId, reqDto);
                    Long taskId = vipFriendService.add(reqDto);
                    log.info("createBatchAddFriendTask,vipFriendService,sopTaskTemplateTimesId:{},taskId:{}", sopTaskTemplateTimesId, taskId);
                    // Only the included details become CREATED with the new task id.
                    sopTaskDetailMapper.batchUpdateFkByIds(detailIds, taskId, null, TaskRunStatusEnum.CREATED.getStatus());
                    for (SopTaskDetail taskDetail : executeDetails) {
                        SopFinalCustomerBatchUpdateDto customerBatchUpdateDto = new SopFinalCustomerBatchUpdateDto();
                        customerBatchUpdateDto.setSopId(taskDetail.getSopId());
                        customerBatchUpdateDto.setSopContentId(taskDetail.getSopContentId());
                        customerBatchUpdateDto.setUserId(taskDetail.getUserId());
                        customerBatchUpdateDto.setCustomerId(taskDetail.getCustomerNum());
                        customerBatchUpdateDto.setSopTaskTemplateId(taskDetail.getSopTaskTemplateId());
                        customerBatchUpdateDto.setSopTaskTemplateTimesId(taskDetail.getSopTaskTemplateTimesId());
                        updateStepCustomers.add(customerBatchUpdateDto);
                    }
                } catch (Exception e) {
                    log.error("createBatchAddFriendTask,vipFriendService,sopTaskTemplateTimesId:{},req:{},createTask error"
                            , sopTaskTemplateTimesId, reqDto, e);
                }
                //非会员版本
            } else {
                // Users mapped to a blank wework number are skipped below, like users without an
                // account.
                Map<Long, String> userIdMap = weworkUserInfos.stream().collect(Collectors.toMap(WeworkUserInfo::getUserId, WeworkUser::getNum));
                Set<String> weworkUserNums = new HashSet<>();
                for (SopTaskDetail taskDetail : taskDetails) {
                    String weworkUserNum = userIdMap.get(taskDetail.getUserId());
                    if (StringUtils.isBlank(weworkUserNum)) {
                        continue;
                    }
                    detailIds.add(taskDetail.getId());
                    executeDetails.add(taskDetail);
                    weworkUserNums.add(weworkUserNum);
                    TelAndRemarkDto dto = new TelAndRemarkDto();
                    dto.setTel(taskDetail.getCustomerId());
                    dto.setWeworkUserNum(weworkUserNum);
                    telAndRemarkDtoList.add(dto);
                }
                if (CollectionUtils.isEmpty(telAndRemarkDtoList)) {
                    log.info("createBatchAddFriendTask,telAndRemarkDtoList is empty");
                    continue;
                }
                TelAddFriendAddReqDto reqDto = new TelAddFriendAddReqDto();
                reqDto.setWeworkUserNums(weworkUserNums);
                reqDto.setAddType(TelAddType.MANUAL.getValue());
                reqDto.setTelAndRemarkDtos(telAndRemarkDtoList);
                reqDto.setIsMarketingSop(true);
                reqDto.setIsDistinct(0);
                reqDto.setBizId(bizId);
                reqDto.setUserId(sop != null ? sop.getCreateBy() : null);
                reqDto.setTaskName("营销SOP批量加好友");

                if (!businessCustomerMap.containsKey(bizId)) {
                    BusinessCustomer businessCustomer = businessCustomerMapper.selectByPrimaryKey(bizId);
                    if (businessCustomer == null) {
                        continue;
                    }
                    reqDto.setCorpId(businessCustomer.getCorpId());
                    businessCustomerMap.put(bizId, businessCustomer);
                } else {
                    reqDto.setCorpId(businessCustomerMap.get(bizId).getCorpId());
                }
                BatchAddFriendDto batchAddFriendDto = JSONObject.parseObject(sopTaskDetail.getTaskContent(), BatchAddFriendDto.class);
                //备注
                if (StringUtils.isNotBlank(batchAddFriendDto.getFriendRemark())) {
                    reqDto.setFriendRemark(batchAddFriendDto.getFriendRemark());
                }
                //欢迎语
                if (batchAddFriendDto.getFriendWelcomeDto() != null) {
                    reqDto.setFriendWelcome(batchAddFriendDto.getFriendWelcomeDto());
                }
                //标签
                if (CollectionUtils.isNotEmpty(batchAddFriendDto.getTagIds())) {
                    reqDto.setTagIds(new HashSet<>(batchAddFriendDto.getTagIds()));
                }
                try {
                    // A failure is logged and the group's details stay WAIT_EXECUTE for the next
                    // run.
                    Long taskId = telAddFriendService.add(reqDto);
                    log.info("createBatchAddFriendTask,telAddFriendService,sopTaskTemplateTimesId:{},req:{},taskId:{}", sopTaskTemplateTimesId, reqDto, taskId);
                    sopTaskDetailMapper.batchUpdateFkByIds(detailIds, taskId, null, TaskRunStatusEnum.CREATED.getStatus());
                    for (SopTaskDetail executeDetail : executeDetails) {
                        SopFinalCustomerBatchUpdateDto customerBatchUpdateDto = new SopFinalCustomerBatchUpdateDto();
                        customerBatchUpdateDto.setSopId(executeDetail.getSopId());
                        customerBatchUpdateDto.setSopContentId(executeDetail.getSopContentId());
                        customerBatchUpdateDto.setUserId(executeDetail.getUserId());
                        customerBatchUpdateDto.setCustomerId(executeDetail.getCustomerNum());
                        customerBatchUpdateDto.setSopTaskTemplateId(executeDetail.getSopTaskTemplateId());
                        customerBatchUpdateDto.setSopTaskTemplateTimesId(executeDetail.getSopTaskTemplateTimesId());
                        updateStepCustomers.add(customerBatchUpdateDto);
                    }
                } catch (Exception e) {
                    log.error("createBatchAddFriendTask,telAddFriendService,sopTaskTemplateTimesId:{},req:{},createTask error", sopTaskTemplateTimesId, reqDto, e);
                    continue;
                }
            }
        }
        return updateStepCustomers;
    }

    /**
     * Creates one SMS task per group key: part 0 is the run time, part 1 the business and part 2
     * the template task id. Every detail contributes its mobile both as a phone and as a customer.
     * Content type 1 sends the literal content; any other type sends the template id in the
     * content field. On success, all details in the group become CREATED with the task id, and
     * each adds a step-update entry.
     */
    private List<SopFinalCustomerBatchUpdateDto> createSmsTask(Map<String, List<SopTaskDetail>> smsRunTimeMobilesMap) {
        Map<Long, BusinessCustomer> businessCustomerMap = new HashMap<>();
        List<SopFinalCustomerBatchUpdateDto> updateStepCustomers = new ArrayList<>();
        for (Map.Entry<String, List<SopTaskDetail>> entry : smsRunTimeMobilesMap.entrySet()) {
            String runTimeBizId = entry.getKey();
            String[] runTimeAndBizId = runTimeBizId.split("\\$");
            String runTimeString = runTimeAndBizId[0];
            Long bizId = Long.valueOf(runTimeAndBizId[1]);
            Long sopTaskTemplateTimesId = Long.valueOf(runTimeAndBizId[2]);

            List<SopTaskDetail> sopTaskDetails = entry.getValue();
            Set<Long> detailIds = new HashSet<>();
            List<String> mobiles = new ArrayList<>();
            List<CustomerDto> customers = new ArrayList<>();
            List<SopTaskDetail> executeDetails = new ArrayList<>();
            for (SopTaskDetail sopTaskDetail : sopTaskDetails) {
                detailIds.add(sopTaskDetail.getId());
                executeDetails.add(sopTaskDetail);
                mobiles.add(sopTaskDetail.getCustomerId());
                CustomerDto customerDto = new CustomerDto();
                customerDto.setPhone(sopTaskDetail.getCustomerId());
                customers.add(customerDto);
            }

            // All details share the template task, so the first one's content configures the task.
            String taskContent = sopTaskDetails.get(0).getTaskContent();
            SmsDto smsDto = JSONObject.parseObject(taskContent, SmsDto.class);
            SmsTaskReqDto req = new SmsTaskReqDto();
            req.setReason(smsDto.getReason());
            req.setSignatureId(smsDto.getSignatureId());
            req.setContentType(smsDto.getContentType());
            if (smsDto.getContentType() == 1) {
                req.setContent(smsDto.getContent());
            } else {
                req.setContent(smsDto.getTemplateId());
            }

            req.setPhones(mobiles);
            req.setCustomers(customers);
            req.setSendType(1);
            // Scheduled sending at the group's run time, parsed back from the key.
            req.setSendTime(DateUtil.parse(runTimeString, "yyyy-MM-dd HH:mm:ss"));
            req.setBizId(bizId);
            req.setAcquisitionLinkIds(smsDto.getAcquisitionLinkIds());
            // A missing business skips the group, leaving its details WAIT_EXECUTE.
            if (!businessCustomerMap.containsKey(bizId)) {
                BusinessCustomer businessCustomer = businessCustomerMapper.selectByPrimaryKey(bizId);
                if (businessCustomer == null) {
                    continue;
                }
                req.setCorpId(businessCustomer.getCorpId());
                businessCustomerMap.put(bizId, businessCustomer);
            } else {
                req.setCorpId(businessCustomerMap.get(bizId).getCorpId());
            }
            try {
                log.info("createSmsTask,sopTaskTemplateTimesId:{},runTimeString:{},req:{}", sopTaskTemplateTimesId, runTimeString, req);
                Long taskId = smsTaskService.createTask(req);
                log.info("createSmsTask,sopTaskTemplateTimesId:{},runTimeString:{},taskId:{}", sopTaskTemplateTimesId, runTimeString, taskId);
                sopTaskDetailMapper.batchUpdateFkByIds(detailIds, taskId, null, TaskRunStatusEnum.CREATED.getStatus());
                for (SopTaskDetail sopTaskDetail : executeDetails) {
                    SopFinalCustomerBatchUpdateDto dto = new SopFinalCustomerBatchUpdateDto();
                    dto.setSopId(sopTaskDetail.getSopId());
                    dto.setSopContentId(sopTaskDetail.getSopContentId());
                    dto.setUserId(sopTaskDetail.getUserId());
                    dto.setCustomerId(sopTaskDetail.getCustomerNum());
                    dto.setSopTaskTemplateTimesId(sopTaskDetail.getSopTaskTemplateTimesId());
                    dto.setSopTaskTemplateId(sopTaskDetail.getSopTaskTemplateId());
                    updateStepCustomers.add(dto);
                }
            } catch (Exception e) {
                log.error("createSmsTask,sopTaskTemplateTimesId:{},runTimeString:{},req:{},createTask error", sopTaskTemplateTimesId, runTimeString, req, e);
                continue;
            }
        }
        return updateStepCustomers;
    }

    /**
     * Soft delete through a selective update: only the fields set on the entity are written, and
     * the passed entity is changed in place.
     */
    private void delSopTaskDetail(SopTaskDetail sopTaskDetail, Date updateTime) {
        sopTaskDetail.setIsDeleted(1);
        sopTaskDetail.setUpdateTime(updateTime);
        sopTaskDetail.setUpdateBy(-1L);
        sopTaskDetailMapper.updateByPrimaryKeySelective(sopTaskDetail);
    }

    /**
     * Clears the pending state of a disabled SOP: WAIT_EXECUTE details, every final customer, its
     * reminders, stage calculations still IN_CAL or CAL_DONE, and all scan-log rows. CAL_USED
     * calculations are kept. A failure to delete reminders is logged and does not stop the other
     * deletions.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void clearWhenSopDisabled(Long sopId) {
        log.info("clearWhenSopDisabled,sopId:{}", sopId);
        //删除待执行任务
        Sop sop = sopMapper.selectByPrimaryKey(sopId);
        if (sop == null) {
            log.error("clearWhenSopDisabled,sopId:{},sop不存在", sopId);
            return;
        }
        List<SopTaskDetail> sopTaskDetails = sopTaskDetailMapper.selectByStatusAndSopId(TaskRunStatusEnum.WAIT_EXECUTE.getStatus(), sop.getId());
        if (CollectionUtils.isNotEmpty(sopTaskDetails)) {
            Set<Long> delIds = sopTaskDetails.stream()
                    .map(SopTaskDetail::getId)
                    .collect(Collectors.toSet());
            sopTaskDetailMapper.batchDelByIds(delIds);
            log.info("clearWhenSopDisabled,sopId:{},需要删除的待执行任务:{}", sopId, delIds);
        }
        //删除当前最终状态 - sopFinalCustomer
        SopFinalCustomer selectCustomer = new SopFinalCustomer();
        selectCustomer.setIsDeleted(0);
        selectCustomer.setSopId(sop.getId());
        List<SopFinalCustomer> sopFinalCustomers = sopFinalCustomerMapper.select(selectCustomer);
        if (CollectionUtils.isNotEmpty(sopFinalCustomers)) {
            Set<Long> delIds = sopFinalCustomers.stream().map(SopFinalCustomer::getId).collect(Collectors.toSet());
            sopFinalCustomerMapper.batchDelByIds(delIds);
            log.info("clearWhenSopDisabled,sopId:{},需要删除的SopFinalCustomer:{}", sopId, delIds);
        }
        //删除提醒
        DelSopRemindDto dto = new DelSopRemindDto();
        dto.setSopId(sopId);
        try {
            remindService.delSopRemind(Collections.singletonList(dto));
        } catch (Exception e) {
            log.error("clearWhenSopDisabled,sopId:{},delSopRemind error", sopId, e);
        }
        //删除阶段计算记录
        List<Long> calculateIds = sopStageCalculateMapper.selectIdBySopIdAndStatus(sop.getId(), Arrays.asList(CalculateStatusEnum.IN_CAL.getStatus(), CalculateStatusEnum.CAL_DONE.getStatus()));
        if (CollectionUtils.isNotEmpty(calculateIds)) {
            sopStageCalculateMapper.batchDelByIds(calculateIds);
            log.info("clearWhenSopDisabled,sopId:{},需要删除的sopStageCalculate:{}", sopId, calculateIds);
        }
        //删除扫描任务记录
        SopTaskScanLog delLog = new SopTaskScanLog();
        delLog.setSopId(sop.getId());
        // With the scan-log rows removed, a later scan no longer treats any occurrence of this SOP
        // as already requested.
        sopTaskScanLogMapper.delete(delLog);
    }

    /**
     * Restarts a re-enabled SOP. sopType 1 requests a fresh first calculation for its stage with
     * stageSeq 0; any other type runs an ordinary scan of all stages at once. Failures are logged,
     * not thrown.
     */
    @Override
    public void startWhenSopEnabled(Long sopId) {
        log.info("startWhenSopEnabled,sopId:{}", sopId);
        Sop sop = sopMapper.selectByPrimaryKey(sopId);
        if (sop == null) {
            log.error("startWhenSopEnabled,sopId:{},sop不存在", sopId);
            return;
        }
        if (sop.getSopType() == 1) {
            try {
                SopContent select = new SopContent();
                select.setSopId(sopId);
                select.setStageSeq(0L);
                select.setIsDeleted(0);
                // When no stage 0 exists, calculateByStaticSop receives null and returns after its
                // user check.
                SopContent sopContent = sopContentMapper.selectOne(select);
                calculateByStaticSop(sop.getId(), sop.getBizId(), sopContent, null);
            } catch (Exception e) {
                log.error("startWhenSopEnabled,sopId:{},calculateByStaticSop error", sopId, e);
            }
        } else {
            try {
                doBusinessBySop(sop, false, null, null);
            } catch (Exception e) {
                log.error("startWhenSopEnabled, doBusinessBySop error", e);
            }
        }
    }
    /**
     * Requests the first calculation of a static SOP for one stage, with no preRequestId. It
     * stores a single row that is its own main row, with no snapshot and the static-first flag set
     * to 1. Users come from the given list or, when that is empty, from querySopUsers; no users or
     * a null stage stop early. The callback and the recovery sweep see the flag and run a scan for
     * that stage instead of syncing results.
     */
    private void calculateByStaticSop(Long sopId, Long bizId, SopContent sopContent, List<SopUser> sopUsers) {
        log.info("calculateByStaticSop,sopId:{},bizId:{}", sopId, bizId);
        Set<Long> sopUserIds;
        if (CollectionUtils.isEmpty(sopUsers)) {
            sopUserIds = querySopUsers(sopId);
        } else {
            sopUserIds = sopUsers.stream().map(SopUser::getUserId).collect(Collectors.toSet());
        }
        if (CollectionUtils.isEmpty(sopUserIds)) {
            log.info("calculateByStaticSop,sopId:{},SOP执行员工为空", sopId);
            return;
        }
        if (sopContent == null) {
            log.info("calculateByStaticSop,sopId:{},sopContent is null", sopId);
            return;
        }
        String mainReqId = reqCreateCalculateTask(bizId, sopContent.getId(), null);
        if (StringUtils.isBlank(mainReqId)) {
            log.error("calculateByStaticSop,sopId:{},创建主计算任务失败", sopId);
            return;
        }
        SopStageCalculate insertCalculate = buildSopStageCalculate(new Date(), bizId, sopContent.getSopId(),
                sopContent.getId(), mainReqId, null, mainReqId, sopContent.getStageSeq(), 1);
        sopStageCalculateMapper.insertSelective(insertCalculate);
    }

    /**
     * Handles a newly created SOP. For its users, it deletes the WAIT_EXECUTE detail ids and
     * final-customer ids that the mappers return for this SOP id. It then deletes reminders by
     * business and user ids rather than by SOP. sopType 1 then requests the first static
     * calculation with the given users. No users ends at once, and sopContent must be non-null
     * because its business id is read.
     */
    @Override
    public void doBusinessWhenSopCreated(Sop sop,
                                         List<SopUser> sopUsers, SopContent sopContent) {
        Long sopId = sop.getId();
        log.info("doBusinessWhenSopCreated,sopId:{}", sopId);
        if (CollectionUtils.isEmpty(sopUsers)) {
            log.info("doBusinessWhenSopCreated,sopId:{},sop员工为空", sopId);
            return;
        }
        //删除当前sop员工待执行的任务和客户旅程
        Set<Long> userIds = sopUsers.stream().map(SopUser::getUserId).collect(Collectors.toSet());
        Set<Long> taskDetailIds = sopTaskDetailMapper.selectIdsBySopIdAndStatusAndUserIds(TaskRunStatusEnum.WAIT_EXECUTE.getStatus(), sopId, userIds);
        if (CollectionUtils.isNotEmpty(taskDetailIds)) {
            log.info("doBusinessWhenSopCreated,sopId:{},员工存在新创建的SOP中,userIds:{},将待发送的任务删除,taskDetailIds:{}", sopId, userIds, taskDetailIds);
            sopTaskDetailMapper.batchDelByIds(taskDetailIds);
        }
        Set<Long> finalCustomerIds = sopFinalCustomerMapper.selectIdsBySopIdAndUserIds(sopId, userIds);
        if (CollectionUtils.isNotEmpty(finalCustomerIds)) {
            log.info("doBusinessWhenSopCreated,sopId:{},员工存在新创建的SOP中,userIds:{},将旧SOP的sopFinalCustomer删除,finalCustomerIds:{}", sopId, userIds, finalCustomerIds);
            sopFinalCustomerMapper.batchDelByIds(finalCustomerIds);
        }
        try {
            // Reminder deletion failures are logged, and the static calculation still runs.
            remindService.delSopRemindByUserIds(sopContent.getBizId(), userIds);
        } catch (Exception e) {
            log.error("doBusinessWhenSopCreated,sopId:{},delSopRemindByUserIds error", sopId, e);
        }
        if (sop.getSopType() == 1) {
            try {
                calculateByStaticSop(sopId, sop.getBizId(), sopContent, sopUsers);
            } catch (Exception e) {
                log.error("doBusinessWhenSopCreated,sopId:{},calculateByStaticSop error", sopId, e);
            }
        }
    }

    /**
     * SOP模板内容变更后，删除计算中的计算任务和待执行的任务，并对关联的已启用SOP重新执行判断逻辑。
     * @param tmpId 修改的模板id
     */
    @Override
    public void doBusinessWhenSopTemplateEdit(Long tmpId) {
        // sopIdContentMap keeps one stage per SOP, the last one met, so when an SOP uses the
        // template in several stages only that stage is re-scanned. Re-scans run on
        // sopTaskExeService and skip SOPs that are missing or disabled.
        log.info("doBusinessWhenSopTemplateEdit,tmpId:{}", tmpId);
        SopTemplate sopTemplate = sopTemplateMapper.selectByPrimaryKey(tmpId);
        if (sopTemplate == null) {
            log.error("doBusinessWhenSopTemplateEdit,tmpId:{},sop模板不存在", tmpId);
            return;
        }
        SopContent selectContent = new SopContent();
        selectContent.setIsDeleted(0);
        selectContent.setSopTmpId(sopTemplate.getId());
        List<SopContent> sopContents = sopContentMapper.select(selectContent);
        if(CollectionUtils.isEmpty(sopContents)) {
            log.info("doBusinessWhenSopTemplateEdit,tmpId:{},模板未被SOP关联", tmpId);
            return;
        }
        //待更新并判断sop的sopIdContentMap<sopId, sopContentId>
        Map<Long, Long> sopIdContentMap = new HashMap<>();
        Set<Long> sopContentIds = sopContents.stream().map(SopContent::getId).collect(Collectors.toSet());
        for (SopContent sopContent : sopContents) {
            sopContentIds.add(sopContent.getId());
            sopIdContentMap.put(sopContent.getSopId(), sopContent.getId());
        }
        //计算中的计算任务更新为已删除
        List<Long> calculateIds = sopStageCalculateMapper.selectIdBySopContentIdsAndStatus(sopContentIds, CalculateStatusEnum.IN_CAL.getStatus());
        if (CollectionUtils.isNotEmpty(calculateIds)) {
            sopStageCalculateMapper.batchDelByIds(calculateIds);
            log.info("doBusinessWhenSopTemplateEdit,tmpId:{},计算中的计算任务更新为已删除:{}", tmpId, calculateIds);
        }
        if (sopIdContentMap.isEmpty()) {
            return;
        }
        //删除当前SOP模板关联的SOP待执行的任务
        Set<Long> taskDetailIds = sopTaskDetailMapper.selectIdsBySopIdAndStatusAndTmpIdAndContentId(TaskRunStatusEnum.WAIT_EXECUTE.getStatus(), tmpId, sopContentIds);
        if(CollectionUtils.isNotEmpty(taskDetailIds)) {
            sopTaskDetailMapper.batchDelByIds(taskDetailIds);
            log.info("doBusinessWhenSopTemplateEdit,tmpId:{},当前SOP模板关联的SOP待执行的任务:{}", tmpId, taskDetailIds);
        }
        for (Map.Entry<Long, Long> entry : sopIdContentMap.entrySet()) {
            // submit returns at once unless the pool is saturated, in which case the calling
            // thread runs the job itself.
            this.sopTaskExeService.submit(() -> {
                Long sopId = entry.getKey();
                Sop sop = sopMapper.selectByPrimaryKey(sopId);
                if (sop == null || sop.getIsEnable() == 0) {
                    return;
                }
                SopTaskScanLog delLog = new SopTaskScanLog();
                delLog.setSopId(sop.getId());
                // Deleting the SOP's whole scan log lets the re-scan request the edited tasks
                // again, for every stage of that SOP.
                sopTaskScanLogMapper.delete(delLog);
                try {
                    doBusinessBySop(sop, false, entry.getValue(), null);
                } catch (Exception e) {
                    log.error("doBusinessWhenSopTemplateEdit, doBusinessBySop error", e);
                }
            });
        }
    }

    /**
     * Recovery sweep for calculation batches whose callback never completed: it picks main rows
     * still IN_CAL that were created between one hour ago and calculateNormalExpendSeconds ago.
     * Example: a setting of 300 at 12:00 covers rows created from 11:00 to 11:55. Rows older than
     * an hour are no longer retried here. Each batch runs in its own try, so one failure does not
     * stop the rest.
     */
    @Override
    public void continueExecuteWhenOccurError(){
        Date now = new Date();
        DateTime startCreateTime = DateUtil.offsetHour(now, -1);
        DateTime endCreateTime = DateUtil.offsetSecond(now, -calculateNormalExpendSeconds);
        log.info("continueExecuteWhenOccurError,start,now:{},startCreateTime:{},endCreateTime:{}", now, startCreateTime, endCreateTime);
        List<SopStageCalculate> sopStageCalculates = sopStageCalculateMapper.selectMainRecordByStatusAndCreateTime(CalculateStatusEnum.IN_CAL.getStatus(), startCreateTime, endCreateTime);
        if (CollectionUtils.isEmpty(sopStageCalculates)) {
            log.info("continueExecuteWhenOccurError,end,now:{}", now);
            return;
        }
        for (SopStageCalculate mainSopStageCalculate : sopStageCalculates) {
            try {
                handleByMainCalculate(mainSopStageCalculate);
            } catch (Exception e) {
                log.error("continueExecuteWhenOccurError,now:{},handleByMainCalculate error", now, e);
            }
        }
    }

    /**
     * Finishes one stuck batch; a missing or disabled SOP leaves the rows as they are. A static
     * first calculation runs a scan for its stage once the service reports FINISH, and is then
     * marked CAL_USED. Otherwise every request in the batch must report FINISH. Results are then
     * synced for all stages, all rows are marked CAL_USED, and doBusinessBySop runs in callback
     * mode with the main row's snapshot. Because the rows are marked before that run, a failing
     * run is not retried by the sweep.
     */
    @Transactional(rollbackFor = Exception.class)
    void handleByMainCalculate(SopStageCalculate mainSopStageCalculate) {
        log.info("handleByMainCalculate,mainSopStageCalculateId:{}", mainSopStageCalculate.getId());
        Long sopId = mainSopStageCalculate.getSopId();
        Sop sop = sopMapper.selectByPrimaryKey(sopId);
        if (sop == null || sop.getIsEnable() == 0) {
            log.info("handleByMainCalculate,mainSopStageCalculateId:{},sop不存在或已禁用,sopId:{}", mainSopStageCalculate.getId(), sopId);
            return;
        }
        //静态SOP第一次筛选第一个阶段客户的计算，完成后状态改为计算使用
        if (mainSopStageCalculate.getIsStaticSopFirstCalculate() == 1 && sop.getIsEnable() == 1) {
            log.info("handleByMainCalculate,mainSopStageCalculateId:{},当前计算是静态SOP第一次筛选第一个阶段客户的计算", mainSopStageCalculate.getId());
            OperatorResultStatus operatorResultStatus = sopCalTaskService.queryStatus(mainSopStageCalculate.getResultRequestId());
            // Until the service reports FINISH, the row stays IN_CAL and a later sweep within the
            // window tries again.
            if (!OperatorResultStatus.FINISH.equals(operatorResultStatus)) {
                log.info("handleByMainCalculate,mainSopStageCalculateId:{},当前计算是静态SOP第一次筛选第一个阶段客户的计算,但计算结果不是成功operatorResultStatus:{}", mainSopStageCalculate.getId(), operatorResultStatus.getDesc());
                return;
            }
            try {
                doBusinessBySop(sop, false, mainSopStageCalculate.getSopContentId(), null);
                sopStageCalculateMapper.batchUpdateStatusByIds(Collections.singletonList(mainSopStageCalculate.getId()), CalculateStatusEnum.CAL_USED.getStatus());
            } catch (Exception e) {
                log.error("handleByMainCalculate,mainSopStageCalculateId:{},doBusinessBySop error", mainSopStageCalculate.getId(), e);
            }
            return;
        }
        // All rows sharing this main request id, the main row included.
        List<SopStageCalculate> allSopStageCalculate = sopStageCalculateMapper.selectByMainRecord(mainSopStageCalculate.getResultRequestId());
        Map<String, SopStageCalculate> allCalculateMap = new HashMap<>();
        Set<Long> allCalculateIds = new HashSet<>();
        Set<String> allCalculateReqIds = new HashSet<>();
        for (SopStageCalculate sopStageCalculate : allSopStageCalculate) {
            allCalculateMap.put(sopStageCalculate.getResultRequestId(), sopStageCalculate);
            allCalculateIds.add(sopStageCalculate.getId());
            allCalculateReqIds.add(sopStageCalculate.getResultRequestId());
        }
        //校验当前批的计算全部完成
        for (String calculateReqId : allCalculateReqIds) {
            // A single unfinished request postpones the whole batch to a later sweep.
            OperatorResultStatus operatorResultStatus = sopCalTaskService.queryStatus(calculateReqId);
            if (!OperatorResultStatus.FINISH.equals(operatorResultStatus)) {
                log.info("handleByMainCalculate,mainSopStageCalculateId:{},当前批的计算还有未完成的,calculateReqId:{}",
                        mainSopStageCalculate.getId(), calculateReqId);
                return;
            }
        }
        try {
            // A failure returns before any status change, so a later sweep can retry the batch
            // while its main row is still inside the window.
            handleCalculateRes(allCalculateMap, mainSopStageCalculate);
        } catch (Exception e) {
            log.error("handleByMainCalculate,mainSopStageCalculateId:{},handleCalculateRes error", mainSopStageCalculate.getId(), e);
            return;
        }
        //全部计算任务状态更新为已结果使用
        sopStageCalculateMapper.batchUpdateStatusByIds(allCalculateIds, CalculateStatusEnum.CAL_USED.getStatus());
        //处理正常的执行
        try {
            // Rethrown as BusinessException, which the sweep loop logs.
            doBusinessBySop(sop, true, mainSopStageCalculate.getSopContentId(),
                    JSONObject.parseArray(mainSopStageCalculate.getSnapshotContent(), NextExecuteTaskDto.class));
        } catch (Exception e) {
            log.error("handleByMainCalculate,mainSopStageCalculateId:{},doBusinessBySop error", mainSopStageCalculate.getId(), e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "执行SOP判断逻辑异常");
        }
    }

    /**
     * 逐个处理当前批次各reqId的计算结果，并按客户旅程阶段优先级整理客户数据，任一步失败时抛出业务异常。
     */
    private void handleCalculateRes(Map<String, SopStageCalculate> allCalculateMap, SopStageCalculate mainSopStageCalculate) {
        // Each pass checks both lower and higher stages, so for two stages the map's iteration
        // order does not change the outcome. With a customer in both seq 0 and seq 1, either order
        // ends with the customer only in seq 1. The first failure stops the loop, so requests not
        // yet reached stay unsynced.
        log.info("handleCalculateRes,mainSopStageCalculateId:{}", mainSopStageCalculate.getId());
        for (String reqId : allCalculateMap.keySet()) {
            SopStageCalculate sopStageCalculate = allCalculateMap.get(reqId);
            List<SopFinalCustomer> currentSopFinalCustomerList;
            try {
                currentSopFinalCustomerList= handleCalculateByReqId(reqId, sopStageCalculate.getSopId(), sopStageCalculate.getSopContentId());
            } catch (Exception e) {
                log.error("handleCalculateRes,mainSopStageCalculateId:{},handleCalculateByReqId error", mainSopStageCalculate.getId(), e);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "通过reqId查询计算结果异常,reqId:"+reqId);
            }
            try {
                delLowerStageSeqFinalCustomers(sopStageCalculate, currentSopFinalCustomerList);
            } catch (Exception e) {
                log.error("handleCalculateRes,mainSopStageCalculateId:{},delLowerStageSeqFinalCustomers error",
                        mainSopStageCalculate.getId(), e);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "处理客户旅程阶段优先级数据异常,reqId:"+reqId);
            }
            try {
                delCurrentCustomersWhenCustomerInHigherStage(sopStageCalculate, currentSopFinalCustomerList);
            } catch (Exception e) {
                log.error("handleCalculateRes,mainSopStageCalculateId:{},delCurrentCustomersWhenCustomerInHigherStage error",
                        mainSopStageCalculate.getId(), e);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "处理客户旅程阶段优先级数据异常,reqId:"+reqId);
            }
        }
    }

}
