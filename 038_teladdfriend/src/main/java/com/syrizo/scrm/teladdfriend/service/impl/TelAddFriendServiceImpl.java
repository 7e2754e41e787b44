/*
 * Manages phone-number friend-adding tasks. A task header holds shared settings: name, tags,
 * channels, remark, welcome message and deadline. Each imported phone number becomes a detail row
 * assigned to one member. add stores the header and its details in one transaction, then reminds
 * each assigned member on a background thread. Details are created as TOBE_APPLY, apply sets one
 * to APPLY_ING, and the sweep methods addFriendSuccessTask and addFriendFailTask later set details
 * to SUCCESS or EXPIRE. The list, detail and statistic methods read these rows for the logged-in
 * user's corp and add tag, channel, member and group-chat names through the injected mappers.
 */
package com.syrizo.scrm.teladdfriend.service.impl;

import cn.mirevo.wework.sdk.entity.msg.Article;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.common.utils.lang.BeanUtil;
import com.syrizo.scrm.common.dto.ChannelDto;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.dto.addfriend.TelAddFriendWelcomeDto;
import com.syrizo.scrm.common.dto.addfriend.TelAndRemarkDto;
import com.syrizo.scrm.common.enums.TelAddFriendStatus;
import com.syrizo.scrm.common.enums.addfriend.AddFriendsTaskType;
import com.syrizo.scrm.common.enums.addfriend.TelAddType;
import com.syrizo.scrm.common.enums.sop.SopTaskType;
import com.syrizo.scrm.common.enums.sop.TaskRunStatusEnum;
import com.syrizo.scrm.common.perm.service.UserRoleCommonService;
import com.syrizo.scrm.common.service.ScrmContactService;
import com.syrizo.scrm.common.service.SopTaskStatusService;
import com.syrizo.scrm.common.service.dto.req.ModMobileSyncReq;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.channel.mapper.ChannelMapper;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.telAddFriend.dto.ApplyDetailDto;
import com.syrizo.scrm.dal.telAddFriend.dto.DetailListReqDto;
import com.syrizo.scrm.dal.telAddFriend.dto.ListReqDto;
import com.syrizo.scrm.dal.telAddFriend.dto.TaskMobileDto;
import com.syrizo.scrm.dal.telAddFriend.dto.TelAddFriendDetailDto;
import com.syrizo.scrm.dal.telAddFriend.dto.TelAddFriendId2StatusCount;
import com.syrizo.scrm.dal.telAddFriend.dto.WeworkUserNameDto;
import com.syrizo.scrm.dal.telAddFriend.dto.WeworkUserStatusDto;
import com.syrizo.scrm.dal.telAddFriend.entity.TelAddFriendTask;
import com.syrizo.scrm.dal.telAddFriend.entity.TelAddFriendTaskDetail;
import com.syrizo.scrm.dal.telAddFriend.mapper.TelAddFriendTaskDetailMapper;
import com.syrizo.scrm.dal.telAddFriend.mapper.TelAddFriendTaskMapper;
import com.syrizo.scrm.dal.telAddFriend.mapper.TelTaskDetailRoomMapper;
import com.syrizo.scrm.dal.wework.dto.TelContactRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.dal.weworkTag.WeworkTagDto;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkTagMapper;
import com.syrizo.scrm.remind.service.RemindService;
import com.syrizo.scrm.teladdfriend.dto.MobileDto;
import com.syrizo.scrm.teladdfriend.dto.RemindToAddFriendReqDto;
import com.syrizo.scrm.teladdfriend.dto.TaskBaseDto;
import com.syrizo.scrm.teladdfriend.dto.TaskDetailDto;
import com.syrizo.scrm.teladdfriend.dto.TaskMobileReqDto;
import com.syrizo.scrm.teladdfriend.dto.TaskMobileRespDto;
import com.syrizo.scrm.teladdfriend.dto.TaskSimpleInfoReqDto;
import com.syrizo.scrm.teladdfriend.dto.TaskSimpleInfoRespDto;
import com.syrizo.scrm.teladdfriend.dto.TaskStatisticDto;
import com.syrizo.scrm.teladdfriend.dto.TaskWeworkUserAddFriendDto;
import com.syrizo.scrm.teladdfriend.dto.TaskWeworkUserAddFriendReq;
import com.syrizo.scrm.teladdfriend.dto.TelAddFriendAddReqDto;
import com.syrizo.scrm.teladdfriend.dto.TelAddFriendApplyDto;
import com.syrizo.scrm.teladdfriend.dto.TelAddFriendDetailReqDto;
import com.syrizo.scrm.teladdfriend.dto.TelAddFriendListReqDto;
import com.syrizo.scrm.teladdfriend.dto.TelAddFriendListRespDto;
import com.syrizo.scrm.teladdfriend.service.TelAddFriendService;
import com.syrizo.scrm.wework.contact.dto.ModifyRemarkDto;
import com.syrizo.scrm.wework.contact.dto.ModifyTagDto;
import com.syrizo.scrm.wework.contact.service.ContactOpService;

import java.io.IOException;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * 手机号加好友 服务实现类
 * </p>
 *
 */
@Service
public class TelAddFriendServiceImpl implements TelAddFriendService {

    private static final Logger log = LoggerFactory.getLogger(TelAddFriendServiceImpl.class);
    
    /**
     * Task header rows, looked up by their num together with the corp.
     */
    @Autowired
    private TelAddFriendTaskMapper telAddFriendTaskMapper;

    /**
     * Detail rows, one per phone number and assigned member. Their status drives every count and
     * percentage below.
     */
    @Autowired
    private TelAddFriendTaskDetailMapper telAddFriendTaskDetailMapper;

    /**
     * Resolves member numbers to member records, ids, names and avatars.
     */
    @Autowired
    private WeworkUserMapper weworkUserMapper;

    /**
     * Supplies creator names for task lists and reminder texts.
     */
    @Autowired
    private UserMapper userMapper;

    /**
     * Generates the num values given to new tasks and new details.
     */
    @Autowired
    private IdGen idGen;

    @Autowired
    private WeworkTagMapper weworkTagMapper;

    /**
     * Provides the ids of users the caller may manage. taskList and detailList put them into their
     * queries to narrow the results.
     */
    @Autowired
    private UserRoleCommonService userRoleCommonService;

    /**
     * Writes contact remarks and tags once a friend request has been accepted.
     */
    @Autowired
    private ContactOpService contactOpService;

    /**
     * Builds the article card and sends reminder messages to members.
     */
    @Autowired
    private RemindService remindService;

    /**
     * Answers which mobiles already exist as contacts in a corp, for de-duplication in add and for
     * getFilterMobiles. It also finds the contact that links a member and a mobile once a request
     * is accepted.
     */
    @Autowired
    private WeworkContactMapper weworkContactMapper;

    /**
     * Maps channel nums to channel names within a business.
     */
    @Autowired
    private ChannelMapper channelMapper;

    /**
     * Tells whether a contact is in any of the given group chats. Used only by isJoinRoom.
     */
    @Autowired
    private WeworkChatRoomRelationMapper weworkChatRoomRelationMapper;

    /**
     * Holds the group chats tied to each detail. It gives room names to detailList and room ids to
     * the join-room counts.
     */
    @Autowired
    private TelTaskDetailRoomMapper telTaskDetailRoomMapper;
    /**
     * Used only by addFriendSuccessTask, to push an accepted mobile onto the contact.
     */
    @Resource
    private ScrmContactService scrmContactService;

    /**
     * 提醒云的url
     */
    @Value("${scrm.domain.protocol}${scrm.domain.scrm-manager}${frontend.remind.url}")
    private String remindUrl;

    /**
     * 提醒云描述模版
     */
    private static final String REMIND_CONTENT = "管理员{0}为您分配了{1}个客户，>>快去添加";

    /**
     * 背景图
     */
    private static final String PIC_URL = "http://cdn.example/tool/add-friend-bg.png";

    /**
     * Receives status-change messages for details: EXECUTED from apply and FAIL from
     * addFriendFailTask.
     */
    @Autowired
    private SopTaskStatusService sopTaskStatusService;

    /**
     * desc:成员的task-手机号列表
     * @param reqDto
     * @return
     */
    @Override
    public List<TaskMobileRespDto> taskMobileList(TaskMobileReqDto reqDto) {
        // Lists one member's phone numbers in a task for the current business, as number, status
        // and status text. The paging total is set only when the page has rows, because the method
        // returns early on an empty result. The count query takes the task num, member num and
        // status straight from the request. The row query uses the converted DTO with the biz id
        // added.
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        log.info("taskMobileList, params:{}, operatorId:{}, corpId:{}", reqDto, currentUser.getId(),
            currentUser.getCorpId());

        reqDto.validateParams();

        TaskMobileDto taskMobileDto = reqDto.convert2TaskMobileDto();
        taskMobileDto.setBizId(currentUser.getBizId());
        List<TelAddFriendTaskDetail> details = telAddFriendTaskDetailMapper.selectByParams(taskMobileDto);
        if (CollectionUtils.isEmpty(details)) {
            log.info("根据查询条件:{}未查询到记录", taskMobileDto);
            return Collections.emptyList();
        }

        int count = telAddFriendTaskDetailMapper.getWeworkUserMobileCount(reqDto.getTaskNum(), reqDto.getWeworkUserNum(), reqDto.getStatus());
        reqDto.getPageDto().setCount(count);

        List<TaskMobileRespDto> taskMobileRespDtos = Lists.newArrayListWithCapacity(details.size());
        for (TelAddFriendTaskDetail detail : details) {
            TaskMobileRespDto taskMobileRespDto = new TaskMobileRespDto();
            taskMobileRespDtos.add(taskMobileRespDto);

            taskMobileRespDto.setDetailNum(detail.getNum());
            taskMobileRespDto.setTel(detail.getTel());
            taskMobileRespDto.setStatus(detail.getStatus());
            // The stored status code is turned into its enum only to get the display text.
            TelAddFriendStatus telAddFriendStatus = TelAddFriendStatus.getTelAddFriendStatus(detail.getStatus());
            taskMobileRespDto.setStatusDesc(telAddFriendStatus.getDesc());
        }

        return taskMobileRespDtos;
    }

    /**
     * Returns a page of detail rows across the tasks the caller may see. Each row gets status and
     * add-type text, tag names, channel names and the names of the group chats its contact joined.
     * Tag and channel names are fetched once for the whole page, but joined-room names are queried
     * once per row. The paging count is computed only when a PageDto is present and the page is
     * not empty.
     */
    @Override
    public List<TelAddFriendDetailDto> detailList(TelAddFriendDetailReqDto reqDto) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        log.info("tel add friend detailList:{}, operatorId:{}, corpId:{}", reqDto, currentUser.getId(),
            currentUser.getCorpId());
        Long bizId = currentUser.getBizId();

        // The caller's corp and managed user ids are written over whatever the request carried, so
        // the query stays inside the caller's scope.
        DetailListReqDto req = BeanUtil.convert(reqDto, DetailListReqDto.class);
        req.setCorpId(currentUser.getCorpId());
        req.setManageUserIds(userRoleCommonService.getManageUserIds());

        List<TelAddFriendDetailDto> detailList = telAddFriendTaskDetailMapper.detailList(req);
        if (CollectionUtils.isEmpty(detailList)) {
            log.info("根据条件:{}未查处到记录", req);
            return Collections.emptyList();
        }

        if (Objects.nonNull(req.getPageDto())) {
            Integer count = telAddFriendTaskDetailMapper.detailListCount(req);
            req.getPageDto().setCount(count);
        }

        // First pass: split each row's comma-joined tag ids, keep the list on the row, and gather
        // all ids so one query resolves every name. For example, rows "t1,t2" and "t2," give the
        // set {t1,t2} and the lists [t1,t2] and [t2], since omitEmptyStrings drops the trailing
        // empty item.
        Set<String> tagIds = Sets.newHashSet();
        for (TelAddFriendDetailDto detailDto : detailList) {
            if (StringUtils.isNotEmpty(detailDto.getTagIds())) {
                List<String> tags = Splitter.on(",").omitEmptyStrings().splitToList(detailDto.getTagIds());
                tagIds.addAll(tags);
                detailDto.setTagIdList(tags);
            }
        }

        // Stays null when no row has tags; the lookup below checks for an empty map before reading
        // it.
        Map<String, String> tagMap = null;
        if (CollectionUtils.isNotEmpty(tagIds)) {
            tagMap = weworkTagMapper.selectTagIdAndNameByCorpIdAndTagIds(currentUser.getCorpId(), tagIds);
        }

        // Channel nums are stored per task, not per detail. They are fetched for the distinct task
        // nums on the page and split into one set, so a single name query covers them all.
        Set<String> taskNums = detailList.stream().map(TelAddFriendDetailDto::getTaskNum).collect(Collectors.toSet());
        Map<String, String> taskChannelMap = telAddFriendTaskMapper.selectChannelsByNums(taskNums);
        Set<String> channelNums = new HashSet<>();

        for (String channelNumStr : taskChannelMap.values()) {
            if (StringUtils.isNotEmpty(channelNumStr)) {
                channelNums.addAll(Lists.newArrayList(channelNumStr.split(",")));
            }
        }

        Map<String, String> channelMap = channelMapper.selectNameByNums(bizId, channelNums);

        for (TelAddFriendDetailDto detailDto : detailList) {
           // Unknown status or add-type codes leave the description fields unset instead of
           // failing.
           TelAddFriendStatus telAddFriendStatus = TelAddFriendStatus.getTelAddFriendStatus(detailDto.getStatus());
           if (Objects.nonNull(telAddFriendStatus)) {
               detailDto.setStatusDesc(telAddFriendStatus.getDesc());
           }
           TelAddType telAddType = TelAddType.get(detailDto.getAddType());
           if (Objects.nonNull(telAddType)) {
               detailDto.setAddTypeDesc(telAddType.getDesc());
           }

           // Tag names keep the order of the row's stored ids. Ids whose tag name was not returned
           // are dropped.
           if (CollectionUtils.isNotEmpty(detailDto.getTagIdList())) {
               List<String> tagNames = Lists.newArrayList();
               for (String tagId : detailDto.getTagIdList()) {
                   if (MapUtils.isNotEmpty(tagMap) && tagMap.containsKey(tagId)) {
                       tagNames.add(tagMap.get(tagId));
                   }
               }
               detailDto.setTagNames(tagNames);
           }

           //默认值为0
            if (detailDto.getIsJoinRoom() == null) {
                // Rows whose join flag is null report 0.
                detailDto.setIsJoinRoom(0);
            }

           // Channel names follow the order of the task's stored comma-joined channel nums.
           String channelStr = taskChannelMap.get(detailDto.getTaskNum());
           if (StringUtils.isNotEmpty(channelStr)) {
               List<String> channels = Lists.newArrayList(channelStr.split(","));
               List<String> channelList = Lists.newArrayList();
               for (String channel : channels) {
                   channelList.add(channelMap.get(channel));
               }
               detailDto.setChannelList(channelList);
           }

            // One query per row, keyed by contact id and detail id, so the page size sets the
            // number of extra round trips.
            List<String> roomNames = telTaskDetailRoomMapper.queryJoinRoomNames(currentUser.getCorpId(), detailDto.getContactId(), detailDto.getTaskDetailId());
            detailDto.setJoinRoomNames(roomNames);
        }

        return detailList;
    }

    /**
     * Lists tasks in the caller's corp and managed users. taskType is forced to NORMAL_ADD
     * whatever the request said. Each task comes with creator name, assigned member names and
     * apply and success counts. Creator names, status counts and member names are each fetched in
     * one batch for the page. Tags and channels are resolved per task by buildTagList and
     * buildChannelList, which adds queries for every row.
     */
    @Override
    public List<TelAddFriendListRespDto> taskList(TelAddFriendListReqDto reqDto) {
        log.info("tel add friend taskList:{}", reqDto);
        reqDto.validate();

        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Long bizId = currentUser.getBizId();

        ListReqDto req = BeanUtil.convert(reqDto, ListReqDto.class);
        req.setTaskType(AddFriendsTaskType.NORMAL_ADD.getValue());
        req.setCorpId(currentUser.getCorpId());
        req.setManageUserIds(userRoleCommonService.getManageUserIds());

        List<TelAddFriendTask> taskList = telAddFriendTaskMapper.list(req);
        if (CollectionUtils.isEmpty(taskList)) {
            log.info("根据req:{}未查询到记录", req);
            return Collections.emptyList();
        }

        // getPageDto() is dereferenced directly, so a request that reaches this line must carry a
        // PageDto.
        Integer count = telAddFriendTaskMapper.listCount(req);
        req.getPageDto().setCount(count);

        Set<Long> userIds = taskList.stream().map(TelAddFriendTask::getCreateBy).collect(Collectors.toSet());
        Map<Long, String> nameMap = userMapper.selectUserIdAndNameByIds(currentUser.getBizId(), currentUser.getCorpId(), userIds);

        List<String> taskNums = taskList.stream().map(TelAddFriendTask::getNum).collect(Collectors.toList());
        // Keyed by task num. Collectors.toMap throws IllegalStateException if the query returns
        // two rows for one task.
        Map<String, TelAddFriendId2StatusCount> statusCountMap = telAddFriendTaskDetailMapper.queryStatusByTaskNums(taskNums)
                .stream().collect(Collectors.toMap(TelAddFriendId2StatusCount::getTaskNum, Function.identity()));

        // Groups member names per task. A task with no name rows gets no entry, so its name list
        // is set to null.
        Map<String, List<String>> weworkUserNameMap = telAddFriendTaskDetailMapper.queryWeworkUserNameByTaskNums(taskNums, currentUser.getCorpId())
                        .stream().collect(Collectors.groupingBy(WeworkUserNameDto::getTaskNum, Collectors.mapping(WeworkUserNameDto::getWeworkUserName, Collectors.toList())));

        List<TelAddFriendListRespDto> result = Lists.newArrayListWithExpectedSize(taskList.size());
        for (TelAddFriendTask task : taskList) {
            TelAddFriendListRespDto dto = new TelAddFriendListRespDto();
            dto.setCreateTime(task.getCreateTime());
            dto.setTaskNum(task.getNum());
            dto.setImportTelCount(task.getImportCount());
            dto.setTagList(buildTagList(task.getTagIds(), currentUser.getCorpId()));
            dto.setChannelList(buildChannelList(bizId, task.getChannelNums()));
            dto.setCreateName(nameMap.get(task.getCreateBy()));
            dto.setTaskName(task.getTaskName());
            dto.setDeadline(task.getDeadline());
            dto.setFileUrl(task.getFileUrl());
            dto.setWeworkUserNameList(weworkUserNameMap.get(task.getNum()));
            // A task missing from the status query keeps the DTO's default apply and success
            // counts.
            TelAddFriendId2StatusCount id2StatusCount = statusCountMap.get(task.getNum());

            if (Objects.nonNull(id2StatusCount)){
                dto.setApplyCount(id2StatusCount.getApplyCount());
                dto.setSuccessCount(id2StatusCount.getSuccessCount());
            }

            dto.setAddType(task.getAddType());
            result.add(dto);
        }

        return result;
    }

    /**
     * Turns a stored comma-joined tag id string into tag names, in stored order. Ids whose name is
     * blank or not returned are skipped; for example, "t1,,t3" where only t1 is known yields one
     * name. Blank input returns an empty list without a query.
     */
    private List<String> buildTagList(String tagIds, String corpId) {
        if (StringUtils.isNotBlank(tagIds)) {
            List<String> tags = Splitter.on(",").omitEmptyStrings().splitToList(tagIds);
            Map<String, String> tagMap = weworkTagMapper.selectTagIdAndNameByCorpIdAndTagIds(corpId, tags);

            List<String> tagNameList = Lists.newArrayListWithCapacity(tags.size());
            for (String tagId : tags) {
                String name = tagMap.get(tagId);
                if (StringUtils.isNotBlank(name)) {
                    tagNameList.add(name);
                }
            }

            return tagNameList;
        }
        return Lists.newArrayList();
    }

    /**
     * Splits the comma-joined channel nums and returns the names the mapper found, in the
     * iteration order of the returned map rather than the stored order. An empty or null string
     * returns an empty list without a query.
     */
    private List<String> buildChannelList(Long bizId, String channelNums) {
        List<String> channelList = Lists.newArrayList();
        if (StringUtils.isNotEmpty(channelNums)) {
            List<String> channelNumList = Lists.newArrayList(channelNums.split(","));
            Map<String, String> channelMap = channelMapper.selectNameByNums(bizId, channelNumList);
            for (Map.Entry<String, String> entry : channelMap.entrySet()) {
                channelList.add(entry.getValue());
            }
        }
        return channelList;
    }

    /**
     * Creates a task and returns its id. When taskNum is set, it instead appends numbers to that
     * existing task. Steps: choose the operator, build a unique-key-to-remark map, optionally drop
     * numbers that are already contacts, cap the count, load or build the header, assign numbers
     * to members, build the details, save header and details, then start reminders. rollbackFor =
     * Exception.class also undoes the header write if saving the details fails.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Long add(TelAddFriendAddReqDto reqDto) {
        CurrentUserInfo currentUser;
        // Marketing SOP calls build the operator from the request's user, corp and biz ids. All
        // other calls read the logged-in user.
        if (reqDto.getIsMarketingSop()) {
            currentUser = new CurrentUserInfo();
            currentUser.setId(reqDto.getUserId());
            currentUser.setCorpId(reqDto.getCorpId());
            currentUser.setBizId(reqDto.getBizId());
        } else {
            currentUser = LoginUtils.getCurrentUser();
        }

        log.info("add,params:{}, operatorId:{}, corpId:{}", JSON.toJSONString(reqDto), currentUser.getId(),currentUser.getCorpId());
        reqDto.validate();

        Set<TelAndRemarkDto> telAndRemarkDtos = reqDto.getTelAndRemarkDtos();

        // Keys are each entry's unique key: the bare phone in ordinary calls, and phone, ':' and
        // member num in SOP calls, which is how the remark lookup below rebuilds them.
        // Collectors.toMap throws IllegalStateException when two entries share a key, and
        // NullPointerException on a null remark.
        Map<String, String> tel2RemarkMap = telAndRemarkDtos.stream().collect(Collectors.toMap(TelAndRemarkDto::getUniqKey, TelAndRemarkDto::getRemark));
        //去重
        if (NumberUtils.INTEGER_ONE.equals(reqDto.getIsDistinct())) {
            //1.取出所有的手机号
            List<String> tels = telAndRemarkDtos.stream().map(TelAndRemarkDto::getTel).collect(Collectors.toList());

            //先根据corpId + mobile进行过滤
            List<String> filteredTels = Lists.newArrayList();
            // Phones are checked 200 at a time to bound the size of each query. Any phone already
            // stored as a contact of this corp is collected for removal.
            Lists.partition(tels, 200).forEach(partitionTels -> {
                Set<String> filterMobiles = weworkContactMapper.selectMobilesByCorpIdAndMobiles(currentUser.getCorpId(), partitionTels);
                if (CollectionUtils.isNotEmpty(filterMobiles)) {
                    filteredTels.addAll(filterMobiles);
                }
            });

            log.info("corpId:{},过滤掉的手机号:{}", currentUser.getCorpId(), filteredTels);
            Set<String> filteredTelSet = Sets.newHashSet(filteredTels);
            // Removing through keySet() deletes the whole map entry. substringBefore strips the
            // member part of SOP keys, so "p1:u7" becomes "p1". A plain key with no ':' comes back
            // unchanged.
            tel2RemarkMap.keySet().removeIf(key -> filteredTelSet.contains(StringUtils.substringBefore(key, ":")));

            //过滤后没有剩余手机号，则抛出异常
            if (MapUtils.isEmpty(tel2RemarkMap)) {
                log.info("tel2RemarkMap为空");
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "去重过滤之后手机号数量为0");
            }
        }

        // The 5000 cap applies to the count left after de-duplication and is skipped for SOP
        // calls. For example, 5200 imported with 300 already contacts leaves 4900, which passes.
        if (!reqDto.getIsMarketingSop() && tel2RemarkMap.size() > 5000) {
            log.info("手机号个数为:{}", tel2RemarkMap.size());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "手机号个数超过5000");
        }

        TelAddFriendTask task;
        // With a taskNum, the numbers are appended to that task, which must belong to the
        // operator's corp. The header's settings are kept and only its import count changes below.
        if (StringUtils.isNotBlank(reqDto.getTaskNum())) {
            TelAddFriendTask telAddFriendTask = new TelAddFriendTask();
            telAddFriendTask.setNum(reqDto.getTaskNum());
            telAddFriendTask.setCorpId(currentUser.getCorpId());
            task = telAddFriendTaskMapper.selectOne(telAddFriendTask);
            if (Objects.isNull(task)) {
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, "任务唯一标识不合法");
            }
        } else {
            // A new header counts every kept number as imported, including numbers whose member is
            // later skipped.
            task = buildTask(reqDto, currentUser, tel2RemarkMap.size());
        }

        Map<String, List<Pair<String, String>>> weworkMap;
        // SOP entries already name their member, so they are grouped by it. Entries removed by
        // de-duplication are skipped by checking their key.
        if (reqDto.getIsMarketingSop()) {
            List<Pair<String, String>> result = Lists.newArrayListWithExpectedSize(tel2RemarkMap.size());
            for (TelAndRemarkDto telAndRemarkDto : reqDto.getTelAndRemarkDtos()) {
                if (!tel2RemarkMap.containsKey(telAndRemarkDto.getUniqKey())) {
                    continue;
                }
                result.add(new ImmutablePair(telAndRemarkDto.getWeworkUserNum(), telAndRemarkDto.getTel()));
            }
            weworkMap = result.stream().collect(Collectors.groupingBy(Pair::getLeft));
        } else {
            // Ordinary calls deal the kept phones round-robin over the requested members (see
            // partition). The phone order comes from the map's key order, so the member that
            // receives a given phone is not set by input order.
            weworkMap = partition(Lists.newArrayList(tel2RemarkMap.keySet()), Lists.newArrayList(reqDto.getWeworkUserNums()))
                    .stream().collect(Collectors.groupingBy(Pair::getLeft));
        }

        // Member records for every assigned member num in this corp. toMap throws
        // IllegalStateException if the query returns one num twice.
        Map<String, WeworkUser> weworkUserMap = weworkUserMapper.queryWeworkUsersByNums(currentUser.getCorpId(),
                weworkMap.keySet()).stream().collect(Collectors.toMap(WeworkUser::getNum, Function.identity()));

        //步骤3.构建明细
        List<TelAddFriendTaskDetail> subTaskList = Lists.newArrayListWithExpectedSize(reqDto.getTelAndRemarkDtos().size());

        // A member num that did not resolve to a member in this corp is skipped, and its phones
        // get no detail row.
        weworkMap.forEach((weworkUserNum, list)->{
            WeworkUser weworkUser = weworkUserMap.get(weworkUserNum);

            if (Objects.isNull(weworkUser)) {
                return;
            }

            if (CollectionUtils.isEmpty(list)) {
                return;
            }

            List<String> tels = list.stream().map(Pair::getRight).collect(Collectors.toList());

            for (String tel : tels) {
                // The remark lookup key must match the key built at the top: the phone alone, or
                // the phone plus ':' plus the member num for SOP calls.
                StringBuilder uniqKey = new StringBuilder(tel);
                if (reqDto.getIsMarketingSop()) {
                    uniqKey.append(':').append(weworkUserNum);
                }
                TelAddFriendTaskDetail detail = buildTaskDetail(weworkUserNum, currentUser, tel, task.getNum(), tel2RemarkMap.get(uniqKey.toString()), reqDto.getTaskType());
                subTaskList.add(detail);
            }
        });

        // A new task is inserted. An existing one has the count of details actually built added to
        // its import count; for example, 120 already imported plus 80 new details gives 200.
        if (StringUtils.isBlank(reqDto.getTaskNum())) {
            telAddFriendTaskMapper.insertSelective(task);
        } else {
            task.setImportCount(task.getImportCount() + subTaskList.size());
            task.setUpdateTime(new Date());
            telAddFriendTaskMapper.updateByPrimaryKey(task);
        }

        //步骤4.保存子任务
        try {
            // Details are inserted 200 per batch. Any failure becomes a BusinessException, and
            // because the method rolls back on every Exception, the header write and any batches
            // already inserted are undone with it.
            Lists.partition(subTaskList, 200).forEach(partitionSubTasks -> {
                telAddFriendTaskDetailMapper.batchInsert(partitionSubTasks);
            });
        } catch (Exception ex) {
            log.error("保存子任务失败，异常信息:", ex);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "创建手机号加好友任务失败,请稍后重试");
        }

        //步骤5.发送百家云提醒
        try {
            // Reminder errors are only logged, so a failure here never undoes the saved task.
            sendRemindMsg(weworkMap, weworkUserMap, task);
        } catch (Exception ex) {
            log.error("发送百家云提醒发送异常", ex);
        }

        return task.getId();
    }

    /**
     * Sends each assigned member a news-card reminder from a new thread, so add returns without
     * waiting. The creator name is read before the thread starts. For each member, remindUrl is
     * formatted with corp id, task num and member num, and the text with the creator name and that
     * member's phone count. MessageFormat groups digits, so 1200 shows as "1,200" in an English
     * locale. Members missing from weworkUserMap are skipped. A failed send is logged and the loop
     * continues.
     */
    private void sendRemindMsg(Map<String, List<Pair<String, String>>> weworkMap, Map<String, WeworkUser> weworkUserMap, TelAddFriendTask task) {
        String userName = userMapper.getUserNameByUserId(task.getCreateBy());
        new Thread(()->{
            for (Map.Entry<String, List<Pair<String, String>>> entry : weworkMap.entrySet()) {
                String weworkUserNum = entry.getKey();

                if (!weworkUserMap.containsKey(weworkUserNum)) {
                    log.warn("weworkUserMap中不包含:{}", weworkUserNum);
                    continue;
                }

                String weworkUserId =  weworkUserMap.get(weworkUserNum).getWeworkUserId();

                String url = MessageFormat.format(remindUrl, task.getCorpId(), task.getNum(), weworkUserNum);
                String description = MessageFormat.format(REMIND_CONTENT, userName, entry.getValue().size());
                List<Article> articles = Lists.newArrayList();
                Article article = remindService.setArticleNews(task.getTaskName(), description, url, PIC_URL);
                articles.add(article);

                try {
                    remindService.sendNewMsg(task.getCorpId(), weworkUserId, articles);
                }catch (Exception ex) {
                    log.error("taskNum:{}, 给成员:{}发送百家云提醒发送异常:", task.getNum(), weworkUserId, ex);
                }
            }
        }).start();
    }


    /**
     * Marks one detail as applied. The detail must exist and belong to the caller's corp, and both
     * failures give the same parameter error. It sets APPLY_ING with apply and update times, then
     * reports an EXECUTED status. The current status is not checked, so calling again refreshes
     * the apply time.
     */
    @Override
    public void apply(TelAddFriendApplyDto applyDto) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        log.info("apply,params:{}, operatorId:{}, corpId:{}", applyDto, currentUser.getId(),currentUser.getCorpId());
        applyDto.validateParams();

        TelAddFriendTaskDetail detail = telAddFriendTaskDetailMapper.selectByDetailNum(applyDto.getDetailNum());
        if (Objects.isNull(detail) || !currentUser.getCorpId().equals(detail.getCorpId())) {
            log.warn("根据detailNum:{}未查询到记录", applyDto.getDetailNum());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请求参数非法");
        }

        TelAddFriendTaskDetail updateBean = new TelAddFriendTaskDetail();
        updateBean.setId(detail.getId());
        updateBean.setStatus(TelAddFriendStatus.APPLY_ING.getStatus());
        updateBean.setApplyTime(new Date());
        updateBean.setUpdateTime(new Date());
        updateBean.setUpdateBy(currentUser.getId());

        telAddFriendTaskDetailMapper.updateByPrimaryKeySelective(updateBean);

        //发送状态变更消息
        TelAddFriendTask task = telAddFriendTaskMapper.selectByNum(detail.getTaskNum());
        // The status message needs the task's numeric id, so it is skipped when the task row
        // cannot be found.
        if (task != null) {
            sopTaskStatusService.sendSopTaskStatusMsg(task.getId(), detail.getId(), SopTaskType.TEL_ADD_FRIEND,
                    detail.getTel(), TaskRunStatusEnum.EXECUTED.getStatus(), null, new Date());
        }
    }

    /**
     * 过期未通过状态修改为过期状态
     */
    @Override
    public void addFriendFailTask() {
        // Expires stale details. The query receives a cutoff seven days before now. Each returned
        // detail is set to EXPIRE and reported as FAIL with the expiry text. Each row is updated
        // and reported on its own, one after another.
        log.info("tel add friend  addFreindFailTask begin");
        List<ApplyDetailDto> failDetailList = telAddFriendTaskDetailMapper.selectExpireTask(DateUtils.addDays(new Date(), -7));
        if (CollectionUtils.isEmpty(failDetailList)) {
            return;
        }
        for (ApplyDetailDto detailDto : failDetailList) {
            TelAddFriendTaskDetail detail = new TelAddFriendTaskDetail();
            detail.setId(detailDto.getId());
            detail.setStatus(TelAddFriendStatus.EXPIRE.getStatus());
            detail.setUpdateTime(new Date());
            telAddFriendTaskDetailMapper.updateByPrimaryKeySelective(detail);

            //发送状态变更消息
            TelAddFriendTask task = telAddFriendTaskMapper.selectByNum(detailDto.getTaskNum());
            if (task != null) {
                sopTaskStatusService.sendSopTaskStatusMsg(task.getId(), detail.getId(), SopTaskType.TEL_ADD_FRIEND,
                        detailDto.getTel(), TaskRunStatusEnum.FAIL.getStatus(), TelAddFriendStatus.EXPIRE.getDesc(), null);
            }
        }
    }

    /**
     * 通过申请，修改数据库状态，并且将手机号加到这个人的客户列表上
     */
    @Override
    public void addFriendSuccessTask() {
        // Checks the details the query returns for a seven-day cutoff, in chunks of 100 handled
        // one after another. A detail is marked SUCCESS with the contact id only when a contact
        // now links that member and mobile. Otherwise it is left unchanged and checked again on
        // the next run. After success, the detail's remark is copied to the contact only if the
        // contact has none, the tags are added, and the mobile is synced.
        log.info("tel add friend addFriendSuccessTask begin");

        List<ApplyDetailDto> inApplyDetailList = telAddFriendTaskDetailMapper.selectInApplyDetail(DateUtils.addDays(new Date(), -7));
        if (CollectionUtils.isEmpty(inApplyDetailList)) {
            log.info("没有待处理的添加好友子任务");
            return;
        }

        Lists.partition(inApplyDetailList, 100).forEach(partitionDetails -> {
            for (ApplyDetailDto detailDto : partitionDetails) {
                Long bizId = detailDto.getBizId();
                String corpId = detailDto.getCorpId();
                String weworkUserId = detailDto.getWeworkUserId();
                String mobile = detailDto.getTel();
                TelContactRelation telContactRelation = weworkContactMapper.selectByCorpIdWeworkUserIdAndMobile(corpId, weworkUserId, mobile);
                if (Objects.nonNull(telContactRelation)) {
                    // The contact id is stored on the detail, so later reads can link the detail
                    // to the contact it produced.
                    telAddFriendTaskDetailMapper.updateStatusById(TelAddFriendStatus.SUCCESS.getStatus(), telContactRelation.getContactId(), detailDto.getId(), new Date());

                    //备注 & 标签
                    if (StringUtils.isBlank(telContactRelation.getRemark()) && StringUtils.isNotBlank(detailDto.getRemark())) {
                        // An existing contact remark is never overwritten; a blank detail remark
                        // is never sent.
                        remark(bizId, corpId, weworkUserId, telContactRelation.getContactId(), detailDto.getRemark());
                    }
                    // Tag ids are a comma-joined string. addTags splits and sends them and, like
                    // remark, catches its own errors.
                    if (StringUtils.isNotBlank(detailDto.getTagIds())) {
                        addTags(bizId, corpId, weworkUserId, telContactRelation.getContactId(), detailDto.getTagIds());
                    }

                    //同步客户手机号
                    ModMobileSyncReq syncReq = new ModMobileSyncReq();
                    syncReq.setCorpId(corpId);
                    syncReq.setContactId(telContactRelation.getContactId());
                    syncReq.setMobiles(Lists.newArrayList(mobile));
                    // Unlike remark and addTags, an exception from this sync is not caught. It
                    // leaves the method and ends the run for the remaining details.
                    scrmContactService.modMobileByAllWeworkUserIds(syncReq);
                }
            }
        });
        log.info("tel add friend addFriendSuccessTask end");
    }


    /**
     * desc: 将手机号轮流均分给各企业微信成员
     *
     * @param tels
     * @param weworkUserNums
     * @return
     */
    private List<Pair<String, String>> partition(List<String> tels, List<String> weworkUserNums) {
        // Deals phones round-robin: phone i goes to member i mod size. For example, phones p1 to
        // p5 and members [u1,u2] give u1 p1, p3, p5 and u2 p2, p4. Pairs are (member, phone), and
        // add groups them by the left value. weworkUserNums must not be empty whenever tels is
        // not, or get(0) throws IndexOutOfBoundsException.
        List<Pair<String, String>> result = Lists.newArrayListWithExpectedSize(tels.size());

        int size = weworkUserNums.size();
        int j = 0;
        for (String tel : tels) {
            result.add(new ImmutablePair(weworkUserNums.get(j), tel));
            j++;
            if (j == size) {
                j = 0;
            }
        }

        return result;
    }

    /**
     * Creates one unsaved detail in TOBE_APPLY with a fresh num, the given member, phone and
     * parent task num, and the remark looked up for this key (null if none). It is marked unsynced
     * with isSync 0. The operator fills the biz, corp, creator and updater fields. taskType is set
     * only when the request gave one.
     */
    private TelAddFriendTaskDetail buildTaskDetail(String weworkUserNum, CurrentUserInfo currentUserInfo, String tel, String taskNum, String remark, Integer taskType) {
        TelAddFriendTaskDetail detail = new TelAddFriendTaskDetail();
        detail.setBizId(currentUserInfo.getBizId());
        detail.setCorpId(currentUserInfo.getCorpId());
        detail.setCreateBy(currentUserInfo.getId());

        detail.setCreateTime(new Date());
        detail.setNum(idGen.getNum());
        detail.setWeworkUserNum(weworkUserNum);
        detail.setTel(tel);
        detail.setUpdateTime(new Date());
        detail.setUpdateBy(currentUserInfo.getId());
        detail.setTaskNum(taskNum);
        detail.setFriendRemark(remark);
        detail.setStatus(TelAddFriendStatus.TOBE_APPLY.getStatus());
        detail.setIsSync(NumberUtils.INTEGER_ZERO);
        if (Objects.nonNull(taskType)) {
            detail.setTaskType(taskType);
        }
        return detail;
    }

    /**
     * Builds an unsaved header from the request. Tag ids and channel ids are stored comma-joined,
     * and only when present. The welcome message is kept as JSON through JacksonUtil. importCount
     * is the kept-number count passed in. SOP tasks are stored with isVisible 0, all others with
     * 1.
     */
    private TelAddFriendTask buildTask(TelAddFriendAddReqDto reqDto, CurrentUserInfo currentUserInfo, Integer totalCount) {
        TelAddFriendTask task = new TelAddFriendTask();

        task.setNum(idGen.getNum());
        task.setBizId(currentUserInfo.getBizId());
        task.setCorpId(currentUserInfo.getCorpId());

        task.setTaskName(reqDto.getTaskName());
        task.setAddType(reqDto.getAddType());
        if (CollectionUtils.isNotEmpty(reqDto.getTagIds())) {
            task.setTagIds(Joiner.on(",").join(reqDto.getTagIds()));
        }
        task.setIsDistinct(reqDto.getIsDistinct());
        task.setImportCount(totalCount);
        task.setDeadline(reqDto.getDeadline());
        task.setCreateBy(currentUserInfo.getId());
        task.setCreateTime(new Date());
        task.setUpdateTime(new Date());
        task.setUpdateBy(currentUserInfo.getId());
        task.setFileUrl(reqDto.getFileUrl());
        task.setTaskType(reqDto.getTaskType());
        if (CollectionUtils.isNotEmpty(reqDto.getChannelIds())) {
            task.setChannelNums(Joiner.on(",").join(reqDto.getChannelIds()));
        }

        if (StringUtils.isNotEmpty(reqDto.getFriendRemark())) {
            task.setFriendRemark(reqDto.getFriendRemark());
        }
        if (reqDto.getFriendWelcome() != null) {
            String welcomeStr = JacksonUtil.obj2Str(reqDto.getFriendWelcome());
            task.setWelcomeJson(welcomeStr);
        }
        task.setIsVisible(NumberUtils.INTEGER_ONE);
        if (reqDto.getIsMarketingSop()) {
            task.setIsVisible(NumberUtils.INTEGER_ZERO);
        }
        return task;
    }

    /**
     * Reports which of the given mobiles already exist as contacts in the caller's corp, checking
     * 200 at a time. The result carries their count, and the set itself only when at least one was
     * found. Matches go into a set, so a mobile repeated in the input counts once.
     */
    @Override
    public MobileDto getFilterMobiles(MobileDto mobileDto) {
        log.info("getFilterMobiles, params:{}", mobileDto);

        mobileDto.validateParams();
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();

        Set<String> mobiles = Sets.newHashSet();
        Lists.partition(Lists.newArrayList(mobileDto.getMobiles()), 200).forEach(partitionMobiles -> {
            Set<String> filterMobiles = weworkContactMapper.selectMobilesByCorpIdAndMobiles(
                    currentUserInfo.getCorpId(), partitionMobiles);
            if (CollectionUtils.isNotEmpty(filterMobiles)) {
                mobiles.addAll(filterMobiles);
            }
        });

        MobileDto result = new MobileDto();
        result.setFilterCount(mobiles.size());
        if (!mobiles.isEmpty()) {
            result.setMobiles(mobiles);
        }
        return result;
    }

    /**
     * Re-sends reminders for a task in the caller's corp to members that still have TOBE_APPLY
     * details, and returns quietly when none are pending. Sends run one after another on the
     * calling thread. A failure for one member is logged and the rest continue. The card's title
     * and picture come from the request, not from the task.
     */
    @Override
    public void remindToAddFriend(RemindToAddFriendReqDto reqDto) {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        log.info("remindToAddFriend,params:{}, operatorId:{}, corpId:{}", reqDto, currentUserInfo.getId(),currentUserInfo.getCorpId());
        reqDto.validateParams();

        TelAddFriendTask telAddFriendTask = telAddFriendTaskMapper.selectByNum(reqDto.getTaskNum());
        // A missing task and a task of another corp give the same error message.
        if (Objects.isNull(telAddFriendTask)) {
            log.warn("根据taskNum:{}未查询到记录", reqDto.getTaskNum());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "任务唯一标识不合法");
        }

        if (!currentUserInfo.getCorpId().equals(telAddFriendTask.getCorpId())) {
            log.warn("根据taskNum:{}获取到的记录不是当前用户商户下的,任务对应的corpId:{}, 当前用户corpId:{}",
                    reqDto.getTaskNum(), telAddFriendTask.getCorpId(), currentUserInfo.getCorpId());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "任务唯一标识不合法");
        }

        //1.获取待添加的成员编号
        Set<String> weworkUserNums = telAddFriendTaskDetailMapper.selectWeworkUserNumsByTaskNumAndStatus(reqDto.getTaskNum(),
                TelAddFriendStatus.TOBE_APPLY.getStatus());

        if (CollectionUtils.isEmpty(weworkUserNums)) {
            log.info("加好友任务:{}下没有待添加的子任务", reqDto.getTaskNum());
            return;
        }

        //2.根据weworkUserNums获取对应的编号&企业微信经纪人Id
        Map<String, String> weworkUserNum2IdMap = weworkUserMapper.selectWeworkUserNumAndIdByNums(weworkUserNums);

        //3.发送消息
        String userName = userMapper.getUserNameByUserId(telAddFriendTask.getCreateBy());
        // Per-member counts for the pending members. Each message shows its member's count and
        // links with corp id, task num and member num.
        Map<String, Integer> weworkUserNum2CountMap = telAddFriendTaskDetailMapper.selectWeworkUserNumAndAllocateCount(
                reqDto.getTaskNum(), weworkUserNums);

        for (Map.Entry<String,Integer> entry : weworkUserNum2CountMap.entrySet()) {
            String url = MessageFormat.format(remindUrl, telAddFriendTask.getCorpId(), reqDto.getTaskNum(),  entry.getKey());
            String description = MessageFormat.format(REMIND_CONTENT, userName, entry.getValue());

            String weworkUserId = weworkUserNum2IdMap.get(entry.getKey());
            List<Article> articles = Lists.newArrayList();
            Article article = remindService.setArticleNews(reqDto.getTaskName(), description, url, reqDto.getPicUrl());
            articles.add(article);
            try {
                remindService.sendNewMsg(currentUserInfo.getCorpId(), weworkUserId, articles);
            }catch (Exception ex) {
                log.error("给成员:{}发送百家云提醒发送异常:", entry.getKey(), ex);
            }
        }
    }

    /**
     * Returns a task's name, creation time, deadline and phone count for one member, after
     * checking that the task exists in the caller's corp. The count query gets a null status,
     * whereas taskMobileList passes the request's status to the same query.
     */
    @Override
    public TaskSimpleInfoRespDto taskSimpleInfo(TaskSimpleInfoReqDto reqDto) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        log.info("taskSimpleInfo,params:{}, operatorId:{}, corpId:{}", reqDto, currentUser.getId(),currentUser.getCorpId());
        reqDto.validateParams();

        TelAddFriendTask telAddFriendTask = telAddFriendTaskMapper.selectByNum(reqDto.getTaskNum());
        if (Objects.isNull(telAddFriendTask) || !currentUser.getCorpId().equals(telAddFriendTask.getCorpId())) {
            log.warn("根据taskNum:{}未查询到记录", reqDto.getTaskNum());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "任务唯一标识不合法");
        }

        int count = telAddFriendTaskDetailMapper.getWeworkUserMobileCount(reqDto.getTaskNum(), reqDto.getWeworkUserNum(), null);

        TaskSimpleInfoRespDto taskSimpleInfoRespDto = new TaskSimpleInfoRespDto();
        taskSimpleInfoRespDto.setTaskName(telAddFriendTask.getTaskName());
        taskSimpleInfoRespDto.setCreateTime(telAddFriendTask.getCreateTime());
        taskSimpleInfoRespDto.setDeadline(telAddFriendTask.getDeadline());
        taskSimpleInfoRespDto.setTotalCount(count);

        return taskSimpleInfoRespDto;
    }

    /**
     * Loads a task of the caller's corp for the edit form and returns null, not an error, when
     * none matches. It adds channel id and name pairs, the members used by the task's details, add
     * type, tags, deadline, de-dup flag, remark and the parsed welcome message. Channel and tag
     * lists follow the iteration order of the maps the mappers return.
     */
    @Override
    public TaskDetailDto detail(TaskBaseDto params) {
        Preconditions.checkArgument(params != null, "参数不能为空");
        String taskNum = params.getTaskNum();
        Preconditions.checkArgument(StringUtils.isNotEmpty(taskNum), "任务taskNum参数不能为空");

        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();
        String corpId = userInfo.getCorpId();

        TelAddFriendTask task = new TelAddFriendTask();
        task.setCorpId(corpId);
        task.setNum(taskNum);
        task = telAddFriendTaskMapper.selectOne(task);
        if (task == null) {
            return null;
        }

        TaskDetailDto taskDetailDto = new TaskDetailDto();
        taskDetailDto.setTaskNum(task.getNum());
        // 添加任务名称
        taskDetailDto.setTaskName(task.getTaskName());
        // 添加渠道列表
        String channelNums = task.getChannelNums();
        if (StringUtils.isNotEmpty(channelNums)) {
            List<String> channelNumList = Lists.newArrayList(channelNums.split(","));
            Map<String, String> channelMap = channelMapper.selectNameByNums(bizId, channelNumList);
            List<ChannelDto> channelDtos = Lists.newArrayList();
            for (Map.Entry<String, String> entry : channelMap.entrySet()) {
                ChannelDto channelDto = new ChannelDto();
                channelDto.setId(entry.getKey());
                channelDto.setName(entry.getValue());
                channelDtos.add(channelDto);
            }
            taskDetailDto.setChannelList(channelDtos);
        }
        // 查询此任务以哪些企业微信成员为号主加好友
        List<String> weworkUserNums = telAddFriendTaskDetailMapper.queryWeworkUserNumByTaskNum(corpId, taskNum);
        // 查询可用成员
        taskDetailDto.setWeworkUserList(weworkUserMapper.getWeworkUserByNums(corpId, weworkUserNums));

        // 回显添加方式
        taskDetailDto.setAddType(task.getAddType());
        // 添加客户标签
        if (StringUtils.isNotEmpty(task.getTagIds())) {
            List<String> tagIdList = Lists.newArrayList(task.getTagIds().split(","));
            Map<String, String> weworkTagMap = weworkTagMapper.queryTagIdAndName(corpId, tagIdList);
            List<WeworkTagDto> tagDtos = Lists.newArrayList();
            for (Map.Entry<String, String> entry : weworkTagMap.entrySet()) {
                WeworkTagDto weworkTagDto = new WeworkTagDto();
                weworkTagDto.setId(entry.getKey());
                weworkTagDto.setName(entry.getValue());
                tagDtos.add(weworkTagDto);
            }
            taskDetailDto.setTagList(tagDtos);
        }

        // 申请通过截止时间
        taskDetailDto.setDeadline(task.getDeadline());

        // 是否去重
        taskDetailDto.setIsDistinct(task.getIsDistinct());
        // 设置客户备注
        taskDetailDto.setFriendRemark(task.getFriendRemark());

        // 设置好友欢迎语
        if (StringUtils.isNotEmpty(task.getWelcomeJson())) {
            // A welcome JSON that fails to parse is logged and the field left unset, so the rest
            // of the detail is still returned.
            try {
                TelAddFriendWelcomeDto friendWelcomeDto = JacksonUtil.str2Obj(task.getWelcomeJson(),
                        TelAddFriendWelcomeDto.class);
                taskDetailDto.setFriendWelcome(friendWelcomeDto);
            } catch (IOException e) {
                log.error("parse json error: ", e);
            }
        }
        return taskDetailDto;
    }

    /**
     * Updates only the remark, tags and welcome message of an existing task in the caller's corp.
     * Each one is replaced outright: a missing remark stores null, empty tags store an empty
     * string, and a missing welcome stores null. updateByPrimaryKey receives the whole loaded
     * entity, so the other columns are written back with their loaded values.
     */
    @Override
    public void edit(TelAddFriendAddReqDto reqDto) {
        Preconditions.checkArgument(reqDto != null, "参数不能为空");
        String taskNum = reqDto.getTaskNum();
        Preconditions.checkArgument(StringUtils.isNotEmpty(taskNum), "taskNum参数不能为空");

        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        String corpId = userInfo.getCorpId();

        TelAddFriendTask task = new TelAddFriendTask();
        task.setCorpId(corpId);
        task.setNum(taskNum);
        task = telAddFriendTaskMapper.selectOne(task);
        if (task == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "taskNum参数错误，找不到任务");
        }

        // 可编辑：好友备注
        task.setFriendRemark(reqDto.getFriendRemark());
        // 可编辑：客户标签
        if (CollectionUtils.isNotEmpty(reqDto.getTagIds())) {
            task.setTagIds(Joiner.on(",").join(reqDto.getTagIds()));
        } else {
            task.setTagIds("");
        }
        // 可编辑：好友欢迎语
        if (reqDto.getFriendWelcome() != null) {
            String friendWelcome = JacksonUtil.obj2Str(reqDto.getFriendWelcome());
            task.setWelcomeJson(friendWelcome);
        } else {
            task.setWelcomeJson(null);
        }

        task.setUpdateBy(userInfo.getId());
        task.setUpdateTime(new Date());
        telAddFriendTaskMapper.updateByPrimaryKey(task);
    }

    /**
     * Summarises a task: imported total, plus pending, applying and succeeded counts from separate
     * queries. It adds two ratios: passPercent = success / (applying + success), and
     * addPassPercent = success / imported. For example, 3 applying, 1 success and 8 imported give
     * "25%" and "12.5%". A zero denominator keeps the literal "0.00%".
     */
    @Override
    public TaskStatisticDto taskStatistic(TaskBaseDto params) {
        Preconditions.checkArgument(params != null, "参数不能为空");
        String taskNum = params.getTaskNum();
        Preconditions.checkArgument(StringUtils.isNotEmpty(taskNum), "taskNum参数不能为空");

        TelAddFriendTask task = telAddFriendTaskMapper.selectByNum(taskNum);
        // A missing task and a task of another corp give the same error.
        if (task == null || !LoginUtils.getCurrentUser().getCorpId().equals(task.getCorpId())) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "taskNum参数错误，找不到任务");
        }

        TaskStatisticDto taskStatisticDto = new TaskStatisticDto();
        Integer totalTel = task.getImportCount();
        // 总手机号
        taskStatisticDto.setTotalTel(totalTel);
        // 待添加数量
        int remainAdd = telAddFriendTaskDetailMapper.selectTaskStatusCount(taskNum, TelAddFriendStatus.TOBE_APPLY.getStatus());
        taskStatisticDto.setRemainAdd(remainAdd);

        // 待通过
        int remainPass = telAddFriendTaskDetailMapper.selectTaskStatusCount(taskNum, TelAddFriendStatus.APPLY_ING.getStatus());
        taskStatisticDto.setRemainPass(remainPass);
        // 已通过
        int successPass = telAddFriendTaskDetailMapper.selectTaskStatusCount(taskNum, TelAddFriendStatus.SUCCESS.getStatus());
        taskStatisticDto.setSuccessPass(successPass);
        // 通过占比=通过数/(待通过+通过数)
        String passPercent = "0.00%";
        // The percent format uses the default locale and multiplies by 100, so 1/3 prints as
        // "33.33%".
        NumberFormat numberFormat = NumberFormat.getPercentInstance();
        numberFormat.setMaximumFractionDigits(2);
        if (remainPass + successPass > 0) {
            passPercent = numberFormat.format((successPass * 1.0) / (remainPass + successPass));
        }
        taskStatisticDto.setPassPercent(passPercent);

        // 加好友通过占比=通过数/总导入手机号数
        String addPassPercent = "0.00%";
        if (totalTel > 0) {
            addPassPercent = numberFormat.format((successPass * 1.0) / totalTel);
        }
        taskStatisticDto.setAddPassPercent(addPassPercent);
        return taskStatisticDto;
    }

    /**
     * Gives per-member progress for a task in the caller's corp, paged when a PageDto is given;
     * the total is then counted first. Each row gets the member's name and avatar, four counts
     * from the status query, pass and add-pass rates as in taskStatistic, and a join rate. The
     * join rate is accepted contacts found in the task's group chats divided by successes. The
     * DTO's weworkUserId field holds the member num.
     */
    @Override
    public List<TaskWeworkUserAddFriendDto> weworkUserAddList(TaskWeworkUserAddFriendReq params) {
        Preconditions.checkArgument(params != null, "参数不能为空");
        String taskNum = params.getTaskNum();
        Preconditions.checkArgument(StringUtils.isNotEmpty(taskNum), "taskNum参数不能为空");

        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        String corpId = userInfo.getCorpId();

        TelAddFriendTask task = telAddFriendTaskMapper.selectByNum(taskNum);
        if (task == null || !corpId.equals(task.getCorpId())) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "taskNum参数错误，找不到任务");
        }

        PageDto pageDto = params.getPageDto();
        if (pageDto != null) {
            int total = telAddFriendTaskDetailMapper.queryWeworkUserCount(taskNum, params.getWeworkUserId());
            pageDto.setCount(total);
        }
        // pageDto may be null here, and the same query then runs with a null page.
        List<WeworkUserStatusDto> weworkUserStatusList = telAddFriendTaskDetailMapper.selectWeworkUserTaskStatusList(taskNum,
                params.getWeworkUserId(), pageDto);

        // 获取成员信息
        List<String> weworkUserNums = weworkUserStatusList.stream().map(WeworkUserStatusDto::getWeworkUserNum).collect(Collectors.toList());
        List<WeworkUser> weworkUserList = weworkUserMapper.queryInfoListByNums(weworkUserNums);

        List<TaskWeworkUserAddFriendDto> result = Lists.newArrayListWithCapacity(weworkUserStatusList.size());
        for (WeworkUserStatusDto userStatusDto : weworkUserStatusList) {
            TaskWeworkUserAddFriendDto taskWeworkUserDto = new TaskWeworkUserAddFriendDto();
            String weworkUserNum = userStatusDto.getWeworkUserNum();
            taskWeworkUserDto.setWeworkUserId(userStatusDto.getWeworkUserNum());
            // Linear scan over the fetched members. If several share the num, the last match's
            // name and avatar are kept. A num with no member leaves both unset.
            for (WeworkUser weworkUser : weworkUserList) {
                if (weworkUser.getNum().equals(weworkUserNum)) {
                    // 企微成员名称
                    taskWeworkUserDto.setName(weworkUser.getName());
                    // 企微成员头像
                    taskWeworkUserDto.setAvatar(weworkUser.getAvatar());
                }
            }
            // 成员任务总分配数
            taskWeworkUserDto.setAllocateTotal(userStatusDto.getAllocateTotal());
            // 待添加
            taskWeworkUserDto.setRemainAddCount(userStatusDto.getRemainAddCount());
            // 待通过
            taskWeworkUserDto.setRemainPassCount(userStatusDto.getRemainPassCount());
            // 已通过
            taskWeworkUserDto.setSuccessPassCount(userStatusDto.getSuccessPassCount());
            // 通过占比=已通过数/(待通过+已通过)
            String passPercent = "0.00%";
            NumberFormat numberFormat = NumberFormat.getPercentInstance();
            numberFormat.setMaximumFractionDigits(2);
            // The applying and succeeded counts are summed as returned; for example, 2 applying
            // and 6 succeeded give 6/8 = "75%".
            if (userStatusDto.getRemainPassCount() + userStatusDto.getSuccessPassCount() > 0) {
                passPercent = numberFormat.format((userStatusDto.getSuccessPassCount() * 1.0)
                        / (userStatusDto.getRemainPassCount() + userStatusDto.getSuccessPassCount()));
            }
            taskWeworkUserDto.setPassPercent(passPercent);

            // 加好友通过占比=已通过数/已分配总数
            String addPassPercent = "0.00%";
            if (userStatusDto.getAllocateTotal() > 0) {
                addPassPercent = numberFormat.format((userStatusDto.getSuccessPassCount() * 1.0) / userStatusDto.getAllocateTotal());
            }
            taskWeworkUserDto.setAddPassPercent(addPassPercent);
            // 进群人数
            int joinRoomCount = getWeworkUserFriendJoinRoom(corpId, taskNum, weworkUserNum);
            // The join count comes from per-detail queries, so each row costs one room query per
            // detail of that member, plus one membership check for each detail with rooms.
            taskWeworkUserDto.setJoinRoomCount(joinRoomCount);
            // 进群率=进群人数/已通过
            String joinPercent = "0.00%";
            if (userStatusDto.getSuccessPassCount() > 0) {
                // For example, 3 joined of 4 succeeded gives "75%". The rate stays "0.00%" when
                // nothing succeeded.
                joinPercent = numberFormat.format((joinRoomCount * 1.0) / userStatusDto.getSuccessPassCount());
            }
            taskWeworkUserDto.setJoinRoomPercent(joinPercent);

            result.add(taskWeworkUserDto);
        }
        return result;
    }

    /**
     * 统计该成员在任务中添加的好友里，进入任务所配置群的人数
     * @param corpId
     * @param taskNum
     * @param weworkUserNum
     * @return
     */
    private int getWeworkUserFriendJoinRoom(String corpId, String taskNum, String weworkUserNum) {
        // The mapper returns one entry per detail of this member in the task, mapping detail id to
        // contact id. For each detail, the configured rooms are loaded, and the contact counts
        // once if it is in any of them. Details with no rooms count as not joined.
        Map<Long, String> detailContactIdMap = telAddFriendTaskDetailMapper.selectByWeworkUserNum(taskNum, weworkUserNum);
        int result = 0;
        for (Map.Entry<Long, String> entry : detailContactIdMap.entrySet()) {
            String contactId = entry.getValue();
            // 查询群id
            Long taskDetailId = entry.getKey();
            List<String> roomIds = telTaskDetailRoomMapper.queryTaskRoomIds(taskDetailId);
            if (isJoinRoom(corpId, contactId, roomIds)) {
                result++;
            }
        }
        return result;
    }

    /**
     * 查询该联系人是否在这些群里
     * @param corpId
     * @param contactId
     * @param roomIds
     * @return true表示在群里false表示不在群里
     */
    private boolean isJoinRoom(String corpId, String contactId, List<String> roomIds) {
        // With no configured rooms there is nothing to join, so the query is skipped.
        if (CollectionUtils.isEmpty(roomIds)) {
            return false;
        }
        int count = weworkChatRoomRelationMapper.queryContactJoinRoom(corpId, contactId, roomIds);
        return count > 0;
    }

    /**
     * Sets the contact's remark as this member sees it. Failures are logged and swallowed, so the
     * calling sweep carries on with the next detail.
     */
    private void remark(Long bizId, String corpId, String weworkUserId, String contactId, String remark) {
        ModifyRemarkDto modifyRemarkDto = new ModifyRemarkDto();
        modifyRemarkDto.setBizId(bizId);
        modifyRemarkDto.setCorpId(corpId);
        modifyRemarkDto.setWeworkUserId(weworkUserId);
        modifyRemarkDto.setContactId(contactId);
        modifyRemarkDto.setRemark(remark);

        try {
            contactOpService.modifyRemark(modifyRemarkDto);
        } catch (Exception e) {
            log.error("备注操作失败", e);
        }
    }

    /**
     * Adds the comma-separated tag ids to the contact for this member; no tags are removed. Empty
     * input logs and returns without a call. Errors from the tag call are logged and swallowed,
     * like remark, so the sweep continues.
     */
    private void addTags(Long bizId, String corpId, String weworkUserId, String contactId,
                         String tagIds) {
        if (StringUtils.isEmpty(tagIds)) {
            log.info("添加好友任务:{}未设置客户标签", tagIds);
            return;
        }

        ModifyTagDto modifyTagDto = new ModifyTagDto();
        modifyTagDto.setWeworkUserId(weworkUserId);
        modifyTagDto.setContactId(contactId);
        modifyTagDto.setAddTagIds(Lists.newArrayList(tagIds.split(",")));
        modifyTagDto.setBizId(bizId);
        modifyTagDto.setCorpId(corpId);
        log.info("addTags: 打标签:{}", modifyTagDto);
        try {
            contactOpService.modifyTag(modifyTagDto);
        } catch (Exception ex) {
            log.error("weworkUserId:{},contactId:{},tagIds:{}增加标签失败:", weworkUserId, contactId, tagIds, ex);
        }
    }
}
