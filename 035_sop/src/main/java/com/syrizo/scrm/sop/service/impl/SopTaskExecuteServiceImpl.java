package com.syrizo.scrm.sop.service.impl;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUnit;
import cn.hutool.core.date.DateUtil;
import cn.mirevo.link.service.OperateService;
import cn.mirevo.scrm.vip.service.VipFriendService;
import com.syrizo.scrm.call.service.CallTaskService;
import com.syrizo.scrm.common.component.DistributedLock;
import com.syrizo.scrm.common.enums.BizStatus;
import com.syrizo.scrm.common.service.SettingService;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.NamedThreadFactory;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpCustomizedTokenMapper;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.marketing.entity.Sop;
import com.syrizo.scrm.dal.marketing.entity.SopContent;
import com.syrizo.scrm.dal.marketing.entity.SopStageCalculate;
import com.syrizo.scrm.dal.marketing.entity.SopTaskScanLog;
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
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.groupsend.service.GroupSendWrapService;
import com.syrizo.scrm.remind.service.RemindService;
import com.syrizo.scrm.sms.service.SmsTaskService;
import com.syrizo.scrm.sop.dto.NextExecuteTaskDto;
import com.syrizo.scrm.sop.enums.CalculateStatusEnum;
import com.syrizo.scrm.sop.operators.convert.ConvertServiceImpl;
import com.syrizo.scrm.sop.service.OperatorResultService;
import com.syrizo.scrm.sop.service.SopCalTaskService;
import com.syrizo.scrm.sop.service.SopTaskExecuteService;
import com.syrizo.scrm.teladdfriend.service.TelAddFriendService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class SopTaskExecuteServiceImpl implements SopTaskExecuteService {

    private static final Logger log = LoggerFactory.getLogger(SopTaskExecuteServiceImpl.class);

    // 提前生成任务的间隔时间(单位:秒)
    @Value("${marketing.sop.advanceJob.gapSeconds}")
    private Integer advanceJobGapSeconds;

    // 查找接下来多少秒内要执行的任务(单位:秒)
    @Value("${marketing.sop.advanceJob.includeFeatureTaskSeconds}")
    private Integer includeFeatureTaskSeconds;

    @Value("${marketing.sop.advanceJob.taskDetailFeatureSeconds}")
    private Integer taskDetailFeatureSeconds;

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

    @Resource
    private SopCalTaskService sopCalTaskService;

    @Resource
    private OperatorResultService operatorResultService;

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

    @Autowired
    private DistributedLock lock;

    @Resource
    private SettingService settingService;

    @Resource
    private CorpCustomizedTokenMapper corpCustomizedTokenMapper;

    private final int size = Runtime.getRuntime().availableProcessors();

    /**
     * The pool is bounded with a queue of 10. CallerRunsPolicy makes the submitting thread run the
     * work itself when the pool is saturated, which slows submission instead of rejecting tasks.
     */
    private final ExecutorService sopTaskExeService = new ThreadPoolExecutor(size, size * 2,
            10L, TimeUnit.SECONDS,
            new LinkedBlockingDeque<>(10),
            new NamedThreadFactory("sopTaskExeService"), new ThreadPoolExecutor.CallerRunsPolicy());

    @Override
    public void generateTasksInAdvance(Long sopId) {
        Date taskExecTime = new Date();
        log.info("generateTasksInAdvance taskExecTime:{}", taskExecTime);
        Sop selectSop = new Sop();
        // Only enabled SOPs are scanned. A null sopId scans every enabled SOP, and a non-null one
        // limits the scan to that single SOP.
        selectSop.setIsEnable(1);
        if (sopId != null) {
            selectSop.setId(sopId);
        }
        List<Sop> sopList = sopMapper.select(selectSop);
        if (CollectionUtils.isEmpty(sopList)) {
            log.info("generateTasksInAdvance end, enable sopList is empty");
            return;
        }

        Set<Long> bizIds = sopList.stream().map(Sop::getBizId).collect(Collectors.toSet());
        List<BusinessCustomer> businessCustomers = businessCustomerMapper.selectByIds(bizIds);
        if (CollectionUtils.isEmpty(businessCustomers)) {
            log.info("generateTasksInAdvance end, businessCustomers is empty");
            return;
        }
        // 正常状态
        Set<Long> normalBizIds = businessCustomers.stream().filter(x -> BizStatus.NORMAL.getValue() == x.getStatus()).map(BusinessCustomer::getId).collect(Collectors.toSet());

        // 授权状态
        Map<Long, Integer> bizIsAuthMap = corpCustomizedTokenMapper.selectIsAuthByBizIds(bizIds);
        // No auth rows means no business can pass the filter, so the run stops early.
        if (bizIsAuthMap.isEmpty()) {
            log.info("generateTasksInAdvance end, bizIsAuthMap is empty");
            return;
        }
        Set<Long> corpIsAuthBizIds = new HashSet<>();
        for (Map.Entry<Long, Integer> entry: bizIsAuthMap.entrySet()) {
            Long bizId = entry.getKey();
            Integer isAuth = entry.getValue();
            if (NumberUtils.INTEGER_ONE.equals(isAuth)) {
                corpIsAuthBizIds.add(bizId);
            }
        }
        normalBizIds.retainAll(corpIsAuthBizIds);
        log.info("generateTasksInAdvance,valid biz:{}", normalBizIds);

        // Each SOP is isolated. A failure is logged and the loop carries on with the next SOP, so
        // one bad SOP does not stop the rest.
        for (Sop sop: sopList) {
            if (!normalBizIds.contains(sop.getBizId())) {
                log.info("generateTasksInAdvance,biz status is not normal,bizId:{}", sop.getBizId());
                continue;
            }
            try {
                doBusinessBySop(sop, false, null, null);
            } catch (Exception e) {
                log.error("generateTasksInAdvance, doBusinessBySop error", e);
            }
        }
    }

    /**
     * allStageCustomerCalculateDone is false for the scheduled advance pass. It is true when
     * called with a finished calculation's task list, which then skips the date and duplicate
     * checks. sopContentId, if set, limits the run to one stage.
     */
    private void doBusinessBySop(Sop sop, boolean allStageCustomerCalculateDone, Long sopContentId, List<NextExecuteTaskDto> nextExecuteTaskDtos) {
        log.info("doBusinessBySop,sopId:{},allStageCustomerCalculateDone:{},sopContentId:{}", sop.getId(), allStageCustomerCalculateDone, sopContentId);
        Date now = new Date();
        Date updateTime = sop.getUpdateTime();
        String updateDay = DateUtil.format(updateTime, "yyyy-MM-dd");
        String nowDay = DateUtil.format(now, "yyyy-MM-dd");
        String executeDay = nowDay;
        // An SOP edited today is not processed for today. It is only processed when the scan that
        // follows, advanceJobGapSeconds from now, would fall on tomorrow. In that case the work is
        // generated ahead for tomorrow, with executeDay set to the next day. This keeps a fresh
        // edit from being handled twice on the day it is saved.
        if (updateDay.equals(nowDay)) {
            DateTime nextTaskExecTime = DateUtil.offsetSecond(now, advanceJobGapSeconds);
            DateTime nextDayDateTime = DateUtil.offsetDay(now, 1);
            String nextDay = DateUtil.format(nextDayDateTime, "yyyy-MM-dd");
            String nextTaskExecDay = DateUtil.format(nextTaskExecTime, "yyyy-MM-dd");
            if (!nextDay.equals(nextTaskExecDay)) {
                log.info("doBusinessBySop,sopId:{},sop更新时间是当天,本次不执行,updateDay:{},nextTaskExecDay:{}", sop.getId(), updateDay, nextTaskExecDay);
                return;
            }
            executeDay = nextDay;
        }
        SopContent select = new SopContent();
        select.setSopId(sop.getId());
        select.setIsDeleted(0);
        // A non-null sopContentId restricts the select to that one stage. Otherwise every stage
        // that is not deleted is processed.
        if (sopContentId != null) {
            select.setId(sopContentId);
        }
        List<SopContent> sopContents = sopContentMapper.select(select);
        if (CollectionUtils.isEmpty(sopContents)) {
            log.info("doBusinessBySop,sopId:{},旅程阶段为空", sop.getId());
            return;
        }
        // Stages are processed independently, and an exception in one stage does not stop the
        // others.
        for (SopContent sopContent: sopContents) {
            try {
                doBusinessBySopContent(sop, sopContent, sopContents, allStageCustomerCalculateDone, executeDay, nextExecuteTaskDtos);
            } catch (Exception e) {
                log.error("doBusinessBySop,sopId:{},doBusinessBySopContent error", sop.getId(), e);
            }
        }
    }

    private void doBusinessBySopContent(Sop sop, SopContent sopContent, List<SopContent> sopContents, boolean allStageCustomerCalculateDone, String executeDay, List<NextExecuteTaskDto> nextExecuteTaskDtos) {
        log.info("doBusinessBySopContent,sopId:{},sopContentId:{},allStageCustomerCalculateDone:{},executeDay:{}", sop.getId(), sopContent.getId(), allStageCustomerCalculateDone, executeDay);
        if (!allStageCustomerCalculateDone) {
            Date endDate = sopContent.getEndDate();
            if (endDate != null) {
                String endDateFormatDay = DateUtil.format(endDate, "yyyy-MM-dd");
                // The end date is stretched to 23:59:59 of that day, so a stage stays live through
                // the whole of its last day rather than ending at midnight.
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
            long sopGapDay = DateUtil.between(updateDayTime, executeDayTime, DateUnit.DAY);
            // Runs only when the customer-calculation snapshot is not done. The stage fires on
            // every remindGap-th day counted from the SOP's update day. Both ends are cut to
            // midnight first, so the time of day of the update does not shift the count. For
            // example, updated on day 1 with remindGap 3, it fires on days 1, 4 and 7, since
            // sopGapDay is 0, 3 and 6. A remindGap of 0 makes the modulo throw
            // ArithmeticException, and the caller's catch logs it.
            if (sopGapDay % remindGapDay != 0) {
                log.info("doBusinessBySopContent,sopId:{},sopContentId:{},当前天不是每X天,remindGapDay:{},sopUpdateTime:{},sopGapDay:{}", sop.getId(), sopContent.getId(), remindGapDay, sop.getUpdateTime(), sopGapDay);
                return;
            }
        }
        // Stages without executing users are skipped before any task or remind is created.
        Set<Long> sopUserIds = querySopUsers(sop.getId());
        if (CollectionUtils.isEmpty(sopUserIds)) {
            log.info("doBusinessBySopContent,sopId:{},sopContentId:{},SOP执行员工为空", sop.getId(), sopContent.getId());
            return;
        }

        // A stage with a non-zero template id issues the template's tasks. A stage with a null or
        // 0 template id only sends a daily remind to the executing users.
        if (sopContent.getSopTmpId() != null && !sopContent.getSopTmpId().equals(0L)) {
            // 阶段配置了模板
            if (!allStageCustomerCalculateDone) {
                try {
                    // In the scheduled pass, the tasks due within the look-ahead window are found
                    // here. Any error leaves nextExecuteTaskDtos as it was passed in, null from
                    // the scheduled path, so the stage is skipped.
                    nextExecuteTaskDtos = judgeHaveExecuteTask(sop, sopContent, executeDay);
                } catch (Exception e) {
                    log.error("doBusinessBySopContent,sopId:{},sopContentId:{},judgeHaveExecuteTask error", sop.getId(), sopContent.getId(), e);
                }
            }

            if (CollectionUtils.isEmpty(nextExecuteTaskDtos)) {
                log.info("doBusinessBySopContent,sopId:{},sopContentId:{},接下来{}秒没有要执行的任务", sop.getId(), sopContent.getId(), includeFeatureTaskSeconds);
                return;
            }

            // When called from a finished snapshot, the task list comes from the caller. Tasks
            // whose execute time has already passed are dropped, so only tasks still in the future
            // are issued.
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
            // The scheduled pass can run many times a day. Tasks already recorded by an earlier
            // run are filtered out so they are not issued twice. The snapshot path skips this
            // check.
            if (!allStageCustomerCalculateDone) {
                // 检测当前要执行的任务是否被之前的定时任务处理过
                nextExecuteTaskDtos = judgeNextExecuteTaskAlreadyHandled(nextExecuteTaskDtos, sop.getId(), sopContent.getId());
                if (CollectionUtils.isEmpty(nextExecuteTaskDtos)) {
                    log.info("doBusinessBySopContent,sopId:{},sopContentId:{},当前要执行的任务被之前的定时任务处理过", sop.getId(), sopContent.getId());
                    return;
                }
            }
            try {
                executeTaskInAdvance(sop, sopContent, nextExecuteTaskDtos, allStageCustomerCalculateDone, sopContents, sopUserIds);
            } catch (Exception e) {
                log.info("doBusinessBySopContent,sopId:{},sopContentId:{},executeTaskInAdvance error", sop.getId(), sopContent.getId(), e);
            }
        } else {
            // The already-handled check applies only to the scheduled pass. A snapshot-driven call
            // always goes on to remind.
            if (!allStageCustomerCalculateDone) {
                boolean alreadyHandled = judgeRemindAlreadyHandled(executeDay, sopContent);
                if (alreadyHandled) {
                    log.info("doBusinessBySopContent,sopId:{},sopContentId:{},当前要执行的提醒处理过", sop.getId(), sopContent.getId());
                    return;
                }
            }
            // 阶段未配置模板
            log.info("doBusinessBySopContent,sopId:{},sopContentId:{},SOP没有配置模板", sop.getId(), sopContent.getId());
            try {
                remindUserByNoTemplate(sop, allStageCustomerCalculateDone, sopContent, sopUserIds, executeDay, sopContents);
            } catch (Exception e) {
                log.error("doBusinessBySopContent,sopId:{},sopContentId:{},remindUserByNoTemplate error", sop.getId(), sopContent.getId(), e);
            }
        }
    }

    private boolean judgeRemindAlreadyHandled(String executeDay, SopContent sopContent) {
        String remindTimeHMSString = sopContent.getRemindTime();
        // remindTime is expected as HH:mm:ss. It is joined to executeDay to give the exact moment
        // the remind is due, and that moment is the key looked up in the scan log.
        DateTime remindTime = DateUtil.parse(executeDay + " " + remindTimeHMSString, "yyyy-MM-dd HH:mm:ss");
        SopTaskScanLog select = new SopTaskScanLog();
        select.setBizId(sopContent.getBizId());
        select.setSopId(sopContent.getSopId());
        select.setSopContentId(sopContent.getId());
        // Reminds for stages without a template are logged with -1 for all three template ids. The
        // remind time doubles as the template update time. Together these mark one remind per
        // stage per day, so a second scan on the same day finds the row and skips.
        select.setSopTaskTemplateId(-1L);
        select.setSopTaskTemplateTimesId(-1L);
        select.setSopTaskTemplateTimesTaskId(-1L);
        select.setSopTaskTemplateTimesUpdateTime(remindTime);
        select.setRunTime(remindTime);
        int count = sopTaskScanLogMapper.selectCount(select);
        return count != 0;
    }

    private void remindUserByNoTemplate(Sop sop, boolean allStageCustomerCalculateDone, SopContent sopContent, Set<Long> sopUserIds, String executeDay, List<SopContent> sopContents) {
        log.info("remindUserByNoTemplate,sopId:{},allStageCustomerCalculateDone:{},sopContentId:{},sopUserIds:{},executeDay:{}", sop.getId(), allStageCustomerCalculateDone, sopContent.getId(), sopUserIds, executeDay);
        Integer sopType = sop.getSopType();
        // sopType 0 is dynamic customer selection and 1 is static, as the inline notes say. Any
        // other value does nothing. A null sopType throws on unboxing.
        if (sopType == 0) {
            // 动态圈客
            if (allStageCustomerCalculateDone) {
                // 已进行过全量圈客, 只创建提醒即可
                insertRemindByNoTemplate(sopContent, sopUserIds, executeDay);
            } else {
                // 没进行过全量圈客, 增量圈客, 创建圈客计算任务
                Map<Long, SopContent> sopContentIdMap = sopContents.stream().collect(Collectors.toMap(SopContent::getId, Function.identity()));
                try {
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
                if (staticSopFirstCalculate != null) {
                    log.info("remindUserByNoTemplate,sopId:{},allStageCustomerCalculateDone:{},sopContentId:{},静态圈客调用算子计算,staticSopFirstCalculate:{}", sop.getId(), allStageCustomerCalculateDone, sopContent.getId(), staticSopFirstCalculate.getId());
                    Map<Long, SopContent> sopContentIdMap = sopContents.stream().collect(Collectors.toMap(SopContent::getId, Function.identity()));
                    try {
                        createCalculateTask(sop.getBizId(), sopContentIdMap, staticSopFirstCalculate.getId(), null, sopContent.getId(), executeDay);
                    } catch (Exception e) {
                        log.error("remindUserByNoTemplate,sopId:{},allStageCustomerCalculateDone:{},sopContentId:{},sopUserIds:{},executeDay:{}, 创建圈客计算任务异常", sop.getId(), false, sopContent.getId(), sopUserIds, executeDay, e);
                    }
                }
            }
        }
    }

}
