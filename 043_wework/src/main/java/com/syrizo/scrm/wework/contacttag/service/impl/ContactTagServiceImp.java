/*
 * Manages a corporation's customer tags and tag groups on the Wework platform, keeps local tables
 * in step with it, and applies tags to contacts. Group and tag changes call ExternalTagClient
 * first and then write the returned ids, names and order through the local mappers.
 * handleTagException turns known platform error codes into BusinessException. Bulk tagging through
 * attachTag stores an AttachTagTask with one AttachTagSubTask per contact, sends the task to Kafka
 * after commit for asynchronous processing, and queryAttachTagResult reports progress from those
 * rows. Every entry point except getWeworkTagMap, getWeworkTags and the two save helpers reads the
 * corp and business id of the logged-in user from LoginUtils, so those calls need a login on the
 * current thread.
 */
package com.syrizo.scrm.wework.contacttag.service.impl;

import cn.mirevo.wework.sdk.api.external.ExternalTagClient;
import cn.mirevo.wework.sdk.entity.external.croptag.AddCorpTagParams;
import cn.mirevo.wework.sdk.entity.external.croptag.AddCorpTagResp;
import cn.mirevo.wework.sdk.entity.external.croptag.CorpTag;
import cn.mirevo.wework.sdk.entity.external.croptag.CorpTagGroup;
import cn.mirevo.wework.sdk.entity.external.croptag.UpdateCorpTagParams;
import cn.mirevo.wework.sdk.exception.WeworkException;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.common.dto.BDataValueDto;
import com.syrizo.scrm.common.dto.BaseDto;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.AttachTagTaskStatus;
import com.syrizo.scrm.common.enums.FollowRecordType;
import com.syrizo.scrm.common.service.CustomerCenterService;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.TransactionCallbacks;
import com.syrizo.scrm.dal.wework.dto.WeworkUserContactDto;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.dal.weworkTag.TagGroupDto;
import com.syrizo.scrm.dal.weworkTag.WeworkTagDto;
import com.syrizo.scrm.dal.weworkTag.dto.TagGroupPairInfo;
import com.syrizo.scrm.dal.weworkTag.dto.TagGroupParams;
import com.syrizo.scrm.dal.weworkTag.dto.WeworkTagParams;
import com.syrizo.scrm.dal.weworkTag.entity.AttachTagSubTask;
import com.syrizo.scrm.dal.weworkTag.entity.AttachTagTask;
import com.syrizo.scrm.dal.weworkTag.entity.WeworkContactTag;
import com.syrizo.scrm.dal.weworkTag.entity.WeworkTag;
import com.syrizo.scrm.dal.weworkTag.entity.WeworkTagGroup;
import com.syrizo.scrm.dal.weworkTag.mapper.AttachTagSubTaskMapper;
import com.syrizo.scrm.dal.weworkTag.mapper.AttachTagTaskMapper;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkContactTagMapper;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkTagGroupMapper;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkTagMapper;
import com.syrizo.scrm.common.service.dto.req.followparam.CorpTagDto;
import com.syrizo.scrm.follow.dto.CustomerTagInfo;
import com.syrizo.scrm.follow.dto.FollowReqDto;
import com.syrizo.scrm.follow.service.FollowService;
import com.syrizo.scrm.wework.contact.dto.ContactRelationListParams;
import com.syrizo.scrm.wework.contact.dto.ModifyTagDto;
import com.syrizo.scrm.wework.contact.service.ContactOpService;
import com.syrizo.scrm.wework.contact.service.ContactRelationService;
import com.syrizo.scrm.wework.contacttag.dto.AttachTagParams;
import com.syrizo.scrm.wework.contacttag.dto.AttachTagResultDto;
import com.syrizo.scrm.wework.contacttag.dto.SingleAttachTagParams;
import com.syrizo.scrm.wework.contacttag.service.ContactTagService;
import com.syrizo.scrm.wework.weworkuser.service.WeworkUserService;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ContactTagServiceImp implements ContactTagService {
    private static final Logger log = LoggerFactory.getLogger(ContactTagServiceImp.class);


    /**
     * Kafka topic name, taken from the property kafka.topic.task_attach_tag; attachTag publishes
     * each new bulk task here.
     */
    @Value("${kafka.topic.task_attach_tag}")
    private String attachTagTaskTopic;

    @Autowired
    private KafkaTemplate<String, String> kafkaTemplate;

    @Resource
    private WeworkTagGroupMapper weworkTagGroupMapper;

    @Resource
    private WeworkTagMapper weworkTagMapper;
    @Resource
    private WeworkContactTagMapper weworkContactTagMapper;
    @Resource
    private AttachTagTaskMapper attachTagTaskMapper;
    @Resource
    private AttachTagSubTaskMapper attachTagSubTaskMapper;

    @Autowired
    private ExternalTagClient externalTagClient;

    @Autowired
    private IdGen idGen;
    @Autowired
    private ContactRelationService contactRelationService;
    @Autowired
    private FollowService followService;
    @Autowired
    private WeworkUserService weworkUserService;
    @Resource
    private WeworkUserMapper weworkUserMapper;

    @Autowired
    private ContactOpService contactOpService;
    @Autowired
    private WeworkContactMapper contactMapper;

    @Autowired
    private CustomerCenterService customerCenterService;

    /**
     * Returns option entries for the current corp's tags whose names match the query, with the
     * Wework tag id as value and the tag name as label. pageDto is only logged and no paging is
     * applied here. No match yields an empty list.
     */
    public List<BDataValueDto> getBDataOption(String query, PageDto pageDto) {
        final Long userId = LoginUtils.getCurrentUserId();
        final Long bizId = LoginUtils.getCurrentUserBizId();
        final String corpId = LoginUtils.getCurrentUserCorpId();
        log.info("query tag list, bizId={}, userId={}, query={}, pageDto={}", bizId, userId, query, pageDto);
        // When the session carries no corp id, Preconditions throws IllegalArgumentException with
        // the not-logged-in message before any query runs.
        Preconditions.checkArgument(StringUtils.isNotBlank(corpId), "用户未登录");

        List<BDataValueDto> result = Lists.newArrayList();

        List<TagGroupPairInfo> list = weworkTagMapper.queryByTagName(corpId, query);
        if (CollectionUtils.isNotEmpty(list)) {
            for (TagGroupPairInfo it : list) {
                BDataValueDto dto = new BDataValueDto();
                dto.setValue(it.getTagId());
                dto.setLabel(it.getTagName());
                result.add(dto);
            }
        }
        return result;
    }

    /**
     * Resolves a comma-separated list of tag ids to value/label pairs for the current corp.
     */
    public List<BDataValueDto> getBDataValues(String values) {
        final Long userId = LoginUtils.getCurrentUserId();
        final Long bizId = LoginUtils.getCurrentUserBizId();
        final String corpId = LoginUtils.getCurrentUserCorpId();
        log.info("query tag list, bizId={}, userId={}, values={}", bizId, userId, values);
        Preconditions.checkArgument(StringUtils.isNotBlank(corpId), "用户未登录");
        // Blank pieces are dropped and the rest are trimmed into a set, so duplicates collapse: "
        // a, ,b,a" yields {"a","b"}.
        final String[] args = StringUtils.split(values, ",");
        final Set<String> tagIds = Sets.newHashSet();
        for (String it : args) {
            if (StringUtils.isNotBlank(it)) {
                tagIds.add(it.trim());
            }
        }
        List<BDataValueDto> result = Lists.newArrayList();
        // Ids with no stored tag are absent from the map, so the result can be shorter than the
        // input. Entries follow the map's iteration order, not the input order.
        Map<String, String> map = weworkTagMapper.queryTagIdAndName(corpId, tagIds);
        if (map != null && map.size() > 0) {
            map.forEach((tagId, name) -> {
                BDataValueDto dto = new BDataValueDto();
                dto.setValue(tagId);
                dto.setLabel(name);
                result.add(dto);
            });
        }
        return result;
    }

    @Override
    public List<TagGroupDto> list() {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        String corpId = userInfo.getCorpId();
        List<WeworkTagGroup> groupList = weworkTagGroupMapper.queryTagGroupList(corpId);
        List<TagGroupDto> result = Lists.newArrayList();
        for (WeworkTagGroup tagGroup : groupList) {
            TagGroupDto tagGroupDto = new TagGroupDto();
            tagGroupDto.setGroupId(tagGroup.getGroupId());
            tagGroupDto.setGroupName(tagGroup.getGroupName());
            // Every group and tag returned here is flagged with isSysCreate 1.
            tagGroupDto.setIsSysCreate(1);
            List<WeworkTagDto> tagDtoList = Lists.newArrayList();
            List<WeworkTag> tagList = weworkTagMapper.queryTagList(corpId, tagGroup.getGroupId());
            for (WeworkTag weworkTag : tagList) {
                WeworkTagDto weworkTagDto = new WeworkTagDto();
                weworkTagDto.setId(weworkTag.getTagId());
                weworkTagDto.setName(weworkTag.getName());
                weworkTagDto.setIsSysCreate(1);
                tagDtoList.add(weworkTagDto);
            }
            tagGroupDto.setWeworkTags(tagDtoList);
            result.add(tagGroupDto);
        }

        return result;
    }

    @Override
    @Transactional
    public void add(TagGroupParams params) {
        log.info("tag add params: {}", params);
        if (params == null) {
            log.warn("params is null");
            return;
        }
        params.checkParams();
        if (StringUtils.isBlank(params.getGroupName())) {
            log.warn("tag group name is empty");
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "分组名不能为空");
        }
        if (CollectionUtils.isEmpty(params.getWeworkTags())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "标签列表不能为空");
        }
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        String corpId = userInfo.getCorpId();
        Long bizId = userInfo.getBizId();
        Long userId = userInfo.getId();
        // The duplicate check uses the trimmed name, while the untrimmed name is the one sent to
        // the platform.
        int count = weworkTagGroupMapper.queryGroupNameCount(corpId, params.getGroupName().trim());
        if (count > 0) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "存在相同名字的分组");
        }

        try{
            // The response supplies the group id, creation time, order and tag ids that
            // saveTagGroup and saveTagList persist, so local rows are written only after the
            // remote call returns.
            CorpTagGroup tagGroup = addExternalTag(corpId, params.getGroupId(), params.getGroupName(), params.getWeworkTags());
            saveTagGroup(bizId, corpId, userId, tagGroup);
            saveTagList(bizId, corpId, userId, tagGroup.getGroupId(), tagGroup.getTagList());
        }catch (WeworkException e){
            // handleTagException always throws, so a platform error ends the method with either a
            // BusinessException or the original exception.
            handleTagException(e);
        }
    }

    @Override
    @Transactional
    public void edit(TagGroupParams params) {
        log.info("tag edit params: {}", params);
        if (params == null) {
            return;
        }
        params.checkParams();
        if (StringUtils.isBlank(params.getGroupId())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "标签分组id不能为空");
        }
        if (StringUtils.isBlank(params.getGroupName())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "标签分组名不能为空");
        }

        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        String corpId = userInfo.getCorpId();
        Long bizId = userInfo.getBizId();
        Long userId = userInfo.getId();

        // The rename path runs only when the stored name differs from the trimmed new name; it
        // then rejects the change if another group already uses that name.
        WeworkTagGroup weworkTagGroup = weworkTagGroupMapper.queryTagGroupByGroupId(corpId, params.getGroupId());
        //有改名
        if (!weworkTagGroup.getGroupName().equals(params.getGroupName().trim())) {
            int count = weworkTagGroupMapper.queryGroupNameCount(corpId, params.getGroupName().trim());
            if (count > 0) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "存在相同名字的分组");
            }
            try{
                updateExternalTag(corpId, params.getGroupId(), params.getGroupName());
                //更新分组名
                weworkTagGroupMapper.updateWeworkTagGroup(bizId, corpId, params.getGroupId(), params.getGroupName(), userId);
            }catch (WeworkException e){
                handleTagException(e);
            }
        }

        List<WeworkTagParams> weworkTags = params.getWeworkTags();
        // With no tag entries, only the rename (if any) is applied.
        if (CollectionUtils.isEmpty(weworkTags)) {
            return;
        }

        List<WeworkTagParams> addTags = Lists.newArrayList();
        List<String> delTags = Lists.newArrayList();
        List<WeworkTagParams> updateTags = Lists.newArrayList();
        // Entries are classified in this order: a null id means add, isDeleted equal to 1 means
        // delete, and anything else means update. An entry with a null id and isDeleted 1 is
        // therefore treated as an addition.
        for (WeworkTagParams weworkTagParams : weworkTags) {
            //新增
            if (weworkTagParams.getId() == null) {
                addTags.add(weworkTagParams);
                continue;
            }
            //删除
            if (weworkTagParams.getIsDeleted() != null && weworkTagParams.getIsDeleted() == 1) {
                delTags.add(weworkTagParams.getId());
                continue;
            }
            //更新
            updateTags.add(weworkTagParams);
        }

        //新增
        if (CollectionUtils.isNotEmpty(addTags)) {
            try{
                // A null group name together with the existing group id is used for added tags,
                // and the tag ids from the response are saved under the returned group id.
                CorpTagGroup corpTagGroup = addExternalTag(corpId, params.getGroupId(), null, addTags);
                saveTagList(bizId, corpId, userId, corpTagGroup.getGroupId(), corpTagGroup.getTagList());
            }catch (WeworkException e){
                handleTagException(e);
            }
        }
        //删除
        if (CollectionUtils.isNotEmpty(delTags)) {
            // delExternalTag routes platform errors through handleTagException, which throws, so
            // the local delete runs only if the remote delete did not fail.
            delExternalTag(corpId, null, delTags);
            weworkTagMapper.delWeworkTagByTagId(bizId, corpId, delTags, userId);
        }
        //更新
        if (CollectionUtils.isNotEmpty(updateTags)) {
            // Stored names for all update candidates are loaded in one query. A tag is renamed
            // only when a stored name exists and differs from the trimmed new name, so unknown ids
            // and unchanged names cause no remote call.
            Map<String, String> tagIdNameMap = weworkTagMapper.selectTagIdAndNameByCorpIdAndTagIds(corpId,
                    updateTags.stream().map(WeworkTagParams::getId).collect(Collectors.toSet()));
            for (WeworkTagParams weworkTagParam : updateTags) {
                String tagName = tagIdNameMap.get(weworkTagParam.getId());
                if (tagName != null && !tagName.equals(weworkTagParam.getName().trim())) {
                    try{
                        updateExternalTag(corpId, weworkTagParam.getId(), weworkTagParam.getName());
                        weworkTagMapper.updateWeworkTag(bizId, corpId, weworkTagParam.getId(), weworkTagParam.getName(), userId);
                    }catch (WeworkException e){
                        handleTagException(e);
                    }
                }
            }
        }
    }

    @Override
    @Transactional
    public void del(List<String> groupIds) {
        log.info("del params: {}", groupIds);
        if (CollectionUtils.isEmpty(groupIds)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "分组id为空");
        }

        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();
        String corpId = userInfo.getCorpId();

        delExternalTag(corpId, groupIds, null);
        weworkTagGroupMapper.delTagGroup(bizId, corpId, groupIds, userInfo.getId());
        weworkTagMapper.delWeworkTagByGroup(bizId, corpId, groupIds, userInfo.getId());

    }

    @Override
    @Transactional
    public String attachTag(AttachTagParams params) {
        log.info("attach tag params: {}", params);
        if (params == null) {
            return null;
        }
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();
        String corpId = userInfo.getCorpId();
        Long userId = userInfo.getId();
        List<String> addTags = params.getAddWeworkTagIds();
        List<String> rmTags = params.getRmWeworkTagIds();
        if (CollectionUtils.isEmpty(addTags) && CollectionUtils.isEmpty(rmTags)) {
            return null;
        }
        List<WeworkUserContactDto> attachContactDtos;
        // In select-all mode the contacts come from the relation query with the given filter, or
        // an empty filter if none is given; otherwise the caller's explicit list is used.
        if (params.getIsSelectAll()) {
            ContactRelationListParams selectParams = params.getSelectParams();
            if (selectParams == null) {
                selectParams = new ContactRelationListParams();
            }

            attachContactDtos = contactRelationService.queryWeworkContactRelationList(selectParams);
        } else {
            attachContactDtos = params.getAttachContacts();
        }
        if (CollectionUtils.isNotEmpty(attachContactDtos)) {
            // Follow records are written only when no followRecordType is set. addFollowRecord
            // starts a thread and returns, so this catch covers setting up that work, not the
            // per-contact loop that runs later on the other thread.
            if (Objects.isNull(params.getFollowRecordType())) {
                try {
                    addFollowRecord(params.getIsSelectAll(), corpId, attachContactDtos, addTags, rmTags);
                } catch (Exception ex) {
                    log.error("给客户打标签添加跟进记录发生异常:", ex);
                }
            }
        } else {
            log.info("attachTag,没有满足条件的成员客户关系");
        }

        Date curDate = new Date();
        AttachTagTask attachTagTask = new AttachTagTask();
        // The generated num is the handle returned to callers and matched by queryAttachTagResult,
        // while the database id filled by the insert links the sub-tasks.
        attachTagTask.setNum(idGen.getNum());
        attachTagTask.setBizId(bizId);
        attachTagTask.setCorpId(corpId);
        attachTagTask.setAddTags(JacksonUtil.obj2Str(addTags));
        attachTagTask.setRmTags(JacksonUtil.obj2Str(rmTags));
        // The task and each sub-task start with status 0, and the code shown here never changes
        // it.
        attachTagTask.setStatus(0);
        attachTagTask.setCreateBy(userId);
        attachTagTask.setCreateTime(curDate);
        attachTagTask.setUpdateBy(userId);
        attachTagTask.setUpdateTime(curDate);

        attachTagTaskMapper.insertSelective(attachTagTask);
        Long taskId = attachTagTask.getId();

        List<AttachTagSubTask> subTaskList = Lists.newArrayList();
        for (WeworkUserContactDto attachContactDto : attachContactDtos) {
            AttachTagSubTask subTask = new AttachTagSubTask();
            subTask.setBizId(bizId);
            subTask.setCorpId(corpId);
            subTask.setTaskId(taskId);
            //weworkUserNum
            String weworkUserNum = attachContactDto.getWeworkUserId();
            if (params.getIsSelectAll()) {
                weworkUserNum = weworkUserService.getWeworkUserNumById(corpId, attachContactDto.getWeworkUserId());
            }
            subTask.setWeworkUserNum(weworkUserNum);
            subTask.setContactId(attachContactDto.getContactId());
            subTask.setStatus(0);
            subTask.setCreateBy(userId);
            subTask.setCreateTime(curDate);
            subTask.setUpdateBy(userId);
            subTask.setUpdateTime(curDate);

            subTaskList.add(subTask);

            // Sub-tasks are flushed and cleared every 100 rows, which keeps each batch bounded:
            // 250 contacts give two inserts of 100 inside the loop and one insert of 50 after it.
            if (subTaskList.size() >= 100) {
                attachTagSubTaskMapper.batchInsert(subTaskList);
                subTaskList.clear();
            }

            // For each contact found locally, the add and remove lists are also pushed to the
            // customer center, keyed by user number and customer number. Contacts missing locally
            // skip this push.
            WeworkContact contact = contactMapper.queryContactByContactId(corpId, attachContactDto.getContactId());
            if (Objects.nonNull(contact)) {
                customerCenterService.pushTagRelation(bizId, weworkUserNum, contact.getCustomerNum(), params.getAddWeworkTagIds(), params.getRmWeworkTagIds());
            }
        }
        if (CollectionUtils.isNotEmpty(subTaskList)) {
            attachTagSubTaskMapper.batchInsert(subTaskList);
        }

        // The Kafka message is sent only after the transaction holding the task and all sub-tasks
        // commits, so the consumer can load them by id. The key is the task num and the value is
        // the database id.
        final String taskNum = attachTagTask.getNum();
        final String taskIdValue = Long.toString(attachTagTask.getId());
        TransactionCallbacks.afterCommit(() -> kafkaTemplate.send(attachTagTaskTopic, taskNum, taskIdValue));

        return attachTagTask.getNum();
    }

    @Override
    @Transactional
    public void singleAttachTag(SingleAttachTagParams params) {
        log.info("single attach tag params: {}", params);
        if (params == null) {
            return;
        }
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        if (userInfo == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "用户信息不能为空");
        }
        Long bizId = userInfo.getBizId();
        String corpId = userInfo.getCorpId();
        List<String> addTags = params.getAddWeworkTagIds();
        List<String> rmTags = params.getRmWeworkTagIds();
        if (CollectionUtils.isEmpty(addTags) && CollectionUtils.isEmpty(rmTags)) {
            return;
        }

        // The contact id can come from a customer-number lookup, but an explicit contactId in
        // params overrides it.
        String contactId = "";
        if (StringUtils.isNotBlank(params.getCustomerNum())) {
            WeworkContact contact = contactMapper.queryContact(corpId, params.getCustomerNum());
            if (Objects.nonNull(contact)) {
                contactId = contact.getContactId();
            }
        }
        if (StringUtils.isNotBlank(params.getContactId())) {
            contactId = params.getContactId();
        }
        if (StringUtils.isEmpty(params.getWeworkUserId()) || StringUtils.isEmpty(contactId)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "weworkUserId和contactId不能为空");
        }
        // Here params.getWeworkUserId carries a user number, which is converted to the user id
        // before the friendship check and the tag change.
        String weworkUserId = weworkUserService.getWeworkUserIdByNum(params.getWeworkUserId());
        // A pair that is not an external friend relation is rejected before any platform call.
        if (!contactRelationService.isExternalUserRelation(corpId, weworkUserId, contactId)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "成员与客户不是好友关系");
        }
        ModifyTagDto modifyTagDto = new ModifyTagDto();
        modifyTagDto.setBizId(bizId);
        modifyTagDto.setCorpId(corpId);
        modifyTagDto.setWeworkUserId(weworkUserId);
        modifyTagDto.setContactId(contactId);
        modifyTagDto.setAddTagIds(params.getAddWeworkTagIds());
        modifyTagDto.setRemoveTagIds(params.getRmWeworkTagIds());
        log.info("singleAttachTag: 打标签:{}", modifyTagDto);
        try {
            contactOpService.modifyTag(modifyTagDto);
        } catch (WeworkException e) {
            handleTagException(e);
        }
    }

    @Override
    public AttachTagResultDto queryAttachTagResult(BaseDto params) {
        log.info("queryAttachTagResult params: {}", params);
        if (params == null) {
            return null;
        }

        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();
        String corpId = userInfo.getCorpId();
        String num = params.getId();
        AttachTagTask attachTagTask = new AttachTagTask();
        attachTagTask.setBizId(bizId);
        attachTagTask.setCorpId(corpId);
        attachTagTask.setNum(num);
        // selectOne matches on the fields set on the example object: bizId, corpId and num.
        attachTagTask = attachTagTaskMapper.selectOne(attachTagTask);
        if (attachTagTask == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "查询参数id不对");
        }

        AttachTagResultDto resultDto = new AttachTagResultDto();
        // A task stored as FINISH is still reported as IS_RUNNING while querySubTaskCount returns
        // a non-zero count for it.
        if (attachTagTask.getStatus() == AttachTagTaskStatus.FINISH.getValue()) {
            int notHandleSubTaskNum = attachTagSubTaskMapper.querySubTaskCount(attachTagTask.getId());
            if (notHandleSubTaskNum == 0) {
                resultDto.setTaskStatus(attachTagTask.getStatus());
            } else {
                resultDto.setTaskStatus(AttachTagTaskStatus.IS_RUNNING.getValue());
            }
        } else {
            resultDto.setTaskStatus(attachTagTask.getStatus());
        }
        //任务超过一小时，强制设置成功
        if (resultDto.getTaskStatus() == 1 && attachTagTask.getUpdateTime().getTime() + 1000 * 60 * 60 < new Date().getTime()) {
            // The override applies when the reported status is 1 and updateTime is more than
            // 1000*60*60 = 3,600,000 ms old. For example, a task last updated 3,600,001 ms ago is
            // reported as FINISH.
            resultDto.setTaskStatus(AttachTagTaskStatus.FINISH.getValue());
        }
        // Sub-tasks with status 1 count as successes and those with status 2 as failures; any
        // other status falls into neither tally.
        int successSubTaskNum = attachTagSubTaskMapper.querySubTaskStatusCount(attachTagTask.getId(), 1);
        int failSubTaskNum = attachTagSubTaskMapper.querySubTaskStatusCount(attachTagTask.getId(), 2);
        resultDto.setAttachTagSuccess(successSubTaskNum);
        resultDto.setAttachTagFail(failSubTaskNum);
        return resultDto;
    }

    /**
     * Builds an add request that carries only tag names plus the given group id and name, and
     * returns the group from the platform response. edit passes a null name with an existing group
     * id, and an empty tag list is sent as an empty list.
     */
    private CorpTagGroup addExternalTag(String corpId, String groupId, String groupName, List<WeworkTagParams> weworkTags) {
        AddCorpTagParams addCorpTagParams = new AddCorpTagParams();
        addCorpTagParams.setGroupId(groupId);
        addCorpTagParams.setGroupName(groupName);
        List<CorpTag> tagList = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(weworkTags)) {
            for (WeworkTagParams weworkTag : weworkTags) {
                CorpTag corpTag = new CorpTag();
                corpTag.setName(weworkTag.getName());
                tagList.add(corpTag);
            }
        }
        addCorpTagParams.setTagList(tagList);

        AddCorpTagResp add = externalTagClient.add(corpId, addCorpTagParams);

        CorpTagGroup tagGroup = add.getTagGroup();
        return tagGroup;
    }

    /**
     * Renames a group or a tag by id; edit uses it for both cases.
     */
    private void updateExternalTag(String corpId, String id, String name) {
        UpdateCorpTagParams updateCorpTagGroup = new UpdateCorpTagParams();
        updateCorpTagGroup.setId(id);
        updateCorpTagGroup.setName(name);
        externalTagClient.update(corpId, updateCorpTagGroup);
    }

    /**
     * Deletes by group ids, by tag ids, or both, passing platform errors through
     * handleTagException.
     */
    private void delExternalTag(String corpId, List<String> groupIds, List<String> tagIds) {
        try{
            externalTagClient.delete(corpId, groupIds, tagIds);
        }catch (WeworkException e){
            handleTagException(e);
        }
    }

    /**
     * Persists one group from the platform response as a new local row with a generated num and
     * isDeleted 0.
     */
    public void saveTagGroup(Long bizId, String corpId, Long userId, CorpTagGroup tagGroup) {
        Date curTime = new Date();
        WeworkTagGroup weworkTagGroup = new WeworkTagGroup();
        weworkTagGroup.setNum(idGen.getNum());
        weworkTagGroup.setBizId(bizId);
        weworkTagGroup.setCorpId(corpId);
        // The platform's createTime is in seconds, while Date needs milliseconds, so 1,700,000,000
        // becomes 1,700,000,000,000.
        weworkTagGroup.setAddTime(new Date(tagGroup.getCreateTime() * 1000l));
        weworkTagGroup.setGroupId(tagGroup.getGroupId());
        weworkTagGroup.setGroupName(tagGroup.getGroupName());
        weworkTagGroup.setOrder(tagGroup.getOrder());
        weworkTagGroup.setCreateBy(userId);
        weworkTagGroup.setCreateTime(curTime);
        weworkTagGroup.setUpdateBy(userId);
        weworkTagGroup.setUpdateTime(curTime);
        weworkTagGroup.setIsDeleted(0);

        weworkTagGroupMapper.batchInsert(Lists.newArrayList(weworkTagGroup));
    }

    /**
     * Persists every tag in the response list under tagGroupId in one batch insert, each with its
     * own generated num and the same audit timestamp.
     */
    public void saveTagList(Long bizId, String corpId, Long userId, String tagGroupId, List<CorpTag> addTags) {
        List<WeworkTag> saveTagList = Lists.newArrayList();
        Date curDate = new Date();
        for (CorpTag corpTag : addTags) {
            WeworkTag weworkTag = new WeworkTag();
            weworkTag.setNum(idGen.getNum());
            weworkTag.setBizId(bizId);
            weworkTag.setCorpId(corpId);
            weworkTag.setAddTime(new Date(corpTag.getCreateTime() * 1000l));
            weworkTag.setGroupId(tagGroupId);
            weworkTag.setTagId(corpTag.getId());
            weworkTag.setName(corpTag.getName());
            weworkTag.setOrder(corpTag.getOrder());
            weworkTag.setIsDeleted(0);
            weworkTag.setCreateBy(userId);
            weworkTag.setUpdateBy(userId);
            weworkTag.setCreateTime(curDate);
            weworkTag.setUpdateTime(curDate);
            saveTagList.add(weworkTag);
        }
        weworkTagMapper.batchInsert(saveTagList);
    }

    @Override
    public Map<String, List<WeworkTagDto>> getWeworkTagMap(String corpId, List<String> weworkUserIds, List<String> contactIds) {
        Map<String, List<WeworkTagDto>> resultMap = Maps.newHashMap();
        List<WeworkContactTag> weworkContactTags = weworkContactTagMapper.queryWeworkTagList(corpId, weworkUserIds, contactIds);
        for (WeworkContactTag weworkContactTag : weworkContactTags) {
            // The key is the user id and contact id concatenated with no separator ("u1" and "c2"
            // give "u1c2"), so callers must build their lookup keys the same way.
            String key = weworkContactTag.getWeworkUserId() + weworkContactTag.getContactId();
            WeworkTagDto weworkTagDto = new WeworkTagDto();
            weworkTagDto.setId(weworkContactTag.getTagId());
            weworkTagDto.setName(weworkContactTag.getTagName());
            if (resultMap.containsKey(key)) {
                resultMap.get(key).add(weworkTagDto);
            } else {
                List<WeworkTagDto> list = Lists.newArrayList(weworkTagDto);
                resultMap.put(key, list);
            }

        }
        return resultMap;
    }

    @Override
    public List<WeworkTagDto> getWeworkTags(String corpId, String weworkUserId, String contactId, Integer isDeleted) {
        List<WeworkContactTag> weworkContactTags = weworkContactTagMapper.queryContactTags(corpId, weworkUserId, contactId, isDeleted);
        List<WeworkTagDto> result = Lists.newArrayList();
        if (CollectionUtils.isEmpty(weworkContactTags)) {
            return result;
        }

        Set<String> tagIds = weworkContactTags.stream().map(WeworkContactTag::getTagId).collect(Collectors.toSet());
        Map<String, String> tagNameMap = weworkTagMapper.selectTagIdAndNameByCorpIdAndTagIds(corpId, tagIds);
        for (WeworkContactTag contactTag : weworkContactTags) {
            WeworkTagDto weworkTagDto = new WeworkTagDto();
            weworkTagDto.setId(contactTag.getTagId());
            weworkTagDto.setName(tagNameMap.get(contactTag.getTagId()));
            result.add(weworkTagDto);
        }
        return result;
    }


    /**
     * Writes one edit-contact-tag follow record per contact on a new thread, using the caller's
     * user captured before the thread starts.
     */
    private void addFollowRecord(boolean isSelectAll, String corpId, List<WeworkUserContactDto> attachContactDtos, List<String> addTags, List<String> rmTags) {
        FollowReqDto followReqDto = new FollowReqDto();
        followReqDto.setType(FollowRecordType.EDIT_CONTACT_TAG.getValue());
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        new Thread(() -> {
            for (WeworkUserContactDto weworkUserContactDto : attachContactDtos) {
                String contactId = weworkUserContactDto.getContactId();
                String weworkUserId;
                String weworkUserNum;
                // This follows the same convention as attachTag: select-all DTOs hold a user id
                // and explicit-list DTOs hold a user number, and the other value is looked up.
                if (isSelectAll) {
                    weworkUserId = weworkUserContactDto.getWeworkUserId();
                    weworkUserNum = weworkUserMapper.queryWeworkUserNumById(corpId, weworkUserId);
                } else {
                    weworkUserNum = weworkUserContactDto.getWeworkUserId();
                    weworkUserId = weworkUserMapper.queryWeworkUserIdByNum(weworkUserNum);
                }
                // A single FollowReqDto is reused, and each iteration overwrites its user, contact
                // and tag info before saving.
                followReqDto.setWeworkUserNum(weworkUserNum);
                followReqDto.setContactId(contactId);

                Set<String> oldTagIds = Sets.newHashSet();
                Set<String> newTagIds = Sets.newHashSet();

                // Both sets start from the contact's current tags. Added tags join only the new
                // set, while removed tags join the old set and leave the new one. With current
                // tags {A,B}, add [C] and remove [B,D], old becomes {A,B,D} and new becomes {A,C}.
                Set<String> tagIds = weworkContactTagMapper.selectTagIdsByParams(corpId, weworkUserId, contactId);
                if (CollectionUtils.isNotEmpty(tagIds)) {
                    oldTagIds.addAll(tagIds);
                    newTagIds.addAll(tagIds);
                }

                if (CollectionUtils.isNotEmpty(addTags)) {
                    for (String tagId : addTags) {
                        if (!tagIds.contains(tagId)) {
                            oldTagIds.remove(tagId);
                        }
                    }
                    newTagIds.addAll(addTags);
                }
                if (CollectionUtils.isNotEmpty(rmTags)) {
                    oldTagIds.addAll(rmTags);
                    newTagIds.removeAll(rmTags);
                }
                log.info("addFollowRecord,weworkUserId:{},contactId:{},tagIds:{},oldTagIds:{},newTagIds:{}",weworkUserId,contactId,tagIds,oldTagIds,newTagIds);
                // Contacts with no tags either before or after the change are skipped.
                if (CollectionUtils.isEmpty(oldTagIds) && CollectionUtils.isEmpty(newTagIds)) {
                    log.info("weworkUserId:{},contactId:{}修改前后的标签都为空",weworkUserId,contactId);
                    continue;
                }
                Set<String> allTagIds = Sets.newHashSet();
                allTagIds.addAll(oldTagIds);
                allTagIds.addAll(newTagIds);
                // All names are fetched in one query. If none are found the contact is skipped;
                // otherwise any individually missing name ends up null in the record.
                Map<String, String> tagId2NameMap = weworkTagMapper.selectTagIdAndNameByCorpIdAndTagIds(corpId, allTagIds);
                if (MapUtils.isEmpty(tagId2NameMap)) {
                    log.warn("根据corpId:{}, allTagIds:{}未获取到记录", corpId, allTagIds);
                    continue;
                }
                List<CorpTagDto> oldCorpTagDtos = null;
                List<CorpTagDto> newCorpTagDtos = null;
                if (CollectionUtils.isNotEmpty(oldTagIds)) {
                    oldCorpTagDtos = Lists.newArrayList();
                    for (String tagId : oldTagIds) {
                        CorpTagDto corpTagDto = new CorpTagDto();
                        oldCorpTagDtos.add(corpTagDto);
                        corpTagDto.setTagId(tagId);
                        corpTagDto.setTagName(tagId2NameMap.get(tagId));
                    }
                }
                if (CollectionUtils.isNotEmpty(newTagIds)) {
                    newCorpTagDtos = Lists.newArrayList();
                    for (String tagId : newTagIds) {
                        CorpTagDto corpTagDto = new CorpTagDto();
                        newCorpTagDtos.add(corpTagDto);
                        corpTagDto.setTagId(tagId);
                        corpTagDto.setTagName(tagId2NameMap.get(tagId));
                    }
                }
                CustomerTagInfo customerTagInfo = new CustomerTagInfo();
                customerTagInfo.setOldTags(oldCorpTagDtos);
                customerTagInfo.setNewTags(newCorpTagDtos);
                followReqDto.setCustomerTagInfo(customerTagInfo);
                // The caller's user, read before the thread started: the login is per thread.
                followService.saveFollowRecord(followReqDto, currentUser);
            }
        }).start();
    }

    /**
     * Always throws. Codes 40071, 81011 and 40068 become a BusinessException whose message
     * reports, in turn, a duplicate group or tag name, a tag not created by this application, or a
     * tag that has already been deleted. Any other code rethrows the original exception, so
     * callers never continue past this method.
     */
    private void handleTagException(WeworkException weworkException){
        if(weworkException.getErrorCode() == 40071){
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "存在相同标签组名或者标签名， 请同步企微标签后再操作");
        } else if(weworkException.getErrorCode() == 81011){
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "标签不是当前应用创建的，无权限操作标签");
        } else if(weworkException.getErrorCode() == 40068){
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "选择的标签中有已经被删除的，请同步企微标签后重新尝试");
        } else {
            throw weworkException;
        }
    }
}
