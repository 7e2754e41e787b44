/*
 * Propagates a contact's tag set from WeWork and the SCRM side to stored contact-tag rows, CRM
 * leads tags, the customer center and back to WeWork. Each entry point that syncs first reads the
 * per-business TAG_SYNC setting and stops when it is empty or "0". The callback path compares the
 * tag ids WeWork reports against the stored rows for each follow-up user, writes the difference,
 * then sends each user's result to CRM, the customer center and a Kafka topic.
 * consumerExternalCallBackTags takes a WeworkTagParam, the type that callback path publishes, and
 * hands it to a bounded thread pool that calls the WeWork tag API.
 */
package com.syrizo.scrm.wework.contact.service.impl;

import cn.mirevo.crm.common.service.CrmLeadsTagService;
import cn.mirevo.customer.center.dto.req.AttachAllTag;
import cn.mirevo.customer.center.service.CcCustomerTagService;
import cn.mirevo.wework.sdk.api.external.ExternalTagClient;
import cn.mirevo.wework.sdk.entity.external.contact.ExternalContactResp;
import cn.mirevo.wework.sdk.entity.external.contact.FollowUser;
import cn.mirevo.wework.sdk.entity.external.contact.Tag;
import cn.mirevo.wework.sdk.entity.external.croptag.MarkTagParams;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.scrm.common.dto.WeworkTagMsg;
import com.syrizo.scrm.common.dto.WeworkTagParam;
import com.syrizo.scrm.common.enums.SettingEnum;
import com.syrizo.scrm.common.service.ScrmTagService;
import com.syrizo.scrm.common.service.SettingService;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.NamedThreadFactory;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.dal.weworkTag.entity.WeworkContactTag;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkContactTagMapper;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkTagMapper;
import com.syrizo.scrm.wework.contact.service.ContactOpService;
import com.syrizo.scrm.wework.contact.service.ContactTagSyncService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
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
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Service;

@Service
public class ContactTagSyncServiceImpl implements ContactTagSyncService {
    private static final Logger log = LoggerFactory.getLogger(ContactTagSyncServiceImpl.class);

    @Autowired
    private SettingService settingService;
    @Autowired
    private CrmLeadsTagService crmLeadsTagService;
    @Autowired
    private WeworkContactTagMapper weworkContactTagMapper;
    @Autowired
    private BusinessCustomerMapper businessCustomerMapper;
    @Autowired
    private WeworkContactRelationMapper weworkContactRelationMapper;
    @Autowired
    private UserMapper userMapper;

    @Autowired
    private KafkaTemplate<String, String> kafkaTemplate;

    /**
     * Both publishing methods write to this one topic, but contactTagToKafka sends a serialized
     * WeworkTagMsg while handleExternalCallBackTags sends a WeworkTagParam, so the topic carries
     * two JSON shapes.
     */
    @Value("${kafka.topic.wework_tag_sync}")
    private String topic;

    @Autowired
    private ScrmTagService scrmTagService;
    @Autowired
    private WeworkTagMapper weworkTagMapper;
    @Autowired
    private WeworkUserMapper weworkUserMapper;
    @Autowired
    private CcCustomerTagService ccCustomerTagService;
    @Autowired
    private WeworkContactMapper weworkContactMapper;
    @Autowired
    private ContactOpService contactOpService;
    @Autowired
    private IdGen idGen;

    /**
     * Passed as the source on every customer-center AttachAllTag request built in
     * handleExternalCallBackTags.
     */
    private String SOURCE = "scrm";

    @Autowired
    private ExternalTagClient externalTagClient;


    /**
     * Read once from the processor count at construction; with 4 processors the pool below keeps 4
     * core threads and allows up to 8.
     */
    private final int size = Runtime.getRuntime().availableProcessors();
    /**
     * Threads above the core count are created only after the 500-slot queue is full, and they
     * exit after 10 idle seconds. When the queue and all threads are busy, CallerRunsPolicy runs
     * the task on the submitting thread, which slows the caller instead of dropping the request.
     */
    private ExecutorService executeService = new ThreadPoolExecutor(size, size * 2, 10L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(500), new NamedThreadFactory("contactTagSync"), new ThreadPoolExecutor.CallerRunsPolicy());


    @Override
    public void syncTag2Crm(Long bizId, String contactId, Collection<String> tagIds, String weworkUserId) {
        log.info("contactTagToCrm bizId: {}, contactId: {}, weworkUserId: {}", bizId, contactId, weworkUserId);
        // Sync is off when the setting is missing, empty or "0"; any other value turns it on.
        String settingValue = settingService.getSettingDetail(bizId, SettingEnum.TAG_SYNC.getName());
        if (StringUtils.isEmpty(settingValue) || settingValue.equals("0")) {
            log.info("contactTagToKafka 企业为开通标签同步， bizId: {}", bizId);
            return;
        }
        // Deleted tag ids are removed from the caller's own collection, so the caller sees it
        // shrink and the collection must support removeAll.
        List<String> deletedTagIds = weworkTagMapper.queryDeletedTagIds(bizId);
        if (CollectionUtils.isNotEmpty(deletedTagIds)) {
            tagIds.removeAll(deletedTagIds);
        }

        String corpId = businessCustomerMapper.getCorpIdById(bizId);
        WeworkTagMsg msg = new WeworkTagMsg();
        msg.setBizId(bizId);
        msg.setCorpId(corpId);
        msg.setContactId(contactId);
        // A copy is taken, so later changes to the caller's collection do not reach the message.
        msg.setTagIds(new HashSet<>(tagIds));
        msg.setWeworkUserId(weworkUserId);

        // The lookup is skipped for an empty WeWork user id, which leaves userId null in the
        // message.
        if (StringUtils.isNotEmpty(weworkUserId)) {
            Long userId = userMapper.getUserIdByWeworkUserId(bizId, weworkUserId);
            msg.setUserId(userId);
        }
        log.info("syncTag2Crm msg: {}", msg);
        // Local SCRM tag state is updated before the CRM leads call; an exception from the first
        // call means the second never runs.
        scrmTagService.contactTagSync(msg);

        crmLeadsTagService.updateTagsFromScrm(msg);
    }

    @Override
    public void contactTagToKafka(Long bizId, String contactId, Collection<String> tagIds) {
        log.info("contactTagToKafka bizId: {}, contactId: {}, tagIds: {}", bizId, contactId, tagIds);
        // Without a contact id, no setting check, lookup or send happens.
        if (StringUtils.isEmpty(contactId)) {
            return;
        }
        String settingValue = settingService.getSettingDetail(bizId, SettingEnum.TAG_SYNC.getName());
        if (StringUtils.isEmpty(settingValue) || settingValue.equals("0")) {
            log.info("contactTagToKafka 企业为开通标签同步， bizId: {}", bizId);
            return;
        }
        String corpId = businessCustomerMapper.getCorpIdById(bizId);
        // One message is sent per relation found; with no relations nothing is published.
        List<WeworkContactRelation> relationList = weworkContactRelationMapper.queryListByContactIdIncloudZoomFans(corpId, contactId);
        List<String> weworkUserIds = relationList.stream().map(WeworkContactRelation::getWeworkUserId).collect(Collectors.toList());
        // One query maps all the WeWork user ids to user ids; a relation whose user has no entry
        // gets a null userId from the lookup below.
        Map<String, Long> weworkUserIdMap = userMapper.queryUserIdByWeworkUserId(bizId, weworkUserIds);
        Set<String> addTagIds = new HashSet<>(tagIds);
        for (WeworkContactRelation relation : relationList) {
            // The same set is reused for every message, so nulls are removed on the first pass and
            // later checks find none. Each message is serialized to JSON before the next
            // iteration, so reusing the set does not mix messages.
            if (addTagIds.contains(null)) {
                addTagIds.removeAll(Collections.singleton(null));
            }
            log.info("syncTag2Crm contactId: {}, addTagIds: {}", contactId, addTagIds);
            WeworkTagMsg msg = new WeworkTagMsg();
            msg.setBizId(bizId);
            msg.setCorpId(corpId);
            msg.setContactId(contactId);
            msg.setTagIds(addTagIds);
            msg.setWeworkUserId(relation.getWeworkUserId());

            Long userId = weworkUserIdMap.get(relation.getWeworkUserId());
            msg.setUserId(userId);
            String json = JSON.toJSONString(msg);
            // Only exceptions thrown by send itself are caught and logged, and the loop goes on to
            // the next relation; failures reported later through the future that send returns are
            // not inspected here.
            try {
                kafkaTemplate.send(topic, json);
                log.info("contactTagToKafka send kafka: {}", json);
            } catch (Exception e) {
                log.error("contactTagToKafka send kafka failed: {}\n", json, e);
            }
        }
    }

    @Override
    public void handleExternalCallBackTags(Long bizId, String corpId, List<String> addTagIds, List<String> rmTagIds, String contactId, ExternalContactResp result) {
        log.info("handleExternalCallBackTags bizId: {}, contactId: {}, addTagIds: {}, rmTagIds: {}", bizId, contactId, addTagIds, rmTagIds);
        // Returns only when both lists are empty. Past this point addTagIds is not read again; the
        // new tag set comes from result.
        if (CollectionUtils.isEmpty(addTagIds) && CollectionUtils.isEmpty(rmTagIds)) {
            return;
        }

        String settingValue = settingService.getSettingDetail(bizId, SettingEnum.TAG_SYNC.getName());
        if (StringUtils.isEmpty(settingValue) || settingValue.equals("0")) {
            log.info("handleExternalCallBackTags 企业未开通标签同步， bizId: {}", bizId);
            return;
        }

        // Stored rows for the contact, grouped as WeWork user id to a set of tag ids, are the
        // baseline for the per-user comparison below.
        List<WeworkContactTag> contactTags = weworkContactTagMapper.queryByCorpIdAndContactIdsFilterWeworkUserIds(corpId, Lists.newArrayList(contactId));
        Map<String, Set<String>> userContactMaps = contactTags.stream().collect(Collectors.groupingBy(WeworkContactTag::getWeworkUserId, Collectors.mapping(WeworkContactTag::getTagId, Collectors.toSet())));

        // allTagIds is the union of the trimmed, non-blank tag ids over all follow users in
        // result, not a set per user. Every relation below is brought to this same set, and follow
        // users with no tags add nothing.
        Set<String> allTagIds = Sets.newHashSet();
        // currWeworkUserIds is only logged; the per-user loops use the relation list instead.
        List<String> currWeworkUserIds = Lists.newArrayList();
        for (FollowUser fu : result.getFollowUserList()) {
            if (CollectionUtils.isEmpty(fu.getTags())) continue;
            Set<String> sTagIds = fu.getTags().stream().map(Tag::getTagId).collect(Collectors.toSet());
            allTagIds.addAll(distinctTagIds(sTagIds));
            String weworkUserId = fu.getUserId();
            currWeworkUserIds.add(weworkUserId);
        }
        // Ids reported as removed are dropped even if a follow user still lists them.
        if (CollectionUtils.isNotEmpty(rmTagIds)) {
            allTagIds.removeAll(rmTagIds);
        }
        log.info("query contact allTagIds: {}, externalUserId: {} ", allTagIds, contactId);
        List<WeworkContactRelation> relationList = weworkContactRelationMapper.queryListByContactIdIncloudZoomFans(corpId, contactId);
        List<String> weworkUserIds = relationList.stream().map(WeworkContactRelation::getWeworkUserId).collect(Collectors.toList());
        log.info("handleExternalCallBackTags get WeworkContactRelation weworkUserIds: {}, currWeworkUserIds: {}", weworkUserIds, currWeworkUserIds);


        List<WeworkContactTag> addTags = Lists.newArrayList();
        Set<Long> rmIds = Sets.newHashSet();
        Map<String, List<String>> userAddTagIdMap = Maps.newHashMap();
        Map<String, List<String>> userRmTagIdMap = Maps.newHashMap();

        // Example of the comparison: allTagIds {a, b} and stored {b, c} give one new row for a and
        // removal of the stored rows for c.
        for (String weworkUserId : weworkUserIds) {
            Set<String> dbTagIds = userContactMaps.get(weworkUserId);
            // When allTagIds is empty, no add list is recorded for the user, while the removal
            // branch still marks every stored tag for removal.
            if (CollectionUtils.isNotEmpty(allTagIds)) {
                List<String> weworkUserAddTagIds = Lists.newArrayList();
                for (String addTagId : allTagIds) {
                    if (dbTagIds != null && dbTagIds.contains(addTagId)) {
                        continue;
                    }
                    WeworkContactTag cTag = buildContactTag(bizId, corpId, contactId, weworkUserId, addTagId);
                    addTags.add(cTag);
                    weworkUserAddTagIds.add(addTagId);
                }
                userAddTagIdMap.put(weworkUserId, weworkUserAddTagIds);
            }

            if (CollectionUtils.isNotEmpty(dbTagIds)) {
                List<String> weworkUserRmTagIds = Lists.newArrayList();
                for (String rmTagId : dbTagIds) {
                    if (allTagIds.contains(rmTagId)) {
                        continue;
                    }
                    // Scans all loaded rows to collect the ids of rows for this user and tag, so
                    // duplicate stored rows for the same tag are all marked for deletion.
                    List<WeworkContactTag> rmTags = contactTags.stream()
                            .filter(a -> a.getContactId().equals(contactId)
                                    && a.getWeworkUserId().equals(weworkUserId)
                                    && a.getTagId().equals(rmTagId)
                            ).collect(Collectors.toList());
                    if (CollectionUtils.isNotEmpty(rmTags)) {
                        List<Long> ids = rmTags.stream().map(WeworkContactTag::getId).collect(Collectors.toList());
                        rmIds.addAll(ids);
                    }
                    weworkUserRmTagIds.add(rmTagId);
                }
                userRmTagIdMap.put(weworkUserId, weworkUserRmTagIds);
            }
        }

        log.info("handleExternalCallBackTags addTagSie: {}, rmTagIds: {}", addTags.size(), rmIds);
        // The batch insert and the logical delete, with -1 as the updater, run once for all users
        // after the comparison and before any of the outbound calls below.
        if (CollectionUtils.isNotEmpty(addTags)) {
            weworkContactTagMapper.batchInsert(addTags);
        }
        if (CollectionUtils.isNotEmpty(rmIds)) {
            weworkContactTagMapper.logicDeleteByIds(rmIds, -1L);
        }

        // If no contact matches corpId and contactId, customerNum stays null and the per-user
        // sync below still runs. The database inserts and deletes above have already been applied
        // by then.
        WeworkContact contact = weworkContactMapper.queryContactByContactId(corpId, contactId);
        String customerNum = contact == null ? null : contact.getCustomerNum();
        log.info("handleExternalCallBackTags get contact: {}, customerNum: {}", contactId, customerNum);
        Map<String, String> weworkUserNumMap = weworkUserMapper.queryUserNumIdMap(corpId, weworkUserIds);
        // Steps run in this order for each user: tag count refresh, CRM leads sync,
        // customer-center update, then Kafka. The CRM, customer-center and Kafka steps each catch
        // and log their own exceptions. An exception from updateTagCount is not caught and ends
        // the loop for the remaining users.
        for (String weworkUserId : weworkUserIds) {
            contactOpService.updateTagCount(corpId, weworkUserId, contactId);

            try {
                WeworkTagMsg msg = new WeworkTagMsg();
                msg.setBizId(bizId);
                msg.setCorpId(corpId);
                msg.setContactId(contactId);
                msg.setTagIds(allTagIds);
                msg.setWeworkUserId(weworkUserId);
                if (StringUtils.isNotEmpty(weworkUserId)) {
                    Long userId = userMapper.getUserIdByWeworkUserId(bizId, weworkUserId);
                    msg.setUserId(userId);
                }
                log.info("handleExternalCallBackTags syncTag2Crm msg: {}", msg);
                crmLeadsTagService.updateTagsFromScrm(msg);
            } catch (Exception e) {
                log.error("handleExternalCallBackTags syncTag2Crm error: ", e);
            }

            // A user with no stored tags gets an empty list, so no removeTagIds are set on that
            // user's Kafka message.
            List<String> markRmTagIds = userRmTagIdMap.getOrDefault(weworkUserId, Lists.newArrayList());
            try {
                AttachAllTag tagReq = new AttachAllTag();
                tagReq.setBizId(bizId);
                String weworkUserNum = weworkUserNumMap.get(weworkUserId);
                tagReq.setWeworkUserNum(weworkUserNum);
                tagReq.setCustomerNum(customerNum);
                tagReq.setSource(SOURCE);
                // The customer center receives the full tag set rather than a list of changes,
                // with the same set for every user.
                tagReq.setAllTagIds(new ArrayList<>(allTagIds));
                ccCustomerTagService.updateAllTag(tagReq);
                log.info("handleExternalCallBackTags update customerCenter tagReq: {}", tagReq);
            } catch (Exception e) {
                log.error("handleExternalCallBackTags to customerCenter error: ", e);
            }

            WeworkTagParam param = new WeworkTagParam();
            param.setCorpId(corpId);
            param.setUserId(weworkUserId);
            param.setExternalUserId(contactId);
            // WeWork is asked to add the full set each time, including tags the user already has,
            // and to remove only that user's stored tags that are no longer in the set.
            param.setAddTagIds(new ArrayList<>(allTagIds));
            if (CollectionUtils.isNotEmpty(markRmTagIds)) {
                param.setRemoveTagIds(markRmTagIds);
            }

            String json = JSON.toJSONString(param);
            try {
                kafkaTemplate.send(topic, json);
                log.info("handleExternalCallBackTags send kafka: {}", json);
            } catch (Exception e) {
                log.error("handleExternalCallBackTags send kafka failed: {}\n", json, e);
            }
        }
    }

    /**
     * Copies the param fields into the SDK request and submits it to the pool. It returns before
     * the WeWork call runs, so the outcome shows only in the logs.
     */
    @Override
    public void consumerExternalCallBackTags(WeworkTagParam param) {
        String corpId = param.getCorpId();
        MarkTagParams tagParams = new MarkTagParams();
        tagParams.setUserId(param.getUserId());
        tagParams.setExternalUserId(param.getExternalUserId());
        tagParams.setAddTagIds(param.getAddTagIds());
        tagParams.setRemoveTagIds(param.getRemoveTagIds());
        log.info("consumerExternalCallBackTags mark Tag: {}, corpId: {}", tagParams, corpId);
        executeService.submit(buildTask(tagParams, corpId));
    }

    /**
     * The task catches and logs every exception from markTag and does not retry, so a failed mark
     * is lost once it is logged.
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
     * Null or blank entries are skipped and the rest are trimmed; [" a", "a", ""] gives {"a"}. A
     * null or empty input yields an empty set.
     */
    private Set<String> distinctTagIds(Collection<String> tagIds) {
        Set<String> set = new HashSet<>();
        if (CollectionUtils.isEmpty(tagIds)) return set;
        for (String tagId : tagIds) {
            if (StringUtils.isNotBlank(tagId)) {
                set.add(tagId.trim());
            }
        }
        return set;
    }

    /**
     * Builds a new row that is not deleted, of type 1, with -1 as creator and updater and a fresh
     * num from idGen; the database id is not set here.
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
}
