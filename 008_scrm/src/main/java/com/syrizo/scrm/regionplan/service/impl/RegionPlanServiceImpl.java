/*
 * Manages region-based acquisition plans: creating and editing a plan with its settings, reading
 * it back for editing, switching it on or off, and listing plans and their QR codes with assigned
 * staff. It also serves a public page step that picks the QR code nearest to a visitor's
 * coordinates. add and edit run the same sequence. The plan row is written first, then the default
 * group is resolved, then the settings keyed by plan id and group id, then configs and channel
 * links. Staff assignment through regionPlanCurUserService runs last. Admin methods take biz and
 * corp from the login user, while selectRegionPlanQrcode takes corp from the marketing channel
 * record. Plans are found by their public num, and child records are keyed by the internal plan
 * id.
 */
package com.syrizo.scrm.regionplan.service.impl;

import cn.mirevo.scrm.page.auth.dto.WoauthUserDto;
import cn.mirevo.scrm.page.auth.utils.PageAuthRedisUtil;
import cn.mirevo.scrm.page.auth.utils.WoauthParseUtil;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.common.dto.BaseDto;
import com.syrizo.scrm.common.dto.ChannelDto;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.IsDraft;
import com.syrizo.scrm.common.enums.MarketingConfigType;
import com.syrizo.scrm.common.enums.OnLineType;
import com.syrizo.scrm.common.enums.PlanType;
import com.syrizo.scrm.common.enums.YnEnum;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.channel.mapper.ChannelMapper;
import com.syrizo.scrm.dal.marketing.dto.PlanQrcodeDto;
import com.syrizo.scrm.dal.marketing.entity.MarketingChannel;
import com.syrizo.scrm.dal.marketing.entity.MarketingConfig;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlan;
import com.syrizo.scrm.dal.marketing.entity.MarketingQrcode;
import com.syrizo.scrm.dal.marketing.mapper.MarketingPlanDraftMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingPlanMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingQrcodeMapper;
import com.syrizo.scrm.dal.region.entity.RegionInfo;
import com.syrizo.scrm.dal.region.entity.RegionPlanWorkCycle;
import com.syrizo.scrm.dal.region.mapper.RegionInfoMapper;
import com.syrizo.scrm.dal.wework.dto.WeworkUserDto;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.marketing.dto.FriendWelcomeDto;
import com.syrizo.scrm.marketing.dto.MarketingListItemDto;
import com.syrizo.scrm.marketing.dto.MarketingListParams;
import com.syrizo.scrm.marketing.dto.MarketingPlanSwitchParams;
import com.syrizo.scrm.marketing.service.MarketingChannelService;
import com.syrizo.scrm.marketing.service.MarketingConfigService;
import com.syrizo.scrm.marketing.service.MarketingPlanGroupService;
import com.syrizo.scrm.marketing.service.MarketingPlanService;
import com.syrizo.scrm.marketing.service.MarketingReportService;
import com.syrizo.scrm.marketing.service.MarketingTagService;
import com.syrizo.scrm.marketing.utils.MarketingUtil;
import com.syrizo.scrm.regionplan.dto.CheckUserReq;
import com.syrizo.scrm.regionplan.dto.PlanQrcodeUserDto;
import com.syrizo.scrm.regionplan.dto.RegionPlanDetailDto;
import com.syrizo.scrm.regionplan.dto.RegionPlanDto;
import com.syrizo.scrm.regionplan.dto.RegionPlanQrcodeDto;
import com.syrizo.scrm.regionplan.dto.RegionQrcodeDto;
import com.syrizo.scrm.regionplan.dto.SelectRegionPlanQrcodeDto;
import com.syrizo.scrm.regionplan.service.AlternativeUserService;
import com.syrizo.scrm.regionplan.service.RegionPlanAutoPassService;
import com.syrizo.scrm.regionplan.service.RegionPlanCurUserService;
import com.syrizo.scrm.regionplan.service.RegionPlanCycleUserService;
import com.syrizo.scrm.regionplan.service.RegionPlanService;
import com.syrizo.scrm.regionplan.service.UserAddFriendLimitService;
import com.syrizo.scrm.regionplan.service.WorkCycleService;
import com.syrizo.scrm.regionplan.utils.LocationUtil;
import com.syrizo.scrm.system.service.ChannelService;
import com.syrizo.scrm.wework.department.service.DepartmentService;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Spring service bean whose only state is its injected collaborators, so concurrent calls share
 * nothing else.
 */
@Service
public class RegionPlanServiceImpl implements RegionPlanService {
    private static final Logger log = LoggerFactory.getLogger(RegionPlanServiceImpl.class);

    @Resource
    private MarketingQrcodeMapper marketingQrcodeMapper;
    @Resource
    private MarketingPlanMapper marketingPlanMapper;

    /**
     * Holds the stored draft JSON that detail returns in place of the assembled DTO for draft
     * plans.
     */
    @Resource
    private MarketingPlanDraftMapper marketingPlanDraftMapper;

    @Resource
    private ChannelMapper channelMapper;

    @Resource
    private RegionInfoMapper regionInfoMapper;

    @Resource
    private WeworkUserMapper weworkUserMapper;

    /**
     * Supplies the public num of a new plan; insertRegionPlan stores it on the row and copies it
     * into params, and add returns it.
     */
    @Autowired
    private IdGen idGen;

    @Autowired
    private MarketingPlanService marketingPlanService;

    @Autowired
    private MarketingPlanGroupService marketingPlanGroupService;

    @Autowired
    private MarketingConfigService marketingConfigService;

    @Autowired
    private ChannelService channelService;

    @Autowired
    private MarketingChannelService marketingChannelService;

    @Autowired
    private MarketingTagService marketingTagService;

    @Autowired
    private WorkCycleService workCycleService;

    @Autowired
    private UserAddFriendLimitService userAddFriendLimitService;

    @Autowired
    private AlternativeUserService alternativeUserService;

    @Autowired
    private RegionPlanCycleUserService regionPlanCycleUserService;

    @Autowired
    private RegionPlanAutoPassService regionPlanAutoPassService;

    /**
     * Adds or removes the staff currently serving a plan's codes; add, edit and enable call it
     * after the plan row already holds the new state.
     */
    @Autowired
    private RegionPlanCurUserService regionPlanCurUserService;

    @Autowired
    private PageAuthRedisUtil pageAuthRedisUtil;

    @Autowired
    private MarketingReportService marketingReportService;

    @Autowired
    private DepartmentService departmentService;

    /**
     * Parses the visitor identity from the request on the public QR page; its uniqId keys the
     * stored region in the plan report.
     */
    @Autowired
    private WoauthParseUtil woauthParseUtil;


    /**
     * Creates an enabled, non-draft region plan with a new default group and all of its settings
     * inside one transaction, and returns the new plan's public num.
     */
    @Override
    @Transactional
    public String add(RegionPlanDto params) {
        log.info("region plan params: {}", params);
       if (params == null) {
           throw new BusinessException(CommonErrorCode.PARAM_ERROR, "参数不能为空");
       }
       // Input is validated before the name check and before any write.
       params.checkParams();

       CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
       Long bizId = userInfo.getBizId();
       String corpId = userInfo.getCorpId();
       Long userId = userInfo.getId();

       // 1. 校验名称
       if (marketingPlanService.isRepeatMarketingPlanName(corpId,params.getName(),null, PlanType.REGION_PLAN)) {
           // Reached when the name is already taken; add passes null as the excluded plan id,
           // whereas edit passes the plan's own id so that keeping an unchanged name is allowed.
           throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "活动名已被使用");
       }

       // 2. 保存活动
        MarketingPlan marketingPlan = insertRegionPlan(params);
        // insertRegionPlan has already written the row and set params.id to the generated num; the
        // internal id read here keys every child record saved below.
        Long planId = marketingPlan.getId();

       // 3.默认活动分组插入
        Long planGroupId = marketingPlanGroupService.addDefaultGroup(bizId,corpId,userId,planId);

       // 4.插入活动按工作日/工作时间上下线
        workCycleService.saveWorkCycle(planId,planGroupId, params);

       // 5.用户加友限制
        if (params.getLimitAddFriend() == 1) {
            // Limits are saved only when the flag is exactly 1; with any other value this method
            // leaves stored limits as they are, which on edit means earlier limits remain.
            userAddFriendLimitService.saveAddFriendLimit(planId,planGroupId,params.getWeworkUserLimits());
        }

       // 6.保存备用员工
        alternativeUserService.saveAlternativeUser(planId,planGroupId,params.getAlternativeWeworkUserIds());

       // 7.保存分组员工渠道码关联标签
        marketingTagService.saveMarketingTag(bizId,corpId,userId,planId,planGroupId,params.getWeworkTagIds());

       // 8.活动默认配置-自动备注
        marketingConfigService.save(bizId,corpId,userId,planId, MarketingConfigType.AUTO_REMARK.getValue(),params.getAddFriendRemark());

       // 9.活动默认配置-好友欢迎语
        String configJson = JacksonUtil.obj2Str(params.getAddFriendWelcome());
        // The welcome message is stored as JSON text; detail parses it back into FriendWelcomeDto,
        // so the stored shape and that class must stay in step.
        marketingConfigService.save(bizId, corpId, userId,planId, MarketingConfigType.FRIEND_WELCOME.getValue(), configJson);

        // 10.引流渠道列表
        List<Long> channelIdList = channelService.getChannelIdByNum(params.getChannelIds());
        // channelIds holds public nums that getChannelIdByNum maps to internal ids; when none
        // resolve, a single -1 id is passed so saveMarketingChannels still receives a non-empty
        // list.
        if (CollectionUtils.isEmpty(channelIdList)) {
            channelIdList.add(-1L);
        }
        // The plan's statistic type and the region plan type are handed along with the channel
        // ids.
        marketingChannelService.saveMarketingChannels(bizId, corpId, userId, planId, channelIdList,
                params.getStatisticType(), PlanType.REGION_PLAN);

        // 11.执行负责人同步
        regionPlanCurUserService.assignWeworkUser(marketingPlan);
        // Staff assignment ran after every setting above was written; the value returned is the
        // public num set by insertRegionPlan, not the internal id.
        return params.getId();
    }


    /**
     * Updates an existing region plan and rewrites the same settings as add in one transaction.
     * Unlike add, it reuses the existing default group rather than creating one, and it leaves the
     * enabled, draft and deleted flags as they were.
     */
    @Override
    @Transactional
    public String edit(RegionPlanDto params) {
        log.info("region plan params: {}", params);
        if (params == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "参数不能为空");
        }
        if (params.getId() == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "活动id不能为空");
        }
        params.checkParams();

        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();
        String corpId = userInfo.getCorpId();
        Long userId = userInfo.getId();

        // 1. 校验活动和名称
        MarketingPlan marketingPlan = new MarketingPlan();
        // The lookup matches num, biz, corp and type together, so a num that belongs to another
        // corp or another plan type is not found.
        marketingPlan.setNum(params.getId());
        marketingPlan.setBizId(bizId);
        marketingPlan.setCorpId(corpId);
        marketingPlan.setType(PlanType.REGION_PLAN.getValue());
        marketingPlan = marketingPlanMapper.selectOne(marketingPlan);
        // A soft-deleted plan is rejected with the same error as a missing one.
        if (marketingPlan == null || marketingPlan.getIsDeleted() == 1) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "活动id参数不对");
        }

        Long planId = marketingPlan.getId();
        // Passing the plan's own id leaves it out of the duplicate check, so saving without
        // renaming passes.
        if (marketingPlanService.isRepeatMarketingPlanName(corpId,params.getName(),planId, PlanType.REGION_PLAN)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "活动名已被使用");
        }

        // 2. 更新活动
        updateRegionPlan(params, marketingPlan);

        // 3.活动分组信息
        Long planGroupId = marketingPlanGroupService.getDefaultGroupId(corpId, planId);

        // 4.插入活动按自然日/时间线上下线
        workCycleService.saveWorkCycle(planId,planGroupId, params);

        // 5.用户加友限制
        if (params.getLimitAddFriend() == 1) {
            // Same rule as in add: limits are rewritten only when the flag is exactly 1.
            userAddFriendLimitService.saveAddFriendLimit(planId,planGroupId,params.getWeworkUserLimits());
        }

        // 6.保存备用员工
        alternativeUserService.saveAlternativeUser(planId,planGroupId,params.getAlternativeWeworkUserIds());

        // 7.保存分组员工渠道码关联标签
        marketingTagService.saveMarketingTag(bizId,corpId,userId,planId,planGroupId,params.getWeworkTagIds());

        // 8.活动默认配置-自动备注
        marketingConfigService.save(bizId,corpId,userId,planId, MarketingConfigType.AUTO_REMARK.getValue(),params.getAddFriendRemark());

        // 9.活动默认配置-好友欢迎语
        String configJson = JacksonUtil.obj2Str(params.getAddFriendWelcome());
        marketingConfigService.save(bizId, corpId, userId, planId, MarketingConfigType.FRIEND_WELCOME.getValue(), configJson);

        // 10.引流渠道列表
        List<Long> channelIdList = channelService.getChannelIdByNum(params.getChannelIds());
        if (CollectionUtils.isEmpty(channelIdList)) {
            channelIdList.add(-1L);
        }
        marketingChannelService.saveMarketingChannels(bizId, corpId, userId, planId, channelIdList,
                params.getStatisticType(), PlanType.REGION_PLAN);

        // 11.执行负责人同步
        regionPlanCurUserService.assignWeworkUser(marketingPlan);
        // Returns the num the caller sent, which identifies the edited plan.
        return params.getId();
    }

    /**
     * Reads a region plan for its edit form. A draft returns the stored draft JSON as a
     * JSONObject. Otherwise a RegionPlanDetailDto is built from the plan row and each settings
     * service, with staff and auto-pass filled only for day-line plans and work cycles only for
     * time-line plans.
     */
    @Override
    public Object detail(BaseDto params) {
        log.info("region plan params: {}", params);
        if (params == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "参数不能为空");
        }
        if (params.getId() == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "活动id不能为空");
        }
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();
        String corpId = userInfo.getCorpId();

        MarketingPlan marketingPlan = new MarketingPlan();
        marketingPlan.setNum(params.getId());
        marketingPlan.setBizId(bizId);
        marketingPlan.setCorpId(corpId);
        marketingPlan.setType(PlanType.REGION_PLAN.getValue());
        marketingPlan = marketingPlanMapper.selectOne(marketingPlan);
        if (marketingPlan == null || marketingPlan.getIsDeleted() == 1) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "活动id参数不对");
        }
        Long planId = marketingPlan.getId();

        // 草稿箱返回
        if (marketingPlan.getIsDraft() == IsDraft.IS_DRAFT.getValue()) {
            // Draft plans keep their whole form as one JSON text, so the caller gets that object
            // instead of the DTO; the Object return type allows both shapes.
            String paramsConfig = marketingPlanDraftMapper.queryDraftJson(planId);
            return JSONObject.parseObject(paramsConfig);
        }

        RegionPlanDetailDto regionPlanDetailDto = new RegionPlanDetailDto();
        regionPlanDetailDto.setId(marketingPlan.getNum());
        regionPlanDetailDto.setName(marketingPlan.getName());
        regionPlanDetailDto.setInitNumber(marketingPlan.getInitNumbers());
        regionPlanDetailDto.setStatisticType(marketingPlan.getStatsType());
        regionPlanDetailDto.setTemplateType(marketingPlan.getTemplateType());
        regionPlanDetailDto.setIsDraft(marketingPlan.getIsDraft());
        regionPlanDetailDto.setIsEnabled(marketingPlan.getIsEnabled());
        regionPlanDetailDto.setOnLineType(marketingPlan.getOnLineType());
        regionPlanDetailDto.setLimitAddFriend(marketingPlan.getLimitAddFriend());

        // 8.活动默认配置-自动备注
        MarketingConfig marketingConfig = marketingConfigService.getMarketingPlanConfig(bizId, corpId, planId, MarketingConfigType.AUTO_REMARK.getValue());
        // Configs are read under the same type values that add and edit save them with.
        regionPlanDetailDto.setAddFriendRemark(marketingConfig.getConfigJson());

        // 9.活动默认配置-好友欢迎语
        marketingConfig = marketingConfigService.getMarketingPlanConfig(bizId, corpId, planId, MarketingConfigType.FRIEND_WELCOME.getValue());
        // A welcome JSON that fails to parse is logged and the field left unset, so the rest of
        // the detail is still returned.
        try {
            FriendWelcomeDto friendWelcomeDto = JacksonUtil.str2Obj(marketingConfig.getConfigJson(), FriendWelcomeDto.class);
            regionPlanDetailDto.setAddFriendWelcome(friendWelcomeDto);
        } catch (IOException e) {
            log.error("getMarketingPlan json error: {}", e);
        }

        // 10.引流渠道列表
        Map<Long, List<ChannelDto>> channelDtoMap = marketingChannelService.queryPlanOfChannel(corpId, Lists.newArrayList(planId), YnEnum.YES.getValue());
        // The map is keyed by plan id; a plan with no channel links yields an empty list rather
        // than null.
        regionPlanDetailDto.setChannelList(channelDtoMap.getOrDefault(planId, Lists.newArrayList()));

        // 3.活动分组信息
        Long planGroupId = marketingPlanGroupService.getDefaultGroupId(corpId,planId);

        // 7.查询分组员工渠道码关联标签
        regionPlanDetailDto.setWeworkTagList(marketingTagService.getPlanGroupTag(planId,planGroupId));

        // 日上下线
        if (regionPlanDetailDto.getOnLineType() == OnLineType.DAY_LINE_TYPE.getValue()) {
            // Staff and auto-pass are read only for day-line plans, and work cycles only for
            // time-line plans; a plan with any other online type gets neither.
            regionPlanDetailDto.setWeworkUserList(regionPlanCycleUserService.getCycleUserInfo(corpId, planId, planGroupId, null));
            regionPlanDetailDto.setAutoPass(regionPlanAutoPassService.getAutoPassConfig(corpId, planId, planGroupId, null));
        } else if (regionPlanDetailDto.getOnLineType() == OnLineType.TIME_LINE_TYPE.getValue()) {
            // 5.活动按工作日/工作时间上下线
            regionPlanDetailDto.setWorkCycles(workCycleService.getRegionPlanWorkCycleInfo(corpId, planId, planGroupId));
        }


        // 6.用户加友限制
        if (regionPlanDetailDto.getLimitAddFriend() == 1) {
            // Limits are returned only when the flag is 1, the same condition under which add and
            // edit save them.
            regionPlanDetailDto.setWeworkUserLimits(userAddFriendLimitService.getUserLimit(corpId,planId,planGroupId));
        }

        // 7.查询备用员工
        regionPlanDetailDto.setAlternativeWeworkUserList(alternativeUserService.getAlternativeUserList(corpId,planId,planGroupId));

        return regionPlanDetailDto;
    }

    /**
     * Switches a region plan on or off and then removes or reassigns its staff to match the new
     * state.
     */
    @Override
    @Transactional
    public void enable(MarketingPlanSwitchParams params) {

        log.info("openOrClose params: {}", params);

        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        String corpId = userInfo.getCorpId();
        Long userId = userInfo.getId();

        // The lookup filters only by num and corp; type, draft and deleted state are checked after
        // loading.
        MarketingPlan marketingPlan = new MarketingPlan();
        marketingPlan.setNum(params.getId());
        marketingPlan.setCorpId(corpId);
        marketingPlan = marketingPlanMapper.selectOne(marketingPlan);
        if (marketingPlan == null || marketingPlan.getIsDeleted() == 1
                || marketingPlan.getType() != PlanType.REGION_PLAN.getValue()
                || marketingPlan.getIsDraft() == 1 || marketingPlan.getIsEnabled() == params.getIsEnabled()) {
            // A missing, deleted, non-region or draft plan, or a request that does not change the
            // enabled flag, returns silently instead of throwing, so repeating the same switch
            // does nothing.
            return;
        }

        // Parameters are validated only once the plan is known to need a change, so an invalid
        // request for a plan that is unchanged also returns quietly.
        params.checkParams();

        // 更新活动信息
        marketingPlan.setIsEnabled(params.getIsEnabled());
        marketingPlan.setUpdateBy(userId);
        marketingPlan.setUpdateTime(new Date());
        // The selective update writes the loaded entity's non-null fields, carrying the new flag
        // and update stamps.
        marketingPlanMapper.updateByPrimaryKeySelective(marketingPlan);

        // 执行区域获客跟进人
        if (params.getIsEnabled() == 0) {
            // A value of 0 disables the plan and removes its assigned staff; any other value is
            // treated as enabling and reassigns staff.
            regionPlanCurUserService.delAssignWorkUser(marketingPlan);
        } else {
            regionPlanCurUserService.assignWeworkUser(marketingPlan);
        }
    }

    /**
     * Lists region plans through the shared marketing plan list, then attaches staff to each plan:
     * from cycle users for day-line plans, from the users of every work cycle for time-line plans,
     * and an empty list otherwise. Each listed plan costs one or two more lookups.
     */
    @Override
    public List<MarketingListItemDto> list(MarketingListParams params) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        String corpId = userInfo.getCorpId();

        // Sets the type to region plan, overwriting any type the caller sent, so the shared list
        // returns only region plans.
        params.setType(PlanType.REGION_PLAN.getValue());
        List<MarketingListItemDto> result = marketingPlanService.list(params);

        // 跟进人列表
        for (MarketingListItemDto planItemDto : result) {
            List<WeworkUserDto> list = Lists.newArrayList();
            if (planItemDto.getOnLineType() == OnLineType.DAY_LINE_TYPE.getValue()) {
                list = regionPlanCycleUserService.getCycleUserInfo(corpId, planItemDto.getPlanId(), null, null);
            } else if (planItemDto.getOnLineType() == OnLineType.TIME_LINE_TYPE.getValue()) {
                // All work cycles of the plan are fetched with a null group, and their ids are
                // passed together to a single staff lookup.
                List<RegionPlanWorkCycle> workCycleList = workCycleService.getRegionPlanWorkCycles(corpId, planItemDto.getPlanId(), null);
                List<Long> workCycleIds = workCycleList.stream().map(it -> it.getId()).collect(Collectors.toList());
                list = regionPlanCycleUserService.getTimeLineUserInfo(corpId, planItemDto.getPlanId(), null, workCycleIds);
            }
            planItemDto.setWeworkUserList(list);
        }
        return result;
    }


    /**
     * Serves a visitor of the public page. It checks the request token, resolves the marketing
     * channel from params.id and records the visitor's region against the plan. It then returns
     * the plan's display fields plus the code nearest to the given longitude and latitude. No
     * login user is involved; corp and plan come from the channel record.
     */
    @Override
    public RegionPlanQrcodeDto selectRegionPlanQrcode(HttpServletRequest request, SelectRegionPlanQrcodeDto params) {
        log.info("selectRegionPlanQrcode params: {}", params);
        if (params == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "参数不能为空");
        }
        params.checkParams();

        // The token first has to pass MarketingUtil.invalidToken and then must not already exist
        // in Redis; this method itself does not write the token.
        if (MarketingUtil.invalidToken(params.getToken())) {
            log.warn("invalid token:{}", params.getToken());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "非法请求");
        }

        if (pageAuthRedisUtil.existsQrToken(params.getToken())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "非法请求");
        }

        MarketingChannel marketingChannel = marketingChannelService.getMarketingChannel(params.getId());
        if (marketingChannel == null || marketingChannel.getIsDeleted() == 1) {
            // A missing or deleted channel returns null rather than raising an error, as does an
            // unavailable plan below.
            return null;
        }

        Long planId = marketingChannel.getPlanId();
        String corpId = marketingChannel.getCorpId();
        Long channelId = marketingChannel.getChannelId();

        // 活动不可用
        MarketingPlan marketingPlan = marketingPlanMapper.selectByPrimaryKey(planId);
        // The plan must exist, be undeleted, be enabled and not be a draft.
        if (marketingPlan == null || marketingPlan.getIsDeleted() == 1
            || marketingPlan.getIsEnabled() == 0 || marketingPlan.getIsDraft() == 1) {
            return null;
        }

        // The region is recorded before any code is chosen, so it is saved even when the plan has
        // no usable code.
        WoauthUserDto woauthUserDto = woauthParseUtil.getWoauthInfo(request);
        String uniqId = woauthUserDto.getUniqId();
        //保存地址
        marketingReportService.updateReportLocation(planId, uniqId, params.getRegion());

        // 返回值
        RegionPlanQrcodeDto regionPlanQrcodeDto = new RegionPlanQrcodeDto();
        regionPlanQrcodeDto.setId(marketingPlan.getNum());
        regionPlanQrcodeDto.setName(marketingPlan.getName());
        regionPlanQrcodeDto.setTemplateType(marketingPlan.getTemplateType());
        // activeNumber carries the plan's configured initial number.
        regionPlanQrcodeDto.setActiveNumber(marketingPlan.getInitNumbers());

        // 获取活动可用的码
        List<PlanQrcodeDto> qrcodeList = marketingQrcodeMapper.queryRegionPlanQrcodeList(corpId, planId, channelId);

        // 按距离远近选出最近的码
        PlanQrcodeDto minQrcodeDto = selectMinDistance(params.getLongitude(), params.getLatitude(), qrcodeList);
        // When no code is usable, the plan's fields are still returned, with qrcode and region
        // left unset.
        if (minQrcodeDto != null) {
            regionPlanQrcodeDto.setQrcode(minQrcodeDto.getQrcodeUrl());
            regionPlanQrcodeDto.setRegion(minQrcodeDto.getRegion());
        } else {
            log.warn("plan not qrcode planId: {}", planId);
        }

        return regionPlanQrcodeDto;
    }

    /**
     * Lists the QR codes of a region plan for the admin view, each with channel name, region, URL,
     * sync error, auto-pass and current staff. A code with no current staff is left out of the
     * result.
     */
    @Override
    public List<RegionQrcodeDto> regionQrcodeList(BaseDto params) {
        if (params == null) {
            // A null request returns null, while a plan that is missing, deleted, a draft or not a
            // region plan returns an empty list.
            return null;
        }
        String planNum = params.getId();
        log.info("regionQrcodeList planNum: {}", planNum);

        if (StringUtils.isEmpty(planNum)) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "活动id不能为空");
        }

        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();
        String corpId = userInfo.getCorpId();

        MarketingPlan marketingPlan = new MarketingPlan();
        marketingPlan.setCorpId(corpId);
        marketingPlan.setNum(planNum);
        // Unlike edit and detail, this lookup does not filter by biz or type; the type is checked
        // after loading.
        marketingPlan = marketingPlanMapper.selectOne(marketingPlan);
        if (marketingPlan == null || marketingPlan.getIsDeleted() == 1
                || marketingPlan.getIsDraft() == 1
                || marketingPlan.getType() != PlanType.REGION_PLAN.getValue()
        ) {
            return Lists.newArrayList();
        }

        List<MarketingQrcode> qrcodeList = marketingQrcodeMapper.getPlanGroupQrcodeByPlanId(marketingPlan.getId());

        // Channel and region ids are gathered up front so that names and regions come from two
        // batch queries rather than from one query per code.
        List<Long> channelIds = qrcodeList.stream().map(item -> item.getChannelId()).collect(Collectors.toList());
        List<Long> regionIds = qrcodeList.stream().map(item -> item.getRegionInfoId()).collect(Collectors.toList());
        Map<Long, String> channelMap = channelMapper.selectIdAndNameByIds(bizId, channelIds);
        List<RegionInfo> regionInfos = regionInfoMapper.queryRegionList(regionIds);
        // Collectors.toMap throws on duplicate keys, so this step requires queryRegionList to
        // return each region id at most once.
        Map<Long, RegionInfo> regionInfoMap = regionInfos.stream().collect(Collectors.toMap(RegionInfo::getId, Function.identity()));

        List<RegionQrcodeDto> result = Lists.newArrayList();
        for (MarketingQrcode marketingQrcode : qrcodeList) {
            RegionQrcodeDto regionQrcodeDto = new RegionQrcodeDto();
            // A channel id that is absent from the map gives a null channel name.
            regionQrcodeDto.setChannelName(channelMap.get(marketingQrcode.getChannelId()));

            RegionInfo regionInfo = regionInfoMap.get(marketingQrcode.getRegionInfoId());
            // The region stays unset when the code's region row is not found.
            if (regionInfo != null) {
                regionQrcodeDto.setRegion(regionInfo.getRegion());
            }

            regionQrcodeDto.setQrcode(marketingQrcode.getQrCodeUrl());
            regionQrcodeDto.setErrorMsg(marketingQrcode.getSyncErrorMsg());

            // 获取当前码的员工和自动通过配置
            List<PlanQrcodeUserDto> curQrcodeUser = regionPlanCurUserService.getCurQrcodeUser(corpId, marketingPlan.getId(), marketingQrcode.getId());
            // A code without current staff is skipped entirely rather than returned with an empty
            // staff list.
            if (CollectionUtils.isEmpty(curQrcodeUser)) {
                continue;
            }
            // Only the first staff entry's auto-pass value is shown for the code.
            regionQrcodeDto.setAutoPass(curQrcodeUser.get(0).getAutoPass());

            // Staff nums are resolved to user rows with one query per code and mapped through
            // transformDto, which includes the avatar.
            List<String> weworkUserNums = curQrcodeUser.stream().map(it -> it.getWeworkUserNum()).collect(Collectors.toList());
            List<WeworkUser> weworkUsers = weworkUserMapper.getWeworkUserIdsByNum(corpId,weworkUserNums);
            regionQrcodeDto.setWeworkUserList(transformDto(weworkUsers));

            result.add(regionQrcodeDto);
        }

        return result;
    }

    /**
     * Returns the requested staff whose num is absent from the region map built by
     * departmentService, as id and nickname pairs; empty or null input gives an empty list.
     */
    @Override
    public List<WeworkUserDto> checkWeworkUserRegion(CheckUserReq params) {
        if (params == null || CollectionUtils.isEmpty(params.getWeworkUserIds())) {
            return Lists.newArrayList();
        }

        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        String corpId = userInfo.getCorpId();

        // 获取员工已配置地区
        Map<String, Long> weworkUserRegionMap = departmentService.getWeworkUserRegionMap(corpId, params.getWeworkUserIds());

        // 获取未配地区的员工
        List<String> list = Lists.newArrayList();
        for (String weworkUserNum : params.getWeworkUserIds()) {
            // Presence of the key alone decides, so a user mapped to a null region still counts as
            // configured. Example: ids [u1, u2, u3] with a map of {u1: 5} collect [u2, u3].
            if (!weworkUserRegionMap.containsKey(weworkUserNum)) {
                list.add(weworkUserNum);
            }
        }

        // 返回结果
        List<WeworkUser> weworkUsers = weworkUserMapper.queryInfoListByNums(list);
        // Unlike the region lookup, the user query is not given corpId, and a num with no user row
        // simply does not appear in the result.
        List<WeworkUserDto> result = Lists.newArrayListWithCapacity(weworkUsers.size());
        for (WeworkUser weworkUser : weworkUsers) {
            WeworkUserDto weworkUserDto = new WeworkUserDto();
            weworkUserDto.setId(weworkUser.getNum());
            weworkUserDto.setNickname(weworkUser.getName());

            result.add(weworkUserDto);
        }

        return result;
    }


    /**
     * Maps user rows to DTOs, using num as id and name as nickname and copying the avatar;
     * checkWeworkUserRegion builds the same shape inline but without the avatar.
     */
    private List<WeworkUserDto> transformDto(List<WeworkUser> weworkUsers) {
        List<WeworkUserDto> result = Lists.newArrayListWithCapacity(weworkUsers.size());
        for (WeworkUser weworkUser : weworkUsers) {
            WeworkUserDto userDto = new WeworkUserDto();
            userDto.setId(weworkUser.getNum());
            userDto.setAvatar(weworkUser.getAvatar());
            userDto.setNickname(weworkUser.getName());

            result.add(userDto);
        }
        return result;
    }

    /**
     * Picks the code nearest to the user's coordinates. A code with no longitude or latitude is
     * only a fallback, returned when no located code with a URL is found. Located codes with an
     * empty URL are skipped. Returns null on an empty list or when there is no fallback and every
     * located code lacks a URL. lng and lat must not be null, because they are unboxed before the loop.
     */
    private PlanQrcodeDto selectMinDistance(BigDecimal lng, BigDecimal lat, List<PlanQrcodeDto> qrcodeList) {
        // Starting at Double.MAX_VALUE lets the first located code that has a URL win the first
        // comparison.
        double minDistance = Double.MAX_VALUE;
        double userLng = lng.doubleValue(), userLat = lat.doubleValue();
        PlanQrcodeDto minQrcodeDto = null;

        for (PlanQrcodeDto planQrcodeDto : qrcodeList) {
            // An unlocated code acts as a fallback. The first one in list order is kept until a
            // located code is found, which then replaces it.
            if (planQrcodeDto.getLongitude() == null || planQrcodeDto.getLatitude() == null) {
                if (minQrcodeDto == null) {
                    minQrcodeDto = planQrcodeDto;
                }
                continue;
            }

            // An unlocated fallback is kept whether or not it has a URL, unlike the located codes
            // filtered here.
            if (StringUtils.isEmpty(planQrcodeDto.getQrcodeUrl())) {
                continue;
            }

            double curLng = planQrcodeDto.getLongitude().doubleValue(), curLat = planQrcodeDto.getLatitude().doubleValue();
            double distance = LocationUtil.getDistance(userLng, userLat, curLng, curLat);
            // Example: for [A unlocated, B at distance 2.0, C at 1.0], A is held first, B replaces
            // it and C then wins. Strict < keeps the earlier of two codes at equal distance.
            if (distance < minDistance) {
                minDistance = distance;
                minQrcodeDto = planQrcodeDto;
            }
        }

        return minQrcodeDto;
    }

    /**
     * Writes a new plan row that is enabled, undeleted and not a draft, with create and update
     * stamps set from the same user and time. add then reads the internal id from this same
     * entity.
     */
    private MarketingPlan insertRegionPlan(RegionPlanDto params) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        // One Date is shared so that the create and update times match exactly.
        Date curDate = new Date();

        MarketingPlan marketingPlan = new MarketingPlan();
        marketingPlan.setNum(idGen.getNum());
        marketingPlan.setBizId(userInfo.getBizId());
        marketingPlan.setCorpId(userInfo.getCorpId());
        marketingPlan.setName(params.getName());
        marketingPlan.setType(PlanType.REGION_PLAN.getValue());
        marketingPlan.setTemplateType(params.getTemplateType());
        marketingPlan.setInitNumbers(params.getInitNumber());
        marketingPlan.setStatsType(params.getStatisticType());
        marketingPlan.setOnLineType(params.getOnLineType());
        marketingPlan.setLimitAddFriend(params.getLimitAddFriend());
        marketingPlan.setIsDeleted(0);
        marketingPlan.setIsDraft(0);
        marketingPlan.setIsEnabled(1);
        marketingPlan.setCreateBy(userInfo.getId());
        marketingPlan.setCreateTime(curDate);
        marketingPlan.setUpdateBy(userInfo.getId());
        marketingPlan.setUpdateTime(curDate);
        marketingPlanMapper.insertSelective(marketingPlan);

        // This write into params is how add learns the new plan's public num and returns it.
        params.setId(marketingPlan.getNum());
        return marketingPlan;
    }

    /**
     * Copies the editable fields from params onto the loaded plan and writes them back; num, corp,
     * type and the enabled, draft and deleted flags keep their loaded values.
     */
    private void updateRegionPlan(RegionPlanDto params, MarketingPlan marketingPlan) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();

        marketingPlan.setName(params.getName());
        marketingPlan.setTemplateType(params.getTemplateType());
        marketingPlan.setInitNumbers(params.getInitNumber());
        marketingPlan.setStatsType(params.getStatisticType());
        marketingPlan.setOnLineType(params.getOnLineType());
        marketingPlan.setLimitAddFriend(params.getLimitAddFriend());

        marketingPlan.setUpdateBy(userInfo.getId());
        marketingPlan.setUpdateTime(new Date());
        marketingPlanMapper.updateByPrimaryKeySelective(marketingPlan);
    }

}
