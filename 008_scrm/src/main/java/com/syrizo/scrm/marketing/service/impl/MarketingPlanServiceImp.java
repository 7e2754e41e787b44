/*
 * Manages marketing plans for the logged-in user's business and corp. It creates, edits,
 * soft-deletes, saves drafts, toggles, lists, exports and reads plans, and resolves a
 * client-facing plan from a channel number. Callers see a plan by its string num, while related
 * services are keyed by its internal Long id; most lookups by num also filter on the current
 * user's bizId and corpId. Create and edit run in a fixed order: validate, write the plan row,
 * link the common group, save plan groups, auto-pass and the four configs, then channels, then
 * qrcodes. After that they rebuild the allocation cache, where errors are only logged, and finally
 * call sendNotSyncQrCodeToKafka. A draft is a plan row with isDraft set to 1 plus a JSON snapshot
 * kept in the draft table.
 */
package com.syrizo.scrm.marketing.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.common.dto.BaseDto;
import com.syrizo.scrm.common.dto.ChannelDto;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.dto.LongIdAndNameDto;
import com.syrizo.scrm.common.enums.IsDraft;
import com.syrizo.scrm.common.enums.MarketingConfigType;
import com.syrizo.scrm.common.enums.PlanType;
import com.syrizo.scrm.common.enums.YnEnum;
import com.syrizo.scrm.common.perm.service.UserRoleCommonService;
import com.syrizo.scrm.common.service.CommonGroupService;
import com.syrizo.scrm.common.service.dto.GroupDto;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.channel.entity.Channel;
import com.syrizo.scrm.dal.channel.mapper.ChannelMapper;
import com.syrizo.scrm.dal.marketing.dto.MarketingPlanListItenDto;
import com.syrizo.scrm.dal.marketing.dto.QueryPlanListParams;
import com.syrizo.scrm.dal.marketing.entity.MarketingChannel;
import com.syrizo.scrm.dal.marketing.entity.MarketingConfig;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlan;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlanCriteria;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlanDraft;
import com.syrizo.scrm.dal.marketing.entity.MarketingQrcode;
import com.syrizo.scrm.dal.marketing.mapper.MarketingChannelMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingPlanDraftMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingPlanMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingQrcodeMapper;
import com.syrizo.scrm.dal.wework.dto.WeworkUserDto;
import com.syrizo.scrm.friendfission.dto.FissionBillboardDto;
import com.syrizo.scrm.marketing.dto.ChannelWelcomeConfigDto;
import com.syrizo.scrm.marketing.dto.ConfigQrcodeError;
import com.syrizo.scrm.marketing.dto.FriendWelcomeDto;
import com.syrizo.scrm.marketing.dto.IdsReq;
import com.syrizo.scrm.marketing.dto.MarketingListItemDto;
import com.syrizo.scrm.marketing.dto.MarketingListParams;
import com.syrizo.scrm.marketing.dto.MarketingPlanDetailDto;
import com.syrizo.scrm.marketing.dto.MarketingPlanDto;
import com.syrizo.scrm.marketing.dto.MarketingPlanExportDto;
import com.syrizo.scrm.marketing.dto.MarketingPlanGroupDetailDto;
import com.syrizo.scrm.marketing.dto.MarketingPlanGroupDto;
import com.syrizo.scrm.marketing.dto.MarketingPlanSwitchParams;
import com.syrizo.scrm.marketing.dto.PlanDto;
import com.syrizo.scrm.marketing.dto.client.ClientParamsDto;
import com.syrizo.scrm.marketing.dto.client.MarketingInfoDto;
import com.syrizo.scrm.marketing.service.MarketingAllocService;
import com.syrizo.scrm.marketing.service.MarketingChannelService;
import com.syrizo.scrm.marketing.service.MarketingConfigService;
import com.syrizo.scrm.marketing.service.MarketingPlanGroupService;
import com.syrizo.scrm.marketing.service.MarketingPlanService;
import com.syrizo.scrm.marketing.service.MarketingPlanStatisticService;
import com.syrizo.scrm.marketing.service.MarketingQrcodeService;
import com.syrizo.scrm.marketing.service.MarketingUserService;
import com.syrizo.scrm.regionplan.dto.AutoPassDto;
import com.syrizo.scrm.regionplan.service.RegionPlanAutoPassService;
import com.syrizo.scrm.system.service.ChannelService;
import com.syrizo.scrm.system.service.UserService;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Spring bean whose collaborators are all field-injected; it keeps no per-request state of its
 * own, so every tenant value comes from LoginUtils.getCurrentUser() at the start of each method.
 */
@Service
public class MarketingPlanServiceImp implements MarketingPlanService {

    private static final Logger log = LoggerFactory.getLogger(MarketingPlanServiceImp.class);

    /**
     * Reads and writes plan rows; lookups by num combine it with bizId and corpId through
     * selectOne on a probe entity.
     */
    @Resource
    private MarketingPlanMapper marketingPlanMapper;

    /**
     * Holds the draft JSON for plans whose isDraft flag is 1, linked by the plan's internal id.
     */
    @Resource
    private MarketingPlanDraftMapper marketingPlanDraftMapper;

    @Autowired
    private MarketingPlanGroupService marketingPlanGroupService;

    @Autowired
    private MarketingChannelService marketingChannelService;

    @Autowired
    private MarketingUserService marketingUserService;

    @Autowired
    private MarketingConfigService marketingConfigService;

    @Autowired
    private MarketingPlanStatisticService marketingPlanStatisticService;

    @Autowired
    private ChannelService channelService;

    @Autowired
    private MarketingQrcodeService marketingQrcodeService;

    @Autowired
    private UserRoleCommonService userRoleCommonService;

    @Autowired
    private UserService userService;

    /**
     * Supplies the string num that serves as the external id of new plans and draft rows.
     */
    @Autowired
    private IdGen idGen;

    @Autowired
    private CommonGroupService commonGroupService;

    /**
     * Builds and removes the allocation cache for a plan; every call in this class is wrapped so
     * its failures are logged and not rethrown.
     */
    @Resource
    private MarketingAllocService marketingAllocService;

    @Autowired
    private RegionPlanAutoPassService regionPlanAutoPassService;

    @Autowired
    private MarketingChannelMapper marketingChannelMapper;

    @Autowired
    private ChannelMapper channelMapper;

    @Autowired
    private MarketingQrcodeMapper marketingQrcodeMapper;

    /**
     * Returns the new plan's num, or null when the dto is null; each write below runs inside one
     * transaction.
     */
    @Override
    @Transactional
    public String addMarketingPlan(MarketingPlanDto marketingPlanDto) {
        log.info("addMarketingPlan params: {}", marketingPlanDto);
        // A null dto returns before the current user is read or anything is validated.
        if (marketingPlanDto == null) {
            return null;
        }

        // bizId, corpId and userId taken here scope every row written by the later service calls.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();
        String corpId = userInfo.getCorpId();
        Long userId = userInfo.getId();

        // 校验参数
        marketingPlanDto.checkParams();
        // 活动名称不能重复
        if (isRepeatMarketingPlanName(corpId, marketingPlanDto.getName(), null, PlanType.CHANNEL_PLAN)) {
            // planId is null because the plan does not exist yet, so no row is excluded from the
            // duplicate-name count.
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "活动名已被使用");
        }

        // insertMarketingPlan also stores the generated num back into the dto, so the relGroup
        // call below, which uses marketingPlanDto.getId(), gets the new num instead of a client
        // value.
        Long planId = insertMarketingPlan(marketingPlanDto);
        //保存到公共组
        commonGroupService.relGroup(bizId, userId, marketingPlanDto.getGroupId(), marketingPlanDto.getId());
        // 新增 planGroup
        marketingPlanGroupService.addMarketingPlanGroup(bizId, corpId, userId, planId, marketingPlanDto.getGroups());
        //区域策略设置
        regionPlanAutoPassService.saveAutoPass(planId, -1L, null, marketingPlanDto.getAutoPass());
        //添加公告配置
        marketingConfigService.save(bizId,
                corpId,
                userId,
                planId,
                MarketingConfigType.FISSION_BILL_BOARD.getValue(),
                marketingPlanDto.getBillboard());
        //通过好友自动加备注配置
        marketingConfigService.save(bizId,
                corpId,
                userId,
                planId,
                MarketingConfigType.AUTO_REMARK.getValue(),
                marketingPlanDto.getAddFriendRemark());
        //添加好友欢迎语配置
        String configJson = JacksonUtil.obj2Str(marketingPlanDto.getAddFriendWelcome());
        // Only the welcome config goes through JacksonUtil as JSON; the billboard and remark
        // configs are passed to save unchanged, and the channel welcome list uses a save overload
        // without a config type.
        marketingConfigService.save(bizId,
                corpId,
                userId,
                planId,
                MarketingConfigType.FRIEND_WELCOME.getValue(),
                configJson);
        //通道渠道名称引流欢迎语配置
        marketingConfigService.save(bizId,
                corpId,
                userId,
                planId,
                marketingPlanDto.getChannelRemarkWelcome());
        // 关联渠道
        List<Long> channelIdList = channelService.getChannelIdByNum(marketingPlanDto.getChannelIds());
        // When no given channel num resolves to an id, -1L is added so saveMarketingChannels gets
        // a non-empty list; the list from getChannelIdByNum must be mutable for this add.
        if(CollectionUtils.isEmpty(channelIdList)){
            channelIdList.add(-1L);
        }
        // The statistic type and CHANNEL_PLAN are stored with the channel links, one per entry of
        // channelIdList.
        marketingChannelService.saveMarketingChannels(bizId, corpId, userId, 
                planId, channelIdList, marketingPlanDto.getStatisticType(),PlanType.CHANNEL_PLAN);
        //有二维码信息的话，保存二维码
        marketingQrcodeService.saveMarketingQrcode(bizId, corpId, userId, planId, Sets.newHashSet());
        // The cache is rebuilt after all rows are saved. Any exception is caught and logged, so a
        // cache error neither aborts the method nor rolls back the transaction, and the qrcode
        // send below still runs.
        try {
            //生成分配redis缓存
            marketingAllocService.genRedisAllocCache(planId);
        } catch (Exception e) {
            log.error("addMarketingPlan,marketingAllocService.genRedisAllocCache error",e);
        }
        // 二维码创建
        marketingQrcodeService.sendNotSyncQrCodeToKafka(planId);

        // The num set by insertMarketingPlan is returned, not anything the client sent.
        return marketingPlanDto.getId();
    }

    /**
     * Updates a plan identified by its num, then reconciles plan groups by diffing the submitted
     * group list, and rewrites configs and channels the same way addMarketingPlan does.
     */
    @Override
    @Transactional
    public String editMarketingPlan(MarketingPlanDto marketingPlanDto) {
        // 参数检验
        if (StringUtils.isEmpty(marketingPlanDto.getId())) {
            // An empty id is rejected before the current user is read.
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "活动id不能为空");
        }

        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();
        String corpId = userInfo.getCorpId();
        Long userId = userInfo.getId();

        // 参数合法性校验
        marketingPlanDto.checkParams();
        // 更新MarketingPlan
        updateMarketingPlan(marketingPlanDto);
        // After the update by num, the row is read back filtered by num, bizId and corpId to get
        // the internal id and the enabled flag used later.
        MarketingPlan marketingPlan = new MarketingPlan();
        marketingPlan.setNum(marketingPlanDto.getId());
        marketingPlan.setBizId(bizId);
        marketingPlan.setCorpId(corpId);
        marketingPlan = marketingPlanMapper.selectOne(marketingPlan);
        // A missing row or one flagged deleted ends the edit with a business error.
        if ((marketingPlan == null) || (marketingPlan.getIsDeleted() == 1)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "活动id参数不对");
        }
        // The plan's own id goes to the name check, so a plan that keeps its current name is not
        // treated as a duplicate of itself.
        Long planId = marketingPlan.getId();
        // 活动名称不能重复
        if (isRepeatMarketingPlanName(corpId, marketingPlanDto.getName(), planId, PlanType.CHANNEL_PLAN)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "活动名已被使用");
        }

        // 组关联
        commonGroupService.relGroup(bizId, userId, marketingPlanDto.getGroupId(), marketingPlanDto.getId());

        // Submitted groups are split three ways: no id means new, isDeleted == 1 means remove,
        // anything else means update. For example, [{id:""}, {id:"g1", isDeleted:1}, {id:"g2"}]
        // gives one add, delete of g1 and update of g2.
        List<MarketingPlanGroupDto> addGroups = Lists.newArrayList();
        List<MarketingPlanGroupDto> updateGroups = Lists.newArrayList();
        List<MarketingPlanGroupDto> delGroups = Lists.newArrayList();
        // isDeleted is null-checked before it is compared, so a group without the flag falls into
        // the update list.
        for (MarketingPlanGroupDto groupDto : marketingPlanDto.getGroups()) {
            if (StringUtils.isEmpty(groupDto.getId())) {
                addGroups.add(groupDto);
            } else if (groupDto.getIsDeleted() != null && groupDto.getIsDeleted() == 1) {
                delGroups.add(groupDto);
            } else {
                updateGroups.add(groupDto);
            }
        }
        // 新增 planGroup
        marketingPlanGroupService.addMarketingPlanGroup(bizId, corpId, userId, planId, addGroups);
        // 修改planGroup
        marketingPlanGroupService.updateMarketingPlanGroup(bizId, corpId, userId, planId, updateGroups);
        // 删除planGroup
        List<String> delNums = delGroups.stream().map(item -> item.getId()).collect(Collectors.toList());
        // Deleted groups arrive by num, but delMarketingPlanGorup takes internal ids, so the nums
        // are converted first.
        List<Long> planGroupIds = marketingPlanGroupService.getPlanGroupIdsByNum(delNums);
        marketingPlanGroupService.delMarketingPlanGorup(bizId, corpId, userId, planId, planGroupIds);
        //区域策略设置
        regionPlanAutoPassService.saveAutoPass(planId, -1L, null, marketingPlanDto.getAutoPass());
        //添加公告配置
        marketingConfigService.save(bizId,
                corpId,
                userId,
                planId,
                MarketingConfigType.FISSION_BILL_BOARD.getValue(),
                marketingPlanDto.getBillboard());
        //通过好友自动加备注配置
        marketingConfigService.save(bizId,
                corpId,
                userId,
                planId,
                MarketingConfigType.AUTO_REMARK.getValue(),
                marketingPlanDto.getAddFriendRemark());
        //添加好友欢迎语配置
        String configJson = JacksonUtil.obj2Str(marketingPlanDto.getAddFriendWelcome());
        marketingConfigService.save(bizId,
                corpId,
                userId,
                planId,
                MarketingConfigType.FRIEND_WELCOME.getValue(),
                configJson);
      //通道渠道名称引流欢迎语配置
        marketingConfigService.save(bizId,
                corpId,
                userId,
                planId,
                marketingPlanDto.getChannelRemarkWelcome());
        // 修改渠道
        List<Long> channelIdList = channelService.getChannelIdByNum(marketingPlanDto.getChannelIds());
        // Same -1L placeholder as on create when none of the submitted channel nums resolve.
        if(CollectionUtils.isEmpty(channelIdList)){
            channelIdList.add(-1L);
        }
        marketingChannelService.saveMarketingChannels(bizId,
                corpId,
                userId,
                planId,
                channelIdList,
                marketingPlanDto.getStatisticType(),PlanType.CHANNEL_PLAN);

        // Only the non-null groupId values of updated groups are passed on, so the qrcode save
        // gets a set without duplicates; added and deleted groups are not part of it.
        Set<Long> updateGroupIds = updateGroups.stream().filter(groupDto -> groupDto.getGroupId() != null).map(item -> item.getGroupId()).collect(Collectors.toSet());
        //有二维码信息的话，保存二维码
        marketingQrcodeService.saveMarketingQrcode(bizId, corpId, userId, planId, updateGroupIds);
        // The cache error is swallowed here too, so the edit still commits and the log text reuses
        // the create method's name.
        try {
            //生成分配redis缓存
            marketingAllocService.genRedisAllocCache(planId);
        } catch (Exception e) {
            log.error("addMarketingPlan,marketingAllocService.genRedisAllocCache error",e);
        }
        // 二维码创建
        if (marketingPlan.getIsEnabled() == 1) {
            marketingQrcodeService.sendNotSyncQrCodeToKafka(planId);
        }

        return marketingPlanDto.getId();
    }

    /**
     * Soft-deletes a plan by its num and then removes its dependent data, unless the plan is a
     * draft.
     */
    @Override
    @Transactional
    public void delMarketingPlan(BaseDto params) {
        // 参数判断
        if (StringUtils.isEmpty(params.getId())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "活动id不能为空");
        }

        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();
        String corpId = userInfo.getCorpId();
        Long userId = userInfo.getId();

        // The lookup filters on num, bizId and corpId; an existing isDeleted flag is not checked,
        // so deleting an already deleted plan runs again.
        MarketingPlan marketingPlan = new MarketingPlan();
        marketingPlan.setNum(params.getId());
        marketingPlan.setBizId(bizId);
        marketingPlan.setCorpId(corpId);
        marketingPlan = marketingPlanMapper.selectOne(marketingPlan);
        if (marketingPlan == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "活动id参数不对");
        }
        // The row is kept and only flagged; isDeleted = 1 makes the other read paths in this class
        // reject or skip it.
        marketingPlan.setIsDeleted(1);
        marketingPlan.setUpdateBy(userId);
        marketingPlan.setUpdateTime(new Date());
        // 修改删除标记，IsDeleted 标记为 1
        marketingPlanMapper.updateByPrimaryKeySelective(marketingPlan);

        Long planId = marketingPlan.getId();
        // A draft has no groups, configs, channels or qrcodes written by this class, so only its
        // draft row is removed and the method returns early.
        if (marketingPlan.getIsDraft() == IsDraft.IS_DRAFT.getValue()) {
            marketingPlanDraftMapper.delDraft(planId, userId);
            return;
        }
        // 删除 planGroup
        List<Long> delGroupIds = marketingPlanGroupService.getGroupIdsByPlanId(planId);
        // The group ids are read before they are deleted so the same list can drive the cache
        // removal further down.
        marketingPlanGroupService.delMarketingPlanGorup(bizId, corpId, userId, planId, delGroupIds);

        // 删除 config
        marketingConfigService.delMarketingConfig(planId, userId);

        // 删除 channel
        marketingChannelService.delMarketingChannelOfPlan(bizId, corpId, userId, planId);

        // 删除二维码
        marketingQrcodeService.delMarketingQrcodeByPlan(userId, planId);

        //删除组关联
        commonGroupService.delRelGroup(bizId, params.getId());
        // Cache removal errors are logged and ignored, so the soft delete still commits and the
        // final qrcode sync still runs.
        try {
            marketingAllocService.delRedisAllocCache(planId, delGroupIds);
        } catch (Exception e) {
            log.error("addMarketingPlan,marketingAllocService.delRedisAllocCache error",e);
        }
        // 二维码断开
        marketingQrcodeService.sendNotSyncQrCodeToKafka(planId);
    }

    /**
     * Saves a raw JSON draft; without an id it creates a draft plan plus a draft row, and with an
     * id it updates both; it returns the plan num either way.
     */
    @Override
    @Transactional
    public String draftMarketing(String draft) {
        String planNum = null;

        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();
        String corpId = userInfo.getCorpId();
        Long userId = userInfo.getId();

        // Only the id and name keys are read from the JSON; the rest is stored opaquely.
        JSONObject draftJson = JSONObject.parseObject(draft);
        String id = draftJson.getString("id");
        String name = draftJson.getString("name");
        // No id means the first save of this draft, so a new plan row is created with fixed
        // defaults and isDraft = 1.
        if (StringUtils.isEmpty(id)) {
            // marketingPlan
            MarketingPlan marketingPlan = new MarketingPlan();
            marketingPlan.setNum(idGen.getNum());
            marketingPlan.setBizId(bizId);
            marketingPlan.setCorpId(corpId);

            String planName = name;
            // An empty or missing name is stored as an empty string, not null.
            if (StringUtils.isEmpty(planName)) {
                planName = "";
            }
            marketingPlan.setName(planName);
            marketingPlan.setType(1);
            marketingPlan.setInitNumbers(0);
            marketingPlan.setStatsType(1);
            marketingPlan.setTemplateType(1);
            marketingPlan.setIsDraft(1);
            marketingPlan.setIsDeleted(0);
            marketingPlan.setIsEnabled(1);
            marketingPlan.setCreateBy(userId);
            marketingPlan.setCreateTime(new Date());
            marketingPlan.setUpdateBy(userId);
            marketingPlan.setUpdateTime(new Date());
            // The draft row below links to marketingPlan.getId() read after this insert.
            marketingPlanMapper.insertSelective(marketingPlan);

            // The new num is written into the JSON's id key, so the next save of this stored draft
            // takes the update branch instead of creating a second plan.
            planNum = marketingPlan.getNum();
            // 更新draft中的id字段
            draftJson.put("id", planNum);
            // draft
            MarketingPlanDraft marketingPlanDraft = new MarketingPlanDraft();
            marketingPlanDraft.setBizId(bizId);
            marketingPlanDraft.setCorpId(corpId);
            marketingPlanDraft.setNum(idGen.getNum());
            marketingPlanDraft.setPlanId(marketingPlan.getId());
            // The stored JSON is the re-serialised object with the injected id, not the original
            // input string.
            marketingPlanDraft.setParamsJson(draftJson.toJSONString());
            marketingPlanDraft.setCreateBy(userId);
            marketingPlanDraft.setCreateTime(new Date());
            marketingPlanDraft.setUpdateBy(userId);
            marketingPlanDraft.setUpdateTime(new Date());
            marketingPlanDraft.setIsDeleted(0);
            marketingPlanDraftMapper.insertSelective(marketingPlanDraft);

        } else {
            // With an id present, the draft overwrites an existing plan found by num, bizId and
            // corpId.
            planNum = id;
            // marketingPlan
            MarketingPlan marketingPlan = new MarketingPlan();
            marketingPlan.setNum(planNum);
            marketingPlan.setBizId(bizId);
            marketingPlan.setCorpId(corpId);
            marketingPlan = marketingPlanMapper.selectOne(marketingPlan);
            if (marketingPlan == null) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "活动id参数不对");
            }
            // A blank name leaves the stored name unchanged, so saving a draft without a name does
            // not clear it.
            if (!StringUtils.isEmpty(name)) {
                marketingPlan.setName(name);
            }
            // The whole loaded row is written back with only the name possibly changed; isDraft is
            // not set here. The draft table then receives the raw input string, not the parsed
            // JSON.
            marketingPlanMapper.updateByPrimaryKeySelective(marketingPlan);
            // 更新 draft
            marketingPlanDraftMapper.updateMarketingDraft(userId, marketingPlan.getId(), draft);
        }

        // Returns the new num on the first save and the given id on later saves.
        return planNum;
    }

    /**
     * Turns a plan on or off and then deletes or rebuilds its qrcodes to match.
     */
    @Override
    @Transactional
    public void enable(MarketingPlanSwitchParams params) {
        log.info("openOrClose params: {}", params);
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();
        String corpId = userInfo.getCorpId();
        Long userId = userInfo.getId();

        // 判断plan是否符合条件，编辑中不允许转换开关状态
        MarketingPlan marketingPlan = new MarketingPlan();
        // This lookup filters on num and corpId only, unlike the other methods here, which also
        // filter on bizId.
        marketingPlan.setNum(params.getId());
        marketingPlan.setCorpId(corpId);
        marketingPlan = marketingPlanMapper.selectOne(marketingPlan);
        // Missing, deleted and draft plans, and plans already in the requested state, return
        // silently, so a repeated toggle does nothing; params.checkParams() runs only after this
        // point.
        if ((marketingPlan == null) || (marketingPlan.getIsDeleted() == 1) || (marketingPlan.getIsDraft() == 1) || (marketingPlan.getIsEnabled() == params.getIsEnabled())) {
            return;
        }

        // 参数校验
        params.checkParams();

        // 修改配置活动开关状态
        marketingPlanMapper.marketingIsEnableControl(bizId, corpId, userId, params.getId(), params.getIsEnabled());

        // 关闭时删除二维码，开启时重新连接
        if (params.getIsEnabled() == 0) {
            // Switching off deletes the plan's qrcodes; switching on rebuilds them. Either way,
            // the sync call below is sent after the change.
            marketingQrcodeService.delMarketingQrcodeByPlan(userId, marketingPlan.getId());
        } else {
            marketingQrcodeService.resetMarketQrcodeByPlan(bizId, corpId, userId, marketingPlan.getId());
        }

        marketingQrcodeService.sendNotSyncQrCodeToKafka(marketingPlan.getId());
    }

    /**
     * Builds one page of the plan list and fills in channels, staff, departments, statistics, user
     * names and qrcode errors through batch lookups keyed by plan id.
     */
    @Override
    public List<MarketingListItemDto> list(MarketingListParams params) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();
        String corpId = userInfo.getCorpId();

        // Only plans of users the caller manages are returned; the set is copied into the query
        // parameters below.
        Set<Long> userIds = userRoleCommonService.getManageUserIds();

        // initParams
        QueryPlanListParams planListParams = new QueryPlanListParams();
        // Request filters are copied one to one, except that weworkUserId goes into weworkUserNum
        // and groupId into groupNum.
        planListParams.setBizId(bizId);
        planListParams.setCorpId(corpId);
        planListParams.setIsEnabled(params.getIsEnabled());
        planListParams.setName(params.getName());
        planListParams.setCreateEndTime(params.getCreateEndTime());
        planListParams.setCreateStartTime(params.getCreateStartTime());
        planListParams.setCreatorId(params.getCreatorId());
        planListParams.setUpdateStartTime(params.getUpdateStartTime());
        planListParams.setUpdateEndTime(params.getUpdateEndTime());
        planListParams.setUpdateId(params.getUpdateId());
        planListParams.setWeworkUserNum(params.getWeworkUserId());
        planListParams.setUserIds(userIds);
        planListParams.setPageDto(params.getPageDto());
        planListParams.setType(params.getType());
        planListParams.setGroupNum(params.getGroupId());

        // 分页Count
        if (params.getPageDto() != null) {
            // The total count is computed only when paging is requested and is written back into
            // the caller's pageDto.
            int count = marketingPlanMapper.queryMarketingPlanListCount(planListParams);
            params.getPageDto().setCount(count);
        }
        // 查询planList
        List<MarketingPlanListItenDto> list = marketingPlanMapper.queryMarketingPlanList(planListParams);
        // An empty page returns an empty list and skips every batch lookup below.
        if (CollectionUtils.isEmpty(list)) {
            return Lists.newArrayList();
        }
        // The internal ids of this page feed each batch query, so each query runs once per page,
        // not once per plan.
        List<Long> planIds = list.stream().map(item -> item.getId()).collect(Collectors.toList());
        // 渠道列表
        Map<Long, List<ChannelDto>> channelDtos = marketingChannelService.queryPlanOfChannel(corpId, planIds, YnEnum.YES.getValue());
        // 员工列表
        Map<Long, List<WeworkUserDto>> weworkUserDtos = marketingUserService.getPlanOfWeworkUser(corpId, planIds);
        // 部门列表
        Map<Long, List<LongIdAndNameDto>> deptDtos = marketingUserService.getPlanOfDept(bizId, planIds);
        // 活动统计
        Map<Long, Integer> pvMap = marketingPlanStatisticService.getPlanPv(planIds);
        // Plans missing from a statistics map default to 0 when the rows are built.
        Map<Long, Integer> uvMap = marketingPlanStatisticService.getPlanUv(planIds);
        Map<Long, Integer> addFriendMap = marketingPlanStatisticService.getPlanAddFriends(planIds, corpId);
        // userName获取
        Set<Long> userSet = Sets.newHashSet();
        // Creator and updater ids are gathered into one set so that names need a single lookup;
        // duplicate ids collapse.
        list.forEach(item -> {
            userSet.add(item.getCreatorId());
            userSet.add(item.getUpdateId());
        });

        Map<Long, String> userNameMap = userService.getUserIdAndNameByUserIds(userSet);
        List<MarketingListItemDto> result = Lists.newArrayList();
        for (MarketingPlanListItenDto planListItenDto : list) {
            Long planId = planListItenDto.getId();
            MarketingListItemDto marketingListItemDto = new MarketingListItemDto();
            marketingListItemDto.setId(planListItenDto.getNum());
            marketingListItemDto.setName(planListItenDto.getName());
            marketingListItemDto.setCreateTime(planListItenDto.getCreateTime());
            marketingListItemDto.setCreatorId(planListItenDto.getCreatorId());
            marketingListItemDto.setCreatorName(userNameMap.get(planListItenDto.getCreatorId()));
            marketingListItemDto.setUpdateId(planListItenDto.getUpdateId());
            marketingListItemDto.setUpdateName(userNameMap.get(planListItenDto.getUpdateId()));
            marketingListItemDto.setUpdateTime(planListItenDto.getUpdateTime());
            marketingListItemDto.setIsDraft(planListItenDto.getIsDraft());
            marketingListItemDto.setIsEnabled(planListItenDto.getIsEnabled());
            // Counts fall back to 0 and channels to an empty list, but the staff and department
            // lists stay null when a plan has no entry.
            marketingListItemDto.setAddFriendsCount(addFriendMap.getOrDefault(planId, 0));
            marketingListItemDto.setPv(pvMap.getOrDefault(planId, 0));
            marketingListItemDto.setUv(uvMap.getOrDefault(planId, 0));
            marketingListItemDto.setChannelList(channelDtos.getOrDefault(planId, Lists.newArrayList()));
            marketingListItemDto.setWeworkUserList(weworkUserDtos.get(planId));
            marketingListItemDto.setDeptList(deptDtos.get(planId));
            marketingListItemDto.setOnLineType(planListItenDto.getOnLineType());
            marketingListItemDto.setPlanId(planId);
            marketingListItemDto.setStatisticType(planListItenDto.getStatisticType());

            // Qrcode errors are looked up only for published, enabled plans, one call per such
            // plan; drafts and disabled plans get an empty list.
            if (planListItenDto.getIsDraft() != 1 && planListItenDto.getIsEnabled() == 1) {
                List<ConfigQrcodeError> configQrcodeErrors = marketingQrcodeService.getConfigQrcodeErrors(planId);
                marketingListItemDto.setConfigQrcodeErrors(configQrcodeErrors);
            } else {
                marketingListItemDto.setConfigQrcodeErrors(Lists.newArrayList());
            }

            result.add(marketingListItemDto);
        }
        return result;
    }

    /**
     * Exports one row per link between a selected plan and a channel, with the plan name, channel
     * name and invite URL.
     */
    @Override
    public List<MarketingPlanExportDto> exportList(IdsReq params) {
        log.info("exportList with params={}", params);
        // The request is validated before any lookup.
        params.validate();

        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Long bizId = currentUser.getBizId();
        String corpId = currentUser.getCorpId();

        List<MarketingPlan> marketingPlans = marketingPlanMapper.queryByNums(params.getIds());
        // 过滤删除
        marketingPlans = marketingPlans.stream().filter(plan -> Objects.equals(plan.getIsDeleted(), 0) && !Objects.equals(plan.getIsDraft(), 1)).collect(Collectors.toList());

        // Plans flagged deleted or draft were filtered out just above. Collectors.toMap throws
        // IllegalStateException if two remaining plans share an id.
        Map<Long, MarketingPlan> id2Plan = marketingPlans.stream().collect(Collectors.toMap(MarketingPlan::getId, Function.identity()));

        //活动关联渠道
        List<Long> marketingPlanIds = marketingPlans.stream().map(MarketingPlan::getId).collect(Collectors.toList());
        // Channel links are read for the remaining plans under the current corpId; each returned
        // link becomes one export row.
        List<MarketingChannel> marketingChannels = marketingChannelMapper.queryPlanOfChannels(corpId, marketingPlanIds);

        List<MarketingPlanExportDto> result = Lists.newArrayList();
        // With no channel links, the result is empty, even when plans were found.
        if (CollectionUtils.isEmpty(marketingChannels)) {
            return result;
        }

        // 渠道名称
        List<Long> planCurChannelIds = marketingChannels.stream().map(marketingChannel -> marketingChannel.getChannelId()).collect(Collectors.toList());
        // Channel names come from one batch query filtered by bizId and are indexed by channel id
        // below.
        List<Long> channelIds = Lists.newArrayList(planCurChannelIds);
        List<Channel> channels = channelMapper.queryChannels(bizId, channelIds);
        Map<Long, Channel> channelMap = channels.stream().collect(Collectors.toMap(channel -> channel.getId(), Function.identity()));

        // Maps plan id to a map of channel id to qrcode URL, filled only for plans whose
        // qrcodeType is 2.
        Map<Long, Map<Long, String>> planId2channelQrcodeMap = Maps.newHashMap();
        // 群活码不同渠道对应不同二维码
        for (MarketingPlan marketingPlan : marketingPlans) {
            if (marketingPlan.getQrcodeType() == 2) {
                List<MarketingQrcode> qrcodeList = marketingQrcodeMapper.getPlanGroupQrcodeByPlanId(marketingPlan.getId());
                // The inner map is put back into the outer map so that a plan of type 2 with no
                // qrcodes still gets an empty entry.
                Map<Long, String> channelQrcodeMap = planId2channelQrcodeMap.getOrDefault(marketingPlan.getId(), Maps.newHashMap());
                planId2channelQrcodeMap.put(marketingPlan.getId(), channelQrcodeMap);
                // When two qrcodes of one plan share a channel id, the later one in the list
                // overwrites the earlier URL.
                for (MarketingQrcode qrcode : qrcodeList) {
                    channelQrcodeMap.put(qrcode.getChannelId(), qrcode.getQrCodeUrl());
                }
            }
        }

        for (MarketingChannel marketingChannel : marketingChannels) {
            Long channelId = marketingChannel.getChannelId();

            MarketingPlanExportDto channelDetailDto = new MarketingPlanExportDto();
            channelDetailDto.setNum(marketingChannel.getNum());
            // A channel id without a matching channel row gives a null channel name instead of an
            // error.
            if(channelMap.get(channelId) != null){
                channelDetailDto.setChannelName(channelMap.get(channelId).getName());
            }else {
                channelDetailDto.setChannelName(null);
            }

            MarketingPlan marketingPlan = id2Plan.get(marketingChannel.getPlanId());
            channelDetailDto.setName(marketingPlan.getName());

            // For example, a plan of type 2 whose qrcode map holds {7: urlA} gives channel 7 the
            // URL urlA and channel 8 null; any other type uses the channel link's own URL.
            Map<Long, String> channelQrcodeMap = planId2channelQrcodeMap.getOrDefault(marketingChannel.getPlanId(), Maps.newHashMap());
            if (marketingPlan.getQrcodeType() == 2) {
                channelDetailDto.setInviteUrl(channelQrcodeMap.get(channelId));
            } else {
                channelDetailDto.setInviteUrl(marketingChannel.getUrl());
            }

            result.add(channelDetailDto);
        }
        return result;
    }

    /**
     * Returns either the stored draft JSON as a JSONObject or a MarketingPlanDetailDto built from
     * the plan row and its related data, so callers get one of two different shapes.
     */
    @Override
    public Object getMarketingPlan(BaseDto params) {
        log.info("getMarketingPlan params: {}", params);
        // 参数判断
        if (StringUtils.isEmpty(params.getId())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "活动id不能为空");
        }
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();
        String corpId = userInfo.getCorpId();

        MarketingPlan marketingPlan = new MarketingPlan();
        marketingPlan.setNum(params.getId());
        marketingPlan.setBizId(bizId);
        marketingPlan.setCorpId(corpId);
        marketingPlan = marketingPlanMapper.selectOne(marketingPlan);
        // 查询到底是草稿还是线上版本
        if (marketingPlan == null) {
            // A plan not found under num, bizId and corpId gets a different message from one
            // flagged deleted.
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "活动id参数不对");
        }
        if (marketingPlan.getIsDeleted() == 1) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "活动已经被删除");
        }
        Long planId = marketingPlan.getId();
        // For a draft, the stored JSON is returned as-is, and none of the config, channel or group
        // lookups below run.
        if (marketingPlan.getIsDraft() == IsDraft.IS_DRAFT.getValue()) {
            String paramsConfig = marketingPlanDraftMapper.queryDraftJson(planId);
            return JSONObject.parseObject(paramsConfig);
        }

        MarketingPlanDetailDto result = new MarketingPlanDetailDto();
        // The common group linked to the plan's num supplies groupId and groupName.
        GroupDto group = commonGroupService.getRelGroup(bizId, marketingPlan.getNum());
        result.setId(marketingPlan.getNum());
        result.setGroupId(group.getId());
        result.setGroupName(group.getName());
        result.setName(marketingPlan.getName());
        result.setInitNumber(marketingPlan.getInitNumbers());
        result.setStatisticType(marketingPlan.getStatsType());
        result.setTemplateType(marketingPlan.getTemplateType());
        result.setIsDraft(marketingPlan.getIsDraft());
        result.setIsEnabled(marketingPlan.getIsEnabled());
        result.setQrcodeType(marketingPlan.getQrcodeType());
        // 查询Config
        MarketingConfig bgConfig = marketingConfigService.getMarketingPlanConfig(
                bizId,
                corpId,
                planId,
                MarketingConfigType.FISSION_BILL_BOARD.getValue());
        // A billboard config that fails to parse is logged and left unset instead of failing the
        // whole read.
        if (bgConfig != null) {
            try {
                FissionBillboardDto billboard = JacksonUtil.str2Obj(bgConfig.getConfigJson(), FissionBillboardDto.class);
                result.setBillboard(billboard);
            } catch (IOException e) {
                log.error("parse bdConfig configJson error: ", e);
            }
        }
        MarketingConfig marketingConfig = marketingConfigService.getMarketingPlanConfig(
                bizId,
                corpId,
                planId,
                MarketingConfigType.AUTO_REMARK.getValue()
        );
        // The auto-remark config is returned as its raw stored string, without JSON parsing.
        if (marketingConfig != null) {
            result.setAddFriendRemark(marketingConfig.getConfigJson());
        }
        marketingConfig = marketingConfigService.getMarketingPlanConfig(
                bizId,
                corpId,
                planId,
                MarketingConfigType.FRIEND_WELCOME.getValue()
        );
        // A welcome config that fails to parse is logged and left unset; a missing config also
        // leaves the field null.
        try {
            if (marketingConfig != null) {
                FriendWelcomeDto friendWelcomeDto = JacksonUtil.str2Obj(marketingConfig.getConfigJson(), FriendWelcomeDto.class);
                result.setAddFriendWelcome(friendWelcomeDto);
            }
        } catch (IOException e) {
            log.error("getMarketingPlan json error: {}", e);
        }
        // 查询Channel
        Map<Long, List<ChannelDto>> channelDtoMap = marketingChannelService.queryPlanOfChannel(corpId,
                Lists.newArrayList(planId),
                YnEnum.YES.getValue());
        // Only the channel list is defaulted to empty; groups, channel welcomes and auto-pass are
        // set from whatever the services return.
        result.setChannelList(channelDtoMap.getOrDefault(planId, Lists.newArrayList()));
        //查询定义二维码
        List<MarketingPlanGroupDetailDto> groups = marketingPlanGroupService.getMarketingGroupDetail(planId);
        result.setGroups(groups);
        //查询渠道名称引流欢迎语
        List<ChannelWelcomeConfigDto> configDtoList = marketingConfigService.getChannelConfigs(bizId, corpId, planId);
        // The channel welcome list is filled from getChannelConfigs, the read side of the save
        // overload called without a config type.
        result.setChannelRemarkWelcome(configDtoList);
        //区域策略配置
        AutoPassDto autoPassConfig = regionPlanAutoPassService.getAutoPassConfig(corpId, planId, -1L, null);
        // Auto-pass is read with the same -1L and null arguments that add and edit pass to
        // saveAutoPass.
        result.setAutoPass(autoPassConfig);
        return result;
    }

    /**
     * Client-side lookup: the incoming id is a channel num, not a plan num, and the plan is found
     * through that channel link.
     */
    @Override
    public MarketingInfoDto getMarketingInfo(ClientParamsDto params) {
        //通过渠道num查询对应的活动
        String num = params.getId();
        // Preconditions.checkArgument throws IllegalArgumentException when the num is empty.
        Preconditions.checkArgument(!StringUtils.isEmpty(num), "活动id参数不能为空");

        MarketingChannel marketingChannel = marketingChannelService.getMarketingChannel(num);
        // A missing or deleted channel link returns null instead of throwing.
        if (marketingChannel == null || marketingChannel.getIsDeleted() == 1) {
            return null;
        }
        Long planId = marketingChannel.getPlanId();
        String corpId = marketingChannel.getCorpId();
        // The plan is read by primary key with no bizId or corpId filter; the corpId used below
        // comes from the channel link.
        MarketingPlan marketingPlan = marketingPlanMapper.selectByPrimaryKey(planId);
        // Only live plans are served: a deleted, disabled or draft plan returns null.
        if (marketingPlan == null || marketingPlan.getIsDeleted() == 1 || marketingPlan.getIsEnabled() == 0 || marketingPlan.getIsDraft() == 1) {
            return null;
        }
        MarketingInfoDto marketingInfoDto = new MarketingInfoDto();
        marketingInfoDto.setId(marketingPlan.getNum());
        marketingInfoDto.setBizId(marketingPlan.getBizId());
        marketingInfoDto.setName(marketingPlan.getName());
        marketingInfoDto.setTemplateType(marketingPlan.getTemplateType());
        marketingInfoDto.setType(marketingPlan.getType());
        // The active number is the configured starting number plus the friends added so far; for
        // example, initNumbers 100 and 25 added friends give 125.
        int activeNumber = marketingPlan.getInitNumbers() + marketingPlanStatisticService.getPlanAddFriends(Lists.newArrayList(planId), corpId).getOrDefault(planId, 0);
        marketingInfoDto.setActiveNumber(activeNumber);

        // Group info is added only for channel plans and is limited to the channel that was
        // requested.
        if (marketingPlan.getType() == PlanType.CHANNEL_PLAN.getValue()) {
            // 查询定义二维码，获取活动关联的渠道
            marketingInfoDto.setGroups(marketingQrcodeService.queryPlanGroupInfo(planId, marketingChannel.getChannelId()));
        }
        // 查询Config
        MarketingConfig bgConfig = marketingConfigService.getMarketingPlanConfig(
                marketingPlan.getBizId(),
                corpId,
                planId,
                MarketingConfigType.FISSION_BILL_BOARD.getValue());
        // A billboard that fails to parse is logged, and the DTO is returned without it.
        if (bgConfig != null) {
            try {
                FissionBillboardDto billboard = JacksonUtil.str2Obj(bgConfig.getConfigJson(), FissionBillboardDto.class);
                marketingInfoDto.setBillboard(billboard);
            } catch (IOException e) {
                log.error("parse bdConfig configJson error: ", e);
            }
        }
        return marketingInfoDto;
    }

    /**
     * Inserts a published plan row (type 1, enabled, not draft) and returns its internal id.
     */
    private Long insertMarketingPlan(MarketingPlanDto marketingPlanDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        MarketingPlan marketingPlan = new MarketingPlan();
        marketingPlan.setNum(idGen.getNum());
        marketingPlan.setBizId(userInfo.getBizId());
        marketingPlan.setCorpId(userInfo.getCorpId());
        marketingPlan.setName(marketingPlanDto.getName());
        marketingPlan.setType(1);
        marketingPlan.setTemplateType(marketingPlanDto.getTemplateType());
        marketingPlan.setInitNumbers(marketingPlanDto.getInitNumber());
        marketingPlan.setStatsType(marketingPlanDto.getStatisticType());
        marketingPlan.setIsDeleted(0);
        marketingPlan.setIsDraft(0);
        marketingPlan.setIsEnabled(1);
        marketingPlan.setCreateBy(userInfo.getId());
        marketingPlan.setCreateTime(new Date());
        marketingPlan.setUpdateBy(userInfo.getId());
        marketingPlan.setUpdateTime(new Date());
        marketingPlan.setQrcodeType(marketingPlanDto.getQrcodeType());
        // The internal id returned below is read from the entity after insertSelective.
        marketingPlanMapper.insertSelective(marketingPlan);
        // The generated num is written back into the dto; addMarketingPlan relies on this to link
        // the group and to return the num.
        marketingPlanDto.setId(marketingPlan.getNum());
        return marketingPlan.getId();
    }

    /**
     * Updates the plan row that matches the dto's num and sets isDraft to 0, so saving through
     * edit publishes a draft; isEnabled, bizId and corpId are not touched.
     */
    private void updateMarketingPlan(MarketingPlanDto marketingPlanDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        MarketingPlan marketingPlan = new MarketingPlan();
        marketingPlan.setNum(marketingPlanDto.getId());
        marketingPlan.setName(marketingPlanDto.getName());
        marketingPlan.setTemplateType(marketingPlanDto.getTemplateType());
        marketingPlan.setInitNumbers(marketingPlanDto.getInitNumber());
        marketingPlan.setStatsType(marketingPlanDto.getStatisticType());
        marketingPlan.setUpdateBy(userInfo.getId());
        marketingPlan.setUpdateTime(new Date());
        marketingPlan.setIsDraft(0);
        marketingPlan.setQrcodeType(marketingPlanDto.getQrcodeType());
        MarketingPlanCriteria query = new MarketingPlanCriteria();
        query.createCriteria().andNumEqualTo(marketingPlanDto.getId());
        // updateByExampleSelective writes only non-null fields, so dto fields left null keep their
        // stored values; the criteria match on num alone.
        marketingPlanMapper.updateByExampleSelective(marketingPlan, query);
    }

    /**
     * 活动名称是否存在
     */
    @Override
    public boolean isRepeatMarketingPlanName(String corpId, String name, Long planId, PlanType planType) {
        // True when the mapper counts at least one matching name; add passes a null planId, and
        // edit passes the plan's own id.
        int count = marketingPlanMapper.queryMarketingPlanName(corpId, name, planId, planType.getValue());
        return count > 0;
    }

    /**
     * Returns a light list of enabled channel and region plans (num, name, type) visible to the
     * caller, for example for selection lists.
     */
    @Override
    public List<PlanDto> planList(MarketingListParams params) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();
        String corpId = userInfo.getCorpId();
        Set<Long> userIds = userRoleCommonService.getManageUserIds();
        // 构建查询参数
        QueryPlanListParams planListParams = new QueryPlanListParams();
        planListParams.setBizId(bizId);
        planListParams.setCorpId(corpId);
        planListParams.setIsEnabled(1);
        planListParams.setName(params.getName());
        planListParams.setUserIds(userIds);
        planListParams.setPageDto(params.getPageDto());
        // Filters on two plan types through typeList, not the single type used by list(); enabled
        // is fixed to 1 whatever the request says.
        planListParams.setTypeList(Lists.newArrayList(PlanType.CHANNEL_PLAN.getValue(),PlanType.REGION_PLAN.getValue()));
        
        // 查询总数
        if (params.getPageDto() != null) {
            // As in list(), the total is counted only when paging is requested and is written into
            // the caller's pageDto.
            int count = marketingPlanMapper.queryMarketingPlanListCount(planListParams);
            params.getPageDto().setCount(count);
        }
        // 查询列表
        List<MarketingPlanListItenDto> list = marketingPlanMapper.queryMarketingPlanList(planListParams);
        // An empty result returns a new empty list.
        if (CollectionUtils.isEmpty(list)) {
            return Lists.newArrayList();
        }
        
        // 转换为PlanDto
        List<PlanDto> result = Lists.newArrayListWithCapacity(list.size());
        // Each row maps to a PlanDto exposing the num as id, so the internal id is not returned.
        for (MarketingPlanListItenDto planListItenDto : list) {
            PlanDto planDto = new PlanDto();
            planDto.setId(planListItenDto.getNum());
            planDto.setName(planListItenDto.getName());
            planDto.setType(planListItenDto.getPlanType());
            result.add(planDto);
        }
        
        return result;
    }
}
