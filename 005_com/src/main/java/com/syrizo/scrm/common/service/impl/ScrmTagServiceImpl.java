/*
 * Keeps customer tags in step across three stores: the Wework platform (through
 * ExternalTagClient), the local tag, group and contact-tag tables (through the mappers), and the
 * customer center (through CcCustomerTagService). Most entry points first turn a merchant bizId
 * into a corpId with BusinessCustomerMapper, then work per staff member that has a relation to the
 * contact. A name lookup that finds no local tag creates it on Wework first, then stores the
 * returned group and tag locally. contactTagSync pushes a full tag set to Wework on a shared
 * thread pool, while syncCrmTagDataToScrm writes a full set into local contact-tag rows; both also
 * send that set to the customer center.
 */
package com.syrizo.scrm.common.service.impl;

import cn.mirevo.customer.center.dto.req.AttachAllTag;
import cn.mirevo.customer.center.service.CcCustomerTagService;
import cn.mirevo.wework.sdk.api.external.ExternalTagClient;
import cn.mirevo.wework.sdk.entity.external.croptag.AddCorpTagParams;
import cn.mirevo.wework.sdk.entity.external.croptag.AddCorpTagResp;
import cn.mirevo.wework.sdk.entity.external.croptag.CorpTag;
import cn.mirevo.wework.sdk.entity.external.croptag.CorpTagGroup;
import cn.mirevo.wework.sdk.entity.external.croptag.MarkTagParams;
import cn.mirevo.wework.sdk.exception.WeworkException;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.dto.WeworkTagMsg;
import com.syrizo.scrm.common.enums.SettingEnum;
import com.syrizo.scrm.common.service.ScrmTagService;
import com.syrizo.scrm.common.service.SettingService;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.NamedThreadFactory;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.dal.weworkTag.entity.WeworkContactTag;
import com.syrizo.scrm.dal.weworkTag.entity.WeworkTag;
import com.syrizo.scrm.dal.weworkTag.entity.WeworkTagGroup;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkContactTagMapper;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkTagGroupMapper;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkTagMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring singleton, so the thread pool below is created once and shared by every contactTagSync
 * call in the process.
 */
@Service
public class ScrmTagServiceImpl implements ScrmTagService {

    private static final Logger log = LoggerFactory.getLogger(ScrmTagServiceImpl.class);

    @Autowired
    private WeworkTagMapper weworkTagMapper;

    @Autowired
    private BusinessCustomerMapper businessCustomerMapper;

    @Autowired
    private ExternalTagClient externalTagClient;

    @Autowired
    private IdGen idGen;

    @Autowired
    private WeworkTagGroupMapper weworkTagGroupMapper;

    @Autowired
    private WeworkContactRelationMapper weworkContactRelationMapper;

    @Autowired
    private SettingService settingService;

    @Autowired
    private WeworkUserMapper weworkUserMapper;

    @Autowired
    private WeworkContactTagMapper weworkContactTagMapper;

    @Autowired
    private WeworkContactMapper weworkContactMapper;

    @Autowired
    private CcCustomerTagService ccCustomerTagService;

    /**
     * Source label sent with every customer center update built here.
     */
    private String SOURCE = "scrm";

    /**
     * Processor count, read once at construction; it sizes the thread pool below.
     */
    private final int size = Runtime.getRuntime().availableProcessors();

    /**
     * Pool for the asynchronous Wework mark-tag calls: it keeps `size` core threads, grows to
     * twice that, and queues up to 500 tasks. When the queue is full and all threads are busy,
     * CallerRunsPolicy runs the task on the submitting thread, so contactTagSync slows down
     * instead of dropping work. For example, with 4 processors at most 8 tasks run and 500 wait.
     */
    private ExecutorService executeService = new ThreadPoolExecutor(size, size * 2, 10, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(500),
            new NamedThreadFactory("contactTagSync"),
            new ThreadPoolExecutor.CallerRunsPolicy());

    @Override
    public Map<String, String> getNameByIds(String corpId, Collection<String> ids) {
        log.info("get tag name by ids, operatorId:{}, ids:{}", LoginUtils.getCurrentUserId(), ids);

        // Empty or null ids return an immutable empty map without a query.
        if (CollectionUtils.isEmpty(ids)) {
            log.warn("ids is empty");
            return Collections.emptyMap();
        }
        return weworkTagMapper.selectTagIdAndNameByCorpIdAndTagIds(corpId, ids);
    }

    /**
     * The group insert and tag insert share one transaction, so a failure in saveTag rolls back
     * saveTagGroup. The tag already created on Wework is not undone by that rollback.
     */
    @Transactional
    @Override
    public String getTagIdByNames(Long bizId, String groupName, String tagName) {
        log.info("getTagIdByNames: bizId:{}, groupName:{}, tagName:{}", bizId, groupName, tagName);

        Preconditions.checkArgument(bizId != null, "商户Id不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(groupName), "标签组名称不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(tagName), "标签名称不能为空");

        // A bizId with no corpId fails here, before the local lookup or any remote call.
        String corpId = businessCustomerMapper.getCorpIdById(bizId);
        Preconditions.checkArgument(StringUtils.isNotBlank(corpId), "根据商户Id无法查询到corpId");

        String tagId = weworkTagMapper.queryByGroupNameAndTagName(bizId, groupName, tagName);
        log.info("getTagIdByNames: bizId:{}, groupName:{}, tagName:{}, tagId:{}", bizId, groupName, tagName, tagId);

        // An existing local tag short-circuits; Wework is only called when the group and tag name
        // pair is unknown locally.
        if (StringUtils.isNotBlank(tagId)) {
            return tagId;
        }

        try {
            CorpTagGroup tagGroup = addTagToWework(corpId, groupName, tagName);
            log.info("getTagIdByNames: bizId:{}, tagGroup:{}", bizId, tagGroup);

            // -1 is stored as the creator and updater because no logged-in user is passed in.
            saveTagGroup(bizId, corpId, -1L, tagGroup);

            // The request carried exactly one tag, so the first entry of the returned group is the
            // tag just created.
            CorpTag corpTag = tagGroup.getTagList().get(0);
            saveTag(bizId, corpId, -1L, tagGroup.getGroupId(), corpTag);
            return corpTag.getId();
        } catch (WeworkException e) {
            // handleTagException always throws, so the caller sees a BusinessException or the
            // original WeworkException.
            handleTagException(e);
            return "";
        }
    }

    /**
     * Builds one add request holding a single named tag under the given group name, and returns
     * the group from the Wework response.
     */
    private CorpTagGroup addTagToWework(String corpId, String groupName, String tagName) {
        AddCorpTagParams addCorpTagParams = new AddCorpTagParams();
        addCorpTagParams.setGroupName(groupName);

        List<CorpTag> tagList = Lists.newArrayList();
        CorpTag corpTag = new CorpTag();
        corpTag.setName(tagName);
        tagList.add(corpTag);

        addCorpTagParams.setTagList(tagList);

        AddCorpTagResp addResult = externalTagClient.add(corpId, addCorpTagParams);
        return addResult.getTagGroup();
    }

    /**
     * Stores one Wework tag group as a new local row. Each call gets a fresh num from IdGen, so
     * calling it twice for the same group writes two rows.
     */
    @Override
    public void saveTagGroup(Long bizId, String corpId, Long userId, CorpTagGroup tagGroup) {
        Date curTime = new Date();
        WeworkTagGroup weworkTagGroup = new WeworkTagGroup();
        weworkTagGroup.setNum(idGen.getNum());
        weworkTagGroup.setBizId(bizId);
        weworkTagGroup.setCorpId(corpId);
        // Wework gives creation time in seconds; multiplying by 1000 gives the milliseconds Date
        // expects, e.g. 5 seconds becomes 5000 ms.
        weworkTagGroup.setAddTime(new Date(tagGroup.getCreateTime().longValue() * 1000L));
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
     * Stores one Wework tag as a new local row under tagGroupId. Creation time is converted the
     * same way as in saveTagGroup, and no duplicate check is made.
     */
    @Override
    public void saveTag(Long bizId, String corpId, Long userId, String tagGroupId, CorpTag corpTag) {
        Date curDate = new Date();
        WeworkTag weworkTag = new WeworkTag();
        String tagNum = idGen.getNum();
        weworkTag.setNum(tagNum);
        weworkTag.setBizId(bizId);
        weworkTag.setCorpId(corpId);
        weworkTag.setAddTime(new Date(corpTag.getCreateTime().longValue() * 1000L));
        weworkTag.setGroupId(tagGroupId);
        weworkTag.setTagId(corpTag.getId());
        weworkTag.setName(corpTag.getName());
        weworkTag.setOrder(corpTag.getOrder());
        weworkTag.setIsDeleted(0);
        weworkTag.setCreateBy(userId);
        weworkTag.setUpdateBy(userId);
        weworkTag.setCreateTime(curDate);
        weworkTag.setUpdateTime(curDate);

        weworkTagMapper.batchInsert(Lists.newArrayList(weworkTag));
    }

    /**
     * Maps three Wework error codes to BusinessException with the messages shown: duplicate group
     * or tag name, tag not created by this app, and a selected tag already deleted. Any other code
     * rethrows the original exception.
     */
    private void handleTagException(WeworkException weworkException) {
        if (weworkException.getErrorCode() == 40071) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "存在相同标签组名或者标签名， 请同步企微标签后再操作");
        } else if (weworkException.getErrorCode() == 81011) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "标签不是当前应用创建的，无权限操作标签");
        } else if (weworkException.getErrorCode() == 40068) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "选择的标签中有已经被删除的，请同步企微标签后重新尝试");
        }
        throw weworkException;
    }

    /**
     * Applies the same add and remove lists to the contact once per related staff member,
     * synchronously. A blank contactId, null bizId or no relations returns without any call.
     */
    @Override
    public void attachTagByContactId(Long bizId, String contactId, List<String> addTags, List<String> rmTags) {
        if (bizId == null || StringUtils.isBlank(contactId)) {
            return;
        }
        String corpId = businessCustomerMapper.getCorpIdById(bizId);
        List<WeworkContactRelation> list = weworkContactRelationMapper.queryListByContactId(corpId, contactId);
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        List<String> weworkUserIds = list.stream().map(it -> it.getWeworkUserId()).collect(Collectors.toList());
        for (String weworkUserId : weworkUserIds) {
            MarkTagParams req = new MarkTagParams();
            req.setUserId(weworkUserId);
            req.setExternalUserId(contactId);
            req.setAddTagIds(addTags);
            req.setRemoveTagIds(rmTags);
            // Each failure is only logged, so one staff member's error does not stop the rest.
            try {
                externalTagClient.markTag(corpId, req);
            } catch (Exception e) {
                log.error("修改客户企业标签失败, {}, params:{}", e.getMessage(), req);
            }
        }
    }

    /**
     * Groups the contacts' tag rows into contactId to list of tagIds. Contacts without tags are
     * absent from the map, and the map is empty when no rows match.
     */
    @Override
    public Map<String, List<String>> getTagIdsByContact(Long bizId, List<String> contactIds) {
        log.info("getTagIdsByContact bizId: {}, contactIds: {}", bizId, contactIds);
        String corpId = businessCustomerMapper.getCorpIdById(bizId);
        List<WeworkContactTag> contactTags = weworkContactTagMapper.queryByCorpIdAndContactIds(corpId, contactIds);
        Map<String, List<String>> contactTagMaps = new HashMap<>();
        if (CollectionUtils.isNotEmpty(contactTags)) {
            contactTagMaps = contactTags.stream().collect(Collectors.groupingBy(WeworkContactTag::getContactId, Collectors.mapping(WeworkContactTag::getTagId, Collectors.toList())));
        }
        return contactTagMaps;
    }

    /**
     * Treats msg.getTagIds() as the complete tag set the contact should have. For each related
     * staff member it adds that whole set and removes the member's current tags outside it on
     * Wework, then updates the customer center for the staff member in the message.
     */
    @Override
    public void contactTagSync(WeworkTagMsg msg) {
        Long bizId = msg.getBizId();
        String contactId = msg.getContactId();
        Set<String> tagIds = msg.getTagIds();

        log.info("contactTagSync bizId: {}, contactId: {}, tagIds: {}", bizId, contactId, tagIds);
        if (StringUtils.isEmpty(contactId)) {
            return;
        }
        // The merchant-level TAG_SYNC setting gates the whole method; a missing value or "0" means
        // nothing is sent.
        String settingValue = settingService.getSettingDetail(bizId, SettingEnum.TAG_SYNC.getName());
        // 未设置此值，或者为false的，不同步
        if (StringUtils.isEmpty(settingValue) || settingValue.equals("0")) {
            log.info("contactTagSync 企业为开通标签同步， bizId: {}", bizId);
            return;
        }
        String corpId = msg.getCorpId();
        // The message may carry corpId; only when it is empty is it looked up from bizId.
        if (StringUtils.isEmpty(corpId)) {
            corpId = businessCustomerMapper.getCorpIdById(bizId);
        }

        // 查询待处理的用户id
        // 获取已关注的、被删除的员工
        List<WeworkContactRelation> relationList = weworkContactRelationMapper.queryListByContactIdIncloudZoomFans(corpId, contactId);
        List<String> weworkUserIds = relationList.stream().map(WeworkContactRelation::getWeworkUserId).collect(Collectors.toList());

        // 同步tagId 到客户中心需要, <weworkUserId, weworkUserNum>
        Map<String, String> weworkUserNumMap = weworkUserMapper.queryUserNumIdMap(corpId, weworkUserIds);

        log.info("contactTagSync weworkUserIds: {}", weworkUserIds);
        // 查询用户对客户的标签与Id的关系
        List<WeworkContactTag> contactTags = weworkContactTagMapper.queryByCorpIdAndContactIdsFilterWeworkUserIds(corpId, Lists.newArrayList(contactId));

        // Turns the contact's tag rows into weworkUserId to set of current tagIds, the baseline
        // each staff member is compared against.
        Map<String, Set<String>> userContactMaps = contactTags.stream().collect(Collectors.groupingBy(WeworkContactTag::getWeworkUserId, Collectors.mapping(WeworkContactTag::getTagId, Collectors.toSet())));
        log.info("contactTagSync userContactMaps: {}", userContactMaps);

        // 同步customerNum 到客户中心需要
        WeworkContact contact = weworkContactMapper.queryContactByContactId(corpId, contactId);
        String customerNum = contact.getCustomerNum();
        log.info("contactTagSync get contact: {}, customerNum: {}", contactId, customerNum);

        // 前端传递的全部ids
        Set<String> addTagIds = distinctTagIds(tagIds);

        // Example: a staff member has {a, b} and the message has {b, c}. addTagIds stays {b, c}
        // (the whole set, not just new tags) and rmTagIds becomes {a}. A staff member with no rows
        // has nothing to remove.
        for (WeworkContactRelation relation : relationList) {
            Set<String> curTagIds = userContactMaps.get(relation.getWeworkUserId());
            Set<String> rmTagIds = new HashSet<>();
            if (curTagIds != null) {
                rmTagIds = Sets.difference(curTagIds, addTagIds);
            }

            log.info("contactTagSync contactId: {}, addTagIds: {}, rmTagIds: {}", contactId, addTagIds, rmTagIds);
            // Skips the remote call only when the wanted set is empty and the staff member has
            // nothing to remove.
            if (CollectionUtils.isEmpty(addTagIds) && CollectionUtils.isEmpty(rmTagIds)) {
                continue;
            }

            try {
                MarkTagParams markTagParams = new MarkTagParams();
                markTagParams.setUserId(relation.getWeworkUserId());
                markTagParams.setExternalUserId(contactId);
                // Copied into new lists because Sets.difference returns a live view over curTagIds
                // and addTagIds.
                markTagParams.setAddTagIds(new ArrayList<>(addTagIds));
                markTagParams.setRemoveTagIds(new ArrayList<>(rmTagIds));
                // 异步调用企微接口打标签
                executeService.submit(buildTask(markTagParams, corpId));
            } catch (Exception e) {
                log.info("contactTagSync to weworkSDK  error addTagIds: {}, rmTagIds: {}, contactId: {}", addTagIds, rmTagIds, contactId);
                log.error("contactTagSync to weworkSDK error ", e);
            }
        }

        // 同步标签到客户中心
        if (StringUtils.isNotEmpty(msg.getWeworkUserId())) {
            // The customer center update uses the raw tag ids from the message, not the trimmed
            // set used for Wework. The staff number may be null if the staff member is not in the
            // map.
            String weworkUserNum = weworkUserNumMap.get(msg.getWeworkUserId());
            try {
                AttachAllTag tagReq = new AttachAllTag();
                tagReq.setBizId(bizId);
                tagReq.setWeworkUserNum(weworkUserNum);
                tagReq.setCustomerNum(customerNum);
                tagReq.setSource(SOURCE);
                tagReq.setAllTagIds(msg.getTagIds() == null ? new ArrayList<>() : new ArrayList<>(msg.getTagIds()));
                ccCustomerTagService.updateAllTag(tagReq);
            } catch (Exception e) {
                log.error("contactTagSync to customerCenter error: ", e);
            }
        }
    }

    /**
     * Returns a new mutable set of trimmed, non-blank ids; null or empty input gives an empty set.
     */
    private Set<String> distinctTagIds(Collection<String> tagIds) {
        Set<String> set = new HashSet<>();
        if (CollectionUtils.isEmpty(tagIds)) {
            return set;
        }
        for (String tagId : tagIds) {
            if (StringUtils.isNotBlank(tagId)) {
                set.add(tagId.trim());
            }
        }
        return set;
    }

    /**
     * Wraps one mark-tag call so that any exception is logged inside the pool thread instead of
     * being held unseen in the Future returned by submit.
     */
    private Runnable buildTask(MarkTagParams markTagParams, String corpId) {
        return () -> {
            try {
                log.info("contactTagSync corpId: {}", corpId);
                externalTagClient.markTag(corpId, markTagParams);
            } catch (Exception e) {
                log.error("contactTagSync error", e);
            }

        };
    }

    /**
     * Makes local contact-tag rows match the tag set in the message for every related staff
     * member, then sends that set to the customer center once per staff member. It does not call
     * Wework and does not check the TAG_SYNC setting.
     */
    @Override
    public void syncCrmTagDataToScrm(WeworkTagMsg msg) {
        Long bizId = msg.getBizId();
        String corpId = msg.getCorpId();
        String contactId = msg.getContactId();
        // A null tag set becomes empty, so every existing local tag of the contact is marked for
        // removal.
        Set<String> allTagIds = msg.getTagIds() == null ? new HashSet<>() : msg.getTagIds();

        // 同步customerNum 到客户中心需要
        WeworkContact contact = weworkContactMapper.queryContactByContactId(corpId, contactId);
        String customerNum = contact.getCustomerNum();
        log.info("syncCrmTagDataToScrm get contact: {}, customerNum: {}", contactId, customerNum);
        // 查询员工对客户的标签  <weworkUserId, tagIds>
        List<WeworkContactTag> contactTags = weworkContactTagMapper.queryByCorpIdAndContactIdsFilterWeworkUserIds(corpId, Lists.newArrayList(contactId));

        Map<String, Set<String>> userContactMaps = contactTags.stream().collect(Collectors.groupingBy(WeworkContactTag::getWeworkUserId, Collectors.mapping(WeworkContactTag::getTagId, Collectors.toSet())));

        List<WeworkContactRelation> relationList = weworkContactRelationMapper.queryListByContactIdIncloudZoomFans(corpId, contactId);
        List<String> weworkUserIds = relationList.stream().map(WeworkContactRelation::getWeworkUserId).collect(Collectors.toList());
        log.info("syncCrmTagDataToScrm get WeworkContactRelation weworkUserIds: {}", weworkUserIds);

        List<WeworkContactTag> addTags = Lists.newArrayList();
        Set<Long> rmIds = Sets.newHashSet();
        for (String weworkUserId : weworkUserIds) {

            // 员工对客户已有的标签
            Set<String> dbTagIds = userContactMaps.get(weworkUserId);

            // 增加客户中心在scrm标签
            if (CollectionUtils.isNotEmpty(allTagIds)) {
                for (String addTagId : allTagIds) {
                    if (dbTagIds == null || !dbTagIds.contains(addTagId)) {
                        WeworkContactTag cTag = buildContactTag(bizId, corpId, contactId, weworkUserId, addTagId);
                        addTags.add(cTag);
                    }
                }
            }
            // 删除客户中心已没有的标签
            if (CollectionUtils.isNotEmpty(dbTagIds)) {
                for (String rmTagId : dbTagIds) {
                    if (!allTagIds.contains(rmTagId)) {
                        // Collects the row ids for this staff member and tag; rmIds is a set, so a
                        // row is never listed twice.
                        List<WeworkContactTag> rmTags = contactTags.stream().filter(a -> a.getContactId().equals(contactId) && a.getWeworkUserId().equals(weworkUserId) && a.getTagId().equals(rmTagId)).collect(Collectors.toList());
                        if (CollectionUtils.isNotEmpty(rmTags)) {
                            List<Long> ids = rmTags.stream().map(WeworkContactTag::getId).collect(Collectors.toList());
                            rmIds.addAll(ids);
                        }
                    }
                }
            }
        }

        log.info("syncCrmTagDataToScrm addTagSie: {}, rmTagIds: {}", addTags.size(), rmIds);
        // Inserts and deletes run only after the loop, as one batch each, and only when there is
        // something to write.
        if (CollectionUtils.isNotEmpty(addTags)) {
            weworkContactTagMapper.batchInsert(addTags);
        }
        if (CollectionUtils.isNotEmpty(rmIds)) {
            // Rows are logically deleted with -1 as the updater, matching the system user used on
            // insert.
            weworkContactTagMapper.logicDeleteByIds(rmIds, -1L);
        }

        // 同步tagId 到客户中心需要, <weworkUserId, weworkUserNum>
        Map<String, String> weworkUserNumMap = weworkUserMapper.queryUserNumIdMap(corpId, weworkUserIds);

        // 修改客户中心标签
        for (String weworkUserId : weworkUserIds) {
            try {
                AttachAllTag tagReq = new AttachAllTag();
                tagReq.setBizId(bizId);
                String weworkUserNum = weworkUserNumMap.get(weworkUserId);
                tagReq.setWeworkUserNum(weworkUserNum);
                tagReq.setCustomerNum(customerNum);
                tagReq.setSource(SOURCE);
                // Every staff member receives the same full tag set; a failure for one is logged
                // and the loop moves on.
                tagReq.setAllTagIds(new ArrayList<>(allTagIds));
                ccCustomerTagService.updateAllTag(tagReq);
                log.info("syncCrmTagDataToScrm update customerCenter tagReq: {}", tagReq);
            } catch (Exception e) {
                log.error("syncCrmTagDataToScrm to customerCenter error: ", e);
            }
        }
    }


    /**
     * Builds an unsaved contact-tag row marked type 1 and not deleted, with a fresh num from IdGen
     * and -1 as creator and updater.
     */
    private WeworkContactTag buildContactTag(Long bizId, String corpId, String contactId, String weworkUserID, String tagId) {
        WeworkContactTag cTag = new WeworkContactTag();
        cTag.setNum(idGen.getNum());
        cTag.setBizId(bizId);
        cTag.setCorpId(corpId);
        cTag.setContactId(contactId);
        cTag.setWeworkUserId(weworkUserID);
        cTag.setTagId(tagId);
        cTag.setType(1);
        cTag.setCreateBy(-1L);
        cTag.setCreateTime(new Date());
        cTag.setUpdateBy(-1L);
        cTag.setUpdateTime(new Date());
        cTag.setIsDeleted(0);
        return cTag;
    }

    @Override
    public List<String> filterTagIds(Long bizId, List<String> tagIds) {
        log.info("filterTagIds bizId: {}, tagIds: {}", bizId, tagIds);
        // Empty or null input returns a new empty list without querying; otherwise the mapper
        // returns the ids that exist for the merchant.
        if (CollectionUtils.isEmpty(tagIds)) {
            return Lists.newArrayList();
        }
        return weworkTagMapper.filterExistTagIds(bizId, tagIds);
    }
}
