/*
 * Keeps each marketing plan's QR code rows in step with its channels, plan groups and group
 * members, and pushes those rows to the contact-way API through ContactWayClient.
 * saveMarketingQrcode compares the codes the plan needs with the stored rows: it batch-inserts new
 * rows, each with a fresh state and an empty URL and config id, and deletes rows that are no
 * longer needed. configQrcode then syncs one row at a time: it chooses delete, update or create
 * from the plan type, the isDeleted flag and whether a config id exists, and writes back the URL,
 * config id and sync flag. Department and user change messages become refresh-task rows, which
 * refreshQrcodeTask replays on a fixed pool of five threads in batches of 200 ids.
 */
package com.syrizo.scrm.marketing.service.impl;

import cn.mirevo.wework.sdk.api.external.ContactWayClient;
import cn.mirevo.wework.sdk.entity.external.contactway.ConfigIdResp;
import cn.mirevo.wework.sdk.entity.external.contactway.ContactWay;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.enums.DeptModMsgType;
import com.syrizo.scrm.common.enums.PlanType;
import com.syrizo.scrm.common.service.NodeService;
import com.syrizo.scrm.common.service.OrgService;
import com.syrizo.scrm.common.service.dto.DepartmentModMsg;
import com.syrizo.scrm.common.service.dto.UserModDto;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.NamedThreadFactory;
import com.syrizo.scrm.common.utils.ThreadPoolMonitorUtils;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.marketing.dto.PlanGroupQrcodeDto;
import com.syrizo.scrm.dal.marketing.entity.MarketingChannel;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlan;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlanGroup;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlanGroupUser;
import com.syrizo.scrm.dal.marketing.entity.MarketingQrcode;
import com.syrizo.scrm.dal.marketing.entity.MarketingRefreshQrcodeTask;
import com.syrizo.scrm.dal.marketing.mapper.MarketingChannelMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingPlanGroupMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingPlanGroupUserMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingPlanMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingQrcodeMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingRefreshQrcodeTaskMapper;
import com.syrizo.scrm.dal.region.entity.RegionPlanQrcodeUser;
import com.syrizo.scrm.dal.region.mapper.RegionPlanQrcodeUserMapper;
import com.syrizo.scrm.dal.system.mapper.OrganizationMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkDepartmentUserMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.marketing.dto.ConfigQrcodeError;
import com.syrizo.scrm.marketing.dto.MarketingCacheDto;
import com.syrizo.scrm.marketing.dto.client.ClientParamsDto;
import com.syrizo.scrm.marketing.dto.client.MarketingGroupInfoDto;
import com.syrizo.scrm.marketing.enums.MarketingAllocType;
import com.syrizo.scrm.marketing.service.MarketingAllocService;
import com.syrizo.scrm.marketing.service.MarketingQrcodeService;
import com.syrizo.scrm.regionplan.service.RegionPlanAutoPassService;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MarketingQrcodeServiceImp implements MarketingQrcodeService {

    private static final Logger log = LoggerFactory.getLogger(MarketingQrcodeServiceImp.class);

    /**
     * Topic that receives qrcode ids, with the decimal id as both key and value;
     * sendNotSyncQrCodeToKafka and refreshQrcodeAutoPass both write to it.
     */
    @Value("${kafka.topic.task_config_contact_way}")
    private String configContactWayTaskTopic;

    @Autowired
    private KafkaTemplate<String, String> kafkaTemplate;

    @Resource
    private MarketingQrcodeMapper marketingQrcodeMapper;

    @Resource
    private MarketingPlanMapper marketingPlanMapper;

    @Resource
    private RegionPlanQrcodeUserMapper regionPlanQrcodeUserMapper;

    @Resource
    private MarketingPlanGroupMapper  marketingPlanGroupMapper;

    @Resource
    private MarketingChannelMapper marketingChannelMapper;

    @Resource
    private MarketingPlanGroupUserMapper marketingPlanGroupUserMapper;

    @Autowired
    private WeworkUserMapper weworkUserMapper;

    @Autowired
    private IdGen idGen;

    @Autowired
    private ContactWayClient contactWayClient;

    @Autowired
    private BusinessCustomerMapper businessCustomerMapper;

    @Autowired
    private OrganizationMapper organizationMapper;

    @Autowired
    private MarketingRefreshQrcodeTaskMapper marketingRefreshQrcodeTaskMapper;

    @Autowired
    private OrgService orgService;

    @Autowired
    private NodeService nodeService;

    @Autowired
    private WeworkDepartmentUserMapper weworkDepartmentUserMapper;

    /**
     * Five threads with a bounded queue of 128. Under DiscardPolicy, a batch submitted by
     * refreshQrcodeTask while all threads are busy and the queue is full is dropped without an
     * error, and this class does not update that batch's task rows.
     */
    private final ExecutorService executeService = new ThreadPoolExecutor(5, 5, 10L, TimeUnit.SECONDS,
            new LinkedBlockingDeque<>(128), new NamedThreadFactory("refreshQrcodeTask"), new ThreadPoolExecutor.DiscardPolicy());

    @Resource
    private MarketingAllocService marketingAllocService;

    @Autowired
    private RegionPlanAutoPassService regionPlanAutoPassService;

    @PostConstruct
    public void init() {
        // The pool is created when the field is initialised, so it already exists when this
        // registers it with the monitor after the bean is built.
        ThreadPoolMonitorUtils.addToMonitor(executeService);
    }

    @Override
    public List<MarketingGroupInfoDto> queryPlanGroupInfo(Long planId, Long channelId) {
        // Returns one (state, name) pair per group. A group whose alloc type is none takes the
        // state of its channel code from the qrcode table. A group with any other alloc type asks
        // the alloc cache which member code is current and uses that code's state. Non-allocated
        // groups come first, in mapper order, followed by allocated groups in HashMap order.
        List<MarketingPlanGroup> groups = marketingPlanGroupMapper.getPlanGroupsByPlanId(planId);
        // A plan with no groups yields an empty list, not null.
        if (CollectionUtils.isEmpty(groups)) {
            log.error("queryPlanGroupInfo,groups is empty,planId:{}", planId);
            return Collections.emptyList();
        }

        // 分配方式是无的group，取渠道活码的state
        // 分配方式不是无的group，从分配缓存获取活码state
        Set<Long> noAllocTypeGroupIds = new HashSet<>();
        Map<Long, String> haveAllocTypeGroupIds = new HashMap<>();
        for (MarketingPlanGroup group : groups) {
            Integer allocType = group.getAllocType();
            MarketingAllocType marketingAllocType = MarketingAllocType.get(allocType);
            // An alloc type that MarketingAllocType does not recognise is handled like NO_ALLOC,
            // so that group still gets its channel code.
            if (marketingAllocType == null || MarketingAllocType.NO_ALLOC.equals(marketingAllocType)) {
                noAllocTypeGroupIds.add(group.getId());
            } else {
                haveAllocTypeGroupIds.put(group.getId(), group.getName());
            }
        }
        List<MarketingGroupInfoDto> result = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(noAllocTypeGroupIds)) {
            // A single query covers every non-allocated group for this channel, and each row it
            // returns already carries the code state and the group name.
            List<PlanGroupQrcodeDto> list = marketingQrcodeMapper.getNoAllocTypePlanGroupQrcodeInfo(planId, channelId, noAllocTypeGroupIds);
            for (PlanGroupQrcodeDto groupQrcodeDto : list) {
                MarketingGroupInfoDto groupInfoDto = new MarketingGroupInfoDto();
                groupInfoDto.setId(groupQrcodeDto.getState());
                groupInfoDto.setName(groupQrcodeDto.getName());
                result.add(groupInfoDto);
            }
        }


        if (!haveAllocTypeGroupIds.isEmpty()) {
            for (Map.Entry<Long, String> entry : haveAllocTypeGroupIds.entrySet()) {
                Long groupId = entry.getKey();
                String name = entry.getValue();
                String allocState = getQrcodeStateFromAllocCache(planId, groupId);
                // If the cache lookup for a group fails or finds nothing, that group is left out
                // of the result and the rest of the call continues.
                if (StringUtils.isBlank(allocState)) {
                    log.error("queryPlanGroupInfo,allocState is blank,groupId:{}", groupId);
                    continue;
                }
                MarketingGroupInfoDto groupInfoDto = new MarketingGroupInfoDto();
                groupInfoDto.setId(allocState);
                groupInfoDto.setName(name);
                result.add(groupInfoDto);
            }
        }
        return result;
    }

    /**
     * Follows the chain cache entry, then groupUserId, then the qrcode row of that group user, and
     * returns that row's state. It returns null when either id is null, when the cache call
     * throws, when the cache has no entry, or when the entry has no groupUserId.
     */
    private String getQrcodeStateFromAllocCache(Long planId, Long groupId) {
        if (planId == null) {
            return null;
        }
        if (groupId == null) {
            return null;
        }
        log.info("getQrcodeStateFromAllocCache,planId:{},groupId:{}", planId, groupId);
        MarketingCacheDto redisAllocCache;
        try {
            // Catching the exception here means a failing cache only drops this one group from
            // queryPlanGroupInfo.
            redisAllocCache = marketingAllocService.getRedisAllocCache(planId, groupId);
        } catch (Exception e) {
            log.error("getQrcodeStateFromAllocCache,marketingAllocService.getRedisAllocCache error", e);
            return null;
        }

        if (redisAllocCache == null) {
            log.error("getQrcodeStateFromAllocCache,redisAllocCache is null");
            return null;
        }

        log.info("getQrcodeStateFromAllocCache,planId:{},groupId:{},redisAllocCache:{}", planId, groupId, redisAllocCache);

        Long groupUserId = redisAllocCache.getGroupUserId();
        if (groupUserId == null) {
            log.error("getQrcodeStateFromAllocCache,redisAllocCache groupUserId is null");
            return null;
        }
        return marketingQrcodeMapper.queryStateByGroupUserId(groupUserId);
    }

    /**
     * 获取活码地址
     * @param params
     * @return
     */
    @Override
    public String getQrcode(ClientParamsDto params) {
        // The client sends the qrcode state, which is the number idGen.getNum gave the row when it
        // was built, and the lookup uses that state alone.
        String num = params.getId();
        Preconditions.checkArgument(StringUtils.isNotBlank(num),"活动分组id不能为空");
        MarketingQrcode marketingQrcode = new MarketingQrcode();
        marketingQrcode.setState(num);
        marketingQrcode = marketingQrcodeMapper.selectOne(marketingQrcode);
        // A soft-deleted row is refused in the same way as a missing one. For a row that has not
        // been synced yet, the returned URL can still be the empty string set at build time.
        if (marketingQrcode == null || marketingQrcode.getIsDeleted() == 1){
            throw  new BusinessException(CommonErrorCode.BUSINESS_ERROR,"渠道活码不存在或者已被删除");
        }
        return marketingQrcode.getQrCodeUrl();
    }

    /**
     * 方案保存或者更新后生成活码
     * @param bizId
     * @param corpId
     * @param userId
     * @param planId
     * @param planGroupIds 被选中生成活码的分组id
     */
    @Override
    public void saveMarketingQrcode(Long bizId,String corpId,Long userId,Long planId,Set<Long> planGroupIds) {
        // A NO_ALLOC or null-type group needs one code per channel and group, keyed
        // 'channelId-groupId'. A WEIGHT group needs one code per channel, group and member, keyed
        // 'channelId-groupId-groupUserId'. Example: with channels {7, 8}, a NO_ALLOC group 3 and a
        // stored key '7-3', the loop inserts a row for '8-3' and removes '7-3' from the map, so
        // nothing is deleted.
        List<MarketingPlanGroup> groupList = marketingPlanGroupMapper.getPlanGroupsByPlanId(planId);

        //构建 分组id - 分组成员 映射
        MarketingPlanGroupUser query = new MarketingPlanGroupUser();
        query.setPlanId(planId);
        query.setIsDeleted(0);
        // Only undeleted group users are loaded, so a WEIGHT member who was removed matches no key
        // below and that member's stored code is deleted.
        List<MarketingPlanGroupUser> groupUserList = marketingPlanGroupUserMapper.select(query);
        Map<Long,List<MarketingPlanGroupUser>> groupUserMap = new HashMap<>();
        for (MarketingPlanGroupUser groupUser : groupUserList){
            if (groupUserMap.containsKey(groupUser.getPlanGroupId())){
                groupUserMap.get(groupUser.getPlanGroupId()).add(groupUser);
            }else {
                groupUserMap.put(groupUser.getPlanGroupId(), Lists.newArrayList(groupUser));
            }
        }

        List<MarketingChannel> marketingChannels = marketingChannelMapper.queryPlanOfChannel(corpId,planId);

        // qrcodeMap is used as a worklist: every key that matches is removed from it, so the ids
        // left at the end belong to rows the plan no longer needs.
        Map<String,Long> qrcodeMap = getMarketingQrCodeMap(planId);

        List<MarketingQrcode> adds = Lists.newArrayList();
        Collection<Long> dels = null;
        for (MarketingChannel channel : marketingChannels){
            for (MarketingPlanGroup group : groupList){
                Integer allocType = group.getAllocType();
                if (allocType == null || allocType == MarketingAllocType.NO_ALLOC.getType()){
                    // The key must be the same string that getMarketingQrCodeMap builds; a stored
                    // row that has a planGroupUserId never matches this two-part key.
                    String key = channel.getChannelId()+"-"+group.getId();
                    if (!qrcodeMap.containsKey(key)){
                        MarketingQrcode marketingQrcode = buildMarketingQrcode(bizId,corpId,planId,channel.getChannelId(),group.getId(),null,userId);
                        adds.add(marketingQrcode);
                    } else {
                        qrcodeMap.remove(key);
                    }
                } else if (allocType == MarketingAllocType.WEIGHT.getType()){
                    // This is empty when a WEIGHT group has no undeleted users, so its existing
                    // rows are deleted. Allocation types other than NO_ALLOC
                    // and WEIGHT get no codes at all, so their existing rows are deleted.
                    List<MarketingPlanGroupUser> groupUsers = groupUserMap.getOrDefault(group.getId(), Collections.emptyList());
                    for (MarketingPlanGroupUser groupUser : groupUsers){
                        String key = channel.getChannelId()+"-"+group.getId()+"-"+groupUser.getId();
                        if (!qrcodeMap.containsKey(key)){
                            MarketingQrcode marketingQrcode = buildMarketingQrcode(bizId,corpId,planId,channel.getChannelId(),group.getId(),groupUser.getId(),userId);
                            adds.add(marketingQrcode);
                        }else {
                            qrcodeMap.remove(key);
                        }
                    }
                }
            }
        }
        // The ids left here belong to channels, groups or members that have left the plan, or to
        // groups that switched between NO_ALLOC and WEIGHT and so now produce keys of a different
        // form.
        dels = qrcodeMap.values();
        if (CollectionUtils.isNotEmpty(planGroupIds)){
            // This runs before the inserts below, so the group update only reaches rows that
            // existed before this call.
            marketingQrcodeMapper.updateMarktingQrcodeByGroup(userId,planId,planGroupIds);
        }
        if (CollectionUtils.isNotEmpty(adds)){
            // Rows are inserted at most 100 per statement; 250 new codes become three batchInsert
            // calls of 100, 100 and 50.
            Lists.partition(adds,100).forEach(list ->
                marketingQrcodeMapper.batchInsert(list));
        }
        if (CollectionUtils.isNotEmpty(dels)){
            marketingQrcodeMapper.delMarketingQrcodeByIds(userId,dels);
        }
    }

    @Override
    public void saveMarketingQrcode(Long bizId,String corpId,Long userId,Long planId, boolean weworkUserChange) {
        // Gives each channel of the plan a single code under group id -1 and inserts rows only for
        // channels that have none yet. Rows for channels that have left the plan are not removed
        // in this overload.
        List<MarketingChannel> marketingChannels = marketingChannelMapper.queryPlanOfChannel(corpId,planId);
        List<MarketingQrcode> marketingQrcodes = marketingQrcodeMapper.getPlanGroupQrcodeByPlanId(planId);
        Map<Long, Long> qrcodeMap = Maps.newHashMap();
        for (MarketingQrcode marketingQrcode: marketingQrcodes) {
            // The map is keyed by channel alone, so any stored row for a channel counts as that
            // channel's code, whatever its group.
            qrcodeMap.put(marketingQrcode.getChannelId(), marketingQrcode.getId());
        }
        List<MarketingQrcode> adds = Lists.newArrayList();
        for (MarketingChannel channel : marketingChannels){
            Long channelId = channel.getChannelId();
            if (!qrcodeMap.containsKey(channelId)) {
                // The member id is null, and unless a group row with id -1 exists,
                // getQrcodeUserIds takes its non-weight path for these codes.
                adds.add(buildMarketingQrcode(bizId, corpId, planId, channelId, -1L, null, userId));
            }
        }
        if (CollectionUtils.isNotEmpty(adds)){
            Lists.partition(adds,100).forEach(list ->
                    marketingQrcodeMapper.batchInsert(list));
        }
        // 默认计划分组关联id为-1
        if (weworkUserChange) {
            // This is skipped when the plan had no codes before the call, so the first save only
            // inserts.
            if (CollectionUtils.isNotEmpty(marketingQrcodes)){
                marketingQrcodeMapper.updateMarktingQrcodeByGroup(userId,planId, Lists.newArrayList(-1L));
            }
        }
    }

    /**
     * Builds an unsynced, undeleted row with an empty URL and config id; configQrcode later
     * creates a contact way for it because the config id is blank. Each row gets its own state
     * from idGen, and clients later pass that state to getQrcode. Create time and update time come
     * from two separate Date objects.
     */
    private MarketingQrcode buildMarketingQrcode(Long bizId, String corpId, Long planId, Long channelId, Long planGroupId
    , Long planGroupUserId, Long userId){
        MarketingQrcode marketingQrcode = new MarketingQrcode();
        marketingQrcode.setBizId(bizId);
        marketingQrcode.setCorpId(corpId);
        marketingQrcode.setPlanId(planId);
        marketingQrcode.setState(idGen.getNum());
        marketingQrcode.setChannelId(channelId);
        marketingQrcode.setPlanGroupId(planGroupId);
        marketingQrcode.setQrCodeUrl("");
        marketingQrcode.setQrConfigId("");
        marketingQrcode.setIsDeleted(0);
        marketingQrcode.setIsSync(0);
        marketingQrcode.setCreateBy(userId);
        marketingQrcode.setCreateTime(new Date());
        marketingQrcode.setUpdateBy(userId);
        marketingQrcode.setUpdateTime(new Date());
        marketingQrcode.setPlanGroupUserId(planGroupUserId);
        return marketingQrcode;
    }

    /**
     * A row with a member id gets the three-part key and any other row gets the two-part key, the
     * same strings saveMarketingQrcode builds. If two rows share a key, the row that comes later
     * in query order replaces the earlier one in the map.
     */
    private Map<String, Long> getMarketingQrCodeMap(Long planId){
        //查找方案活码  channelId-groupId[-groupUserId] -> qrcodeId
        List<MarketingQrcode> marketingQrcodes = marketingQrcodeMapper.getPlanGroupQrcodeByPlanId(planId);
        Map<String,Long> qrcodeMap = Maps.newHashMap();
        for (MarketingQrcode marketingQrcode : marketingQrcodes){
            String key = marketingQrcode.getChannelId()+"-"+marketingQrcode.getPlanGroupId();
            if (marketingQrcode.getPlanGroupUserId() != null){
                key = marketingQrcode.getChannelId()+"-"+marketingQrcode.getPlanGroupId()+"-"+marketingQrcode.getPlanGroupUserId();
            }
            qrcodeMap.put(key,marketingQrcode.getId());
        }
        return  qrcodeMap;
    }

    /**
     * 对应分组更新状态没选中生成活码，把对应活码置为删除
     * @param userId
     * @param planId
     * @param planGroupIds
     */
    @Override
    public void delMarketingQrcodeByGroup(Long userId, Long planId,Set<Long> planGroupIds) {
        // A null or empty set skips the mapper call altogether.
        if (CollectionUtils.isNotEmpty(planGroupIds)){
            marketingQrcodeMapper.delMarketingQrcodeByGroup(userId,planId,planGroupIds);
        }
    }

    /**
     * 对应渠道更新状态没选中生成活码，把对应活码置为删除
     * @param userId
     * @param planId
     * @param channelIds
     */
    @Override
    public void delMarketingQrcodeByChannel(Long userId, Long planId, Set<Long> channelIds) {
        // Uses the same null-or-empty guard as delMarketingQrcodeByGroup.
        if (CollectionUtils.isNotEmpty(channelIds)){
            marketingQrcodeMapper.delMarketingQrcodeByChannel(userId,planId,channelIds);
        }
    }

    /**
     * 方案被删除，把活码置为删除
     * @param userId
     * @param planId
     */
    @Override
    public void delMarketingQrcodeByPlan(Long userId, Long planId) {
        marketingQrcodeMapper.delMarketingQrcodeByPlan(userId,planId);
    }

    /**
     * 调用企业微信接口生成二维码
     * @param marketingQrcode
     */
    @Override
    @Transactional
    public void configQrcode(MarketingQrcode marketingQrcode) {
        // Chooses the path by plan type: channel plans and friend-fission plans share one path,
        // region plans have another, and any other type does nothing. The database writes run
        // inside one transaction, but a contact-way call that has already succeeded remotely is
        // not undone if a later write rolls back.
        Long planId = marketingQrcode.getPlanId();
        MarketingPlan marketingPlan = marketingPlanMapper.selectByPrimaryKey(planId);
        if (marketingPlan.getType() == PlanType.CHANNEL_PLAN.getValue()
                    || marketingPlan.getType() == PlanType.FRIEND_FISSION_PLAN.getValue()) {
            handConfigChannelPlan(marketingQrcode);
        } else if (marketingPlan.getType() == PlanType.REGION_PLAN.getValue()) {
            handConfigRegionPlan(marketingQrcode);
        }
    }

    private void handConfigChannelPlan(MarketingQrcode marketingQrcode) {
        // The checks run in a fixed order. A deleted row is removed remotely even if it has a
        // config id. Otherwise a non-blank config id means the contact way already exists and is
        // updated, and a blank one means it is created.
        if (marketingQrcode.getIsDeleted() == 1){
            delQrcode(marketingQrcode);
        } else if (StringUtils.isNotBlank(marketingQrcode.getQrConfigId())) {
            updateQrcode(marketingQrcode);
        } else
        {
            addQrcode(marketingQrcode);
        }
    }

    private void handConfigRegionPlan(MarketingQrcode marketingQrcode) {
        // Makes the same decisions as handConfigChannelPlan, but the update and create steps take
        // members and the skip-verify flag from the region plan's qrcode-user map instead of from
        // plan groups.
        if (marketingQrcode.getIsDeleted() == 1){
            log.info("marketingQrcodeId: {}, configId: {}", marketingQrcode.getId(), marketingQrcode.getQrConfigId());
            delQrcode(marketingQrcode);
        } else if (StringUtils.isNotBlank(marketingQrcode.getQrConfigId())) {
            updateRegionQrcode(marketingQrcode);
        } else
        {
            addRegionQrcode(marketingQrcode);
        }
    }

    @Override
    public MarketingQrcode getMarketingQrcode(Long bizId, String corpId, String state) {
        return marketingQrcodeMapper.queryMarketingQrcodeByState(bizId, corpId, state);
    }

    @Override
    public void sendNotSyncQrCodeToKafka(Long planId) {
        // Sends one message per id, keyed by that id, so under Kafka's default partitioner every
        // message for the same code lands on the same partition. The sends are asynchronous and
        // their results are not checked here.
        List<Long> ids = marketingQrcodeMapper.queryMarketingQrcodeIdByPlan(planId);
        log.info("sync qrcode ids: {}", ids);
        for (Long id : ids) {
            kafkaTemplate.send(configContactWayTaskTopic, Long.toString(id), Long.toString(id));
        }
    }

    @Override
    public void resetMarketQrcodeByPlan(Long bizId, String corpId, Long userId, Long planId) {
        // With an empty group set the by-group update is skipped, so this only inserts missing
        // codes and deletes stale ones.
        saveMarketingQrcode(bizId, corpId, userId, planId, Sets.newHashSet());
    }

    @Override
    public List<ConfigQrcodeError> getConfigQrcodeErrors(Long planId) {
        // Reports at most one error per plan group. The first unsynced row whose error has a
        // 'code:message' form is used, and later rows of the same group are ignored; messages
        // without a colon are skipped. Example: 'error(41054):x' turns into the fixed 'member not
        // activated' text from getConfigErrorMsg.
        Map<Long, String> planGroupNameMap = marketingPlanGroupMapper.getPlanGroupNameMap(planId);
        List<MarketingQrcode> list = marketingQrcodeMapper.queryConfigQrcodeNotSync(planId);
        Map<Long, ConfigQrcodeError> map = Maps.newHashMap();
        for (MarketingQrcode marketingQrcode : list) {
            if (StringUtils.isEmpty(marketingQrcode.getSyncErrorMsg())) {
                continue;
            }
            String errorMsg = marketingQrcode.getSyncErrorMsg();
            if (errorMsg.contains(":")) {
                // split cuts the text at every colon, so only the part between the first and
                // second colon becomes the message: 'error(1):a:b' gives the code 'error(1)' and
                // the message 'a'.
                String[] errorArr = errorMsg.split(":");
                String errorCode = errorArr[0];
                if (!map.containsKey(marketingQrcode.getPlanGroupId())) {
                    //group name
                    ConfigQrcodeError qrcodeError = new ConfigQrcodeError();
                    // The group name is null when planGroupNameMap has no entry for this group id.
                    qrcodeError.setGroupName(planGroupNameMap.get(marketingQrcode.getPlanGroupId()));
                    //error msg
                    qrcodeError.setErrorMsg(getConfigErrorMsg(errorCode, errorArr[1]));
                    map.put(marketingQrcode.getPlanGroupId(), qrcodeError);

                }

            }
        }
        return new ArrayList<>(map.values());

    }

    @Override
    public Map<String, MarketingQrcode> getPlanOfQrcode(String corpId, Long planId) {
        // The key is built with MessageFormat, which formats Long arguments with grouping
        // separators, so in an English locale channel 12345 appears as '12,345'. Any caller that
        // builds lookup keys must format them the same way. A null regionInfoId prints as 'null',
        // and a later row with the same key overwrites an earlier one.
        List<MarketingQrcode> list = marketingQrcodeMapper.getPlanGroupQrcodeByPlanIdAll(planId);
        Map<String, MarketingQrcode> result =Maps.newHashMap();
        for (MarketingQrcode marketingQrcode : list) {
            String key = MessageFormat.format("channelId:{0}-regionInfoId:{1}", marketingQrcode.getChannelId(), marketingQrcode.getRegionInfoId());
            result.put(key, marketingQrcode);
        }
        return result;
    }

    @Override
    public MarketingQrcode buildRegionQrcode(Long bizId, String corpId, Long planId, Long planGroupId, Long channelId, Long regionInfoId, Long userId) {
        // Uses the same defaults as buildMarketingQrcode, but the row carries a regionInfoId and
        // no member id, and one Date serves as both create and update time. The row is only built
        // here; the caller must insert it.
        Date curDate = new Date();
        MarketingQrcode marketingQrcode = new MarketingQrcode();
        marketingQrcode.setBizId(bizId);
        marketingQrcode.setCorpId(corpId);
        marketingQrcode.setPlanId(planId);
        marketingQrcode.setState(idGen.getNum());
        marketingQrcode.setChannelId(channelId);
        marketingQrcode.setPlanGroupId(planGroupId);
        marketingQrcode.setQrCodeUrl("");
        marketingQrcode.setQrConfigId("");
        marketingQrcode.setIsDeleted(0);
        marketingQrcode.setIsSync(0);
        marketingQrcode.setCreateBy(userId);
        marketingQrcode.setCreateTime(curDate);
        marketingQrcode.setUpdateBy(userId);
        marketingQrcode.setUpdateTime(curDate);
        marketingQrcode.setRegionInfoId(regionInfoId);
        return marketingQrcode;
    }

    @Override
    public void updateQrcodeByDeptMod(DepartmentModMsg dto) {
        // Turns a department or user change message into refresh tasks. The affected org ids and
        // their ancestors lead to plan ids through group users, then to those plans' qrcode ids,
        // and a task row is written for each code that has no task yet. A null message or an
        // unknown corpId is logged and the method returns; other message types produce no plans
        // and write no tasks.
        log.info("updateQrcodeByDeptMod: dto:{}", dto);
        if (dto == null) {
            log.error("updateQrcodeByDeptMod: 传入参数为空");
            return;
        }
        String corpId = dto.getCorpId();
        Long bizId = businessCustomerMapper.getBizId(corpId);
        if (bizId == null) {
            log.error("updateQrcodeByDeptMod: 根据corpId查询bizId为空，corpId:{}", corpId);
            return;
        }

        // 根据不同的消息类型处理
        // 更新用户，找到对应渠道，添加到刷新任务
        // 删除部门，找到部门及其父部门对应的渠道，添加到刷新任务
        Set<Long> updatePlanIdSet = Sets.newHashSet();
        DeptModMsgType msgType = DeptModMsgType.get(dto.getMsgType());
        switch (msgType) {
            case DELETE_DEPT: {
                Set<Long> delDeptPlanIds = handleDeptDel(bizId, dto.getDelDeptIds());
                log.info("updateQrcodeByDeptMod: 处理部门变更，bizId:{}, delDeptPlanIds:{}", bizId, delDeptPlanIds);
                if (CollectionUtils.isNotEmpty(delDeptPlanIds)) {
                    updatePlanIdSet.addAll(delDeptPlanIds);
                }
                break;
            }
            case UPDATE_USER: {
                Set<Long> userUpdatePlanIds = handleUserMod(bizId, dto.getUserList());
                log.info("updateQrcodeByDeptMod: 处理用户变更, bizId:{}, userUpdatePlanIds:{}", bizId, userUpdatePlanIds);
                if (CollectionUtils.isNotEmpty(userUpdatePlanIds)) {
                    updatePlanIdSet.addAll(userUpdatePlanIds);
                }
                break;
            }
            default:
                break;
        }

        if (CollectionUtils.isNotEmpty(updatePlanIdSet)) {
            // Plan ids are processed 300 at a time, which bounds the list passed to each query;
            // 650 plan ids give three rounds of 300, 300 and 50.
            Lists.partition(Lists.newArrayList(updatePlanIdSet), 300).forEach(planIds -> {
                log.info("updateQrcodeByDeptMod: 更新渠道活码，bizId:{}, 更新planIds:{}", bizId, planIds);
                Set<Long> qrcodeIds = marketingQrcodeMapper.queryMarketingQrcodeIdByPlanIds(bizId, planIds);
                // 取差集，排除已存在刷新任务的活码
                Set<Long> existQrcodeIds = marketingRefreshQrcodeTaskMapper.queryQrcodeIdsByBizId(bizId);

                // Sets.difference returns a live view of both sets, and the loop below reads it
                // before any insert in this round.
                Set<Long> diffQrcodeIds = Sets.difference(qrcodeIds, existQrcodeIds);
                log.info("updateQrcodeByDeptMod: 更新渠道活码，bizId:{}, qrcodeIds:{},existQrcodeIds:{},diffQrcodeIds:{}", bizId, qrcodeIds, existQrcodeIds, diffQrcodeIds);

                // 写入到营销刷新任务表
                List<MarketingRefreshQrcodeTask> taskList = Lists.newArrayList();
                for (Long qrcodeId : diffQrcodeIds) {
                    MarketingRefreshQrcodeTask task = new MarketingRefreshQrcodeTask();
                    task.setBizId(bizId);
                    // A new task starts undeleted and unsynced with an empty error message, and -1
                    // is recorded as both its creator and its updater.
                    task.setIsDeleted(NumberUtils.INTEGER_ZERO);
                    task.setIsSync(NumberUtils.INTEGER_ZERO);
                    task.setCreateBy(-1L);
                    task.setCreateTime(new Date());
                    task.setUpdateBy(-1L);
                    task.setUpdateTime(new Date());
                    task.setMarketingQrcodeId(qrcodeId);
                    task.setSyncErrorMsg("");
                    taskList.add(task);
                }

                if (CollectionUtils.isNotEmpty(taskList)) {
                    marketingRefreshQrcodeTaskMapper.batchInsert(taskList);
                }
            });
        }
    }

    @Override
    public void refreshQrcodeTask() {
        // Splits the pending code ids into batches of 200 and hands each batch to the pool, then
        // returns without waiting. Each batch catches its own exceptions, so one failing batch
        // does not affect the others.
        log.info("refreshQrcodeTask: ");
        List<Long> qrcodeIds = marketingRefreshQrcodeTaskMapper.queryNeedExecuteQrcodeIds();
        if (CollectionUtils.isEmpty(qrcodeIds)) {
            log.info("refreshQrcodeTask: 无需要更新的二维码");
            return;
        }
        Lists.partition(qrcodeIds, 200).forEach(ids -> executeService.execute(() -> {
            try {
                doRefreshQrcode(ids);
            } catch (Exception e) {
                log.error("refreshQrcodeTask: 异常, ids:{}, e = ", ids, e);
            }
        }));
    }

    private void doRefreshQrcode(List<Long> ids) {
        // Chooses create or update from the config id alone: blank means create and anything else
        // means update, whatever the plan type or isDeleted flag. A failure is recorded on that
        // code's task, and the loop moves on to the next code.
        List<MarketingQrcode> qrcodeList = marketingQrcodeMapper.selectByIds(ids);
        if (CollectionUtils.isEmpty(qrcodeList)) {
            log.info("refreshQrcodeTask: qrcodeList为空, ids:{}", ids);
            // When none of the ids still has a row, every task in the batch gets the 'code
            // deleted' message; when only some are missing, the missing ones' tasks are not
            // updated here.
            marketingRefreshQrcodeTaskMapper.updateSyncByQrcodeIds(ids, "二维码已被删除");
            return;
        }

        Set<Long> addQrcodeIds = Sets.newHashSet();
        Set<Long> updateQrcodeIds = Sets.newHashSet();
        for (MarketingQrcode marketingQrcode : qrcodeList) {
            Long qrcodeId = marketingQrcode.getId();
            try {
                // 新增
                if (StringUtils.isBlank(marketingQrcode.getQrConfigId())) {
                    // The id is counted as added even when addQrcode found no members and created
                    // nothing.
                    addQrcode(marketingQrcode);
                    addQrcodeIds.add(qrcodeId);
                } else {
                    updateQrcode(marketingQrcode);
                    updateQrcodeIds.add(qrcodeId);
                }
            } catch (Exception e) {
                log.error("同步失败, bizId:{}, qrcodeId:{}, planId:{}, planGroupId:{}", marketingQrcode.getBizId(), qrcodeId,
                        marketingQrcode.getPlanId(), marketingQrcode.getPlanGroupId());
                marketingRefreshQrcodeTaskMapper.updateSyncByQrcodeIds(Lists.newArrayList(qrcodeId), e.getMessage());
            }
        }

        log.info("refreshQrcodeTask: ids:{}, addQrcodeIds:{}, updateQrcodeIds:{}", ids, addQrcodeIds, updateQrcodeIds);
        if (CollectionUtils.isNotEmpty(addQrcodeIds)) {
            // Created codes are marked with a 'config id was empty, code generated' note and
            // updated codes with an empty message, through the same call that records failures.
            marketingRefreshQrcodeTaskMapper.updateSyncByQrcodeIds(addQrcodeIds, "configId为空，生成二维码");
        }

        if (CollectionUtils.isNotEmpty(updateQrcodeIds)) {
            marketingRefreshQrcodeTaskMapper.updateSyncByQrcodeIds(updateQrcodeIds, "");
        }
    }

    /**
     * 处理用户变更消息
     * @param bizId
     * @param userList
     */
    private Set<Long> handleUserMod(Long bizId, List<UserModDto> userList) {
        // Collects the departments each user both joined and left, because codes built from either
        // department's members can change. Every empty step returns an empty set, never null.
        log.info("handleUserMod: bizId:{}, userList:{}", bizId, userList);
        if (CollectionUtils.isEmpty(userList)) {
            log.info("handleUserMod: userList为空，bizId:{}", bizId);
            return Sets.newHashSet();
        }

        Set<Integer> allDeptIds = Sets.newHashSet();
        for (UserModDto userModDto : userList) {
            if (CollectionUtils.isNotEmpty(userModDto.getAddDeptIds())) {
                allDeptIds.addAll(userModDto.getAddDeptIds());
            }

            if (CollectionUtils.isNotEmpty(userModDto.getDelDeptIds())) {
                allDeptIds.addAll(userModDto.getDelDeptIds());
            }
        }

        // Ancestor orgs are added because getUserByPlan also counts members of every sub-org, so a
        // group bound to a parent org is affected by a change in a child department.
        Set<Long> allParentOrgIds = toParentOrgIds(bizId, allDeptIds);
        if (CollectionUtils.isEmpty(allParentOrgIds)) {
            log.info("handleUserMod: allParentOrgIds为空，bizId:{}, allDeptIds:{}", bizId, allDeptIds);
            return Sets.newHashSet();
        }

        //查询orgId对应的渠道
        List<Long> planIds = marketingPlanGroupUserMapper.queryPlanIdByOrgId(bizId, allParentOrgIds);
        log.info("handleUserMod: bizId:{}, allParentOrgIds:{}, planIds:{}", bizId, allParentOrgIds, planIds);
        // A plan appears only once even when several orgs point to it, because the list becomes a
        // set.
        return Sets.newHashSet(planIds);
    }

    /**
     * 处理部门删除
     * @param bizId
     * @param delDeptIds
     */
    private Set<Long> handleDeptDel(Long bizId, Collection<Integer> delDeptIds) {
        // Works like handleUserMod but starts from the deleted department ids, and returns only
        // plans whose groups reference those orgs or their ancestors.
        log.info("handleDeptDel: bizId:{}, delDeptIds:{}", bizId, delDeptIds);
        if (CollectionUtils.isEmpty(delDeptIds)) {
            log.info("handleDeptDel: delDeptIds为空，bizId:{}", bizId);
            return Sets.newHashSet();

        }

        // 已删除，需要找父节点
        Set<Long> delParentOrgIds = toParentOrgIds(bizId, Sets.newHashSet(delDeptIds));
        if (CollectionUtils.isEmpty(delParentOrgIds)) {
            log.info("handleDeptDel: delParentOrgIds为空，bizId:{}, delDeptIds:{}", bizId, delDeptIds);
            return Sets.newHashSet();
        }

        // 查询渠道
        List<Long> planIds = marketingPlanGroupUserMapper.queryPlanIdByOrgId(bizId, delParentOrgIds);
        log.info("handleDeptDel: bizId:{}, allParentOrgIds:{}, planIds:{}", bizId, delParentOrgIds, planIds);
        return Sets.newHashSet(planIds);
    }

    /**
     * Maps department ids to org ids and then adds each org's ancestor ids from OrgService; the
     * org itself is always kept. Example: department 5 mapping to org 50 with parents [1, 10]
     * gives {50, 1, 10}. Empty input, or departments that match no org, give an empty set.
     */
    private Set<Long> toParentOrgIds(Long bizId, Set<Integer> deptIds) {
        if (CollectionUtils.isEmpty(deptIds)) {
            return Sets.newHashSet();
        }

        Set<Long> resultSet = Sets.newHashSet();
        List<Long> orgIds = organizationMapper.queryOrgIdByDepartmentIds(bizId, deptIds);
        if (CollectionUtils.isEmpty(orgIds)) {
            log.info("toParentOrgIds: orgIds为空, bizId:{}, deptIds:{}", bizId, deptIds);
            return Sets.newHashSet();
        }

        for (Long orgId : orgIds) {
            resultSet.add(orgId);
            List<Long> parentOrgIds = orgService.getParentNodeIdsByBizIdAndNodeId(bizId, orgId);
            if (CollectionUtils.isNotEmpty(parentOrgIds)) {
                resultSet.addAll(parentOrgIds);
            }
        }
        return resultSet;
    }

    /**
     * Two error codes get fixed messages, one for members without real-name verification and one
     * for members not activated; any other code passes the raw message through. The comparison
     * includes the 'error(...)' wrapper, so a code must arrive in exactly that form to match.
     */
    private String getConfigErrorMsg(String errorCode, String errorMsg) {
        String result = errorMsg;
        if (errorCode.equals("error(40098)")) {
            result = "存在成员没实名";
        } else if (errorCode.equals("error(41054)")) {
            result = "存在成员没激活";
        }

        return result;
    }

    /**
     * The remote contact way is deleted first and the row is cleared only afterwards, so if the
     * remote call throws, the row stays as it was. After this, isDeleted and isSync are 1 and the
     * URL and config id are empty, so running configQrcode again on the same row skips the remote
     * call.
     */
    private void delQrcode(MarketingQrcode marketingQrcode){
        log.info("delQrcode params configId: {}, id: {}", marketingQrcode.getQrConfigId(), marketingQrcode.getId());
        if (StringUtils.isNotBlank(marketingQrcode.getQrConfigId())){
            contactWayClient.delete(marketingQrcode.getCorpId(), marketingQrcode.getQrConfigId());
        }
        marketingQrcode.setIsDeleted(1);
        marketingQrcode.setIsSync(1);
        marketingQrcode.setUpdateTime(new Date());
        marketingQrcode.setQrCodeUrl("");
        marketingQrcode.setQrConfigId("");
        marketingQrcodeMapper.updateByPrimaryKeySelective(marketingQrcode);
    }

    private void addQrcode(MarketingQrcode marketingQrcode){
        log.info("addQrcode params: {}", marketingQrcode);
        ContactWay contactWayConfig = new ContactWay();
        // The auto-pass value is read before the member check, so it is fetched even when no code
        // ends up being created.
        int autoPass = regionPlanAutoPassService.curCycleAutoPass(marketingQrcode.getCorpId(), marketingQrcode.getPlanId(),
                -1L, null);
        contactWayConfig.setType(2);
        contactWayConfig.setScene(2);
        // Skip-verify is on only when the current cycle's auto-pass value is exactly 1.
        contactWayConfig.setSkipVerify(Objects.equals(autoPass, 1));
        contactWayConfig.setState(marketingQrcode.getState());
        //查找关联的成员ids
        List<String> weworkUserIds = getQrcodeUserIds(marketingQrcode);
        //活码对应的成员列表为空时，不生成活码
        if (CollectionUtils.isEmpty(weworkUserIds)) {
            // With no members, the row is returned untouched, so its config id stays blank and a
            // later pass tries to create it again.
            return;
        }

        contactWayConfig.setUserIds(weworkUserIds);
        //false长期、true临时
        contactWayConfig.setIsTemp(false);

        // The contact way is created as long-lived, with the code's state and members. Storing the
        // returned config id makes later passes update this contact way instead of creating
        // another one.
        ConfigIdResp configIdResp = contactWayClient.create(marketingQrcode.getCorpId(), contactWayConfig);
        //生成企微活码返回
        marketingQrcode.setIsSync(1);
        marketingQrcode.setUpdateTime(new Date());
        marketingQrcode.setQrCodeUrl(configIdResp.getQrCode());
        marketingQrcode.setQrConfigId(configIdResp.getConfigId());
        marketingQrcodeMapper.updateByPrimaryKeySelective(marketingQrcode);
        // The auto-pass value used for the contact way is recorded, so refreshQrcodeAutoPass can
        // later detect a change.
        saveQrcodeAutoPass(marketingQrcode, autoPass);
    }

    private void updateQrcode(MarketingQrcode marketingQrcode){
        log.info("updateQrcode params: {}",marketingQrcode);
        // handConfigChannelPlan and doRefreshQrcode both send blank config ids to addQrcode
        // instead, so this early return only matters for other callers.
        if (StringUtils.isBlank(marketingQrcode.getQrConfigId())){
            log.warn("updateQrcode qrconfigid is null");
            return;
        }
        // The update request carries only the member list, the skip-verify flag and the config id;
        // state, type and scene are not set on it.
        ContactWay contactWayConfig = new ContactWay();

        List<String> weworkUserIds = getQrcodeUserIds(marketingQrcode);
        // An empty member list leaves both the remote contact way and the row unchanged.
        if (CollectionUtils.isEmpty(weworkUserIds)){
            log.warn("updateQrcode weworkUserIds is null");
            return;
        }
        int autoPass = regionPlanAutoPassService.curCycleAutoPass(marketingQrcode.getCorpId(), marketingQrcode.getPlanId(),
                -1L, null);
        contactWayConfig.setUserIds(weworkUserIds);
        contactWayConfig.setSkipVerify(Objects.equals(autoPass, 1));
        contactWayConfig.setConfigId(marketingQrcode.getQrConfigId());

        contactWayClient.update(marketingQrcode.getCorpId(), contactWayConfig);

        marketingQrcode.setIsSync(1);
        marketingQrcode.setUpdateTime(new Date());
        // A successful update also clears any earlier sync error stored on the row.
        marketingQrcode.setSyncErrorMsg("");
        marketingQrcodeMapper.updateByPrimaryKeySelective(marketingQrcode);
        saveQrcodeAutoPass(marketingQrcode, autoPass);
    }

    private List<String> getQrcodeUserIds(MarketingQrcode marketingQrcode) {
        // Finds member ids according to the group's alloc type. A non-weight group, including a
        // missing group or a null type, uses its direct members plus every user in its org
        // subtrees. A weight code uses only its own group user: either that one person or everyone
        // under that user's org. The list can contain duplicates when a user is both a direct
        // member and in one of the departments.
        MarketingPlanGroup group = marketingPlanGroupMapper.selectByPrimaryKey(marketingQrcode.getPlanGroupId());
        boolean sysAlloc = false;
        if (group != null && group.getAllocType() != null) {
            if (group.getAllocType() == MarketingAllocType.WEIGHT.getType()) {
                sysAlloc = true;
            }
        }

        List<String> weworkUserIds = Lists.newArrayList();
        if (!sysAlloc) {
            // 非权重分配，查出分组直接关联的员工
            weworkUserIds = marketingPlanGroupUserMapper.queryGroupUserIds(marketingQrcode.getPlanId(), marketingQrcode.getPlanGroupId());
            // 查询部门下的员工
            Set<String> userIdByOrgId = getUserByPlan(marketingQrcode.getBizId(), marketingQrcode.getCorpId(),
                    marketingQrcode.getPlanId(), marketingQrcode.getPlanGroupId());
            if (CollectionUtils.isNotEmpty(userIdByOrgId)) {
                weworkUserIds.addAll(userIdByOrgId);
            }
        } else {
            // 权重分配，按活码对应的分组成员查询
            Long planGroupUserId = marketingQrcode.getPlanGroupUserId();
            MarketingPlanGroupUser groupUser = marketingPlanGroupUserMapper.selectByPrimaryKey(planGroupUserId);
            // A group user with a user number stands for one person; otherwise a non-zero org id
            // stands for a whole org subtree, and a group user with neither adds nobody.
            if (groupUser != null && StringUtils.isNotBlank(groupUser.getWeworkUserNum())) {

                String weworkUserId = weworkUserMapper.queryWeworkUserIdByNum(groupUser.getWeworkUserNum());
                weworkUserIds.add(weworkUserId);
            } else if (groupUser != null && groupUser.getOrgId() != 0L) {
                //查询部门下的所有员工
                Set<String> userIdByOrgId = getOrgUser(marketingQrcode.getBizId(), marketingQrcode.getCorpId(), groupUser.getOrgId());
                if (CollectionUtils.isNotEmpty(userIdByOrgId)) {
                    weworkUserIds.addAll(userIdByOrgId);
                }
            }
        }
        log.info("qrcodeId: {} weworkUserIds: {}", marketingQrcode.getId(), weworkUserIds);
        return weworkUserIds;
    }

    private Set<String> getUserByPlan(Long bizId, String corpId, Long planId, Long planGroupId) {
        // Goes from the group's org ids to their descendant org ids through NodeService, then to
        // those orgs' department ids, then to the user ids in those departments for this corp.
        List<Long> orgIds = marketingPlanGroupUserMapper.queryGroupOrgIds(planId, planGroupId);
        if (CollectionUtils.isEmpty(orgIds)) {
            log.info("getUserByPlan: bizId:{}, planId:{}, planGroupId:{}", bizId, planId, planGroupId);
            // A group with no org members contributes no users.
            return Sets.newHashSet();
        }

        //获取orgIds对应的所有子孙orgId
        Set<Long> subOrgIds = nodeService.getPosterityIds(orgIds, bizId);
        Set<Integer> deptIds = orgService.getDepartmentIds(subOrgIds);
        Set<String> userIdsByDeptIds = weworkDepartmentUserMapper.selectWeworkUserId(corpId, deptIds);

        log.info("getUserByPlan: bizId:{}, planId:{}, planGroupId:{}, orgIds:{}, deptIds:{}, userIdsByDeptIds:{}",
                bizId, planId, planGroupId, orgIds, deptIds, userIdsByDeptIds);

        return userIdsByDeptIds;

    }

    private Set<String> getOrgUser(Long bizId, String corpId, Long orgId) {

        //获取orgId对应的所有子孙orgId
        Set<Long> subOrgIds = nodeService.getPosterityIds(Sets.newHashSet(orgId), bizId);
        Set<Integer> deptIds = orgService.getDepartmentIds(subOrgIds);
        Set<String> userIdsByDeptIds = weworkDepartmentUserMapper.selectWeworkUserId(corpId, deptIds);

        log.info("getUserByPlan: bizId:{} orgId:{}, deptIds:{}, userIdsByDeptIds:{}",
                 bizId, orgId, deptIds, userIdsByDeptIds);

        return userIdsByDeptIds;

    }

    private void updateRegionQrcode(MarketingQrcode marketingQrcode){
        log.info("update region qrcode params: {}", JSON.toJSONString(marketingQrcode));
        if (StringUtils.isBlank(marketingQrcode.getQrConfigId())){
            log.warn("update region qrcode configId is null");
            return;
        }
        String corpId = marketingQrcode.getCorpId();
        Long planId = marketingQrcode.getPlanId();
        Long qrcodeId = marketingQrcode.getId();
        // Members and the auto-pass flag come from the region plan's user map for this code.
        Map<String, Integer> userMap =  regionPlanQrcodeUserMapper.queryPlanCurQrcodeUserMap(corpId, planId, qrcodeId);
        List<String> weworkUserIds = userMap.keySet().stream().collect(Collectors.toList());
        // If any member has qrcode use disabled, the whole update is skipped and the row keeps its
        // current sync state, so the remote member list stays as it was.
        if (containDisableUser(corpId, weworkUserIds)) {
            log.info("not update qy qrcode marketingQrcodeId: {}", marketingQrcode.getId());
            return;
        }

        if (CollectionUtils.isEmpty(weworkUserIds)){
            log.warn("update region qrcode weworkUserIds is null");
            return;
        }
        // Skip-verify follows the value stored for the first key in the map's iteration order.
        Integer autoPass = userMap.get(weworkUserIds.get(0));
        ContactWay contactWayConfig = new ContactWay();
        contactWayConfig.setUserIds(weworkUserIds);
        contactWayConfig.setConfigId(marketingQrcode.getQrConfigId());
        contactWayConfig.setSkipVerify(Objects.equals(autoPass, 1));
        contactWayClient.update(marketingQrcode.getCorpId(), contactWayConfig);
        marketingQrcode.setIsSync(1);
        marketingQrcode.setUpdateTime(new Date());
        marketingQrcode.setSyncErrorMsg("");
        marketingQrcodeMapper.updateByPrimaryKeySelective(marketingQrcode);
    }

    private boolean containDisableUser(String corpId, List<String> weworkUserIds) {
        // Returns true as soon as one returned user has an enableQrcode value other than 1. Users
        // the mapper does not return count as enabled, and an empty result gives false.
        List<WeworkUser> weworkUserList = weworkUserMapper.queryWeworkUserInfoList(corpId, weworkUserIds);

        boolean result = false;
        String disableWeworkUserId = null;
        for (WeworkUser weworkUser : weworkUserList) {
            if (weworkUser.getEnableQrcode() != 1) {
                result = true;
                disableWeworkUserId = weworkUser.getWeworkUserId();
                log.info("not update qy qrcode, disableWeworkUserId: {}", disableWeworkUserId);
                break;
            }
        }
        return result;
    }

    private void addRegionQrcode(MarketingQrcode marketingQrcode){
        // Differs from addQrcode in three ways: the empty check comes before the disabled-user
        // check, auto-pass comes from the user map instead of the auto-pass service, and
        // saveQrcodeAutoPass is not called.
        log.info("addRegionQrcode params: {}",marketingQrcode);
        ContactWay contactWayConfig = new ContactWay();
        contactWayConfig.setType(2);
        contactWayConfig.setScene(2);
        contactWayConfig.setState(marketingQrcode.getState());

        Map<String, Integer> userMap =  regionPlanQrcodeUserMapper.queryPlanCurQrcodeUserMap(marketingQrcode.getCorpId(),
                marketingQrcode.getPlanId(), marketingQrcode.getId());
        List<String> weworkUserIds = userMap.keySet().stream().collect(Collectors.toList());
        //活码对应的成员列表为空时，不生成活码
        if (CollectionUtils.isEmpty(weworkUserIds)) {
            return;
        }
        if (containDisableUser(marketingQrcode.getCorpId(), weworkUserIds)) {
            log.info("not update qy qrcode marketingQrcodeId: {}", marketingQrcode.getId());
            return;
        }

        Integer autoPass = userMap.get(weworkUserIds.get(0));
        contactWayConfig.setUserIds(weworkUserIds);
        //false长期、true临时
        contactWayConfig.setIsTemp(false);
        contactWayConfig.setSkipVerify(Objects.equals(autoPass, 1));

        // Creates a long-lived contact way carrying the code's state, then stores the returned URL
        // and config id so later passes go through updateRegionQrcode.
        ConfigIdResp configIdResp = contactWayClient.create(marketingQrcode.getCorpId(), contactWayConfig);
        //生成企微活码返回
        marketingQrcode.setIsSync(1);
        marketingQrcode.setUpdateTime(new Date());
        marketingQrcode.setQrCodeUrl(configIdResp.getQrCode());
        marketingQrcode.setQrConfigId(configIdResp.getConfigId());
        marketingQrcodeMapper.updateByPrimaryKeySelective(marketingQrcode);
    }

    /**
     * Keeps one auto-pass record per code. When records exist, only the first one is compared, and
     * it is updated only if its value differs; when none exist, a new record with an empty user
     * number is inserted.
     */
    private void saveQrcodeAutoPass(MarketingQrcode qrcode, Integer autoPass) {
        Date curTime = new Date();
        List<RegionPlanQrcodeUser> regionPlanQrcodeUsers =  regionPlanQrcodeUserMapper.queryPlanQrcodeUserList(qrcode.getCorpId(),
                qrcode.getPlanId(), qrcode.getId());

        if (CollectionUtils.isNotEmpty(regionPlanQrcodeUsers)) {
            RegionPlanQrcodeUser qrcodeUser = regionPlanQrcodeUsers.get(0);
            if (!Objects.equals(qrcodeUser.getAutoPass(), autoPass)) {
                qrcodeUser.setAutoPass(autoPass);
                qrcodeUser.setUpdateBy(qrcode.getUpdateBy());
                qrcodeUser.setUpdateTime(curTime);
                regionPlanQrcodeUserMapper.updateByPrimaryKeySelective(qrcodeUser);
            }
        } else {
            RegionPlanQrcodeUser qrcodeUser = new RegionPlanQrcodeUser();
            qrcodeUser.setBizId(qrcode.getBizId());
            qrcodeUser.setCorpId(qrcode.getCorpId());
            qrcodeUser.setPlanId(qrcode.getPlanId());
            qrcodeUser.setPlanQrcodeId(qrcode.getId());
            qrcodeUser.setAutoPass(autoPass);
            qrcodeUser.setWeworkUserNum("");
            qrcodeUser.setIsDeleted(0);
            qrcodeUser.setUpdateBy(qrcode.getUpdateBy());
            qrcodeUser.setCreateBy(qrcode.getCreateBy());
            qrcodeUser.setUpdateTime(curTime);
            qrcodeUser.setCreateTime(curTime);
            regionPlanQrcodeUserMapper.insertSelective(qrcodeUser);
        }
    }

    @Override
    public void refreshQrcodeAutoPass(MarketingQrcode qrcode) {
        log.info("refresh qrcode auto pass qrcode:{}", qrcode);
        // Compares the stored auto-pass value for this code with the current cycle's value.
        // Example: stored 0 and current 1, or no stored record at all, counts as a change, so the
        // row is marked unsynced and its id is sent to the same topic that
        // sendNotSyncQrCodeToKafka uses.
        List<RegionPlanQrcodeUser> regionPlanQrcodeUsers =  regionPlanQrcodeUserMapper.queryPlanQrcodeUserList(qrcode.getCorpId(),
                qrcode.getPlanId(), qrcode.getId());
        Integer beforeAutoPass = null;
        if (CollectionUtils.isEmpty(regionPlanQrcodeUsers)) {
            log.info("not found qrcode autopass config");
        } else {
            RegionPlanQrcodeUser qrcodeUser = regionPlanQrcodeUsers.get(0);
            beforeAutoPass = qrcodeUser.getAutoPass();
        }

        Integer autoPass = regionPlanAutoPassService.curCycleAutoPass(qrcode.getCorpId(), qrcode.getPlanId(),
                -1L, null);
        if (!Objects.equals(beforeAutoPass, autoPass)) {
            qrcode.setIsSync(0);
            qrcode.setUpdateTime(new Date());
            // The row is marked unsynced before the message is sent.
            marketingQrcodeMapper.updateByPrimaryKeySelective(qrcode);
            kafkaTemplate.send(configContactWayTaskTopic, Long.toString(qrcode.getId()), Long.toString(qrcode.getId()));
        }
    }
}
