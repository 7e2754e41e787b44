/*
 * Manages SOP templates for the current user's business: paged listing, creation, detail view,
 * editing, enable/disable and name-uniqueness checks. A template owns "times" rows, and each times
 * row owns task rows; the template, its times and their tasks are linked by database ids but
 * exposed to callers only by their generated num values. Every public method reads the user from
 * LoginUtils and scopes its lookups by that user's bizId. Editing compares the request with the
 * stored rows by num and turns the differences into inserts, logical deletes and batch updates,
 * then hands a post-edit hook to a private thread pool. Task times travel as "HH:mm:ss" strings
 * and are stored as Date values.
 */
package com.syrizo.scrm.sop.service.impl;

import com.google.common.base.Functions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.common.utils.MD5Utils;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.dto.StrIdAndNameDto;
import com.syrizo.scrm.common.dto.StrIdDto;
import com.syrizo.scrm.common.enums.SopTemplateTaskTypeEnum;
import com.syrizo.scrm.common.perm.service.UserRoleCommonService;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.NamedThreadFactory;
import com.syrizo.scrm.common.utils.TransactionCallbacks;
import com.syrizo.scrm.dal.marketing.dto.SopTemplateQuery;
import com.syrizo.scrm.dal.marketing.entity.SopTemplate;
import com.syrizo.scrm.dal.marketing.entity.SopTemplateTimes;
import com.syrizo.scrm.dal.marketing.entity.SopTemplateTimesTask;
import com.syrizo.scrm.dal.marketing.mapper.SopTemplateMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopTemplateTimesMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopTemplateTimesTaskMapper;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.weworkTag.WeworkTagDto;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkTagMapper;
import com.syrizo.scrm.sop.dto.req.BatchAddFriendDto;
import com.syrizo.scrm.sop.dto.req.GroupSendDto;
import com.syrizo.scrm.sop.dto.req.ManualCallDto;
import com.syrizo.scrm.sop.dto.req.SmsDto;
import com.syrizo.scrm.sop.dto.req.SopTemplateAddReqDto;
import com.syrizo.scrm.sop.dto.req.SopTemplateEnableOrDisableReqDto;
import com.syrizo.scrm.sop.dto.req.SopTemplateListReqDto;
import com.syrizo.scrm.sop.dto.req.SopTemplateModReqDto;
import com.syrizo.scrm.sop.dto.req.TemplateTimesDto;
import com.syrizo.scrm.sop.dto.req.TemplateTimesTaskDto;
import com.syrizo.scrm.sop.dto.resp.SopTemplateDetailRespDto;
import com.syrizo.scrm.sop.dto.resp.SopTemplateRespDto;
import com.syrizo.scrm.sop.service.SopTaskExecuteService;
import com.syrizo.scrm.sop.service.SopTemplateService;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SopTemplateServiceImpl implements SopTemplateService {

    private static final Logger log = LoggerFactory.getLogger(SopTemplateServiceImpl.class);

    @Resource
    private SopTemplateMapper sopTemplateMapper;
    @Resource
    private UserMapper userMapper;
    @Resource
    private SopTemplateTimesMapper sopTemplateTimesMapper;
    @Resource
    private SopTemplateTimesTaskMapper timesTaskMapper;
    @Resource
    private WeworkTagMapper weworkTagMapper;
    @Resource
    private UserRoleCommonService userRoleCommonService;
    @Resource
    private IdGen idGen;
    @Resource
    private SopTaskExecuteService sopTaskExecuteService;

    /**
     * Processor count, used both as the pool's core size and, doubled, as its maximum size.
     */
    private final int size = Runtime.getRuntime().availableProcessors();

    /**
     * With 4 processors this pool runs 4 core threads, queues up to 10 tasks, then grows to 8
     * threads; extra threads die after 10 idle seconds. A 19th concurrent task is not rejected:
     * CallerRunsPolicy runs it on the submitting thread instead.
     */
    private final ExecutorService marketingSopTemplateService = new ThreadPoolExecutor(
            size, size * 2, 10, TimeUnit.SECONDS,
            new LinkedBlockingDeque<>(10), new NamedThreadFactory("marketingSopTemplateService"),
            new ThreadPoolExecutor.CallerRunsPolicy()
    );

    /**
     * Builds the query from the request, the caller's bizId and the user ids the caller manages.
     * It then maps each template to a response row whose id is the template num, not the primary
     * key.
     */
    @Override
    public List<SopTemplateRespDto> list(SopTemplateListReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("sop template list params:{},operatorId:{}", reqDto, userInfo.getId());
        Set<Long> manageUserIds = userRoleCommonService.getManageUserIds();
        SopTemplateQuery query = reqDto.convert2Query(userInfo.getBizId(), manageUserIds);
        List<SopTemplate> sopTemplates = sopTemplateMapper.selectListByQuery(query);
        if (CollectionUtils.isEmpty(sopTemplates)) {
            log.info("根据查询条件query:{}未查询到模板", query);
            // An empty result returns before the count query, so the page count is not set in this
            // case.
            return Collections.emptyList();
        }
        // 设置总计录条数
        if(Objects.nonNull(reqDto.getPageDto())) {
            // The total count is only queried when the request carries paging; the count is
            // written back into the request's own page object.
            int count = sopTemplateMapper.selectCountByQuery(query);
            reqDto.getPageDto().setCount(count);
        }

        // Distinct updater ids are collected so all names come back in one query instead of one
        // lookup per template.
        Set<Long> updatorIds = sopTemplates.stream().map(SopTemplate::getUpdateBy).collect(Collectors.toSet());
        Map<Long, String> userId2NameMap = userMapper.queryUserNameByIds(updatorIds);
        List<SopTemplateRespDto> respDtos = Lists.newArrayList();
        for (SopTemplate sopTemplate : sopTemplates) {
            SopTemplateRespDto respDto = new SopTemplateRespDto();
            respDtos.add(respDto);
            respDto.setId(sopTemplate.getNum());
            respDto.setTemplateName(sopTemplate.getTemplateName());
            respDto.setIsEnabled(sopTemplate.getIsEnabled());
            respDto.setUpdateTime(sopTemplate.getUpdateTime());
            // When no names were found, updatorName stays unset; an updater missing from a
            // non-empty map gets null.
            if (MapUtils.isNotEmpty(userId2NameMap)) {
                respDto.setUpdatorName(userId2NameMap.get(sopTemplate.getUpdateBy()));
            }
        }

        return respDtos;
    }


    /**
     * Any exception rolls back the template, times and task inserts together. The name is checked
     * before anything is written, and the template is inserted before its children because they
     * need its id.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void add(SopTemplateAddReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("sop template add params:{}, operatorId:{}", reqDto, userInfo.getId());
        reqDto.validateParams();
        StrIdAndNameDto strIdAndNameDto = new StrIdAndNameDto();
        strIdAndNameDto.setName(reqDto.getTemplateName());
        // No id is set on the check DTO, so the mapper is only given the business and the name to
        // look for.
        boolean isTemplateNameIsExist = checkTemplateNameIsExist(strIdAndNameDto);
        if (isTemplateNameIsExist) {
            log.info("sop template name:{} is already exist", reqDto.getTemplateName());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "sop模板名称已存在");
        }
        Date curTime = new Date();
        SopTemplate sopTemplate = buildSopTemplate(reqDto, userInfo.getBizId(), userInfo.getId(), curTime);
        // buildSopTemplate never sets id, so the children below rely on this insert leaving the
        // generated id on the entity.
        sopTemplateMapper.insertSelective(sopTemplate);
        addSaveTemplateTimesAndTask(reqDto.getTemplateTimes(), sopTemplate.getId(), userInfo);
    }


    /**
     * Loads the template by num, then all its times and all its tasks in two queries. Tasks are
     * grouped under their times row, and each task's JSON content is parsed into the DTO that
     * matches its type. A content parse failure is logged and leaves that DTO unset, so the detail
     * still returns.
     */
    @Override
    public SopTemplateDetailRespDto detail(StrIdDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("sop template detail params:{}, operatorId:{}", reqDto, userInfo.getId());
        if (StringUtils.isBlank(reqDto.getId())) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请求参数不能为空");
        }
        SopTemplate sopTemplate = sopTemplateMapper.selectByNum(reqDto.getId());
        // A template that belongs to another business is rejected with the same error as one that
        // does not exist.
        if (Objects.isNull(sopTemplate) || !Objects.equals(sopTemplate.getBizId(), userInfo.getBizId())) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请求参数不合法");
        }
        List<SopTemplateTimes> templateTimes = sopTemplateTimesMapper.selectByTemplateId(userInfo.getBizId(), sopTemplate.getId());
        List<SopTemplateTimesTask> timesTasks = timesTaskMapper.selectByTemplateId(userInfo.getBizId(), sopTemplate.getId());
        Map<Long, List<SopTemplateTimesTask>> timesId2TimesTasksMap = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(timesTasks)) {
            // Grouping by times id means a times row with no tasks has no map entry, and the
            // lookup below returns null for it.
            timesId2TimesTasksMap = timesTasks.stream().collect(Collectors.groupingBy(SopTemplateTimesTask::getTemplateTimesId));
        }
        SopTemplateDetailRespDto respDto = new SopTemplateDetailRespDto();
        respDto.setId(sopTemplate.getNum());
        respDto.setTemplateName(sopTemplate.getTemplateName());
        // With no times rows, the response carries only the template num and name, and
        // templateTimes stays unset.
        if (CollectionUtils.isEmpty(templateTimes)) {
            return respDto;
        }
        // A fresh formatter is created per call because SimpleDateFormat keeps mutable state. Only
        // the time of day is shown: a stored task time of 09:30 comes back as "09:30:00", and the
        // date part is dropped.
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.SIMPLIFIED_CHINESE);
        List<TemplateTimesDto> templateTimesDtoList = Lists.newArrayList();
        respDto.setTemplateTimes(templateTimesDtoList);
        for (SopTemplateTimes sopTemplateTimes : templateTimes) {
            TemplateTimesDto templateTimesDto = new TemplateTimesDto();
            templateTimesDtoList.add(templateTimesDto);
            templateTimesDto.setId(sopTemplateTimes.getNum());
            templateTimesDto.setTimesName(sopTemplateTimes.getName());
            templateTimesDto.setSort(sopTemplateTimes.getSort());
            List<SopTemplateTimesTask> sopTemplateTimesTasks = timesId2TimesTasksMap.get(sopTemplateTimes.getId());
            if (CollectionUtils.isEmpty(sopTemplateTimesTasks)) {
                continue;
            }
            List<TemplateTimesTaskDto> templateTimesTasks = Lists.newArrayList();
            templateTimesDto.setTemplateTimesTasks(templateTimesTasks);
            for (SopTemplateTimesTask timesTask : sopTemplateTimesTasks) {
                TemplateTimesTaskDto timesTaskDto = new TemplateTimesTaskDto();
                templateTimesTasks.add(timesTaskDto);
                timesTaskDto.setId(timesTask.getNum());
                timesTaskDto.setTaskType(timesTask.getTaskType());
                // taskTime is formatted without a null check, while the remind and
                // expected-complete times below are optional.
                timesTaskDto.setTaskTime(dateFormat.format(timesTask.getTaskTime()));
                if (Objects.nonNull(timesTask.getRemindTime())) {
                    timesTaskDto.setRemindTime(dateFormat.format(timesTask.getRemindTime()));
                }
                if (Objects.nonNull(timesTask.getExpectCompleteTime())) {
                    timesTaskDto.setExpectCompleteTime(dateFormat.format(timesTask.getExpectCompleteTime()));
                }
                String jsonContent = timesTask.getContent();
                // Blank content skips parsing, so the task DTO carries only its num, type and
                // times.
                if (StringUtils.isBlank(jsonContent)) {
                    continue;
                }
                // The task type code picks the target DTO class; types other than the four cases
                // below keep no parsed content.
                SopTemplateTaskTypeEnum templateTaskTypeEnum = SopTemplateTaskTypeEnum.get(timesTask.getTaskType());
                switch (templateTaskTypeEnum) {
                    case WEWORK_GROUP_SEND:
                        try {
                            // On IOException the error is only logged, the group-send DTO stays
                            // unset and the loop moves on to the next task.
                            GroupSendDto groupSendDto = JacksonUtil.str2Obj(jsonContent, GroupSendDto.class);
                            timesTaskDto.setGroupSendDto(groupSendDto);
                        } catch (IOException ex) {
                            log.error("解析企微群发内容发生异常:", ex);
                        }
                        break;
                    case MANUAL_CALL:
                        try {
                            ManualCallDto manualCallDto = JacksonUtil.str2Obj(jsonContent, ManualCallDto.class);
                            timesTaskDto.setManualCallDto(manualCallDto);
                        } catch (IOException ex) {
                            log.error("解析人工外呼内容发生异常:", ex);
                        }
                        break;
                    case SMS:
                        try {
                            SmsDto smsDto = JacksonUtil.str2Obj(jsonContent, SmsDto.class);
                            timesTaskDto.setSmsDto(smsDto);
                        } catch (IOException ex) {
                            log.error("解析短信内容发生异常:", ex);
                        }
                        break;
                    case BATCH_ADD_FRIEND:
                        try {
                            BatchAddFriendDto batchAddFriendDto = JacksonUtil.str2Obj(jsonContent, BatchAddFriendDto.class);
                            timesTaskDto.setBatchAddFriendDto(batchAddFriendDto);
                            // Tag names are resolved in one query by the user's corpId and the
                            // stored tag ids. Only tags that query returns appear in tagList, in
                            // the map's iteration order.
                            if (CollectionUtils.isNotEmpty(batchAddFriendDto.getTagIds())) {
                                //根据corpId和标签ids获取标签名称
                                Map<String, String> tagId2NameMap = weworkTagMapper.selectTagIdAndNameByCorpIdAndTagIds(userInfo.getCorpId(), batchAddFriendDto.getTagIds());
                                List<WeworkTagDto> tagList = Lists.newArrayList();
                                for (Map.Entry<String, String> entry : tagId2NameMap.entrySet()) {
                                    WeworkTagDto weworkTagDto = new WeworkTagDto();
                                    tagList.add(weworkTagDto);
                                    weworkTagDto.setId(entry.getKey());
                                    weworkTagDto.setName(entry.getValue());
                                }
                                batchAddFriendDto.setTagList(tagList);
                            }
                        } catch (IOException ex) {
                            log.error("解析批量加好友内容发生异常:", ex);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return respDto;
    }


    /**
     * Runs in one transaction. It validates the request, renames the template if the name changed,
     * then diffs the request's times and tasks against the stored rows by num. New rows are
     * inserted, unlisted rows are logically deleted and changed rows are batch-updated. The
     * post-edit hook is queued last.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void mod(SopTemplateModReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("mod sop template params:{}, operatorId:{}", reqDto, userInfo.getId());
        reqDto.checkParams();
        SopTemplate sopTemplate = sopTemplateMapper.selectByNum(reqDto.getId());
        if (Objects.isNull(sopTemplate) || !Objects.equals(sopTemplate.getBizId(), userInfo.getBizId())) {
            log.info("根据模板num:{}未查询到记录", reqDto.getId());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "模板id不合法");
        }
        Date curTime = new Date();
        // The template row is only rewritten on a rename; changes limited to times or tasks leave
        // its updateBy and updateTime as they were.
        if (!reqDto.getTemplateName().equals(sopTemplate.getTemplateName())) {
            log.info("模板num:{}编辑前的模板名称:{},编辑后的模板名称:{}", reqDto.getId(), sopTemplate.getTemplateName(), reqDto.getTemplateName());
            StrIdAndNameDto strIdAndNameDto = new StrIdAndNameDto();
            // Unlike in add, this template's own num is passed as the id together with the new
            // name.
            strIdAndNameDto.setId(reqDto.getId());
            strIdAndNameDto.setName(reqDto.getTemplateName());
            boolean isTemplateNameExist = checkTemplateNameIsExist(strIdAndNameDto);
            if (isTemplateNameExist) {
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, "模板名称重复");
            }
            sopTemplate.setTemplateName(reqDto.getTemplateName());
            sopTemplate.setUpdateBy(userInfo.getId());
            sopTemplate.setUpdateTime(curTime);
            sopTemplateMapper.updateByPrimaryKey(sopTemplate);
        }

        List<SopTemplateTimes> sopTemplateTimesList = sopTemplateTimesMapper.selectByTemplateId(userInfo.getBizId(), sopTemplate.getId());
        // Stored times are keyed by num; Collectors.toMap throws IllegalStateException if two
        // stored rows share a num.
        Map<String, SopTemplateTimes> templateTimesNum2IdMap = sopTemplateTimesList.stream().collect(Collectors.toMap(SopTemplateTimes::getNum, Functions.identity()));
        List<SopTemplateTimesTask> sopTemplateTimesTasks = timesTaskMapper.selectByTemplateId(userInfo.getBizId(), sopTemplate.getId());
        Map<String, SopTemplateTimesTask> taskNum2TaskMap = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(sopTemplateTimesTasks)) {
            // Stored tasks of the whole template are keyed by num, so a task num is looked up
            // across all times rows, not only the one being processed.
            taskNum2TaskMap = sopTemplateTimesTasks.stream().collect(Collectors.toMap(SopTemplateTimesTask::getNum, Functions.identity()));
        }
        List<TemplateTimesDto> needAddTemplateTimesList = Lists.newArrayList();
        List<SopTemplateTimesTask> needAddTimesTaskList = Lists.newArrayList();
        List<String> needDelTemplateNums = Lists.newArrayList();
        List<String> needDelTemplateTimesTaskNums = Lists.newArrayList();
        List<SopTemplateTimes> needUpdateTimesList = Lists.newArrayList();
        List<SopTemplateTimesTask> needUpdateTimesTaskList = Lists.newArrayList();
        // These two lists record the nums the request keeps; any stored num missing from them is
        // deleted further down.
        List<String> templateTimesNums = Lists.newArrayList();
        List<String> timesTaskNums = Lists.newArrayList();
        // Each requested times row falls into one of three cases. A blank id means a new row,
        // inserted later with all its tasks. An unknown num is logged and ignored. A known num is
        // kept, compared and has its tasks diffed.
        for (TemplateTimesDto templateTimesDto : reqDto.getTemplateTimes()) {
            String templateTimesNum = templateTimesDto.getId();
            if (StringUtils.isBlank(templateTimesNum)) { //新添加的次数对象
                needAddTemplateTimesList.add(templateTimesDto);
                continue;
            }
            SopTemplateTimes beforeModSopTemplateTimes = templateTimesNum2IdMap.get(templateTimesNum);
            if (Objects.isNull(beforeModSopTemplateTimes)) {
                log.warn("模板次数num:{}在系统中不存在", templateTimesNum);
                continue;
            }
            templateTimesNums.add(templateTimesNum);
            checkTemplateTimesPropertyIsChanged(needUpdateTimesList, templateTimesDto, beforeModSopTemplateTimes, userInfo.getId(), curTime);
            List<TemplateTimesTaskDto> timesTaskDtos = templateTimesDto.getTemplateTimesTasks();
            // A kept times row with an empty task list records no task nums, so all its stored
            // tasks end up logically deleted below.
            if (CollectionUtils.isEmpty(timesTaskDtos)) {
                log.warn("模板次数num:{}没有对应的任务", templateTimesNum);
                continue;
            }
            for (TemplateTimesTaskDto templateTimesTaskDto : timesTaskDtos) {
                String timesTaskNum = templateTimesTaskDto.getId();
                if (StringUtils.isBlank(timesTaskNum)) { //新添加的次数任务
                    SopTemplateTimesTask sopTemplateTimesTask =
                            buildSopTemplateTimesTask(templateTimesTaskDto, userInfo.getBizId(), userInfo.getId(), sopTemplate.getId(), beforeModSopTemplateTimes.getId(), curTime);
                    needAddTimesTaskList.add(sopTemplateTimesTask);
                    continue;
                }
                SopTemplateTimesTask sopTemplateTimesTask = taskNum2TaskMap.get(timesTaskNum);
                if (Objects.isNull(sopTemplateTimesTask)) {
                    log.warn("模板任务num:{}在系统中不存在", timesTaskNum);
                    continue;
                }
                timesTaskNums.add(timesTaskNum);
                // The stored task entity itself is changed in place and queued when any field
                // differs.
                checkTimesTaskPropertyIsChanged(needUpdateTimesTaskList, templateTimesTaskDto, sopTemplateTimesTask, userInfo.getId(), curTime);
            }
        }

        // Example: stored times A and B, and a request holding A plus one new row. B is deleted,
        // and because B's tasks were never recorded in timesTaskNums they are deleted too.
        for (String templateTimeNum : templateTimesNum2IdMap.keySet()) {
            if (!templateTimesNums.contains(templateTimeNum)) {
                needDelTemplateNums.add(templateTimeNum);
            }
        }
        for (String taskNum : taskNum2TaskMap.keySet()) {
            if (!timesTaskNums.contains(taskNum)) {
                needDelTemplateTimesTaskNums.add(taskNum);
            }
        }
        //需要新增的次数和任务
        if (CollectionUtils.isNotEmpty(needAddTemplateTimesList)) {
            // New times rows and their tasks go through the same path as add, which gives them
            // fresh nums and ids.
            addSaveTemplateTimesAndTask(needAddTemplateTimesList, sopTemplate.getId(), userInfo);
        }
        if (CollectionUtils.isNotEmpty(needAddTimesTaskList)) {
            // New tasks under existing times rows are inserted in a single batch, without the
            // 50-row chunking used in add.
            timesTaskMapper.batchInsert(needAddTimesTaskList);
        }
        //需要删除的次数和任务
        if (CollectionUtils.isNotEmpty(needDelTemplateNums)) {
            // Deletion is logical and records the operator and time, by num.
            sopTemplateTimesMapper.logicDelByNums(userInfo.getId(), curTime, needDelTemplateNums);
        }
        if (CollectionUtils.isNotEmpty(needDelTemplateTimesTaskNums)) {
            timesTaskMapper.logicDelByNums(userInfo.getId(), curTime, needDelTemplateTimesTaskNums);
        }
        //需要更新的次数和任务
        if (CollectionUtils.isNotEmpty(needUpdateTimesList)) {
            // The update lists hold the stored entities already mutated by the two check methods,
            // so the batch writes their new values.
            sopTemplateTimesMapper.batchUpdate(needUpdateTimesList);
        }
        if (CollectionUtils.isNotEmpty(needUpdateTimesTaskList)) {
            timesTaskMapper.batchUpdate(needUpdateTimesTaskList);
        }

        //执行模板编辑时需要执行的业务
        Runnable editTask = () -> {
            try {
                // Errors are caught and logged here because the Future returned by submit is
                // discarded, so nothing else would report them.
                sopTaskExecuteService.doBusinessWhenSopTemplateEdit(sopTemplate.getId());
            } catch (Exception e) {
                log.error("mod sop template,doBusinessWhenSopTemplateEdit error", e);
            }
        };
        // Submission is wrapped in TransactionCallbacks.afterCommit rather than called inline.
        // When the pool and its queue are full, CallerRunsPolicy runs the hook on the thread that
        // triggers the callback.
        TransactionCallbacks.afterCommit(() -> marketingSopTemplateService.submit(editTask));
    }


    /**
     * Not transactional: one read and at most one update. Requesting the state the template
     * already has returns early without touching updateBy or updateTime.
     */
    @Override
    public void enableOrDisable(SopTemplateEnableOrDisableReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("sop template enableOrDisable params:{},operatorId:{}", reqDto, userInfo.getId());
        reqDto.validateParams();
        SopTemplate sopTemplate = sopTemplateMapper.selectByNum(reqDto.getId());
        if (sopTemplate == null || !Objects.equals(sopTemplate.getBizId(), userInfo.getBizId())) {
            log.info("根据num:{}未查询到sop模板", reqDto.getId());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请求参数不合法");
        }
        // The stored flag is compared with equals, so a request value of 1 against a stored 1
        // counts as no change.
        if (sopTemplate.getIsEnabled().equals(reqDto.getIsEnabled())) {
            log.info("sop模板num:{}的启用禁用状态已为:{}", reqDto.getId(), reqDto.getIsEnabled());
            return;
        }
        sopTemplate.setIsEnabled(reqDto.getIsEnabled());
        sopTemplate.setUpdateBy(userInfo.getId());
        sopTemplate.setUpdateTime(new Date());
        sopTemplateMapper.updateByPrimaryKey(sopTemplate);
    }

    /**
     * Rejects a blank name, then passes the caller's bizId, the optional id and the name to the
     * mapper; in add the id is null and in mod it is the template num.
     */
    @Override
    public boolean checkTemplateNameIsExist(StrIdAndNameDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        if (StringUtils.isBlank(reqDto.getName())) {
            log.info("checkTemplateNameIsExist 模板名称为空");
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "模板名称为空");
        }
        return sopTemplateMapper.checkTemplateNameIsExist(userInfo.getBizId(), reqDto.getId(), reqDto.getName());
    }

    /**
     * A new template starts enabled (1) and not deleted (0). It gets a generated num, and the
     * creator and updater are the same user at the same time. Its id is left for the insert to
     * fill.
     */
    private SopTemplate buildSopTemplate(SopTemplateAddReqDto reqDto, Long bizId, Long userId, Date curTime) {
        SopTemplate sopTemplate = new SopTemplate();
        sopTemplate.setNum(idGen.getNum());
        sopTemplate.setBizId(bizId);
        sopTemplate.setTemplateName(reqDto.getTemplateName());
        sopTemplate.setIsEnabled(NumberUtils.INTEGER_ONE);
        sopTemplate.setCreateBy(userId);
        sopTemplate.setCreateTime(curTime);
        sopTemplate.setUpdateBy(userId);
        sopTemplate.setUpdateTime(curTime);
        sopTemplate.setIsDeleted(NumberUtils.INTEGER_ZERO);
        return sopTemplate;
    }

    /**
     * The name and sort come straight from the request; the parent link is the stored template id,
     * not its num.
     */
    private SopTemplateTimes buildSopTemplateTimes(TemplateTimesDto templateTimesDto, Long bizId, Long userId, Long sopTemplateId, Date curTime) {
        SopTemplateTimes sopTemplateTimes = new SopTemplateTimes();
        sopTemplateTimes.setNum(idGen.getNum());
        sopTemplateTimes.setBizId(bizId);
        sopTemplateTimes.setTemplateId(sopTemplateId);
        sopTemplateTimes.setName(templateTimesDto.getTimesName());
        sopTemplateTimes.setSort(templateTimesDto.getSort());
        sopTemplateTimes.setCreateBy(userId);
        sopTemplateTimes.setCreateTime(curTime);
        sopTemplateTimes.setUpdateBy(userId);
        sopTemplateTimes.setUpdateTime(curTime);
        sopTemplateTimes.setIsDeleted(NumberUtils.INTEGER_ZERO);
        return sopTemplateTimes;
    }


    /**
     * Stores the raw JSON content as given and parses the time strings with "HH:mm:ss". Remind and
     * expected-complete times are set only when non-blank and otherwise stay null, which detail
     * and the change check both treat as absent.
     */
    private SopTemplateTimesTask buildSopTemplateTimesTask(TemplateTimesTaskDto templateTimesTaskDto, Long bizId, Long userId,
                                                           Long sopTemplateId, Long sopTemplateTimesId, Date curTime) {
        SopTemplateTimesTask sopTemplateTimesTask = new SopTemplateTimesTask();
        sopTemplateTimesTask.setNum(idGen.getNum());
        sopTemplateTimesTask.setBizId(bizId);
        sopTemplateTimesTask.setTemplateId(sopTemplateId);
        sopTemplateTimesTask.setTemplateTimesId(sopTemplateTimesId);
        sopTemplateTimesTask.setTaskType(templateTimesTaskDto.getTaskType());
        sopTemplateTimesTask.setContent(templateTimesTaskDto.getJsonContent());
        sopTemplateTimesTask.setTaskTime(DateUtil.getDate(templateTimesTaskDto.getTaskTime(), "HH:mm:ss"));
        if (StringUtils.isNotBlank(templateTimesTaskDto.getRemindTime())) {
            sopTemplateTimesTask.setRemindTime(DateUtil.getDate(templateTimesTaskDto.getRemindTime(), "HH:mm:ss"));
        }
        if (StringUtils.isNotBlank(templateTimesTaskDto.getExpectCompleteTime())) {
            sopTemplateTimesTask.setExpectCompleteTime(DateUtil.getDate(templateTimesTaskDto.getExpectCompleteTime(), "HH:mm:ss"));
        }
        sopTemplateTimesTask.setCreateBy(userId);
        sopTemplateTimesTask.setCreateTime(curTime);
        sopTemplateTimesTask.setUpdateBy(userId);
        sopTemplateTimesTask.setUpdateTime(curTime);
        sopTemplateTimesTask.setIsDeleted(NumberUtils.INTEGER_ZERO);
        return sopTemplateTimesTask;
    }


    /**
     * Times rows are inserted one at a time because each task needs its parent's generated id.
     * Tasks are collected and inserted in chunks of 50: 120 tasks go in as 50, 50 and 20. This
     * method takes its own timestamp rather than the caller's.
     */
    private void addSaveTemplateTimesAndTask(List<TemplateTimesDto> templateTimesDtos, Long templateId, CurrentUserInfo userInfo) {
        Date curTime = new Date();
        List<SopTemplateTimesTask> sopTemplateTimesTasks = Lists.newArrayList();
        for (TemplateTimesDto templateTimesDto : templateTimesDtos) {
            SopTemplateTimes sopTemplateTimes = buildSopTemplateTimes(templateTimesDto, userInfo.getBizId(), userInfo.getId(), templateId, curTime);
            sopTemplateTimesMapper.insertSelective(sopTemplateTimes);
            List<TemplateTimesTaskDto> templateTimesTaskDtos = templateTimesDto.getTemplateTimesTasks();
            // A times row without tasks is still inserted; only the task step is skipped.
            if (CollectionUtils.isEmpty(templateTimesTaskDtos)) {
                continue;
            }
            for (TemplateTimesTaskDto templateTimesTaskDto : templateTimesDto.getTemplateTimesTasks()) {
                SopTemplateTimesTask sopTemplateTimesTask =
                        buildSopTemplateTimesTask(templateTimesTaskDto, userInfo.getBizId(), userInfo.getId(), templateId, sopTemplateTimes.getId(), curTime);
                sopTemplateTimesTasks.add(sopTemplateTimesTask);
            }
        }
        if (CollectionUtils.isNotEmpty(sopTemplateTimesTasks)) {
            Lists.partition(sopTemplateTimesTasks, 50).forEach(partitionTimesTasks -> {
                timesTaskMapper.batchInsert(partitionTimesTasks);
            });
        }
    }

    /**
     * Compares name and sort; if either differs, both are copied onto the stored entity, which is
     * stamped and queued for the batch update. A null argument is logged and ignored.
     */
    private void checkTemplateTimesPropertyIsChanged(List<SopTemplateTimes> needUpdateTimesList,
                                                     TemplateTimesDto templateTimesDto, SopTemplateTimes beforeModSopTemplateTimes,
                                                     Long userId, Date curTime) {
        if (Objects.isNull(templateTimesDto) || Objects.isNull(beforeModSopTemplateTimes)) {
            log.warn("templateTimesDto,beforeModSopTemplateTimes对象都不能为空");
            return;
        }
        // The comparison calls equals on the request values, so it needs a timesName and a sort in
        // every kept times row.
        if (!templateTimesDto.getTimesName().equals(beforeModSopTemplateTimes.getName()) ||
                !templateTimesDto.getSort().equals(beforeModSopTemplateTimes.getSort())) {
            beforeModSopTemplateTimes.setName(templateTimesDto.getTimesName());
            beforeModSopTemplateTimes.setSort(templateTimesDto.getSort());
            beforeModSopTemplateTimes.setUpdateBy(userId);
            beforeModSopTemplateTimes.setUpdateTime(curTime);
            needUpdateTimesList.add(beforeModSopTemplateTimes);
        }
    }


    /**
     * Compares type, content and the three times, copies each differing value onto the stored
     * entity, and queues it once if anything changed. Times are compared as "HH:mm:ss" text, so a
     * request "9:30:00" against a stored 09:30 counts as a change.
     */
    private void checkTimesTaskPropertyIsChanged(List<SopTemplateTimesTask> needUpdateTimesTaskList,
                                                 TemplateTimesTaskDto templateTimesTaskDto, SopTemplateTimesTask sopTemplateTimesTask,
                                                 Long userId, Date curTime) {
        if (Objects.isNull(templateTimesTaskDto) || Objects.isNull(sopTemplateTimesTask)) {
            log.warn("templateTimesTaskDto,sopTemplateTimesTask对象都不能为空");
            return;
        }
        boolean isNeedUpdate = false;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.SIMPLIFIED_CHINESE);
        if (!templateTimesTaskDto.getTaskType().equals(sopTemplateTimesTask.getTaskType())) {
            isNeedUpdate = true;
            sopTemplateTimesTask.setTaskType(templateTimesTaskDto.getTaskType());
        }
        // Content is compared by the MD5 digests of the requested and stored JSON strings instead
        // of by the strings themselves.
        String newJsonContent = MD5Utils.MD5(templateTimesTaskDto.getJsonContent());
        String oldJsonContent = MD5Utils.MD5(sopTemplateTimesTask.getContent());
        if (!newJsonContent.equals(oldJsonContent)) {
            isNeedUpdate = true;
            sopTemplateTimesTask.setContent(templateTimesTaskDto.getJsonContent());
        }
        String newTaskTime = templateTimesTaskDto.getTaskTime();
        String oldTaskTime = simpleDateFormat.format(sopTemplateTimesTask.getTaskTime());
        if (!newTaskTime.equals(oldTaskTime)) {
            isNeedUpdate = true;
            sopTemplateTimesTask.setTaskTime(DateUtil.getDate(templateTimesTaskDto.getTaskTime(), "HH:mm:ss"));
        }
        String newRemindTime = templateTimesTaskDto.getRemindTime();
        // A missing stored remind time compares as an empty string: a request "" then means no
        // change, while a request "10:00:00" does.
        String oldRemindTime = "";
        if (Objects.nonNull(sopTemplateTimesTask.getRemindTime())) {
            oldRemindTime = simpleDateFormat.format(sopTemplateTimesTask.getRemindTime());
        }
        if (!oldRemindTime.equals(newRemindTime)) {
            isNeedUpdate = true;
            sopTemplateTimesTask.setRemindTime(DateUtil.getDate(templateTimesTaskDto.getRemindTime(), "HH:mm:ss"));
        }
        String newExpectCompleteTime = templateTimesTaskDto.getExpectCompleteTime();
        // The same empty-string rule applies to the expected-complete time.
        String oldExpectCompleteTime = "";
        if (Objects.nonNull(sopTemplateTimesTask.getExpectCompleteTime())) {
            oldExpectCompleteTime = simpleDateFormat.format(sopTemplateTimesTask.getExpectCompleteTime());
        }
        if (!oldExpectCompleteTime.equals(newExpectCompleteTime)) {
            isNeedUpdate = true;
            sopTemplateTimesTask.setExpectCompleteTime(DateUtil.getDate(templateTimesTaskDto.getExpectCompleteTime(), "HH:mm:ss"));
        }
        // Only a task with at least one change is stamped with the operator and time and added to
        // the update batch.
        if (isNeedUpdate) {
            sopTemplateTimesTask.setUpdateTime(curTime);
            sopTemplateTimesTask.setUpdateBy(userId);
            needUpdateTimesTaskList.add(sopTemplateTimesTask);
        }
    }
}
