/*
 * Keeps in-memory, per-business quality-check data for chat: a sensitive-word trie for staff
 * senders and another for contact senders, a map from word group to node ids, and two maps
 * recording which behaviour checks are on. init loads every business from the four mappers.
 * resetBizSensitiveWords and resetBizSensitiveBehavior each rebuild a single business and swap its
 * entries into the shared concurrent maps. onPublishPayload triggers the word rebuild when a
 * word-change event arrives. matchSensitiveWord, getNodeIdsByGroupId and isCheckBehavior only look
 * values up in those maps, so a reader gets either a business's old value or its fully built new
 * one.
 */
package com.syrizo.scrm.chat.check;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.scrm.common.dto.CorpSensitiveWordBehaviorDto;
import com.syrizo.scrm.common.dto.PublishPayloadDto;
import com.syrizo.scrm.common.enums.PublishPayloadType;
import com.syrizo.scrm.common.enums.QualityBehaviorType;
import com.syrizo.scrm.common.enums.QualitySenderType;
import com.syrizo.scrm.dal.qualitycheck.entity.QualityCheckBehaviorSetting;
import com.syrizo.scrm.dal.qualitycheck.entity.QualityCheckWordGroup;
import com.syrizo.scrm.dal.qualitycheck.entity.QualityCheckWordGroupNode;
import com.syrizo.scrm.dal.qualitycheck.entity.QualityCheckWords;
import com.syrizo.scrm.dal.qualitycheck.mapper.QualityCheckBehaviorSettingMapper;
import com.syrizo.scrm.dal.qualitycheck.mapper.QualityCheckWordGroupMapper;
import com.syrizo.scrm.dal.qualitycheck.mapper.QualityCheckWordGroupNodeMapper;
import com.syrizo.scrm.dal.qualitycheck.mapper.QualityCheckWordsMapper;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Lazy
@Component
public class CorpWordTree {
    private final static Logger log = LoggerFactory.getLogger(CorpWordTree.class);
    /**
     * 用来记录每个业务id的敏感词树,
     */
    private final Map<Long, WordTree> weworkUserWordTree = Maps.newConcurrentMap();

    /**
     * Same shape as the user map, holding the tries of groups whose sender type is WEWORK_CONTACT;
     * bizId is the key.
     */
    private final Map<Long, WordTree> weworkContactWordTree = Maps.newConcurrentMap();
    /**
     * bizId->groupID -> Set<nodeid>
     */
    private final Map<Long, Map<Long, Set<Integer>>> bizId2GroupId2NodeIdMap = Maps.newConcurrentMap();
    /**
     * weworkUser 各个业务的敏感行为配置
     */
    private final Map<Long, Map<Integer, Boolean>> weworkUserBehaviorMap = Maps.newConcurrentMap();

    /**
     * weworkContact 各个业务的敏感行为配置
     */
    private final Map<Long, Map<Integer, Boolean>> weworkContactBehaviorMap = Maps.newConcurrentMap();



    /**
     * These mappers cover the four tables read by the start-up load and the per-business resets:
     * word groups, words, group nodes and behaviour settings.
     */
    @Autowired
    private QualityCheckWordsMapper qualityCheckWordsMapper;

    @Autowired
    private QualityCheckWordGroupMapper qualityCheckWordGroupMapper;
    @Autowired
    private QualityCheckWordGroupNodeMapper qualityCheckWordGroupNodeMapper;
    @Autowired
    private QualityCheckBehaviorSettingMapper qualityCheckBehaviorSettingMapper;

    /**
     * Runs once after injection. It loads words and then behaviours, and merges both into the
     * shared maps with putAll, so entries already present for other business ids are kept.
     */
    @PostConstruct
    public void init() {
        initSensitiveWords();
        initSensitiveBehavior();
        log.info("wordTree init load");
    }

    /**
     * Groups word rows by group id, then adds each group's words, plus the group name itself, to
     * the trie of that group's business and sender side. Example: group 9 of business 3, named A,
     * with words x and y and a contact sender type, puts x, y and A into business 3's contact
     * trie, tagged with group id 9. A group with no word rows still gets its name added, because
     * computeIfAbsent supplies an empty set.
     */
    private void initSensitiveWords() {
        Map<Long, WordTree> userWordTree = Maps.newHashMap();
        Map<Long, WordTree> contactWordTree = Maps.newHashMap();
        final List<QualityCheckWordGroup> allGroups = qualityCheckWordGroupMapper.queryAll();
        final List<QualityCheckWords> allWords = qualityCheckWordsMapper.queryAll();
        Map<Long, Set<String>> groupWordsMap = allWords.stream()
                .collect(Collectors.groupingBy(QualityCheckWords::getGroupId,
                        Collectors.mapping(QualityCheckWords::getWord, Collectors.toSet())));
        for (QualityCheckWordGroup group : allGroups) {
            Set<String> words = groupWordsMap.computeIfAbsent(group.getId(), k -> Sets.newHashSet());
            words.add(group.getGroupName());
            // Any result other than WEWORK_CONTACT is sent to the user side.
            final QualitySenderType senderType = QualitySenderType.getByType(group.getSenderType());
            Map<Long, WordTree> bizWordTreeMap;
            if (senderType == QualitySenderType.WEWORK_CONTACT) {
                bizWordTreeMap = contactWordTree;
            } else {
                bizWordTreeMap = userWordTree;
            }
            WordTree wordTree = bizWordTreeMap.computeIfAbsent(group.getBizId(), k -> new WordTree());
            wordTree.addWords(words, group.getId());
        }
        // The tries are filled in local maps and published only once every group is added, so
        // readers never see a half-filled trie.
        weworkUserWordTree.putAll(userWordTree);
        weworkContactWordTree.putAll(contactWordTree);

        // 初始化敏感词节点列表配置
        final List<QualityCheckWordGroupNode> nodes = qualityCheckWordGroupNodeMapper.queryAll();
        // Groups node rows by business id and then by group id, collecting node ids narrowed to
        // int; repeated rows collapse in the set.
        Map<Long, Map<Long, Set<Integer>>> bizIdGroupIdNodeIdMap = nodes.stream()
                .collect(Collectors.groupingBy(QualityCheckWordGroupNode::getBizId,
                        Collectors.groupingBy(QualityCheckWordGroupNode::getGroupId,
                                Collectors.mapping(node -> node.getNodeId().intValue(), Collectors.toSet()))));
        bizId2GroupId2NodeIdMap.putAll(bizIdGroupIdNodeIdMap);

    }

    /**
     * Each row maps its check value to true only when its check status equals 1; any other status,
     * null included, stores false. A later row with the same business, side and check value
     * overwrites an earlier one.
     */
    private void initSensitiveBehavior() {
        // 初始化各个敏感行为配置
        final List<QualityCheckBehaviorSetting> behaviorSettings = qualityCheckBehaviorSettingMapper.queryAll();
        Map<Long, Map<Integer, Boolean>> userBehaviorMap = Maps.newHashMap();
        Map<Long, Map<Integer, Boolean>> contactBehaviorMap = Maps.newHashMap();
        for (QualityCheckBehaviorSetting setting : behaviorSettings) {
            final Long bizId = setting.getBizId();
            final QualitySenderType senderType = QualitySenderType.getByType(setting.getSenderType());
            Map<Integer, Boolean> behaviorMap;
            if (senderType == QualitySenderType.WEWORK_CONTACT) {
                behaviorMap = contactBehaviorMap.computeIfAbsent(bizId, k -> Maps.newHashMap());
            } else {
                behaviorMap = userBehaviorMap.computeIfAbsent(bizId, k -> Maps.newHashMap());
            }
            behaviorMap.put(setting.getCheckValue(), Objects.equals(setting.getCheckStatus(), 1));
        }
        weworkUserBehaviorMap.putAll(userBehaviorMap);
        weworkContactBehaviorMap.putAll(contactBehaviorMap);
    }

    /**
     * 重置业务敏感词树
     * @param bizId
     * @param corpId
     */
    public void resetBizSensitiveWords(Long bizId, String corpId) {
        // Rows are fetched by corpId but stored under bizId, so the caller must pass a matching
        // pair. Both tries are replaced even when one side has no groups; an empty trie makes
        // matchSensitiveWord return null for that business.
        log.info("resetBizSensitiveWords, bizId:{}, corpId:{}", bizId, corpId);
        final List<QualityCheckWordGroup> groups = qualityCheckWordGroupMapper.queryByCorpId(corpId);
        final List<QualityCheckWords> groupWords = qualityCheckWordsMapper.queryByCorpId(corpId);
        WordTree userWordTree = new WordTree();
        WordTree contactWordTree = new WordTree();
        Map<Long, Set<String>> groupWordsMap = groupWords.stream()
                .collect(Collectors.groupingBy(QualityCheckWords::getGroupId,
                        Collectors.mapping(QualityCheckWords::getWord, Collectors.toSet())));
        // Same rule as the start-up load: the group name counts as a word, and sender types other
        // than WEWORK_CONTACT go to the user trie.
        for (QualityCheckWordGroup group : groups) {
            Set<String> words = groupWordsMap.computeIfAbsent(group.getId(), k -> Sets.newHashSet());
            words.add(group.getGroupName());

            final QualitySenderType senderType = QualitySenderType.getByType(group.getSenderType());
            WordTree wordTree;
            if (senderType == QualitySenderType.WEWORK_CONTACT) {
                wordTree = contactWordTree;
            } else {
                wordTree = userWordTree;
            }
            wordTree.addWords(words, group.getId());
        }
        // Each entry is replaced whole by put, so a concurrent match uses either the old or the
        // new trie. The user and contact entries are swapped one after the other.
        weworkUserWordTree.put(bizId, userWordTree);
        weworkContactWordTree.put(bizId, contactWordTree);
        // 初始化敏感词节点列表配置
        final List<QualityCheckWordGroupNode> nodes = qualityCheckWordGroupNodeMapper.queryByCorpId(corpId);
        Map<Long, Set<Integer>> groupIdNodeIdMap = nodes.stream()
                .collect(Collectors.groupingBy(QualityCheckWordGroupNode::getGroupId,
                        Collectors.mapping(node -> node.getNodeId().intValue(), Collectors.toSet())));
        // Replaces the business's whole group-to-node map, so groups no longer returned for this
        // corp drop out.
        bizId2GroupId2NodeIdMap.put(bizId, groupIdNodeIdMap);
        log.info("reset corp sensitive word, bizId={}, corpId={}", bizId, corpId);
    }

    /**
     * 质检敏感词变更通知：重置该企业的敏感词树
     */
    @EventListener
    public void onPublishPayload(PublishPayloadDto payload) {
        // Only word-change payloads are handled; their content is JSON carrying the bizId and
        // corpId to rebuild. Behaviour settings are not reloaded here.
        if (payload.getType() == PublishPayloadType.QUALITY_CHECK_WORD_CHANGE) {
            CorpSensitiveWordBehaviorDto dto = JSON.parseObject(payload.getContent(), CorpSensitiveWordBehaviorDto.class);
            resetBizSensitiveWords(dto.getBizId(), dto.getCorpId());
        }
    }

    /**
     * Rebuilds both behaviour maps of one business from its rows and replaces them; a business
     * with no rows gets empty maps, so isCheckBehavior answers false for every type.
     */
    public void resetBizSensitiveBehavior(Long bizId, String corpId) {
        log.info("resetBizSensitiveBehavior, bizId:{}, corpId:{}", bizId, corpId);
        final List<QualityCheckBehaviorSetting> behaviorSettings = qualityCheckBehaviorSettingMapper.queryBehaviorListByBizId(bizId);

        Map<Integer, Boolean> userBehaviorMap = Maps.newHashMap();
        Map<Integer, Boolean> contactBehaviorMap = Maps.newHashMap();

        for (QualityCheckBehaviorSetting setting : behaviorSettings) {
            final QualitySenderType senderType = QualitySenderType.getByType(setting.getSenderType());
            if (senderType == QualitySenderType.WEWORK_CONTACT) {
                contactBehaviorMap.put(setting.getCheckValue(), Objects.equals(setting.getCheckStatus(), 1));
            } else {
                userBehaviorMap.put(setting.getCheckValue(), Objects.equals(setting.getCheckStatus(), 1));
            }
        }
        weworkUserBehaviorMap.put(bizId, userBehaviorMap);
        weworkContactBehaviorMap.put(bizId, contactBehaviorMap);
        log.info("reset biz sensitive behavior success, userBehaviorMap={}, contactBehaviorMap:{}", userBehaviorMap, contactBehaviorMap);
    }

    /**
     * 根据groupId 拿到nodeIds
     * @param bizId
     * @param groupId
     * @return
     */
    public Set<Integer> getNodeIdsByGroupId(Long bizId, Long groupId) {
        // An unknown business or group yields an empty set, never null.
        Map<Long, Set<Integer>> map = bizId2GroupId2NodeIdMap.get(bizId);
        if (map == null) {
            return Collections.emptySet();
        }
        return map.getOrDefault(groupId, Collections.emptySet());
    }

    /**
     * 敏感词匹配
     * @param bizId 业务id
     * @param senderType 发送者类型
     * @param content 待匹配的内容
     * @return MatchedResult
     */
    public MatchedResult matchSensitiveWord(Long bizId, QualitySenderType senderType, String content) {
        // A null bizId, a missing or empty trie, and text with no match all return null rather
        // than an empty result.
        if (bizId == null) {
            return null;
        }
        WordTree wordTree;
        // Only WEWORK_USER reads the user trie; any other sender type, null included, reads the
        // contact trie.
        if (senderType == QualitySenderType.WEWORK_USER) {
            wordTree = weworkUserWordTree.get(bizId);
        } else {
            wordTree = weworkContactWordTree.get(bizId);
        }
        if (Objects.isNull(wordTree) || wordTree.isEmpty()) {
            // 当前业务未配置任何敏感词
            return null;
        }
        final List<MatchedWord> sensitiveWords = wordTree.getMatchedWords(content);
        if (CollectionUtils.isEmpty(sensitiveWords)) {
            return null;
        } else {
            // This constructor sets bizId only; corpId stays null in the result.
            return new MatchedResult(bizId, sensitiveWords);
        }
    }

    /**
     * Answers true only when a setting exists for this business, sender side and behaviour type
     * code and was stored as enabled. As in matchSensitiveWord, only WEWORK_USER selects the user
     * map.
     */
    public boolean isCheckBehavior(Long bizId, QualitySenderType senderType, QualityBehaviorType behaviorType) {
        Map<Integer, Boolean> behaviorMap;
        if (senderType == QualitySenderType.WEWORK_USER) {
            behaviorMap = weworkUserBehaviorMap.get(bizId);
        } else {
            behaviorMap = weworkContactBehaviorMap.get(bizId);
        }
        if (behaviorMap != null) {
            Boolean check = behaviorMap.get(behaviorType.getType());
            if (check != null) {
                return check;
            }
        }
        return false;
    }

    /**
     * Empties every cache on shutdown; afterwards lookups return null, an empty set or false.
     */
    @PreDestroy
    public void destroy() {
        weworkUserWordTree.clear();
        weworkContactWordTree.clear();
        bizId2GroupId2NodeIdMap.clear();
        weworkUserBehaviorMap.clear();
        weworkContactBehaviorMap.clear();
    }
}
