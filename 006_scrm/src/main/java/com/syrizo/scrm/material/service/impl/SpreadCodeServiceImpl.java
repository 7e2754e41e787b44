/*
 * Manages promotion ("spread") codes for a marketing material: channel code rows and, under each
 * one, staff code rows, each holding an applet QR code image URL. Most public methods read the
 * current login user, resolve the material by its public num and scope queries by the user's
 * bizId. Creating codes inserts rows with empty QR URLs inside a transaction, then generates the
 * images on background threads through a shared pool. Editing compares the requested staff with
 * the stored rows and generates images inline. The allocation-rule caches from weworkAllocService
 * are created per rule and released when a channel's rule changes.
 */
package com.syrizo.scrm.material.service.impl;

import cn.mirevo.ad.common.dto.IdAndNameDto;
import cn.mirevo.ad.common.enums.AllocBusinessType;
import cn.mirevo.ad.common.req.alloc.CreateAllocCacheReq;
import cn.mirevo.ad.common.resp.alloc.CreateAllocCacheResp;
import cn.mirevo.ad.common.service.WeworkAllocService;
import cn.mirevo.scrm.weixin.sdk.api.applet.AppletQrcodeAPI;
import cn.mirevo.scrm.weixin.sdk.entity.applet.GenerateUrlLinkReq;
import cn.mirevo.scrm.weixin.sdk.entity.applet.GenerateUrlLinkResp;
import cn.mirevo.scrm.weixin.sdk.entity.applet.QrcodeCreateReq;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Functions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.applet.dto.req.AddFriendConfigReq;
import com.syrizo.scrm.applet.dto.resp.AddFriendConfigResp;
import com.syrizo.scrm.applet.service.AppletAccessTokenService;
import com.syrizo.scrm.common.component.AliyunOss;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.service.dto.FriendWelcomeDto;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.applet.dto.SpreadChannelStaffQuery;
import com.syrizo.scrm.dal.applet.entity.AppletMarketingAddFriendConfig;
import com.syrizo.scrm.dal.applet.entity.AppletMarketingMaterial;
import com.syrizo.scrm.dal.applet.entity.AppletSpreadChannel;
import com.syrizo.scrm.dal.applet.entity.AppletSpreadChannelStaff;
import com.syrizo.scrm.dal.applet.mapper.AppletMarketingAddFriendConfigMapper;
import com.syrizo.scrm.dal.applet.mapper.AppletMarketingMaterialMapper;
import com.syrizo.scrm.dal.applet.mapper.AppletSpreadChannelMapper;
import com.syrizo.scrm.dal.applet.mapper.AppletSpreadChannelStaffMapper;
import com.syrizo.scrm.dal.channel.mapper.ChannelMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.shop.entity.AppletInfo;
import com.syrizo.scrm.dal.shop.mapper.AppletInfoMapper;
import com.syrizo.scrm.dal.system.mapper.OrganizationMapper;
import com.syrizo.scrm.enums.AppletUseBusinessType;
import com.syrizo.scrm.enums.SpreadCodeTypeEnum;
import com.syrizo.scrm.enums.StaffTypeEnum;
import com.syrizo.scrm.material.dto.SpreadStaffDto;
import com.syrizo.scrm.material.dto.req.ChannelStaffDto;
import com.syrizo.scrm.material.dto.req.MaterialBaseReq;
import com.syrizo.scrm.material.dto.req.SpreadCodeAddReq;
import com.syrizo.scrm.material.dto.req.SpreadCodeDetailReq;
import com.syrizo.scrm.material.dto.req.SpreadCodeLinkReq;
import com.syrizo.scrm.material.dto.req.SpreadCodeListReq;
import com.syrizo.scrm.material.dto.req.SpreadCodeModReq;
import com.syrizo.scrm.material.dto.resp.ChannelSpreadCodeResp;
import com.syrizo.scrm.material.dto.resp.SpreadCodeDetailResp;
import com.syrizo.scrm.material.dto.resp.StaffSpreadCodeResp;
import com.syrizo.scrm.material.service.SpreadCodeService;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.lucene.util.NamedThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * 推广码
 * </p>
 *
 */
@Service
public class SpreadCodeServiceImpl implements SpreadCodeService {

    private static final Logger log = LoggerFactory.getLogger(SpreadCodeServiceImpl.class);

    /**
     * Uploads generated QR code files in getQrcodeUrl and returns their URL.
     */
    @Autowired
    private AliyunOss aliyunOss;
    /**
     * Creates allocation-rule caches in getAllocCacheId and releases them when channelCodeMod
     * changes a channel's rule.
     */
    @Resource
    private WeworkAllocService weworkAllocService;

    /**
     * Supplies the public nums given to channel codes, staff codes and add-friend configs;
     * responses and QR scenes expose these nums rather than database ids.
     */
    @Resource
    private IdGen idGen;
    /**
     * Calls the applet API for unlimited QR code files and for URL links.
     */
    @Resource
    private AppletQrcodeAPI appletQrcodeAPI;
    @Resource
    private AppletAccessTokenService appletAccessTokenService;
    @Resource
    private AppletMarketingMaterialMapper materialMapper;
    @Resource
    private AppletSpreadChannelMapper spreadChannelMapper;
    @Resource
    private AppletSpreadChannelStaffMapper channelStaffMapper;
    @Resource
    private ChannelMapper channelMapper;

    @Resource
    private AppletInfoMapper appletInfoMapper;
    @Resource
    private OrganizationMapper organizationMapper;
    @Resource
    private UserMapper userMapper;

    @Resource
    private AppletMarketingAddFriendConfigMapper appletMarketingAddFriendConfigMapper;
    /**
     * Applet page that both QR codes and URL links open; the code's a, b and c parameters go with
     * it as the scene or query string.
     */
    @Value("${applet.marketing.index.page}")
    private String marketingIndexPage;
    /**
     * Environment version sent with every QR code and URL link request, so both target the same
     * applet build.
     */
    @Value("${scrm.applet.envVersion}")
    private String envVersion;

    /**
     * Processor count, read once per instance, that sizes the background QR pool.
     */
    private final int size = Runtime.getRuntime().availableProcessors();
    /**
     * Pool for background QR generation in add, with core threads equal to processors and a
     * maximum of twice that; extra threads stop after 10 idle seconds. Extra threads start only
     * once the 2000-slot queue is full. If the maximum is also busy, CallerRunsPolicy runs the
     * task on the submitting launcher thread, so submission slows down instead of being rejected.
     * Example: 8 processors give 8 core and 16 maximum threads.
     */
    private final ExecutorService spreadCodeExecutorService = new ThreadPoolExecutor(size, size * 2, 10L, TimeUnit.SECONDS,
            new LinkedBlockingDeque<>(2000), new NamedThreadFactory("spreadCodeExecutorService"),
            new ThreadPoolExecutor.CallerRunsPolicy());

    /**
     * Lists the channel codes of a material for the user's biz, one response per code row, and
     * looks up channel display names in one batch query. It returns an empty list when the
     * material has no codes; an unknown material num throws PARAM_ERROR.
     */
    @Override
    public List<ChannelSpreadCodeResp> channelCodeList(MaterialBaseReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("channelCodeList:{},operatorId:{}", req, userInfo.getId());
        req.validateParams();
        // The material is addressed by its public num; its database id found here scopes the
        // channel code query.
        AppletMarketingMaterial marketingMaterial = materialMapper.selectByNum(req.getMaterialId());
        if (marketingMaterial == null) {
            log.info("channelCodeList,根据num:{}未查询到记录", req.getMaterialId());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请求参数不合法");
        }

        List<AppletSpreadChannel> spreadChannels = spreadChannelMapper.selectByBizIdAndMaterialId(userInfo.getBizId(),
                marketingMaterial.getId());
        if (CollectionUtils.isEmpty(spreadChannels)) {
            return Collections.emptyList();
        }
        // Collected into a set so that several codes on one channel share a single name lookup.
        Set<String> channelNums = spreadChannels.stream().map(AppletSpreadChannel::getChannelId).collect(Collectors.toSet());
        Map<String, String> channelNum2NameMap = channelMapper.selectNameByNums(userInfo.getBizId(),
                channelNums);
        List<ChannelSpreadCodeResp> resps = Lists.newArrayList();
        ChannelSpreadCodeResp resp;
        for (AppletSpreadChannel spreadChannel : spreadChannels) {
            resp = new ChannelSpreadCodeResp();
            resps.add(resp);
            // The response id is the code's public num, the same value add writes into the QR
            // scene.
            resp.setId(spreadChannel.getNum());
            resp.setMaterialId(req.getMaterialId());
            resp.setChannelId(spreadChannel.getChannelId());
            // A null map gives an empty name; a map without this channel gives null.
            resp.setChannelName(channelNum2NameMap != null ? channelNum2NameMap.get(spreadChannel.getChannelId()) : "");
            resp.setQrcodeUrl(spreadChannel.getQrcodeUrl());
        }
        return resps;
    }

    /**
     * Creates channel codes and their staff codes for one material in one transaction and leaves
     * QR image generation to background work. Each ChannelStaffDto expands to one channel code row
     * per channel id, and under each row to one staff row per employee num and per part-time
     * person. Example: one dto with 2 channels, 3 employees and 1 part-time person inserts 2
     * channel rows and 8 staff rows and queues 10 QR tasks. If a task fails, its row keeps the
     * empty qrcodeUrl it was stored with.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void add(SpreadCodeAddReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("add spread code req:{},operatorId:{}", req, userInfo.getId());
        req.validateParams();
        AppletMarketingMaterial marketingMaterial = materialMapper.selectByNum(req.getMaterialId());
        if (marketingMaterial == null) {
            log.info("根据materialNum:{}未查询到记录", req.getMaterialId());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "资料id值不合法");
        }
        Long materialId = marketingMaterial.getId();
        List<ChannelStaffDto> channelStaffDtos = req.getChannelStaffDtos();
        // Every dto is checked against the material's qrcodeConfig before any row is written, so
        // one invalid dto rejects the whole request.
        channelStaffDtos.forEach(channelStaffDto1 -> channelStaffDto1.validateParams(marketingMaterial.getQrcodeConfig()));
        // Resolved before the loops, so a missing, unverified or unauthorized applet fails the
        // request before any row is inserted.
        String appId = this.getAppletId(userInfo.getBizId());
        // Shared across all dtos and channels of this request. Each distinct non-blank rule id
        // creates one allocation cache, and every channel code with that rule reuses it. Example:
        // rule "R1" on two dtos with 3 channels each makes one createAllocCache call for 6 rows.
        Map<String, String> ruleId2CacheIdMap = Maps.newHashMap();
        // One timestamp for every create and update time this call writes.
        Date currDate = new Date();
        // Nums of every inserted channel code and staff code; the background QR tasks are driven
        // from these sets after all inserts.
        Set<String> channelSpreadCodeNums = Sets.newHashSet();
        Set<String> staffSpreadCodeNums = Sets.newHashSet();
        for (ChannelStaffDto channelStaffDto : channelStaffDtos) {
            Set<String> userNums = channelStaffDto.getUserIds();
            Set<String> partTimeJobPerson = channelStaffDto.getPartTimeJobPerson();
            //根据员工num获取到部门
            List<User> users = userMapper.getUserInfoByNums(userNums);
            // Maps an employee num to the num of the department found through the user's nodeId.
            // Employees without a nodeId, or whose department is not found, get no entry, and
            // their staff row stores an empty belongDeptId.
            Map<String, String> userId2NumMap = Maps.newHashMap();
            if (CollectionUtils.isNotEmpty(users)) {
                Map<Long, String> deptId2NumMap = organizationMapper.getNumByIds(userInfo.getBizId(),
                        users.stream().map(User::getNodeId).collect(Collectors.toSet()));
                for (User user : users) {
                    if (!Objects.isNull(user.getNodeId()) && deptId2NumMap.containsKey(user.getNodeId())) {
                        userId2NumMap.put(user.getNum(), deptId2NumMap.get(user.getNodeId()));
                    }
                }
            }
            for (String channelId : channelStaffDto.getChannelIds()) {
                List<AppletSpreadChannelStaff> spreadChannelStaffs = Lists.newArrayList();
                //分配规则id
                String allocRuleId = channelStaffDto.getAllocRuleId();
                // A blank rule id yields "" here, and the check below skips cache creation for it.
                String allocCacheId = ruleId2CacheIdMap.getOrDefault(allocRuleId, "");
                //获取分配规则缓存id
                if (StringUtils.isNotBlank(allocRuleId) && !ruleId2CacheIdMap.containsKey(allocRuleId)) {
                    // Throws BusinessException on any failure, which rolls back every row this
                    // call has inserted so far.
                    allocCacheId = this.getAllocCacheId(userInfo, allocRuleId);
                    ruleId2CacheIdMap.put(allocRuleId, allocCacheId);
                }
                //推广码图片需要异步生成
                String qrcodeUrl = "";
                //渠道推广码num
                String channelSpreadNum = idGen.getNum();
                channelSpreadCodeNums.add(channelSpreadNum);
                // The channel row is inserted with an empty qrcodeUrl, which updateQrcodeUrlByNum
                // replaces once the background task uploads the image.
                AppletSpreadChannel spreadChannel = buildSpreadChannel(materialId, channelSpreadNum,
                        channelId, allocRuleId, allocCacheId, qrcodeUrl, userInfo, currDate);
                // The staff rows below read spreadChannel.getId() after this insert as their
                // spreadChannelId, so the insert has to populate the generated id.
                spreadChannelMapper.insertSelective(spreadChannel);
                Long spreadChannelId = spreadChannel.getId();
                if (CollectionUtils.isNotEmpty(userNums)) {
                    for (String userNum : userNums) {
                        String channelStaffNum = idGen.getNum();
                        staffSpreadCodeNums.add(channelStaffNum);
                        AppletSpreadChannelStaff channelStaff = buildSpreadChannelStaff(userInfo, materialId, spreadChannelId,
                                userNum, StaffTypeEnum.EMPLOYEE.getStatus(), userId2NumMap.get(userNum), qrcodeUrl,
                                channelStaffNum, currDate);
                        spreadChannelStaffs.add(channelStaff);
                    }
                }

                //兼职小助手
                if (CollectionUtils.isNotEmpty(partTimeJobPerson)) {
                    for (String jobPerson : partTimeJobPerson) {
                        String channelStaffNum = idGen.getNum();
                        staffSpreadCodeNums.add(channelStaffNum);
                        // Part-time rows take the dto's deptId instead of a department found
                        // through a user record.
                        AppletSpreadChannelStaff channelStaff = buildSpreadChannelStaff(userInfo, materialId,
                                spreadChannelId, jobPerson, StaffTypeEnum.PART_TIME.getStatus(), channelStaffDto.getDeptId(), qrcodeUrl,
                                channelStaffNum, currDate);
                        spreadChannelStaffs.add(channelStaff);
                    }
                }
                if (CollectionUtils.isNotEmpty(spreadChannelStaffs)) {
                    // One batch insert per channel code; it is skipped when the dto has neither
                    // employees nor part-time persons.
                    channelStaffMapper.batchInsert(spreadChannelStaffs);
                }
            }
        }
        // The token is fetched once on the request thread and captured by every background task,
        // so a failure here still rolls back the transaction.
        String accessToken = appletAccessTokenService.getAccessToken(appId);
        // The launcher thread lets add return at once. Each submitted task builds a channel-code
        // QR image, uploads it and stores the URL by num. Any failure is logged and swallowed, so
        // one bad code does not stop the others.
        new Thread(() -> {
            for (String channelSpreadCodeNum : channelSpreadCodeNums) {
                spreadCodeExecutorService.submit(() -> {
                    try {
                        String qrcodeUrl = this.getQrcodeUrl(accessToken, userInfo.getCorpId(), SpreadCodeTypeEnum.CHANNEL_SPREAD_CODE.getValue(),
                                channelSpreadCodeNum, req.getMaterialId());
                        spreadChannelMapper.updateQrcodeUrlByNum(qrcodeUrl, channelSpreadCodeNum);
                    } catch (Exception ex) {
                        log.error("materialNum:{},channelSpreadCodeNum:{}生成推广码失败:",
                                req.getMaterialId(), channelSpreadCodeNum, ex);
                    }
                });
            }
        }).start();

        // Works like the channel launcher but for staff codes: it uses the staff code type and
        // updates staff rows by num.
        new Thread(() -> {
            for (String staffSpreadCodeNum : staffSpreadCodeNums) {
                spreadCodeExecutorService.submit(() -> {
                    try {
                        String qrcodeUrl = this.getQrcodeUrl(accessToken, userInfo.getCorpId(), SpreadCodeTypeEnum.STAFF_SPREAD_CODE.getValue(),
                                staffSpreadCodeNum, req.getMaterialId());
                        channelStaffMapper.updateQrcodeUrlByNum(qrcodeUrl, staffSpreadCodeNum);
                    } catch (Exception ex) {
                        log.error("materialNum:{},staffSpreadCodeNum:{}生成推广码失败:",
                                req.getMaterialId(), staffSpreadCodeNum, ex);
                    }
                });
            }
        }).start();

    }

    /**
     * Returns every channel code of one material and channel with its allocation rule, its
     * part-time persons and department, and its named employees. It throws BUSINESS_ERROR when the
     * material or its codes are missing. Staff rows for all codes are fetched in one query and
     * then grouped by their parent code.
     */
    @Override
    public List<SpreadCodeDetailResp> channelCodeDetail(SpreadCodeDetailReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("channelCodeDetail req:{},operatorId:{}", req, userInfo.getId());
        req.validateParams();
        AppletMarketingMaterial marketingMaterial = materialMapper.selectByNum(req.getMaterialId());
        if (marketingMaterial == null) {
            log.info("根据materialNum:{}未查询到记录", req.getMaterialId());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "资料id参数不合法");
        }
        List<AppletSpreadChannel> spreadChannels = spreadChannelMapper.queryByBizIdMaterialIdAndChannelId(userInfo.getBizId(),
                marketingMaterial.getId(), req.getChannelId());
        if (CollectionUtils.isEmpty(spreadChannels)) {
            log.info("根据materialId:{},channelId:{}未查询到记录", marketingMaterial.getId(), req.getChannelId());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "请求参数不合法");
        }
        // Database ids of the channel codes, used as the parent ids of their staff rows.
        Set<Long> spreadChannelIds = spreadChannels.stream().map(AppletSpreadChannel::getId).collect(Collectors.toSet());
        List<AppletSpreadChannelStaff> channelStaffs = channelStaffMapper.queryByMaterialIdAndSpreadChannelId(userInfo.getBizId(),
                marketingMaterial.getId(), spreadChannelIds);
        // Looked up once, since every code here belongs to the requested channel.
        Map<String, String> channelNum2NameMap = channelMapper.selectNameByNums(userInfo.getBizId(), Collections.singletonList(req.getChannelId()));

        List<SpreadCodeDetailResp> resps = Lists.newArrayList();
        SpreadCodeDetailResp resp;
        // When no staff rows exist, every channel code is returned with no staff. Otherwise every
        // channel code is returned with its staff, if any.
        if (CollectionUtils.isEmpty(channelStaffs)) {
            for (AppletSpreadChannel spreadChannel : spreadChannels) {
                resp = new SpreadCodeDetailResp();
                resps.add(resp);
                resp.setChannelSpreadCodeId(spreadChannel.getNum());
                resp.setMaterialId(marketingMaterial.getNum());
                resp.setChannelId(spreadChannel.getChannelId());
                resp.setChannelName(channelNum2NameMap != null ? channelNum2NameMap.get(req.getChannelId()) : "");
                resp.setAllocRuleId(spreadChannel.getAllocRuleId());
            }
            return resps;
        }
        // Groups staff rows by parent channel code id, so each code below picks only its own rows.
        Map<Long, List<AppletSpreadChannelStaff>> spreadChannelId2StaffsMap = channelStaffs.stream()
                .collect(Collectors.groupingBy(AppletSpreadChannelStaff::getSpreadChannelId));
        // The response follows the order of spreadChannels.
        for (AppletSpreadChannel spreadChannel : spreadChannels) {
            List<AppletSpreadChannelStaff> channelStaffList = spreadChannelId2StaffsMap.getOrDefault(spreadChannel.getId(),
                    Collections.emptyList());
            resp = new SpreadCodeDetailResp();
            resps.add(resp);
            resp.setChannelSpreadCodeId(spreadChannel.getNum());
            resp.setMaterialId(marketingMaterial.getNum());
            resp.setChannelId(spreadChannel.getChannelId());
            resp.setChannelName(channelNum2NameMap != null ? channelNum2NameMap.get(req.getChannelId()) : "");
            resp.setAllocRuleId(spreadChannel.getAllocRuleId());
            //兼职负责人员
            List<AppletSpreadChannelStaff> partTimeJobList = channelStaffList.stream()
                    .filter(staff -> StaffTypeEnum.PART_TIME.getStatus() == staff.getStaffType()).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(partTimeJobList)) {
                Set<String> partTimeJobPerson = partTimeJobList.stream()
                        .map(AppletSpreadChannelStaff::getUserId).collect(Collectors.toSet());
                // The department is read from the first part-time row only; add gives every
                // part-time row of a code the same deptId.
                String deptNum = partTimeJobList.get(0).getBelongDeptId();
                // One organization lookup runs per code that has part-time persons.
                Map<String, String> deptNum2NameMap = organizationMapper.getOrgNameByIds(userInfo.getBizId(), Collections.singletonList(deptNum));
                resp.setPartTimeJobPerson(partTimeJobPerson);
                resp.setDeptId(deptNum);
                resp.setDeptName(deptNum2NameMap != null ? deptNum2NameMap.get(deptNum) : "");
            }
            List<AppletSpreadChannelStaff> employees = channelStaffList.stream()
                    .filter(staff -> StaffTypeEnum.EMPLOYEE.getStatus() == staff.getStaffType()).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(employees)) {
                Set<String> userNums = employees.stream().map(AppletSpreadChannelStaff::getUserId).collect(Collectors.toSet());
                // Employees missing from the user lookup are left out of spreadStaff, and the list
                // follows the order of that lookup.
                List<User> users = userMapper.getUserInfoByNums(userNums);
                if (CollectionUtils.isNotEmpty(users)) {
                    List<SpreadStaffDto> staffDtos = Lists.newArrayList();
                    SpreadStaffDto spreadStaffDto;
                    for (User user : users) {
                        spreadStaffDto = new SpreadStaffDto();
                        staffDtos.add(spreadStaffDto);
                        spreadStaffDto.setUserId(user.getNum());
                        spreadStaffDto.setUserName(user.getName());
                    }
                    resp.setSpreadStaff(staffDtos);
                }
            }
        }
        return resps;
    }

    /**
     * Applies edits to the existing channel codes of one material and channel in one transaction.
     * Codes of that channel that are absent from the request are logically deleted along with
     * their staff. A changed allocation rule gets a new cache. For each code, employees and
     * part-time persons are compared with the stored rows: added ones are inserted with QR images
     * generated inline, and removed ones are logically deleted.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void channelCodeMod(List<SpreadCodeModReq> reqs) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("mod spread code reqs:{},operatorId:{}", reqs, userInfo.getId());
        // The material comes from the first request only, and every request is then validated
        // against that material's qrcodeConfig.
        AppletMarketingMaterial marketingMaterial = materialMapper.selectByNum(reqs.get(0).getMaterialId());
        if (marketingMaterial == null) {
            log.info("根据materialNum:{}未查询到记录", reqs.get(0).getMaterialId());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "资料id参数不合法");
        }
        reqs.forEach(req -> req.validate(marketingMaterial.getQrcodeConfig()));
        Date currDate = new Date();
        // Public nums of the codes being edited; the query below returns the matching rows within
        // this biz and material.
        Set<String> channelSpreadIds = reqs.stream().map(SpreadCodeModReq::getChannelSpreadCodeId).collect(Collectors.toSet());
        List<AppletSpreadChannel> spreadChannels = spreadChannelMapper.selectByParams(userInfo.getBizId(),
                marketingMaterial.getId(), channelSpreadIds);
        if (CollectionUtils.isEmpty(spreadChannels)) {
            log.info("根据materialId:{},channelSpreadIds:{}未查询到记录", marketingMaterial.getId(), channelSpreadIds);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "请求参数不合法");
        }
        //数据库中需要删除的渠道推广码
        Set<Long> newSpreadChannelIds = spreadChannels.stream().map(AppletSpreadChannel::getId).collect(Collectors.toSet());
        // All current code ids for the material and the first request's channel; any id not among
        // the edited codes is removed. Example: stored {11,12,13} and requested codes resolving to
        // {11,13} logically delete code 12 and its staff.
        Set<Long> oldSpreadChannelIds = spreadChannelMapper.selectIdsByMaterialIdAndChannelId(userInfo.getBizId(),
                marketingMaterial.getId(), reqs.get(0).getChannelId());
        // CollectionUtils.removeAll returns a new collection and leaves both inputs unchanged.
        Collection<Long> needDelSpreadChannelIds = CollectionUtils.removeAll(oldSpreadChannelIds, newSpreadChannelIds);
        if (CollectionUtils.isNotEmpty(needDelSpreadChannelIds)) {
            log.info("channelCodeMod,需要删除的渠道推广码ids:{}", needDelSpreadChannelIds);
            //需要删除的推广码
            spreadChannelMapper.logicDelByIds(userInfo.getId(), currDate, needDelSpreadChannelIds);
            //需要删除的推广码负责员工
            channelStaffMapper.logicDelByMaterialIdAndSpreadChannelIds(userInfo.getId(), currDate,
                    userInfo.getBizId(), marketingMaterial.getId(), needDelSpreadChannelIds);
        }

        // Keyed by public num so each request finds its stored row by channelSpreadCodeId.
        Map<String, AppletSpreadChannel> spreadChannelNum2SpreadChannelMap = spreadChannels.stream()
                .collect(Collectors.toMap(AppletSpreadChannel::getNum, Functions.identity()));
        String appId = this.getAppletId(userInfo.getBizId());
        // One token serves every inline QR generation in the loop below.
        String accessToken = appletAccessTokenService.getAccessToken(appId);
        // Old cache ids released inside the loop are also collected here for the background
        // release pass after the loop.
        Set<String> cacheRuleIds = Sets.newHashSet();
        for (SpreadCodeModReq req : reqs) {
            AppletSpreadChannel spreadChannel = spreadChannelNum2SpreadChannelMap.get(req.getChannelSpreadCodeId());
            //老的分配规则缓存id
            String oldAllocRuleId = spreadChannel.getAllocRuleId();
            // Read before the row is updated, because the update below overwrites this cache id.
            String oldAllocCacheId = spreadChannel.getAllocRuleCacheId();
            //编辑后新的
            String newAllocRuleId = req.getAllocRuleId();
            log.info("编辑前后的分配规则，oldAllocRuleId:{},newAllocRuleId:{}", oldAllocRuleId, newAllocRuleId);
            //编辑前后分配规则不同
            boolean isNeedReleaseCacheRule = false;
            // When the new rule is blank, the channel row is cleared of its rule and cache id, and
            // the old cache is then released.
            if (!Objects.equals(oldAllocRuleId, newAllocRuleId)) {
                // Example cases: old "R1" and new "R2" set the flag, create a cache for R2, update
                // the row and later release the old cache. Old "" and new "R2" only create and
                // store the new cache. Old null and new "" differ by equals, but neither branch
                // runs, so the row is left as it is.
                if (StringUtils.isNotBlank(oldAllocRuleId)) {
                    isNeedReleaseCacheRule = true;
                }
                if (StringUtils.isNotBlank(newAllocRuleId) || isNeedReleaseCacheRule) {
                    //获取分配规则缓存id
                    String allocCacheId = this.getAllocCacheId(userInfo, newAllocRuleId);
                    // defaultString turns a null rule id into "", matching the "" that
                    // getAllocCacheId returns for a blank rule.
                    spreadChannel.setAllocRuleId(StringUtils.defaultString(newAllocRuleId));
                    spreadChannel.setAllocRuleCacheId(allocCacheId);
                    spreadChannel.setUpdateBy(userInfo.getId());
                    spreadChannel.setUpdateTime(currDate);
                    // Written inside the same transaction, before the staff changes of this code.
                    spreadChannelMapper.updateByPrimaryKey(spreadChannel);
                }
            }
            //编辑前后负责销售
            Set<String> newEmployee = req.getUserIds();
            //编辑前后兼职构总
            Set<String> newPartTimeJobPerson = req.getPartTimeJobPerson();
            //数据库中数据
            List<AppletSpreadChannelStaff> channelStaffs = channelStaffMapper.queryByMaterialIdAndSpreadChannelId(
                    userInfo.getBizId(), marketingMaterial.getId(), Collections.singletonList(spreadChannel.getId()));
            // Both lists stay null when the code has no staff rows; the checks below treat null
            // and empty alike through CollectionUtils.
            List<AppletSpreadChannelStaff> employeeList = null;
            List<AppletSpreadChannelStaff> partTimeJobPersonList = null;
            if (CollectionUtils.isNotEmpty(channelStaffs)) {
                employeeList = channelStaffs.stream()
                        .filter(staff -> staff.getStaffType() == StaffTypeEnum.EMPLOYEE.getStatus())
                        .collect(Collectors.toList());
                partTimeJobPersonList = channelStaffs.stream()
                        .filter(staff -> staff.getStaffType() == StaffTypeEnum.PART_TIME.getStatus())
                        .collect(Collectors.toList());
            }
            //判断兼职小助手所属部门是否编辑
            if (CollectionUtils.isNotEmpty(partTimeJobPersonList)) {
                // The stored department is read from the first part-time row. When the request
                // gives a different non-blank deptId, every existing part-time row of the code is
                // moved to it; a blank request deptId leaves them unchanged.
                String oldDeptId = partTimeJobPersonList.get(0).getBelongDeptId();
                log.info("编辑前后的兼职隶属部门,oldDeptId:{}, newDeptId:{}", oldDeptId, req.getDeptId());
                if (StringUtils.isNotBlank(req.getDeptId()) && !req.getDeptId().equals(oldDeptId)) {
                    channelStaffMapper.updateDeptIdByIds(userInfo.getId(), currDate, req.getDeptId(),
                            partTimeJobPersonList.stream().map(AppletSpreadChannelStaff::getId).collect(Collectors.toList()));
                }
            }
            Long materialId = marketingMaterial.getId();
            Long spreadChannelId = spreadChannel.getId();
            // Reused for both staff types: first for employee additions, then reset before the
            // part-time diff.
            Collection<String> needAddUserIds = Sets.newHashSet();
            // Database ids of staff rows to delete logically, gathered from both the employee and
            // part-time diffs and deleted in one call.
            Collection<Long> needDelIds = Lists.newArrayList();
            //新增推广码负责员工
            List<AppletSpreadChannelStaff> needAddRecords = Lists.newArrayList();
            // An empty employee set removes every stored employee row. With no stored rows, all
            // requested nums are added; otherwise the two set differences decide. Example: stored
            // {u1,u2} and requested {u2,u3} add u3 and delete the row of u1.
            if (CollectionUtils.isEmpty(newEmployee)) {
                if (CollectionUtils.isNotEmpty(employeeList)) {
                    needDelIds.addAll(employeeList.stream().map(AppletSpreadChannelStaff::getId).collect(Collectors.toList()));
                }
            } else {
                if (CollectionUtils.isEmpty(employeeList)) {
                    needAddUserIds.addAll(newEmployee);
                } else {
                    // Expects one stored employee row per user num; Collectors.toMap throws
                    // IllegalStateException on a duplicate key.
                    Map<String, AppletSpreadChannelStaff> userId2StaffMap = employeeList.stream()
                            .collect(Collectors.toMap(AppletSpreadChannelStaff::getUserId, Functions.identity()));
                    Set<String> oldEmployee = userId2StaffMap.keySet();
                    needAddUserIds.addAll(CollectionUtils.removeAll(newEmployee, oldEmployee));
                    Collection<String> needDelUserIds = CollectionUtils.removeAll(oldEmployee, newEmployee);
                    if (CollectionUtils.isNotEmpty(needDelUserIds)) {
                        for (String userId : needDelUserIds) {
                            needDelIds.add(userId2StaffMap.get(userId).getId());
                        }
                    }
                }
                String qrcodeUrl;
                Map<String, String> userId2NumMap = Maps.newHashMap();
                // Department nums are resolved only for the employees being added, in the same way
                // as in add.
                if (CollectionUtils.isNotEmpty(needAddUserIds)) {
                    List<User> users = userMapper.getUserInfoByNums(needAddUserIds);
                    if (CollectionUtils.isNotEmpty(users)) {
                        Map<Long, String> deptId2NumMap = organizationMapper.getNumByIds(userInfo.getBizId(),
                                users.stream().map(User::getNodeId).collect(Collectors.toSet()));
                        for (User user : users) {
                            if (!Objects.isNull(user.getNodeId()) && deptId2NumMap.containsKey(user.getNodeId())) {
                                userId2NumMap.put(user.getNum(), deptId2NumMap.get(user.getNodeId()));
                            }
                        }
                    }
                }
                for (String userId : needAddUserIds) {
                    String channelStaffNum = idGen.getNum();
                    // Unlike add, the QR image is generated synchronously, so a failure throws
                    // BusinessException and rolls back the whole edit.
                    qrcodeUrl = this.getQrcodeUrl(accessToken, userInfo.getCorpId(), SpreadCodeTypeEnum.STAFF_SPREAD_CODE.getValue(),
                            channelStaffNum, req.getMaterialId());
                    AppletSpreadChannelStaff channelStaff = buildSpreadChannelStaff(userInfo, materialId,
                            spreadChannelId, userId, StaffTypeEnum.EMPLOYEE.getStatus(), userId2NumMap.get(userId), qrcodeUrl,
                            channelStaffNum, currDate);
                    needAddRecords.add(channelStaff);
                }
            }
            // Reset so that part-time additions start from an empty set.
            needAddUserIds = Sets.newHashSet();
            // The same diff rules as for employees, applied to part-time persons; new part-time
            // rows take the request's deptId.
            if (CollectionUtils.isEmpty(newPartTimeJobPerson)) {
                if (CollectionUtils.isNotEmpty(partTimeJobPersonList)) {
                    needDelIds.addAll(partTimeJobPersonList.stream()
                            .map(AppletSpreadChannelStaff::getId).collect(Collectors.toList()));
                }
            } else {
                if (CollectionUtils.isEmpty(partTimeJobPersonList)) {
                    needAddUserIds.addAll(newPartTimeJobPerson);
                } else {
                    Map<String, AppletSpreadChannelStaff> userId2PartTimeStaffMap = partTimeJobPersonList.stream()
                            .collect(Collectors.toMap(AppletSpreadChannelStaff::getUserId, Functions.identity()));
                    Set<String> oldPartTimeJobPerson = userId2PartTimeStaffMap.keySet();
                    needAddUserIds.addAll(CollectionUtils.removeAll(newPartTimeJobPerson, oldPartTimeJobPerson));
                    Collection<String> needDelUserIds = CollectionUtils.removeAll(oldPartTimeJobPerson, newPartTimeJobPerson);
                    if (CollectionUtils.isNotEmpty(needDelUserIds)) {
                        for (String userId : needDelUserIds) {
                            needDelIds.add(userId2PartTimeStaffMap.get(userId).getId());
                        }
                    }
                }
                String qrcodeUrl;
                for (String userId : needAddUserIds) {
                    String channelStaffNum = idGen.getNum();
                    qrcodeUrl = this.getQrcodeUrl(accessToken, userInfo.getCorpId(), SpreadCodeTypeEnum.STAFF_SPREAD_CODE.getValue(),
                            channelStaffNum, req.getMaterialId());
                    AppletSpreadChannelStaff channelStaff = buildSpreadChannelStaff(userInfo, materialId,
                            spreadChannelId, userId, StaffTypeEnum.PART_TIME.getStatus(), req.getDeptId(), qrcodeUrl,
                            channelStaffNum, currDate);
                    needAddRecords.add(channelStaff);
                }
            }
            if (CollectionUtils.isNotEmpty(needAddRecords)) {
                // Additions of both staff types go in one batch insert, and removals in one
                // logical delete after it.
                channelStaffMapper.batchInsert(needAddRecords);
            }
            if (CollectionUtils.isNotEmpty(needDelIds)) {
                channelStaffMapper.logicDelByIds(userInfo.getId(), currDate, needDelIds);
            }
            //判断是否需要释放分配规则缓存
            if (isNeedReleaseCacheRule && StringUtils.isNotBlank(oldAllocCacheId)) {
                // Reached only when the rule changed away from a non-blank old rule and the row
                // had a cache id. Any failure thrown by the synchronous release below propagates
                // and rolls back the edit.
                cacheRuleIds.add(oldAllocCacheId);
                weworkAllocService.releaseByCacheNum(oldAllocCacheId);
            }
        }
        //异步执行释放所有缓存信息
        if (CollectionUtils.isNotEmpty(cacheRuleIds)) {
            // Runs on its own thread after the loop. Each release failure is logged and the
            // remaining ids continue, and nothing here affects the transaction's outcome.
            new Thread(() -> {
                for (String cacheRuleId : cacheRuleIds) {
                    try {
                        log.info("释放名片缓存cacheRuleId:{}", cacheRuleId);
                        weworkAllocService.releaseByCacheNum(cacheRuleId);
                    } catch (Exception ex) {
                        log.error("释放名片缓存cacheRuleId:{}失败：", cacheRuleId, ex);
                    }
                }
            }).start();
        }
    }

    /**
     * Pages through the staff codes of one material and channel and returns each code's QR URL,
     * staff type and display name. A missing material or channel code throws BUSINESS_ERROR.
     */
    @Override
    public List<StaffSpreadCodeResp> staffQrcodeList(SpreadCodeListReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("add spread code reqs:{},operatorId:{}", req, userInfo.getId());
        req.validateParams();
        AppletMarketingMaterial marketingMaterial = materialMapper.selectByNum(req.getMaterialId());
        if (marketingMaterial == null) {
            log.info("根据materialNum:{}未查询到记录", req.getMaterialId());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "资料id参数不合法");
        }
        List<AppletSpreadChannel> spreadChannels = spreadChannelMapper.queryByBizIdMaterialIdAndChannelId(
                userInfo.getBizId(), marketingMaterial.getId(), req.getChannelId());
        if (CollectionUtils.isEmpty(spreadChannels)) {
            log.info("根据materialId:{},channelNum:{}未查询到记录", marketingMaterial.getId(), req.getChannelId());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "请求参数不合法");
        }
        Map<String, String> channelNum2NameMap = channelMapper.selectNameByNums(userInfo.getBizId(),
                Collections.singletonList(req.getChannelId()));
        String channelName = MapUtils.isNotEmpty(channelNum2NameMap) ? channelNum2NameMap.get(req.getChannelId()) : "";

        SpreadChannelStaffQuery query = new SpreadChannelStaffQuery();
        query.setBizId(userInfo.getBizId());
        query.setMaterialId(marketingMaterial.getId());
        // Covers every channel code of the channel, so one page can mix staff rows from several
        // codes.
        query.setSpreadChannelIds(spreadChannels.stream().map(AppletSpreadChannel::getId).collect(Collectors.toSet()));
        query.setOffset(req.getPageDto().getOffset());
        query.setPageSize(req.getPageDto().getPageSize());

        List<AppletSpreadChannelStaff> channelStaffs = channelStaffMapper.selectListByQuery(query);
        // An empty page returns before the count query, so pageDto's count is not set in that
        // case.
        if (CollectionUtils.isEmpty(channelStaffs)) {
            return Collections.emptyList();
        }
        // Total for the same query, written back into the request's pageDto for the caller.
        int count = channelStaffMapper.selectCountByQuery(query);
        req.getPageDto().setCount(count);

        List<AppletSpreadChannelStaff> employees = channelStaffs.stream()
                .filter(staff -> StaffTypeEnum.EMPLOYEE.getStatus() == staff.getStaffType())
                .collect(Collectors.toList());
        Map<String, String> userNum2NameMap = null;
        if (CollectionUtils.isNotEmpty(employees)) {
            Set<String> userNums = employees.stream().map(AppletSpreadChannelStaff::getUserId).collect(Collectors.toSet());
            List<User> users = userMapper.getUserInfoByNums(userNums);
            if (CollectionUtils.isNotEmpty(users)) {
                // If user nums repeat, the merge function keeps the later name.
                userNum2NameMap = users.stream().collect(Collectors.toMap(User::getNum, User::getName, (k1,k2)->k2));
            }
        }
        List<StaffSpreadCodeResp> resps = Lists.newArrayList();
        StaffSpreadCodeResp codeResp;
        for (AppletSpreadChannelStaff channelStaff : channelStaffs) {
            codeResp = new StaffSpreadCodeResp();
            resps.add(codeResp);
            codeResp.setId(channelStaff.getNum());
            codeResp.setMaterialId(req.getMaterialId());
            codeResp.setQrcodeUrl(channelStaff.getQrcodeUrl());
            codeResp.setStaffType(channelStaff.getStaffType());
            // The type description comes from StaffTypeEnum for the stored staff type.
            codeResp.setStaffTypeDesc(StaffTypeEnum.get(channelStaff.getStaffType()).getDesc());
            codeResp.setChannelName(channelName);
            // Employee names come from the user lookup: a null map gives "", and a user missing
            // from it gives null. Part-time rows show their stored userId as the name.
            if (StaffTypeEnum.EMPLOYEE.getStatus() == channelStaff.getStaffType()) {
                codeResp.setStaffName(userNum2NameMap != null ? userNum2NameMap.get(channelStaff.getUserId()) : "");
            } else {
                codeResp.setStaffName(channelStaff.getUserId());
            }

        }
        return resps;
    }

    /**
     * Builds an applet URL link that opens the marketing page with the same a, b and c parameters
     * used in QR scenes, and returns the link string.
     */
    @Override
    public String getLink(SpreadCodeLinkReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("getLink,req:{},operatorId:{}", req, userInfo.getId());
        req.validateParams();
        String appId = this.getAppletId(userInfo.getBizId());
        StringBuilder sb = new StringBuilder();
        // Example: type 2, code num "N1" and material "M9" give "a=2&b=N1&c=M9".
        sb.append("a=").append(req.getSpreadCodeType()).append("&b=")
                .append(req.getSpreadCodeId()).append("&c=").append(req.getMaterialId());
        GenerateUrlLinkReq urlLinkReq = new GenerateUrlLinkReq();
        urlLinkReq.setPath(marketingIndexPage);
        urlLinkReq.setQuery(sb.toString());
        // Requests an expiring link with expire type 1.
        urlLinkReq.setIsExpire(true);
        urlLinkReq.setExpireType(NumberUtils.INTEGER_ONE);
        urlLinkReq.setEnvVersion(envVersion);

        // Token failures and API failures alike surface as one BUSINESS_ERROR; the original
        // exception is only logged.
        try {
            String accessToken = appletAccessTokenService.getAccessToken(appId);
            GenerateUrlLinkResp urlLinkResp = appletQrcodeAPI.generateUrlLinkUrl(accessToken, urlLinkReq);
            return urlLinkResp.getUrlLink();
        } catch (Exception ex) {
            log.error("urlLinkReq:{},生成小程序url link发生异常:", urlLinkReq, ex);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "生成小程序链接失败，请稍后重试");
        }
    }

    /**
     * Stores the add-friend settings for a material, converted from the request by
     * convert2AddFriendConfig using the material's database id. A fresh num is set on every call
     * before insertOrUpdate.
     */
    @Override
    public void addFriendConfig(AddFriendConfigReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("addFriendConfig,req:{},operatorId:{}", req, userInfo.getId());
        req.validateParams();
        AppletMarketingMaterial marketingMaterial = materialMapper.selectByNum(req.getMaterialId());
        if (marketingMaterial == null) {
            log.warn("根据materialNum:{}未查询到记录", req.getMaterialId());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请求参数不合法");
        }
        AppletMarketingAddFriendConfig addFriendConfig = req.convert2AddFriendConfig(userInfo, marketingMaterial.getId());
        addFriendConfig.setNum(idGen.getNum());
        appletMarketingAddFriendConfigMapper.insertOrUpdate(addFriendConfig);
    }

    /**
     * Returns the add-friend settings for a material and channel; when nothing is stored, only
     * materialId and channelId are filled. Tags are parsed from a JSON array string and the
     * welcome content from a JSON object string, each only when it is non-blank.
     */
    @Override
    public AddFriendConfigResp addFriendConfigDetail(AddFriendConfigReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("addFriendConfigDetail,req:{},operatorId:{}", req, userInfo.getId());
        req.validateParams();
        AppletMarketingMaterial marketingMaterial = materialMapper.selectByNum(req.getMaterialId());
        if (marketingMaterial == null) {
            log.warn("根据materialNum:{}未查询到记录", req.getMaterialId());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请求参数不合法");
        }
        AddFriendConfigResp addFriendConfigResp = new AddFriendConfigResp();
        addFriendConfigResp.setMaterialId(req.getMaterialId());
        addFriendConfigResp.setChannelId(req.getChannelId());
        AppletMarketingAddFriendConfig addFriendConfig = appletMarketingAddFriendConfigMapper
                .selectByMaterialIdAndChannelId(userInfo.getBizId(), marketingMaterial.getId(), req.getChannelId());
        if (addFriendConfig == null) {
            log.warn("资料:{}对应的渠道:{}还未配置加好友相关信息", req.getMaterialId(), req.getChannelId());
            return addFriendConfigResp;
        }

        addFriendConfigResp.setAddFriendRemark(addFriendConfig.getAddFriendRemark());
        if (StringUtils.isNotBlank(addFriendConfig.getTagIds())) {
            addFriendConfigResp.setTagIds(JSONArray.parseArray(addFriendConfig.getTagIds(), IdAndNameDto.class));
        }
        if (StringUtils.isNotBlank(addFriendConfig.getWelcomeContent())) {
            addFriendConfigResp.setAddFriendWelcome(JSONObject.parseObject(addFriendConfig.getWelcomeContent(), FriendWelcomeDto.class));
        }
        return addFriendConfigResp;
    }

    /**
     * Creates an allocation cache for a rule num through weworkAllocService and returns its id; a
     * blank rule num returns "" without any call. Any failure, including a null response, becomes
     * BUSINESS_ERROR, so callers inside a transaction roll back.
     */
    private String getAllocCacheId(CurrentUserInfo userInfo, String allocRuleNum) {
        if (StringUtils.isBlank(allocRuleNum)) {
            return "";
        }
        CreateAllocCacheReq cacheReq = new CreateAllocCacheReq();
        cacheReq.setBizId(userInfo.getBizId());
        cacheReq.setAllocRuleNum(allocRuleNum);
        cacheReq.setBusinessType(AllocBusinessType.APPLET_MARKETING_MATERIAL.getType());
        cacheReq.setCreateBy(userInfo.getId());

        try {
            CreateAllocCacheResp cacheResp = weworkAllocService.createAllocCache(cacheReq);
            return cacheResp.getAllocCacheId();
        } catch (Exception ex) {
            log.info("getAllocCacheId,获取分配规则缓存id异常:", ex);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "获取分配规则缓存信息失败,请稍后重试");
        }
    }

    /**
     * Requests an unlimited QR code file whose scene uses the same a, b and c format as getLink,
     * uploads it under the corp id with the file's own name and returns the URL from the upload.
     * The temporary file is deleted in finally whether the upload succeeded or not, and any
     * failure becomes BUSINESS_ERROR.
     */
    private String getQrcodeUrl(String accessToken, String corpId, Integer spreadCodeType, String uniqNum, String materialId) {
        QrcodeCreateReq qrcodeCreateReq = new QrcodeCreateReq();
        qrcodeCreateReq.setPage(marketingIndexPage);
        String scene = "a=" + spreadCodeType + "&b=" + uniqNum + "&c=" + materialId;
        qrcodeCreateReq.setScene(scene);
        qrcodeCreateReq.setEnvVersion(envVersion);
        File file = null;
        try {
            file = appletQrcodeAPI.getUnlimitedQrcodeFile(accessToken, qrcodeCreateReq);
            return aliyunOss.uploadFile(corpId, file, file.getName());
        } catch (Exception ex) {
            log.info("getQrcodeUrl,qrcodeCreateReq:{}生成推广码失败:", qrcodeCreateReq, ex);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "生成推广码失败,请稍后重试");
        } finally {
            if (file != null && file.exists()) {
                file.delete();
            }
        }
    }


    /**
     * Finds the applet this biz uses for marketing materials and returns its appId. It throws
     * BUSINESS_ERROR when no such applet exists, when verifyType is not 0 or when authStatus is
     * not 1. A null in either field also fails, because the checks call equals on the constant.
     */
    private String getAppletId(Long bizId) {
        AppletInfo appletInfo = appletInfoMapper.getByBizIdAndBusinessType(bizId,
                AppletUseBusinessType.MARKETING_MATERIAL.getType());
        if (appletInfo == null) {
            log.info("getAppletId,根据bizId:{}未查询到用于营销资料的小程序", bizId);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未查询到可用于营销资料的小程序");
        }
        if (!NumberUtils.INTEGER_ZERO.equals(appletInfo.getVerifyType())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "小程序还未进行微信认证");
        }
        if (!NumberUtils.INTEGER_ONE.equals(appletInfo.getAuthStatus())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "小程序还未授权");
        }
        return appletInfo.getAppId();
    }

    /**
     * Builds a channel code row marked as not deleted (isDeleted 0), with create and update stamps
     * both set to the given date and user; the caller supplies the num and does the insert.
     */
    private AppletSpreadChannel buildSpreadChannel(Long materialId, String channelSpreadNum, String channelId,
                                                   String allocRuleId, String allocCacheId, String qrcodeUrl,
                                                   CurrentUserInfo userInfo, Date currDate) {
        AppletSpreadChannel spreadChannel = new AppletSpreadChannel();
        spreadChannel.setNum(channelSpreadNum);
        spreadChannel.setBizId(userInfo.getBizId());
        spreadChannel.setMaterialId(materialId);
        spreadChannel.setChannelId(channelId);
        spreadChannel.setAllocRuleId(allocRuleId);
        spreadChannel.setAllocRuleCacheId(allocCacheId);
        spreadChannel.setQrcodeUrl(qrcodeUrl);
        spreadChannel.setIsDeleted(NumberUtils.INTEGER_ZERO);
        spreadChannel.setCreateTime(currDate);
        spreadChannel.setCreateBy(userInfo.getId());
        spreadChannel.setUpdateTime(currDate);
        spreadChannel.setUpdateBy(userInfo.getId());
        return spreadChannel;
    }

    /**
     * Builds a staff code row under the given channel code id, with the same deletion flag and
     * stamps as buildSpreadChannel; a null or blank belongDeptId is stored as "".
     */
    private AppletSpreadChannelStaff buildSpreadChannelStaff(CurrentUserInfo userInfo, Long materialId, Long spreadChannelId,
                                                             String staffId, Integer staffType, String belongDeptId,
                                                             String qrcodeUrl, String num, Date currDate) {
        AppletSpreadChannelStaff channelStaff = new AppletSpreadChannelStaff();
        channelStaff.setNum(num);
        channelStaff.setBizId(userInfo.getBizId());
        channelStaff.setMaterialId(materialId);
        channelStaff.setSpreadChannelId(spreadChannelId);
        channelStaff.setUserId(staffId);
        channelStaff.setStaffType(staffType);
        channelStaff.setBelongDeptId(StringUtils.isNotBlank(belongDeptId) ? belongDeptId : "");
        channelStaff.setQrcodeUrl(qrcodeUrl);
        channelStaff.setIsDeleted(NumberUtils.INTEGER_ZERO);
        channelStaff.setCreateTime(currDate);
        channelStaff.setCreateBy(userInfo.getId());
        channelStaff.setUpdateTime(currDate);
        channelStaff.setUpdateBy(userInfo.getId());
        return channelStaff;
    }

}
