/*
 * Mirrors a corp's external contact tag groups and tags from the external tag API into local
 * tables. sync checks the logged-in user and the app authorization state, then queues an
 * EXTERNAL_TAG task through the sync task service. fetch performs a full reconciliation inside one
 * transaction: it inserts new or changed rows and deletes local rows that the API no longer
 * returns. modify and delete apply single change events by group or tag id; deletes also clear
 * linked add-friend config tags and contact-tag links, then refresh per-contact tag counts. The
 * class holds no state beyond injected beans, and all data lives behind the mappers.
 */
package com.syrizo.scrm.synctask.service.impl;

import cn.mirevo.wework.sdk.api.external.ExternalTagApi;
import cn.mirevo.wework.sdk.entity.external.croptag.CorpTag;
import cn.mirevo.wework.sdk.entity.external.croptag.CorpTagGroup;
import cn.mirevo.wework.sdk.exception.WeworkException;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.CustomizedAppDevStatus;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.addFriend.mapper.AddFriendConfigTagMapper;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.transfer.dto.ContactQueryParams;
import com.syrizo.scrm.dal.weworkTag.entity.WeworkContactTag;
import com.syrizo.scrm.dal.weworkTag.entity.WeworkTag;
import com.syrizo.scrm.dal.weworkTag.entity.WeworkTagGroup;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkContactTagMapper;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkTagGroupMapper;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkTagMapper;
import com.syrizo.scrm.synctask.service.ExternalTagSyncService;
import com.syrizo.scrm.synctask.service.SyncTaskService;
import com.syrizo.scrm.synctask.service.enums.SyncTaskType;
import com.syrizo.scrm.token.service.CustomizedTokenService;
import com.syrizo.scrm.wework.contact.service.ContactOpService;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.curator.shaded.com.google.common.base.Objects;
import org.apache.curator.shaded.com.google.common.base.Preconditions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ExternalTagSyncServiceImpl implements ExternalTagSyncService {
    private static final Logger log = LoggerFactory.getLogger(ExternalTagSyncServiceImpl.class);

    /**
     * These are the values that the type argument of modify and delete is matched against; any
     * other type is ignored by both.
     */
    private static final String TAG_GROUP = "tag_group";
    private static final String TAG = "tag";

    /**
     * idGen supplies the num value given to every new group and tag row built here.
     */
    @Autowired
    private IdGen idGen;
    @Autowired
    private ExternalTagApi externalTagApi;
    @Autowired
    private WeworkTagGroupMapper weworkTagGroupMapper;
    @Autowired
    private WeworkTagMapper weworkTagMapper;
    @Autowired
    private WeworkContactTagMapper weworkContactTagMapper;
    @Autowired
    private AddFriendConfigTagMapper addFriendConfigTagMapper;
    @Autowired
    private BusinessCustomerMapper businessCustomerMapper;
    @Autowired
    private CustomizedTokenService customizedTokenService;
    @Autowired
    private SyncTaskService syncTaskService;
    @Autowired
    private ContactOpService contactOpService;


    @Override
    public Long sync() {
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        // Preconditions.checkArgument throws IllegalArgumentException with this message when no
        // user is logged in.
        Preconditions.checkArgument(user != null, "user not login");

        Long bizId = user.getBizId();
        String corpId = user.getCorpId();
        Long operatorId = user.getId();
        // A null status means there is no authorization record, and any status other than DONE
        // means setup is unfinished; both stop with a BusinessException before a task is queued.
        Integer devStatus = customizedTokenService.getAuthStatus(bizId);
        if (devStatus == null) {
            log.warn("企业未授权代开发自建应用, corpId={}", corpId);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "企业未授权代开发自建应用");
        }
        if (devStatus.intValue() != CustomizedAppDevStatus.DONE.getValue()) {
            log.warn("企业代开发自建应用配置未完成, corpId={}", corpId);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "企业代开发自建应用配置未完成");
        }

        return syncTaskService.start(bizId, corpId, SyncTaskType.EXTERNAL_TAG, operatorId);
    }

    /**
     * rollbackFor = Exception.class makes checked exceptions roll back too, so the inserts and
     * deletes below land together or not at all.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void fetch(final String corpId) {
        log.info("fetch external tag, corpId:{}", corpId);

        // An unknown corp is logged and skipped quietly rather than raising an error.
        Long bizId = businessCustomerMapper.getBizId(corpId);
        if (bizId == null) {
            log.warn("bizId is null, corpId:{}", corpId);
            return;
        }

        String accessToken = customizedTokenService.getAgentAccessToken(corpId);
        if (accessToken == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未授权代开发自建应用");
        }
        List<CorpTagGroup> fetchList;
        try {
            // Both null filters ask for every group with its tags. Errors are logged and rethrown;
            // nothing local has been written yet at this point.
            fetchList = externalTagApi.list(accessToken, null, null);
            log.info("fetch tag group, count:{}", fetchList.size());
        } catch (WeworkException e) {
            log.error("{}, corpId:{}", e.getMessage(), corpId);
            throw e;
        } catch (Exception e) {
            log.error("fetch tag list failed, corpId:{}", corpId, e);
            throw e;
        }

        //同时处理标签组及标签
        String format = "%s##%s";
        List<WeworkTagGroup> existsGroupList = weworkTagGroupMapper.queryTagGroupList(corpId);
        final Map<String, WeworkTagGroup> existsGroupMap;
        if (CollectionUtils.isNotEmpty(existsGroupList)) {
            // Local groups are keyed by group id, and Collectors.toMap throws
            // IllegalStateException if two local rows share one key; the same holds for the tag
            // map below.
            existsGroupMap = existsGroupList.stream()
                    .collect(Collectors.toMap(it -> it.getGroupId(), it -> it));
        } else {
            // With an empty map every remove below returns null, so each remote group and tag is
            // treated as new.
            existsGroupMap = Collections.emptyMap();
        }

        List<WeworkTag> existsTagList = weworkTagMapper.queryByCorpId(corpId);
        final Map<String, WeworkTag> existsTagMap;
        if (CollectionUtils.isNotEmpty(existsTagList)) {
            // Tags are keyed by group id and tag id joined with ##. For example, group g1 and tag
            // t7 give g1##t7, so a tag that moves to another group counts as new under its new
            // key, and its old key is left over for deletion.
            existsTagMap = existsTagList.stream()
                    .collect(Collectors.toMap(it -> String.format(format, it.getGroupId(), it.getTagId()), it -> it));
        } else {
            existsTagMap = Collections.emptyMap();
        }

        // An empty remote list means everything stored locally is gone remotely, so all of it is
        // deleted.
        if (CollectionUtils.isEmpty(fetchList)) {
            //删除已有的标签组及标签
            delExistsTagGroup(bizId, corpId, existsGroupMap.values());
            delExistsTag(bizId, corpId, existsTagMap.values());
            return;
        }
        List<WeworkTagGroup> addGroupList = Lists.newArrayList();
        List<WeworkTag> addTagList = Lists.newArrayList();
        for (CorpTagGroup group : fetchList) {
            final String groupId = group.getGroupId();
            log.info("tag group, id:{}, name:{}, order:{}, createTime:{}", group.getGroupId(),
                    group.getGroupName(), group.getOrder(), group.getCreateTime());
            // remove is used instead of get so that whatever is still in the maps after the loop
            // exists only locally. Example: local groups A and B with remote group A only leaves B
            // in the map, and the deletes at the end remove it.
            WeworkTagGroup existGroup = existsGroupMap.remove(groupId);
            // New or changed groups are rebuilt in full from the remote data; unchanged ones
            // produce no write.
            if (diffTagGroup(existGroup, group)) {
                addGroupList.add(newTagGroup(bizId, corpId, group));
            }
            List<CorpTag> tagList = group.getTagList();
            for (CorpTag tag : tagList) {
                final String tagId = tag.getId();
                log.info("tag, id:{}, name:{}, order:{}, createTime:{}", tag.getId(), tag.getName(),
                        tag.getOrder(), tag.getCreateTime());
                String key = String.format(format, groupId, tagId);
                WeworkTag existTag = existsTagMap.remove(key);
                if (diffTag(existTag, tag)) {
                    addTagList.add(newTag(bizId, corpId, groupId, tag));
                }
            }
        }
        if (CollectionUtils.isNotEmpty(addGroupList)) {
            log.info("save tag groups, corpId:{}, list:{}", corpId, addGroupList);
            // Lists.partition splits inserts into batches of at most 200, so 450 rows go in as
            // 200, 200 and 50.
            Lists.partition(addGroupList, 200).forEach(groups -> weworkTagGroupMapper.batchInsert(groups));
        }
        if (CollectionUtils.isNotEmpty(addTagList)) {
            log.info("save tags, corpId:{}, list:{}", corpId, addTagList);
            Lists.partition(addTagList, 200).forEach(tags -> weworkTagMapper.batchInsert(tags));
        }
        //删除已有的标签组及标签
        delExistsTagGroup(bizId, corpId, existsGroupMap.values());
        // These deletes run after the inserts and, together with the group delete just above, take
        // only the leftovers from the loop.
        delExistsTag(bizId, corpId, existsTagMap.values());
        log.info("fetch tag finished, corpId:{}", corpId);
    }


    /**
     * Returns true when the group is missing locally or when its name, order or create time
     * differs, and logs which field triggered the difference.
     */
    private boolean diffTagGroup(WeworkTagGroup exist, CorpTagGroup group) {
        if (exist == null) {
            log.info("tag group not exist, groupId:{}", group.getGroupId());
            return true;
        }
        if (!Objects.equal(group.getGroupName(), exist.getGroupName())) {
            log.info("tag group updated, groupId:{}, name:{}", group.getGroupId(), group.getGroupName());
            return true;
        }
        if (!Objects.equal(group.getOrder(), exist.getOrder())) {
            log.info("tag group updated, groupId:{}, order:{}", group.getGroupId(), group.getOrder());
            return true;
        }
        Long timestamp = null;
        // The stored add time is in milliseconds and the remote create time is in seconds, so the
        // stored value is divided by 1000 before comparing. For example, 5000999 ms becomes 5000
        // s; sub-second parts are dropped, which matches how newTagGroup stores the time.
        if (exist.getAddTime() != null) {
            timestamp = exist.getAddTime().getTime() / 1000;
        }
        if (!Objects.equal(group.getCreateTime(), timestamp)) {
            log.info("tag group updated, groupId:{}, createTime:{}", group.getGroupId(),
                    group.getCreateTime());
            return true;
        }
        return false;
    }

    /**
     * Same rules as diffTagGroup, applied to a tag's name, order and create time.
     */
    private boolean diffTag(WeworkTag exist, CorpTag tag) {
        if (exist == null) {
            log.info("tag not exist, tagId:{}", tag.getId());
            return true;
        }
        if (!Objects.equal(tag.getName(), exist.getName())) {
            log.info("tag updated, tagId:{}, name:{}", tag.getId(), tag.getName());
            return true;
        }
        if (!Objects.equal(tag.getOrder(), exist.getOrder())) {
            log.info("tag updated, tagId:{}, order:{}", tag.getId(), tag.getOrder());
            return true;
        }
        Long timestamp = null;
        if (exist.getAddTime() != null) {
            timestamp = exist.getAddTime().getTime() / 1000;
        }
        if (!Objects.equal(tag.getCreateTime(), timestamp)) {
            log.info("tag updated, tagId:{}, createTime:{}", tag.getId(), tag.getCreateTime());
            return true;
        }
        return false;
    }

    private WeworkTagGroup newTagGroup(Long bizId, String corpId, CorpTagGroup tagGroup) {
        WeworkTagGroup weworkTagGroup = new WeworkTagGroup();
        weworkTagGroup.setBizId(bizId);
        weworkTagGroup.setCorpId(corpId);
        weworkTagGroup.setNum(idGen.getNum());
        weworkTagGroup.setGroupId(tagGroup.getGroupId());
        weworkTagGroup.setGroupName(tagGroup.getGroupName());
        weworkTagGroup.setOrder(tagGroup.getOrder());
        // The remote create time is in seconds and Date expects milliseconds, hence the factor of
        // 1000. Rows written here carry isSysCreate 0 and -1 as both creator and updater.
        weworkTagGroup.setAddTime(new Date(tagGroup.getCreateTime() * 1000));
        weworkTagGroup.setIsSysCreate(0);
        weworkTagGroup.setCreateBy(-1L);
        weworkTagGroup.setUpdateBy(-1L);
        weworkTagGroup.setCreateTime(new Date());
        weworkTagGroup.setUpdateTime(new Date());
        return weworkTagGroup;
    }

    private WeworkTag newTag(Long bizId, String corpId, String groupId, CorpTag tag) {
        WeworkTag weworkTag = new WeworkTag();
        weworkTag.setBizId(bizId);
        weworkTag.setCorpId(corpId);
        weworkTag.setNum(idGen.getNum());
        weworkTag.setGroupId(groupId);
        weworkTag.setTagId(tag.getId());
        weworkTag.setName(tag.getName());
        weworkTag.setOrder(tag.getOrder());
        weworkTag.setAddTime(new Date(tag.getCreateTime() * 1000));
        weworkTag.setIsSysCreate(0);
        weworkTag.setCreateBy(-1L);
        weworkTag.setUpdateBy(-1L);
        weworkTag.setCreateTime(new Date());
        weworkTag.setUpdateTime(new Date());
        return weworkTag;
    }


    /**
     * Only the group ids reach the mapper; a null or empty collection does nothing.
     */
    private void delExistsTagGroup(Long bizId, String corpId, Collection<WeworkTagGroup> groups) {
        if (CollectionUtils.isNotEmpty(groups)) {
            Set<String> existsGroupIds = groups.stream()
                    .map(it -> it.getGroupId()).collect(Collectors.toSet());
            log.info("delete exists tag group, corpId:{}, groupIds:{}", corpId, existsGroupIds);
            weworkTagGroupMapper.delTagGroup(bizId, corpId, existsGroupIds, -1L);
        }
    }

    /**
     * Deletes by tag id alone, then also removes those tags from the add-friend config tag table
     * so no config still points at them. A null or empty collection does nothing.
     */
    private void delExistsTag(Long bizId, String corpId, Collection<WeworkTag> list) {
        if (CollectionUtils.isNotEmpty(list)) {
            Set<String> existsTagIds = list.stream()
                    .map(it -> it.getTagId()).collect(Collectors.toSet());
            log.info("delete exists tag, corpId:{}, tagIds:{}", corpId, existsTagIds);
            //删除正式表
            weworkTagMapper.delWeworkTagByTagId(bizId, corpId, existsTagIds, -1L);
            //删除活码配置表所有标签
            addFriendConfigTagMapper.logicDeleteCorpTags(corpId, existsTagIds, -1L);
        }
    }

    /**
     * Applies one change event using the access token the caller supplies; the timestamp argument
     * is not read here. An unknown corp returns without any action.
     */
    @Override
    public void modify(String accessToken, String corpId, String changeType, String type,
            String id, Long timestamp) {
        Long bizId = businessCustomerMapper.getBizId(corpId);
        if (bizId == null) {
            log.warn("bizId is null");
            return;
        }
        List<CorpTagGroup> tagGroupList;

        // For shuffle with no id, every group row is reloaded, but their tags are not written in
        // this branch; with an id, only the tags of that one group are reloaded.
        if("shuffle".equals(changeType)){
            //刷新标签
            if(StringUtils.isEmpty(id)){
                //全量刷新
                tagGroupList = externalTagApi.list(accessToken, null, null);
                List<WeworkTagGroup> addGroupList = Lists.newArrayList();
                for (CorpTagGroup group : tagGroupList) {
                    addGroupList.add(newTagGroup(bizId, corpId, group));
                }
                Lists.partition(addGroupList, 200).forEach(groups -> weworkTagGroupMapper.batchInsert(groups));
            }else{
                //按标签刷新
                //只返回的该标签组
                tagGroupList = externalTagApi.list(accessToken, Collections.singletonList(id), null);
                // Only the first returned group is used, since the request filtered on a single
                // group id.
                CorpTagGroup group = tagGroupList.get(0); //为了打印日志所以还用tagGroupList
                List<CorpTag> tagList = group.getTagList();
                List<WeworkTag> addTagList = Lists.newArrayList();
                for (CorpTag tag : tagList) {
                    addTagList.add(newTag(bizId, corpId, group.getGroupId(), tag));
                }
                Lists.partition(addTagList, 200).forEach(tags -> weworkTagMapper.batchInsert(tags));
            }
        }else{
            // For other change types, the row is rebuilt from the API and written through
            // batchInsert with one element. An unrecognized type returns before the final log
            // line.
            switch (type) {
                case TAG_GROUP:
                    tagGroupList = externalTagApi.list(accessToken, Collections.singletonList(id), null);
                    CorpTagGroup group = tagGroupList.get(0); //为了打印日志所以还用tagGroupList
                    WeworkTagGroup weworkTagGroup = newTagGroup(bizId, corpId, group);
                    weworkTagGroupMapper.batchInsert(Collections.singleton(weworkTagGroup));
                    break;
                case TAG:
                    // Filtering by tag id returns the owning group holding that tag, so its first
                    // group and first tag are the changed one.
                    tagGroupList = externalTagApi.list(accessToken, null, Collections.singletonList(id));
                    CorpTagGroup tempGroup = tagGroupList.get(0); //只返回的该标签组

                    CorpTag tag = tempGroup.getTagList().get(0); //只返回的1条标签
                    WeworkTag weworkTag = newTag(bizId, corpId, tempGroup.getGroupId(), tag);
                    weworkTagMapper.batchInsert(Collections.singleton(weworkTag));
                    break;
                default:
                    return;
            }
        }

        log.info("update tag:{}", tagGroupList);
    }

    /**
     * Logic-deletes by group or tag id with -1 as the operator, then recomputes tag counts for
     * each affected user and contact pair.
     */
    @Override
    public void delete(String corpId, String type, String id, Long timestamp) {
        log.info("delete_external_tag, corpId:{}, type:{}, id:{}", corpId, type ,id);
        Long bizId = businessCustomerMapper.getBizId(corpId);
        if (bizId == null) {
            log.warn("bizId is null");
            return;
        }
        switch (type) {
            case TAG_GROUP:
                // The group's tag ids are read first and reused by the config, contact-link and
                // contact-query steps that follow.
                List<String> tagIds = weworkTagMapper.queryExistTagIds(corpId, id);
                // 删除活码
                addFriendConfigTagMapper.logicDeleteCorpTags(corpId, tagIds, -1L);
                // 删除关联
                weworkContactTagMapper.logicDeleteByTagIds(corpId, tagIds, -1L);
                // 删除标签
                weworkTagGroupMapper.logicDeleteByGroupId(corpId, id, -1L);
                weworkTagMapper.logicDeleteByGroupId(corpId, id, -1L);

                //更新客户标签数
                ContactQueryParams queryParams = new ContactQueryParams();
                queryParams.setCorpId(corpId);
                // Converting to a set means each tag id appears once in the query.
                queryParams.setTagIds(Sets.newHashSet(tagIds));
                List<WeworkContactTag> weworkContactTagList = weworkContactTagMapper.selectByContactQueryParams(queryParams);
                // 获取需要更新的key
                Set<String> keys = weworkContactTagList.stream().map(contactTag->{
                    return String.format("%s##%s##%s", contactTag.getCorpId(), contactTag.getWeworkUserId(), contactTag.getContactId());
                }).collect(Collectors.toSet());
                // Joining corp, user and contact with ## into a set collapses duplicates: a
                // contact holding three removed tags under the same user gives one key and so one
                // updateTagCount call. Each key is split back into its three parts in joining
                // order.
                keys.forEach(key->{
                    String[] arr = key.split("##");
                    contactOpService.updateTagCount(arr[0], arr[1], arr[2]);
                });
                break;
            case TAG:
                // A single tag is removed from the tag table, the contact links and the add-friend
                // config. Counts are then refreshed the same way as for a group.
                weworkTagMapper.logicDeleteByTagId(corpId, id, -1L);
                weworkContactTagMapper.logicDeleteByTagIds(corpId, Collections.singleton(id), -1L);
                addFriendConfigTagMapper.logicDeleteCorpTags(corpId, Collections.singleton(id), -1L);
                //更新客户标签数
                List<WeworkContactTag> weworkContactTagList2 = weworkContactTagMapper.queryInfoByCorpAndTagId(corpId, id);
                // 获取需要更新的key
                Set<String> keys2 = weworkContactTagList2.stream().map(contactTag->{
                    return String.format("%s##%s##%s", contactTag.getCorpId(), contactTag.getWeworkUserId(), contactTag.getContactId());
                }).collect(Collectors.toSet());
                keys2.forEach(key->{
                    String[] arr = key.split("##");
                    contactOpService.updateTagCount(arr[0], arr[1], arr[2]);
                });
                break;
            // Any other type is ignored.
            default:
                break;
        }
    }
}
