/*
 * Manages friend-fission marketing plans. The admin methods create, edit, read, list and enable a
 * plan: they write a MarketingPlan row, then hand stages, tag rules, member bindings, reply texts,
 * switches and poster layouts to the stage, tag-rule, user and config services, all keyed by the
 * plan's database id while callers only ever see its generated num. The sidebar methods serve the
 * chat sidebar: sidebarList picks a random poster per plan, sidebarMsgs fills placeholders in the
 * spread text, and sidebarBillboard reuses or generates one contact's personal poster.
 * createBillboard draws that poster on three worker threads plus the calling thread, uploads it,
 * then inserts a MarketingJoin row and one MarketingReward row per stage. Public methods take
 * corpId from LoginUtils, except createBillboard and checkUpdatePlanStatus, which read it from the
 * plan row.
 */
package com.syrizo.scrm.friendfission.service.impl;

import cn.mirevo.scrm.page.auth.service.WeworkOauthService;
import cn.mirevo.wework.sdk.api.external.ContactWayClient;
import cn.mirevo.wework.sdk.entity.external.contactway.ConfigIdResp;
import cn.mirevo.wework.sdk.entity.external.contactway.ContactWay;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.common.utils.lang.BeanUtil;
import com.syrizo.scrm.common.component.AliyunOss;
import com.syrizo.scrm.common.dto.BaseDto;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.dto.jsmsg.JsNewsDto;
import com.syrizo.scrm.common.enums.MarketingConfigType;
import com.syrizo.scrm.common.enums.OauthShortUrlTypeEnum;
import com.syrizo.scrm.common.enums.PlanType;
import com.syrizo.scrm.common.perm.service.UserRoleCommonService;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.marketing.dto.FissionListDto;
import com.syrizo.scrm.dal.marketing.dto.FissionListRes;
import com.syrizo.scrm.dal.marketing.entity.MarketingChannel;
import com.syrizo.scrm.dal.marketing.entity.MarketingConfig;
import com.syrizo.scrm.dal.marketing.entity.MarketingJoin;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlan;
import com.syrizo.scrm.dal.marketing.entity.MarketingReward;
import com.syrizo.scrm.dal.marketing.entity.MarketingRewardStage;
import com.syrizo.scrm.dal.marketing.mapper.MarketingChannelMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingConfigMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingJoinMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingPlanGroupUserMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingPlanMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingRewardMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingRewardStageMapper;
import com.syrizo.scrm.dal.system.entity.LockCustomer;
import com.syrizo.scrm.dal.system.mapper.LockCustomerMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.event.context.ReplyContext;
import com.syrizo.scrm.event.context.ReplyContextUtil;
import com.syrizo.scrm.friendfission.dto.BillboardAvatarDto;
import com.syrizo.scrm.friendfission.dto.BillboardNameDto;
import com.syrizo.scrm.friendfission.dto.BillboardQrcodeDto;
import com.syrizo.scrm.friendfission.dto.BillboardResultDto;
import com.syrizo.scrm.friendfission.dto.CreateBillboardReqDto;
import com.syrizo.scrm.friendfission.dto.EnableRes;
import com.syrizo.scrm.friendfission.dto.EnableSendFissionDto;
import com.syrizo.scrm.friendfission.dto.FissionBillboardDto;
import com.syrizo.scrm.friendfission.dto.FissionPlanDto;
import com.syrizo.scrm.friendfission.dto.FissionPlanStageDto;
import com.syrizo.scrm.friendfission.dto.FissionSwitchDto;
import com.syrizo.scrm.friendfission.dto.FriendFissionSidebarListReqDto;
import com.syrizo.scrm.friendfission.dto.SidebarBillboardReqDto;
import com.syrizo.scrm.friendfission.dto.SidebarMsgReqDto;
import com.syrizo.scrm.friendfission.dto.resp.FriendFissionSidebarListRespDto;
import com.syrizo.scrm.friendfission.dto.resp.SidebarBillboardRespDto;
import com.syrizo.scrm.friendfission.dto.resp.SidebarMsgRespDto;
import com.syrizo.scrm.friendfission.service.FissionChannelService;
import com.syrizo.scrm.friendfission.service.FissionPlanService;
import com.syrizo.scrm.friendfission.service.FissionStageService;
import com.syrizo.scrm.friendfission.service.FissionTagRuleService;
import com.syrizo.scrm.friendfission.utils.Billboard;
import com.syrizo.scrm.marketing.dto.FriendWelcomeDto;
import com.syrizo.scrm.marketing.service.MarketingConfigService;
import com.syrizo.scrm.marketing.service.MarketingQrcodeService;
import com.syrizo.scrm.marketing.service.MarketingUserService;
import com.syrizo.scrm.material.service.MaterialManagerService;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class FissionPlanServiceImpl implements FissionPlanService {
    private static final Logger log = LoggerFactory.getLogger(FissionPlanServiceImpl.class);
    @Autowired
    private IdGen idGen;
    @Autowired
    private AliyunOss aliyunOss;
    @Resource
    private MarketingPlanMapper marketingPlanMapper;
    @Resource
    private WeworkContactMapper weworkContactMapper;
    @Resource
    private MarketingRewardStageMapper marketingRewardStageMapper;
    @Resource
    private MarketingRewardMapper marketingRewardMapper;
    @Resource
    private MarketingChannelMapper marketingChannelMapper;
    @Resource
    private MarketingConfigMapper marketingConfigMapper;
    @Resource
    private MarketingPlanGroupUserMapper marketingPlanGroupUserMapper;
    @Resource
    private MarketingJoinMapper marketingJoinMapper;
    @Resource
    private WeworkUserMapper weworkUserMapper;
    @Autowired
    private MarketingUserService marketingUserService;
    @Autowired
    private FissionStageService fissionStageService;
    @Autowired
    private FissionTagRuleService fissionTagRuleService;
    @Autowired
    private MarketingConfigService marketingConfigService;
    @Autowired
    private UserRoleCommonService userRoleCommonService;
    @Autowired
    private MaterialManagerService materialManagerService;
    @Autowired
    private ContactWayClient contactWayClient;
    @Autowired
    private MarketingQrcodeService marketingQrcodeService;
    @Autowired
    private FissionChannelService fissionChannelService;
    @Resource
    private LockCustomerMapper lockCustomerMapper;
    @Autowired
    private WeworkOauthService weworkOauthService;

    /**
     * Concatenates three properties: protocol, manager domain and a path format that defaults to
     * /fissionQrcode?id={0}. createBillboard fills {0} with the join num through MessageFormat to
     * build the QR landing URL.
     */
    @Value("${scrm.domain.protocol}${scrm.domain.scrm-manager}${fission-qrcode.url.format:/fissionQrcode?id={0}}")
    private String fissionQrcodeUrl;

    /**
     * Title, description and image of the link card that sidebarMsgs returns beside the text; the
     * card's link itself is the URL of the plan's default channel -1.
     */
    @Value("${friend-fission.h5.title}")
    private String h5Title;
    @Value("${friend-fission.h5.desc}")
    private String h5Desc;
    @Value("${friend-fission.h5.picUrl}")
    private String h5PicUrl;
    /**
     * One Random shared by sidebarList, which picks a poster per plan, and
     * createFriendFissionQrcode, which picks a member when the request model is neither 1 nor 3.
     */
    private final Random rd = new Random();

    /**
     * Creates a plan and every dependent record in one transaction. The plan row is inserted first
     * because each later save needs its database id. The return value is the public num, which
     * insertMarketingPlan writes back into params before this method returns it.
     */
    @Override
    @Transactional
    public String add(FissionPlanDto params) {
        log.info("add fission plan params: {}", params);
        if (params == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "参数不能为空");
        }

        // checkParams runs before the login context is read and before any insert, so invalid
        // input aborts with nothing written.
        params.checkParams();
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();
        String corpId = userInfo.getCorpId();
        Long userId = userInfo.getId();
        Long planId = insertMarketingPlan(params);

        // -1L is the default channel id throughout this class; the same -1 is passed to
        // queryGroupUserIds when createFriendFissionQrcode collects the plan's members.
        marketingUserService.saveMarketingUser(bizId, corpId, userId, planId, -1L, params.getWeworkUserIds(), Lists.newArrayList(), Collections.emptyMap(), Collections.emptyMap());
        // true marks stage and tag-rule rows as new; mod passes false to the same services.
        fissionStageService.save(planId, params.getStages(), true);
        fissionTagRuleService.save(planId, params.getAttachTagRules(), true);
        // Each reply text is stored as its own config keyed by MarketingConfigType, and detail
        // reads each one back through the matching getter.
        marketingConfigService.save(bizId, corpId, userId, planId, MarketingConfigType.SPREAD_REPLY.getValue(), params.getSpreadReply());
        marketingConfigService.save(bizId, corpId, userId, planId, MarketingConfigType.SUCCESS_INVITE_REPLY.getValue(), params.getSuccessInviteReply());
        marketingConfigService.save(bizId, corpId, userId, planId, MarketingConfigType.REPEAT_INVITE_REPLY.getValue(), params.getRepeatInviteReply());
        marketingConfigService.save(bizId, corpId, userId, planId, MarketingConfigType.FINISH_REPLY.getValue(), params.getFinishReply());
        marketingConfigService.save(bizId, corpId, userId, planId, MarketingConfigType.LIMIT_NEW_CUSTOMER_REPLY.getValue(), params.getLimitNewCustomerReply());

        // The switch fields are copied out of the plan DTO by property name and saved as one
        // config; detail copies them back onto FissionPlanDto the same way.
        FissionSwitchDto fissionSwitchDto = BeanUtil.convert(params, FissionSwitchDto.class);
        marketingConfigService.save(bizId, corpId, userId, planId, MarketingConfigType.FISSION_SWITCH.getValue(), fissionSwitchDto);

        // Each poster layout is serialized to its own JSON string, so the saved list holds one
        // entry per poster; sidebarList later parses the configJson of one randomly chosen row per
        // plan.
        List<String> configs = Lists.newArrayList();
        for (FissionBillboardDto billboardDto : params.getBillboard()) {
            String billboardStr = JacksonUtil.obj2Str(billboardDto);
            configs.add(billboardStr);
        }
        marketingConfigService.save(bizId, corpId, userId, planId, MarketingConfigType.AUTO_REMARK.getValue(), params.getAddFriendRemark());
        marketingConfigService.save(bizId, corpId, userId, planId, MarketingConfigType.FISSION_BILL_BOARD.getValue(), configs);
        // Creates default channel -1, whose URL enableSendList and sidebarMsgs use as the plan's
        // landing link; mod does not call this, so the channel is set up only on creation.
        fissionChannelService.addFissionChannels(bizId, corpId, userId, planId, Lists.newArrayList(-1L));
        // 保存新建的活码记录
        marketingQrcodeService.saveMarketingQrcode(bizId, corpId, userId, planId, false);
        // Qrcode records are saved first, then the ones not yet synced for this plan are pushed to
        // Kafka.
        marketingQrcodeService.sendNotSyncQrCodeToKafka(planId);
        return params.getId();
    }

    /**
     * Updates an existing plan found by num within the caller's corp. If no row matches, it logs
     * and returns without touching any dependent record. The boolean from saveMarketingUser is
     * passed on to saveMarketingQrcode, whereas add always passes false there.
     */
    @Override
    @Transactional
    public void mod(FissionPlanDto params) {
        log.info("mod fission plan params: {}", params);
        if (params == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "参数不能为空");
        }
        if (StringUtils.isBlank(params.getId())) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "活动id不能为空");
        }
        params.checkParams();
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();
        String corpId = userInfo.getCorpId();
        Long userId = userInfo.getId();

        // updateMarketingPlan also recomputes status from the submitted stage reward counts, so
        // editing counts can reopen a plan or close it.
        Long planId = updateMarketingPlan(params);
        if (planId == null) {
            log.info("mod fission plan is not exist");
            return;
        }
        boolean update = marketingUserService.saveMarketingUser(bizId, corpId, userId, planId, -1L, params.getWeworkUserIds(), Lists.newArrayList(), Collections.emptyMap(), Collections.emptyMap());
        // false tells the stage and tag-rule services that these rows belong to an existing plan.
        fissionStageService.save(planId, params.getStages(), false);
        fissionTagRuleService.save(planId, params.getAttachTagRules(), false);
        marketingConfigService.save(bizId, corpId, userId, planId, MarketingConfigType.SPREAD_REPLY.getValue(), params.getSpreadReply());
        marketingConfigService.save(bizId, corpId, userId, planId, MarketingConfigType.SUCCESS_INVITE_REPLY.getValue(), params.getSuccessInviteReply());
        marketingConfigService.save(bizId, corpId, userId, planId, MarketingConfigType.REPEAT_INVITE_REPLY.getValue(), params.getRepeatInviteReply());
        marketingConfigService.save(bizId, corpId, userId, planId, MarketingConfigType.FINISH_REPLY.getValue(), params.getFinishReply());
        marketingConfigService.save(bizId, corpId, userId, planId, MarketingConfigType.LIMIT_NEW_CUSTOMER_REPLY.getValue(), params.getLimitNewCustomerReply());

        FissionSwitchDto fissionSwitchDto = BeanUtil.convert(params, FissionSwitchDto.class);
        marketingConfigService.save(bizId, corpId, userId, planId, MarketingConfigType.FISSION_SWITCH.getValue(), fissionSwitchDto);
        // Same serialization as in add: one JSON string per poster layout.
        List<String> configs = Lists.newArrayList();
        for (FissionBillboardDto billboardDto : params.getBillboard()) {
            String billboardStr = JacksonUtil.obj2Str(billboardDto);
            configs.add(billboardStr);
        }
        marketingConfigService.save(bizId, corpId, userId, planId, MarketingConfigType.FISSION_BILL_BOARD.getValue(), configs);
        marketingConfigService.save(bizId, corpId, userId, planId, MarketingConfigType.AUTO_REMARK.getValue(), params.getAddFriendRemark());
        marketingQrcodeService.saveMarketingQrcode(bizId, corpId, userId, planId, update);
        marketingQrcodeService.sendNotSyncQrCodeToKafka(planId);
    }

    /**
     * Rebuilds the full FissionPlanDto from the plan row and its per-plan configs. It returns null
     * when the num is unknown in the caller's corp. The id it returns is the num, not the database
     * id.
     */
    @Override
    public FissionPlanDto detail(BaseDto params) {
        log.info("detail fission plan params: {}", params);
        if (params == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "参数不能为空");
        }
        if (StringUtils.isBlank(params.getId())) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "活动id不能为空");
        }
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        String corpId = userInfo.getCorpId();

        // The probe sets only num and corpId, so a num belonging to another corp is not found and
        // yields null.
        MarketingPlan marketingPlan = new MarketingPlan();
        marketingPlan.setNum(params.getId());
        marketingPlan.setCorpId(corpId);
        marketingPlan = marketingPlanMapper.selectOne(marketingPlan);
        if (marketingPlan == null) {
            log.info("detail fission plan is not exist");
            return null;
        }

        Long planId = marketingPlan.getId();
        FissionPlanDto planDto = new FissionPlanDto();
        planDto.setId(marketingPlan.getNum());
        planDto.setName(marketingPlan.getName());
        planDto.setEndTime(marketingPlan.getEndTime());
        planDto.setWeworkUsers(marketingUserService.getPlanGroupUserInfo(planId, -1L));
        planDto.setStages(fissionStageService.getList(corpId, planId));
        planDto.setAttachTagRules(fissionTagRuleService.getTagRules(corpId, planId));

        planDto.setCustomizeReply(marketingPlan.getCustomizeReply());
        planDto.setSpreadReply(marketingConfigService.getSpreadReply(corpId, planId));
        planDto.setSuccessInviteReply(marketingConfigService.getSuccessInviteReply(corpId, planId));
        planDto.setRepeatInviteReply(marketingConfigService.getRepeatInviteReply(corpId, planId));
        planDto.setFinishReply(marketingConfigService.getFinishReply(corpId, planId));
        planDto.setLimitNewCustomerReply(marketingConfigService.getLimitNewCustomerReply(corpId, planId));
        planDto.setBillboard(marketingConfigService.getBillboardConfig(corpId, planId));
        planDto.setAddFriendRemark(marketingConfigService.getRemarkConfig(corpId, planId));

        // copyProperties runs last, so any switch property that shares a name with a field set
        // above overwrites that field.
        FissionSwitchDto fissionSwitchDto = marketingConfigService.getSwitchConfig(corpId, planId);
        BeanUtils.copyProperties(fissionSwitchDto, planDto);
        return planDto;
    }

    /**
     * Restricts the query to the caller's corp and to the user ids the caller may manage. The
     * count query runs only when a PageDto is supplied, and its result is written back into that
     * same PageDto for the caller to read.
     */
    @Override
    public List<FissionListDto> list(FissionListRes params) {
        log.info("list fission plan params: {}", params);
        if (params == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "参数不能为空");
        }

        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        String corpId = userInfo.getCorpId();
        Set<Long> userIds = userRoleCommonService.getManageUserIds();

        params.setCorpId(corpId);
        params.setUserIds(userIds);
        if (params.getPageDto() != null) {
            int count = marketingPlanMapper.queryFissionPlanCount(params);
            params.getPageDto().setCount(count);
        }
        return marketingPlanMapper.queryFissionPlanList(params);
    }

    /**
     * Sets isEnabled for a plan found by num. Missing plans, deleted plans (isDeleted 1) and plans
     * already in the requested state return silently, so repeating a request changes nothing.
     */
    @Override
    @Transactional
    public void enable(EnableRes params) {
        log.info("enable params: {}", params);
        if (params == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "参数不能为空");
        }

        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();
        String corpId = userInfo.getCorpId();
        Long userId = userInfo.getId();
        params.checkParams();
        MarketingPlan marketingPlan = new MarketingPlan();
        marketingPlan.setNum(params.getId());
        marketingPlan.setCorpId(corpId);
        marketingPlan = marketingPlanMapper.selectOne(marketingPlan);
        if (marketingPlan == null || marketingPlan.getIsDeleted() == 1) {
            return;
        }

        // Objects.equals also treats two null values as equal, so a null stored flag matching a
        // null request is skipped too.
        if (Objects.equals(marketingPlan.getIsEnabled(), params.getIsEnabled())) {
            return;
        }

        // The update is issued by num and the caller's ids, not by the database id of the row read
        // above.
        marketingPlanMapper.marketingIsEnableControl(bizId, corpId, userId, params.getId(), params.getIsEnabled());
    }

    /**
     * Returns the plans the caller may send, filtered by managed users and the caller's WeCom
     * member num. Each plan is enriched with its spread text and its default-channel URL, which
     * costs two extra queries per plan on the page.
     */
    @Override
    public List<EnableSendFissionDto> enableSendList(BaseDto params) {
        log.info("enable params: {}", params);
        if (params == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "参数不能为空");
        }

        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        String corpId = userInfo.getCorpId();
        String weworkUserNum = userInfo.getWeworkUserNum();
        Set<Long> userIds = userRoleCommonService.getManageUserIds();
        PageDto pageDto = params.getPageDto();
        if (pageDto != null) {
            int total = marketingPlanMapper.queryEnableSendFissionPlanCount(corpId, params.getName(), userIds, weworkUserNum);
            pageDto.setCount(total);
        }
        List<MarketingPlan> list = marketingPlanMapper.queryEnableSendFissionPlanList(corpId, params.getName(), userIds, weworkUserNum, pageDto);
        List<EnableSendFissionDto> result = Lists.newArrayListWithCapacity(list.size());
        for (MarketingPlan marketingPlan : list) {
            Long planId = marketingPlan.getId();
            EnableSendFissionDto fissionDto = new EnableSendFissionDto();
            fissionDto.setPlanId(planId);
            fissionDto.setId(marketingPlan.getNum());
            fissionDto.setName(marketingPlan.getName());
            fissionDto.setEndTime(marketingPlan.getEndTime());
            fissionDto.setType(marketingPlan.getType());
            FriendWelcomeDto spreadReply = marketingConfigService.getSpreadReply(corpId, planId);
            // Channel -1 is the default channel that add creates for every plan.
            MarketingChannel defaultChannel = marketingChannelMapper.queryPlanChannelInfo(corpId, planId, -1L);
            fissionDto.setPlanPageUrl(defaultChannel.getUrl());
            // A plan without spread text gets a null reply rather than an empty string.
            fissionDto.setReply(spreadReply == null ? null : spreadReply.getText());
            result.add(fissionDto);
        }
        return result;
    }

    /**
     * Sets status 2 once no stage has rewards left. A null id, an unknown plan or a plan without
     * stages returns unchanged. Example: remaining counts 0 and 3 keep the plan open, while 0 and
     * 0 set status 2. This method never moves a plan back to status 1.
     */
    @Override
    public void checkUpdatePlanStatus(Long planId) {
        if (planId == null) {
            return;
        }

        MarketingPlan marketingPlan = marketingPlanMapper.selectByPrimaryKey(planId);
        if (marketingPlan == null) {
            return;
        }
        String corpId = marketingPlan.getCorpId();
        List<FissionPlanStageDto> list = fissionStageService.getList(corpId, planId);
        if (CollectionUtils.isEmpty(list)) {
            return;
        }

        boolean isUseAll = true;
        for (FissionPlanStageDto stageDto : list) {
            if (stageDto.getRemainRewardCount() > 0) {
                isUseAll = false;
                break;
            }
        }
        if (isUseAll) {
            // Status 2 is the value that sidebarMsgs and sidebarBillboard reject with their ended
            // message.
            marketingPlan.setStatus(2);
            marketingPlan.setUpdateTime(new Date());
            marketingPlanMapper.updateByPrimaryKeySelective(marketingPlan);
        }
    }

    /**
     * 聊天侧边栏魔法面板列表
     * 1.检查参数
     * 2.分页查询当前成员的有效活动
     * 3.根据活动id,查询每个活动的所有海报
     * 4.从海报中随机选择一个,返回给前端
     *
     * @param params
     * @return
     */
    @Override
    public List<FriendFissionSidebarListRespDto> sidebarList(FriendFissionSidebarListReqDto params) {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        Long userId = currentUserInfo.getId();
        String corpId = currentUserInfo.getCorpId();
        String weworkUserNum = currentUserInfo.getWeworkUserNum();
        // Logs the caller's identity before validation, so rejected requests are traced as well.
        log.info("sidebarList, params:{}, operatorId:{}, corpId:{}, weworkUserNum:{}", params, userId, corpId, weworkUserNum);
        //检查参数
        params.validateParams();
        // The plan query below filters by member num, so a login without one gets an empty list
        // before any query runs.
        if(StringUtils.isBlank(weworkUserNum)) {
            log.warn("该用户不是企微成员");
            return Collections.emptyList();
        }

        //分页查询当前成员的有效活动
        int offset = (params.getPageDto().getPageNum() - 1) * params.getPageDto().getPageSize();
        // offset is (pageNum - 1) * pageSize; for example, page 3 with size 10 skips 20 rows.
        List<MarketingPlan> marketingPlans = marketingPlanMapper.selectSidebarFriendFissionPlans(corpId, weworkUserNum, params.getName(), offset, params.getPageDto().getPageSize());

        if(CollectionUtils.isEmpty(marketingPlans)) {
            log.info("根据corpId:{}, weworkUserNum:{}未查询到记录", corpId, weworkUserNum);
            return Collections.emptyList();
        }

        // The total is counted only after a non-empty page, so an empty page leaves PageDto.count
        // as it was.
        int count = marketingPlanMapper.getSidebarFriendFissionPlanCount(corpId, weworkUserNum, params.getName());
        params.getPageDto().setCount(count);

        // Posters for every plan on the page are fetched in one call and grouped by plan id, which
        // avoids one query per plan.
        Set<Long> planIds = marketingPlans.stream().map(MarketingPlan::getId).collect(Collectors.toSet());
        //查询所有活动的海报
        Map<Long, List<MarketingConfig>> planId2ConfigsMap = marketingConfigService.getBillboardConfigByCorpIdAndPlanIds(corpId, planIds);
        //遍历结果,设置返回结果元素
        List<FriendFissionSidebarListRespDto> respDtos = Lists.newArrayList();
        for(MarketingPlan marketingPlan : marketingPlans) {
            Long planId = marketingPlan.getId();
            List<MarketingConfig> marketingConfigs = planId2ConfigsMap.get(planId);
            //构建FriendFissionSidebarListRespDto
            FriendFissionSidebarListRespDto friendFissionSidebarListRespDto = new FriendFissionSidebarListRespDto();
            // The DTO is added before it is filled, so a poster whose JSON fails to parse still
            // yields an entry with id, name and bgPicId but no bgUrl.
            respDtos.add(friendFissionSidebarListRespDto);

            friendFissionSidebarListRespDto.setId(marketingPlan.getNum());
            friendFissionSidebarListRespDto.setName(marketingPlan.getName());

            //使用随机函数选一张海报
            MarketingConfig marketingconfig = marketingConfigs.get(rd.nextInt(marketingConfigs.size()));
            // nextInt(size) returns an index in [0, size), e.g. 0 to 2 for three posters. bgPicId
            // is the config row id, which sidebarBillboard later uses to draw that same layout.
            friendFissionSidebarListRespDto.setBgPicId(marketingconfig.getId());
            try {
                FissionBillboardDto fissionBillboardDto = JacksonUtil.str2Obj(marketingconfig.getConfigJson(), FissionBillboardDto.class);
                friendFissionSidebarListRespDto.setBgUrl(fissionBillboardDto.getBgUrl());
            } catch (IOException e) {
                log.error("将configJson:{}转换成FissionBillboardDto失败:", marketingconfig.getConfigJson(), e);
            }
        }

        return respDtos;
    }

    /**
     * 1.检查参数
     * 2.根据id,查询活动记录
     * 3.获取该活动的话术
     * 4.获取活动的固定跳转链接
     *
     * @param params
     * @return
     */
    @Override
    public SidebarMsgRespDto sidebarMsgs(SidebarMsgReqDto params) {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        Long userId = currentUserInfo.getId();
        String corpId = currentUserInfo.getCorpId();
        String weworkUserNum = currentUserInfo.getWeworkUserNum();
        log.info("sidebarMsgs, params:{}, operatorId:{}, weworkUserNum:{}", params, userId, weworkUserNum);
        //检查参数
        params.validateParams();

        // selectByNum is not scoped by corp, so checkArgument compares corpIds; a missing plan or
        // another corp's plan throws IllegalArgumentException rather than BusinessException.
        MarketingPlan marketingPlan = marketingPlanMapper.selectByNum(params.getId());
        Preconditions.checkArgument(Objects.nonNull(marketingPlan) && Objects.equals(corpId, marketingPlan.getCorpId()), "活动id不合法");

        // A disabled plan (isEnabled 0) and an ended plan (status 2, as set by
        // checkUpdatePlanStatus and updateMarketingPlan) are rejected with business errors naming
        // the plan.
        if(NumberUtils.INTEGER_ZERO.equals(marketingPlan.getIsEnabled())) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "活动【" + marketingPlan.getName() + "】已禁用");
        }
        if(NumberUtils.INTEGER_TWO.equals(marketingPlan.getStatus())) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "活动【" + marketingPlan.getName() + "】已结束");
        }

        // content stays empty when no spread text is configured, but the link card is still built
        // and returned.
        String content = "";
        //获取话术
        FriendWelcomeDto friendWelcomeDto = marketingConfigService.getSpreadReply(corpId, marketingPlan.getId());
        if(Objects.isNull(friendWelcomeDto)) {
            log.warn("活动id:{}未配置裂变推广话术", marketingPlan.getId());
        } else {
            content = friendWelcomeDto.getText();
            // Every ${nickname} is replaced with the contact's name, looked up under the login's
            // biz and corp, or removed when the contact is not found.
            if(content.contains("${nickname}")) {
                //获取昵称
                WeworkContact weworkContact = weworkContactMapper.queryWeworkContact(currentUserInfo.getBizId(), corpId, params.getContactId());
                if(Objects.nonNull(weworkContact)) {
                    while(content.contains("${nickname}")) {
                        content = content.replace("${nickname}", weworkContact.getName());
                    }
                } else {
                    while(content.contains("${nickname}")) {
                        content = content.replace("${nickname}", "");
                    }
                }
            }

            // Only stages 1 to 3 have placeholders, and the two count queries run only when at
            // least one of them appears.
            boolean flag = content.contains("${remainReward-1}") || content.contains("${remainReward-2}") || content.contains("${remainReward-3}");
            if(flag) {
                //初始化各个阶段的总奖励个数
                Map<Integer, Integer> stageRewardCountMap = marketingRewardStageMapper.getStageRewardCountByPlanId(marketingPlan.getId());

                //各个阶段已领取的总奖励个数
                Map<Integer, Integer> receiveStageRewardCountMap = marketingRewardMapper.getReceiveStageRewardCountByPlanId(marketingPlan.getId());

                // Remaining equals max(total - received, 0). Example: total 10 with 3 received
                // gives 7, and total 10 with 12 received gives 0; a stage missing from the total
                // map counts as 0.
                if(content.contains("${remainReward-1}")) {
                    //初始化第1阶段的总奖励个数
                    int firstStageRewardCount = stageRewardCountMap.getOrDefault(1, 0);
                    //获取已领取的第1阶段的总奖励个数
                    int firstStageReceiveCount = receiveStageRewardCountMap == null ? 0 : receiveStageRewardCountMap.getOrDefault(1, 0);
                    //第1阶段的剩余个数
                    int count = Math.max(firstStageRewardCount - firstStageReceiveCount, 0);
                    while(content.contains("${remainReward-1}")) {
                        content = content.replace("${remainReward-1}", Integer.toString(count));
                    }
                }
                if(content.contains("${remainReward-2}")) {
                    // Same computation for stage 2, with missing entries again counting as 0.
                    int secondStageRewardCount = stageRewardCountMap.getOrDefault(2, 0);
                    int secondStageReceiveCount = receiveStageRewardCountMap == null ? 0 : receiveStageRewardCountMap.getOrDefault(2, 0);
                    int count = Math.max(secondStageRewardCount - secondStageReceiveCount, 0);
                    while(content.contains("${remainReward-2}")) {
                        content = content.replace("${remainReward-2}", Integer.toString(count));
                    }
                }
                if(content.contains("${remainReward-3}")) {
                    // Same computation for stage 3.
                    int thirdStageRewardCount = stageRewardCountMap.getOrDefault(3, 0);
                    int thirdStageReceiveCount = receiveStageRewardCountMap == null ? 0 : receiveStageRewardCountMap.getOrDefault(3, 0);
                    int count = Math.max(thirdStageRewardCount - thirdStageReceiveCount, 0);
                    while(content.contains("${remainReward-3}")) {
                        content = content.replace("${remainReward-3}", Integer.toString(count));
                    }
                }
            }
        }

        //获取固定链接
        MarketingChannel marketingChannel = marketingChannelMapper.selectByPlanIdAndChannelId(marketingPlan.getId(), NumberUtils.LONG_MINUS_ONE);
        // The link card points at the URL of channel -1, the plan's default channel created in
        // add.
        JsNewsDto jsNewsDto = new JsNewsDto();
        jsNewsDto.setTitle(h5Title);
        jsNewsDto.setDesc(h5Desc);
        jsNewsDto.setImgUrl(h5PicUrl);
        jsNewsDto.setLink(marketingChannel.getUrl());

        SidebarMsgRespDto sidebarMsgRespDto = new SidebarMsgRespDto();
        sidebarMsgRespDto.setContent(content);
        sidebarMsgRespDto.setNews(jsNewsDto);
        return sidebarMsgRespDto;
    }

    /**
     * 1.检查参数
     * 2.根据id,查询活动记录
     * 3.若之前生成过海报,直接返回该海报
     * 4.否则按海报配置生成新海报
     * 5.返回海报生成结果(mediaId、picUrl)
     *
     * @param params
     * @return
     */
    @Override
    public SidebarBillboardRespDto sidebarBillboard(SidebarBillboardReqDto params) {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        Long userId = currentUserInfo.getId();
        String corpId = currentUserInfo.getCorpId();
        String weworkUserNum = currentUserInfo.getWeworkUserNum();
        log.info("sidebarBillboard, params:{}, operatorId:{}, weworkUserNum:{}", params, userId, weworkUserNum);
        //检查参数
        params.validateParams();

        // The same corp check as in sidebarMsgs, because selectByNum is not corp-scoped.
        MarketingPlan marketingPlan = marketingPlanMapper.selectByNum(params.getId());
        Preconditions.checkArgument(Objects.nonNull(marketingPlan) && Objects.equals(corpId, marketingPlan.getCorpId()), "活动id不合法");

        if(NumberUtils.INTEGER_ZERO.equals(marketingPlan.getIsEnabled())) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "活动【" + marketingPlan.getName() + "】已禁用");
        }
        if(NumberUtils.INTEGER_TWO.equals(marketingPlan.getStatus())) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "活动【" + marketingPlan.getName() + "】已结束");
        }

        //查询是否之前生成过海报
        String billboardUrl = marketingJoinMapper.selectBgResultUrlByCorpIdPlanIdAndContactId(corpId, marketingPlan.getId(), params.getContactId());

        // A non-blank bgResultUrl from an earlier join of this contact in this plan means the
        // poster already exists. Its picture is reused without redrawing, and no new join or
        // reward rows are written.
        SidebarBillboardRespDto sidebarBillboardRespDto = new SidebarBillboardRespDto();
        if(StringUtils.isNotBlank(billboardUrl)) {
            //上传微信获取mediaId
            String mediaId = materialManagerService.getMediaId(currentUserInfo.getBizId(), corpId, billboardUrl, "image");
            sidebarBillboardRespDto.setMediaId(mediaId);
            sidebarBillboardRespDto.setBillboardUrl(billboardUrl);
            return sidebarBillboardRespDto;
        }
        FissionBillboardDto fissionBillboardDto;
        // bgPicId is the config row id handed out by sidebarList; when it yields no JSON, the
        // plan's first poster layout is used instead.
        String configJson = marketingConfigMapper.getConfigJsonById(params.getBgPicId());

        if(StringUtils.isNotBlank(configJson)) {
            try {
                fissionBillboardDto = JacksonUtil.str2Obj(configJson, FissionBillboardDto.class);
            } catch (IOException e) {
                // Returns a DTO with neither mediaId nor billboardUrl set, which the caller has to
                // treat as a failure.
                log.error("configJson:{}转换成FissionBillboardDto失败", configJson, e);
                //转换失败
                return sidebarBillboardRespDto;
            }
        } else {
            List<FissionBillboardDto> billboardDtos = marketingConfigService.getBillboardConfig(corpId, marketingPlan.getId());
            fissionBillboardDto = billboardDtos.get(0);
        }
        // Model 1 makes createBillboard record level 1 and not a new customer, and makes
        // createFriendFissionQrcode use the logged-in member instead of a random one. Channel -1
        // is the default channel.
        CreateBillboardReqDto createBillboardReqDto = new CreateBillboardReqDto();
        createBillboardReqDto.setModel(NumberUtils.INTEGER_ONE);
        createBillboardReqDto.setFissionBillboardDto(fissionBillboardDto);
        createBillboardReqDto.setChannelId(NumberUtils.LONG_MINUS_ONE);
        createBillboardReqDto.setWeworkUserNum(weworkUserNum);
        createBillboardReqDto.setContactId(params.getContactId());
        createBillboardReqDto.setMarketingPlan(marketingPlan);
        BillboardResultDto billboardResultDto = createBillboard(createBillboardReqDto);
        // createBillboard hands back an empty result on its early exits, which leaves both fields
        // null here.
        if(Objects.nonNull(billboardResultDto)) {
            sidebarBillboardRespDto.setMediaId(billboardResultDto.getMediaId());
            sidebarBillboardRespDto.setBillboardUrl(billboardResultDto.getPicUrl());
        }
        return sidebarBillboardRespDto;
    }

    /**
     * Encodes url into a width-by-height QR bit matrix with ZXing and converts it to a
     * black-and-white image. Encoding errors propagate as WriterException into the catch block of
     * the QR worker thread.
     */
    private BufferedImage getQRCodeImage(String url, int width, int height) throws WriterException {
        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        BitMatrix bitMatrix = qrCodeWriter.encode(url, BarcodeFormat.QR_CODE, width, height);
        return MatrixToImageWriter.toBufferedImage(bitMatrix);
    }

    /**
     * 生成海报：
     *  1.查询邀请人相关信息->得到邀请人头像、昵称
     *  2.根据海报配置绘制背景、用户头像、用户昵称、二维码
     *  3.保存图片并上传,获取media_id
     *  4.保存海报记录并生成奖项
     * @param params 创建海报请求参数
     * @return 海报生成结果
     */
    @Override
    public BillboardResultDto createBillboard(CreateBillboardReqDto params) {
        log.info("createBillboard, params:{}", params);
        // This empty result is what every early exit returns, so null mediaId and picUrl signal
        // that no poster was made.
        BillboardResultDto billboardResultDto = new BillboardResultDto();
        //获取邀请人信息
        MarketingPlan marketingPlan = params.getMarketingPlan();
        // The contact is looked up under the plan's biz and corp rather than the login's. When it
        // is absent, the avatar and nickname come from the current ReplyContext instead.
        WeworkContact weworkContact = weworkContactMapper.queryWeworkContact(marketingPlan.getBizId(), marketingPlan.getCorpId(), params.getContactId());

        String contactAvatar = null;
        String contactName = null;
        if(Objects.isNull(weworkContact)) {
            ReplyContext ctx = ReplyContextUtil.get();
            contactAvatar = ctx.getContactAvatar();
            contactName = ctx.getNickname();
        } else {
            contactAvatar = weworkContact.getAvatar();
            contactName = weworkContact.getName();
        }
        // Drawing stops only when both the avatar and the name are blank; with just one of them
        // present, the poster is drawn without the other.
        if(StringUtils.isBlank(contactAvatar) && StringUtils.isBlank(contactName)) {
            log.warn("根据corpId:{}, contactId:{}未查询到客户记录", marketingPlan.getCorpId(), params.getContactId());
            return billboardResultDto;
        }
        final FissionBillboardDto fissionBillboardDto = params.getFissionBillboardDto();
        //海报头像属性
        final BillboardAvatarDto avatar = fissionBillboardDto.getAvatar();
        //海报名称属性
        final BillboardNameDto nameDto = fissionBillboardDto.getName();
        //海报二维码属性
        final BillboardQrcodeDto qrcodeDto = fissionBillboardDto.getQrcode();

        // 构造 MarketingJoin 对象
        MarketingJoin marketingJoin = buildMarketingJoin(params);

        // The join was built before drawing because its num is needed by the QR thread as the
        // contact-way state and the landing id. billboard is shared by three workers and the
        // calling thread, and each of them adds one layer.
        Billboard billboard = new Billboard();
        // 用于等待所有线程完成的 CountDownLatch
        CountDownLatch countDownLatch = new CountDownLatch(3);
        // 线程1：设置背景图
        new Thread(() -> {
            // countDown sits outside the try in every worker, so a failed layer still releases the
            // latch and the poster is saved without that layer.
            try {
                billboard.setBackground(fissionBillboardDto.getBgUrl());
            } catch (Exception e) {
                log.error("给海报设置背景图失败", e);
            }
            countDownLatch.countDown();
        }).start();
        // This final copy exists because the lambda can capture only effectively final locals, and
        // contactAvatar is assigned in both branches above.
        final String tAvatar = contactAvatar;
        // 线程2：添加头像
        new Thread(() -> {
            // The avatar is drawn only when the layout's enable flag is 1; an isRound value of 1
            // asks for a round image.
            if (Objects.nonNull(avatar) && NumberUtils.INTEGER_ONE.equals(avatar.getEnable())) {
                boolean round = NumberUtils.INTEGER_ONE.equals(avatar.getIsRound());
                try {
                    billboard.addImage(tAvatar, avatar.getX(), avatar.getY(), avatar.getW(), avatar.getH(), round);
                } catch (Exception e) {
                    log.error("给海报设置用户图像失败", e);
                }
            }
            countDownLatch.countDown();
        }).start();
        //设置用户名字
        if (Objects.nonNull(nameDto) && NumberUtils.INTEGER_ONE.equals(nameDto.getEnable())) {
            // The name is drawn on the calling thread while the workers run. Its y is moved down
            // by fontSize - 3, e.g. y 100 with font size 24 gives 121.
            billboard.setTextProp(
                    nameDto.getX(),
                    nameDto.getY() + nameDto.getFontSize() - 3,
                    nameDto.getFontSize(),
                    nameDto.getRed(),
                    nameDto.getGreen(),
                    nameDto.getBlue(),
                    contactName
            );
        }
        // 线程3：添加二维码
        new Thread(() -> {
            // The WeCom contact way is created first, and its QR URL and config id are stored on
            // the join so they are already set when the join is inserted after the latch.
            try {
                //生成企微二维码
                ConfigIdResp configIdResp = createFriendFissionQrcode(params, marketingJoin.getNum());
                marketingJoin.setQrcodeUrl(configIdResp.getQrCode());
                marketingJoin.setQrConfigId(configIdResp.getConfigId());

                // MessageFormat puts the join num into {0}, giving the landing URL that the
                // wrapped short link points to.
                String originUrl = MessageFormat.format(fissionQrcodeUrl, marketingJoin.getNum());
                LockCustomer lockCustomer = lockCustomerMapper.queryLockCustomer(marketingJoin.getCorpId());
                // When the corp has a lock-customer record in state 1, the QR is generated locally
                // at the layout size from a wrapped short link to the landing URL. Otherwise the
                // picture of the contact way's own QR code is drawn.
                if (lockCustomer != null && lockCustomer.getState() == 1) {
                    String shortUrl = weworkOauthService.wrapUrl(marketingJoin.getBizId(), marketingJoin.getCorpId(), originUrl, marketingJoin.getNum(), OauthShortUrlTypeEnum.MERCHANT_WRAP_URL.getValue());
                    BufferedImage qrcodeImage = getQRCodeImage(shortUrl, qrcodeDto.getW(), qrcodeDto.getH());
                    billboard.addImage(qrcodeImage, qrcodeDto.getX(), qrcodeDto.getY(), qrcodeDto.getW(), qrcodeDto.getH(), false);
                } else {
                    //获取二维码，并设置到图片
                    billboard.addImage(configIdResp.getQrCode(), qrcodeDto.getX(), qrcodeDto.getY(), qrcodeDto.getW(), qrcodeDto.getH(), false);
                }
            } catch (Exception e) {
                // Any failure here is logged and swallowed. The poster is then saved without a QR
                // code, and the join may lack qrcodeUrl and qrConfigId.
                log.info("为planId:{},contactId:{}生成专属海报异常", marketingPlan.getId(), params.getContactId(), e);
            }
            countDownLatch.countDown();
        }).start();

        //保存海报
        String fileName = "friendFission_" + marketingPlan.getId() + params.getContactId() + ".jpg";
        // The name joins plan id and contact id without a separator (plan 12 and contact wmA give
        // friendFission_12wmA.jpg) and resolves against the working directory.
        File file = new File(fileName);

        try {
            // await returns only after all three workers have counted down. The latch's
            // happens-before guarantee makes their writes to billboard, marketingJoin and params
            // visible after this point.
            countDownLatch.await();
        } catch (InterruptedException e) {
            log.error("等待生成海报发生异常", e);
            // On interrupt, the flag is restored and the empty result is returned; no file, join
            // or reward is written.
            Thread.currentThread().interrupt();
            return billboardResultDto;
        }
        billboard.saveTo(file);
        //上传到阿里云
        String fileUrl = aliyunOss.uploadFile(marketingPlan.getCorpId(), file, file.getName());
        // The uploaded URL becomes bgResultUrl, which sidebarBillboard finds on the next request
        // for the same contact so it can skip redrawing.
        marketingJoin.setBgResultUrl(fileUrl);
        //上传微信获取mediaId
        String mediaId = materialManagerService.getBillboardMediaId(marketingPlan.getBizId(), marketingPlan.getCorpId(), fileUrl, "image", file);
        //删除本地文件
        if (file.exists()) {
            // The local file is deleted only after both uploads, because getBillboardMediaId
            // receives the File as well as its URL.
            file.delete();
        }

        //生成海报记录
        if(params.getModel() == 1 || params.getModel() == 2) {
            // Models 1 and 2 start a chain at level 1 and are never marked as new customers.
            marketingJoin.setLevel(NumberUtils.INTEGER_ONE);
            marketingJoin.setIsNewCustomer(false);
        } else if(params.getModel() == 3) {
            // For model 3, a successful assist puts the contact one level below its inviter: an
            // inviter at level 2 gives 3, and an inviter with no join row counts as 0, giving 1. A
            // failed assist gives level 1.
            if(params.isAssistantSuccess()) {
                //层级为邀请人的层级加一
                Integer pLevel = marketingJoinMapper.getPlevelByCorpIdPlanIdAndContactId(marketingPlan.getCorpId(), marketingPlan.getId(), params.getPContactId());
                log.info("planId:{}, corpId:{}, pContactId:{}对应的级别为:{}", marketingPlan.getId(), marketingPlan.getCorpId(), params.getPContactId(), pLevel);
                if(Objects.isNull(pLevel)) {
                    pLevel = 0;
                }
                marketingJoin.setLevel(pLevel + 1);
            } else {
                marketingJoin.setLevel(NumberUtils.INTEGER_ONE);
            }
            //设置是否新客
            marketingJoin.setIsNewCustomer(params.getIsNewCustomer() == 1);
            // Model 3 also records the add-friend time and the inviter; for any model other than
            // 1, 2 or 3, the level and these fields stay unset.
            marketingJoin.setAddFriendTime(params.getAddFriendTime());
            marketingJoin.setPContactId(params.getPContactId());
        }
        // This is read after the latch so that it picks up the member num that
        // createFriendFissionQrcode may have written into params when it chose a random member.
        marketingJoin.setWeworkUserNum(params.getWeworkUserNum());

        // The join row is inserted first, then reward rows for every stage are created for this
        // contact and channel each time a new poster is generated.
        marketingJoinMapper.insertSelective(marketingJoin);
        //生成奖项
        addSaveMarketingReward(marketingPlan, params.getContactId(), params.getChannelId());

        billboardResultDto.setMediaId(mediaId);
        billboardResultDto.setPicUrl(fileUrl);

        return billboardResultDto;
    }

    /**
     * Inserts a new plan that is enabled, non-draft and non-deleted, with status 1 and the
     * friend-fission type. It writes the generated num back into params so add can return it, and
     * returns the id read from the entity after insertSelective.
     */
    private Long insertMarketingPlan(FissionPlanDto params) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        MarketingPlan marketingPlan = new MarketingPlan();
        marketingPlan.setNum(idGen.getNum());
        marketingPlan.setBizId(userInfo.getBizId());
        marketingPlan.setCorpId(userInfo.getCorpId());
        marketingPlan.setName(params.getName());
        marketingPlan.setEndTime(params.getEndTime());
        marketingPlan.setStatus(1);
        marketingPlan.setType(PlanType.FRIEND_FISSION_PLAN.getValue());
        marketingPlan.setTemplateType(0);
        marketingPlan.setIsDeleted(0);
        marketingPlan.setIsDraft(0);
        marketingPlan.setIsEnabled(1);
        marketingPlan.setCreateBy(userInfo.getId());
        marketingPlan.setCreateTime(new Date());
        marketingPlan.setUpdateBy(userInfo.getId());
        marketingPlan.setUpdateTime(new Date());

        marketingPlan.setCustomizeReply(params.getCustomizeReply());
        marketingPlanMapper.insertSelective(marketingPlan);
        params.setId(marketingPlan.getNum());
        return marketingPlan.getId();
    }

    /**
     * Loads the plan by num within the caller's corp and returns null when it is absent, which
     * makes mod stop early. Otherwise it overwrites the name, end time and custom reply,
     * recomputes the status, and saves the row.
     */
    private Long updateMarketingPlan(FissionPlanDto params) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        MarketingPlan marketingPlan = new MarketingPlan();
        marketingPlan.setNum(params.getId());
        marketingPlan.setCorpId(userInfo.getCorpId());
        marketingPlan = marketingPlanMapper.selectOne(marketingPlan);
        if (marketingPlan == null) {
            return null;
        }

        marketingPlan.setName(params.getName());
        marketingPlan.setEndTime(params.getEndTime());
        marketingPlan.setStatus(1);
        marketingPlan.setUpdateBy(userInfo.getId());
        marketingPlan.setUpdateTime(new Date());
        marketingPlan.setCustomizeReply(params.getCustomizeReply());

        List<FissionPlanStageDto> stages = params.getStages();
        // isUseAll stays true only when every submitted stage asks for no more rewards than
        // getRewardCount reports. Example: requests of 10 and 5 against counts of 10 and 3 break
        // at stage 2 (5 > 3) and give status 1; 10 and 3 against 10 and 3 give status 2. An empty
        // stage list keeps it true, which gives status 2.
        boolean isUseAll = true;
        for (FissionPlanStageDto stageDto : stages) {
            Integer rewardCount = marketingRewardMapper.getRewardCount(userInfo.getCorpId(), marketingPlan.getId(), stageDto.getStage());
            if (stageDto.getRewardCount() > rewardCount) {
                isUseAll = false;
                break;
            }
        }
        if (isUseAll) {
            marketingPlan.setStatus(2);
        } else {
            marketingPlan.setStatus(1);
        }
        marketingPlanMapper.updateByPrimaryKeySelective(marketingPlan);
        return marketingPlan.getId();
    }

    /**
     * Creates a permanent WeCom contact way (isTemp false, scene 2 for a QR code) whose state is
     * the join num, which ties friends added through it back to that join. inviteQrcodeType 1
     * makes a multi-member code (type 2) over all members bound to channel -1; any other value
     * makes a single-member code (type 1).
     */
    private ConfigIdResp createFriendFissionQrcode(CreateBillboardReqDto params, String state) {
        MarketingPlan marketingPlan = params.getMarketingPlan();
        FissionSwitchDto fissionSwitchDto = marketingConfigService.getSwitchConfig(marketingPlan.getCorpId(), marketingPlan.getId());
        log.info("createFriendFissionQrcode,fissionSwitchDto:{}", fissionSwitchDto);

        List<String> weworkUserIds = marketingPlanGroupUserMapper.queryGroupUserIds(marketingPlan.getId(), NumberUtils.LONG_MINUS_ONE);

        ContactWay contactWayConfig = new ContactWay();
        if (NumberUtils.INTEGER_ONE.equals(fissionSwitchDto.getInviteQrcodeType())) {
            contactWayConfig.setType(NumberUtils.INTEGER_TWO);
            contactWayConfig.setUserIds(weworkUserIds);
        } else {
            contactWayConfig.setType(NumberUtils.INTEGER_ONE);
            String weworkUserId = null;
            // Models 1 and 3 use the member whose num arrived in params. Any other model picks a
            // random member from the plan list and writes that member's num back into params,
            // which createBillboard later stores on the join.
            if (NumberUtils.INTEGER_ONE.equals(params.getModel()) || params.getModel() == 3) {
                //侧边栏登录的用户或扫描活动二维码的用户直接使用
                weworkUserId = weworkUserMapper.queryWeworkUserIdByNum(params.getWeworkUserNum());
            } else {
                //从活动关联的成员列表中随机选择一个来生成活码
                weworkUserId = weworkUserIds.get(rd.nextInt(weworkUserIds.size()));
                //海报记录的成员为选中的成员
                String weworkUserNum = weworkUserMapper.getNumByCorpIdAndWeworkUserId(marketingPlan.getCorpId(), weworkUserId);
                params.setWeworkUserNum(weworkUserNum);
            }
            log.info("createFriendFissionQrcode,选择的成员为:{}", weworkUserId);

            contactWayConfig.setUserIds(Lists.newArrayList(weworkUserId));
        }
        contactWayConfig.setScene(2);
        contactWayConfig.setState(state);
        contactWayConfig.setIsTemp(false);
        return contactWayClient.create(marketingPlan.getCorpId(), contactWayConfig);
    }


    /**
     * 构造 MarketingJoin 对象
     * @param params 创建海报请求参数 DTO
     * @return 构造好的 MarketingJoin 对象
     */
    private MarketingJoin buildMarketingJoin(CreateBillboardReqDto params) {
        // One generated num serves as the join's num and its qrcodeState, and createBillboard
        // passes it on as the contact-way state, which links a scan back to this row. The full
        // layout JSON is kept in bgParam. The level, new-customer flag, member num, QR fields and
        // result URL are filled in later by createBillboard.
        MarketingJoin marketingJoin = new MarketingJoin();
        String num = idGen.getNum();
        marketingJoin.setNum(num);
        marketingJoin.setBizId(params.getMarketingPlan().getBizId());
        marketingJoin.setCorpId(params.getMarketingPlan().getCorpId());
        marketingJoin.setContactId(params.getContactId());
        marketingJoin.setPlanId(params.getMarketingPlan().getId());
        marketingJoin.setPlanNum(params.getMarketingPlan().getNum());
        FissionBillboardDto fissionBillboardDto = params.getFissionBillboardDto();
        marketingJoin.setBgUrl(fissionBillboardDto.getBgUrl());
        marketingJoin.setBgParam(JacksonUtil.obj2Str(fissionBillboardDto));
        marketingJoin.setQrcodeState(num);
        marketingJoin.setChannelId(params.getChannelId());
        marketingJoin.setCreateTime(new Date());
        marketingJoin.setUpdateTime(new Date());

        return marketingJoin;
    }

    /**
     * 生成奖项
     *
     * @param marketingPlan 活动marketingPlan
     * @param contactId     邀请人id
     * @param channelId     渠道id
     */
    private void addSaveMarketingReward(MarketingPlan marketingPlan, String contactId, Long channelId) {
        // Copies each stage of the plan into a reward row for this contact and channel, marked as
        // not reached and not received, with the stage's invite target and reward quota. Stage
        // type 2 also carries the exchange code id. A plan without stages produces no rows.
        List<MarketingRewardStage> stages = marketingRewardStageMapper.selectByPlanId(marketingPlan.getId());
        for (MarketingRewardStage stage : stages) {
            MarketingReward marketingReward = new MarketingReward();
            marketingReward.setBizId(marketingPlan.getBizId());
            marketingReward.setCorpId(marketingPlan.getCorpId());
            marketingReward.setContactId(contactId);
            marketingReward.setPlanId(marketingPlan.getId());
            marketingReward.setPlanNum(marketingPlan.getNum());
            marketingReward.setChannelId(channelId);
            marketingReward.setStage(stage.getStage());
            marketingReward.setInviteCount(stage.getInviteCount());
            marketingReward.setRewardCount(stage.getRewardCount());
            marketingReward.setRewardType(stage.getType());
            marketingReward.setContent(stage.getContent());
            marketingReward.setIsReach(NumberUtils.INTEGER_ZERO);
            marketingReward.setIsReceive(NumberUtils.INTEGER_ZERO);
            marketingReward.setCreateTime(new Date());
            marketingReward.setUpdateTime(new Date());
            marketingReward.setIsDeleted(NumberUtils.INTEGER_ZERO);
            if (NumberUtils.INTEGER_TWO.equals(stage.getType())) {
                marketingReward.setCodeId(stage.getExchangeCodeId());
            }
            marketingRewardMapper.insert(marketingReward);
        }
    }
}
