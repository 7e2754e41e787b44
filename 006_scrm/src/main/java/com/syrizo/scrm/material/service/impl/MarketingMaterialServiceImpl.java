/*
 * Backs the marketing-material feature: admin calls list, add, view, edit and shelve material rows
 * with their tag, backup-member, group and file child rows, each scoped to the logged-in user's
 * bizId and addressed by the public num rather than the row id. Edits diff the tag and member sets
 * against stored ones, but soft-delete and re-insert every group and file. getAllocQrcode serves
 * applet visitors: it walks a fixed order of rules (locked customer, earlier allocation, backup
 * member, spread staff, allocation rule) to pick one wework member QR code. It hands the
 * write-back of the visitor record, CRM lead creation and add-friend setup keyed by the QR state
 * to two bounded thread pools. The other public methods keep group-join status, mobile bindings
 * and CRM tags of applet contacts in step.
 */
package com.syrizo.scrm.material.service.impl;

import cn.mirevo.ad.common.dto.IdAndNameDto;
import cn.mirevo.ad.common.enums.AllocBusinessType;
import cn.mirevo.ad.common.resp.alloc.GetQrcodeResp;
import cn.mirevo.ad.common.service.WeworkAllocService;
import cn.mirevo.crm.common.enums.SourceType;
import cn.mirevo.crm.common.service.CrmLeadsService;
import cn.mirevo.crm.common.service.CrmLeadsTagService;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsReq;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsTagReq;
import cn.mirevo.customer.center.dto.resp.CustomerDetailResp;
import cn.mirevo.customer.center.enums.ModuleType;
import cn.mirevo.customer.center.service.CcCustomerInfoService;
import cn.mirevo.customer.center.service.CcCustomerNumService;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Functions;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.applet.dto.req.QueryConfigReq;
import com.syrizo.scrm.applet.dto.req.marketingmaterial.GetAllocQrcodeReq;
import com.syrizo.scrm.applet.dto.req.setting.ViewSettingReq;
import com.syrizo.scrm.applet.dto.resp.AppletCountResp;
import com.syrizo.scrm.applet.dto.resp.ConfigResp;
import com.syrizo.scrm.applet.dto.resp.marketingmaterial.GetAllocQrcodeResp;
import com.syrizo.scrm.applet.service.AppletSettingService;
import com.syrizo.scrm.applet.service.AppletStaticService;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.AddWeworkStatusEnum;
import com.syrizo.scrm.common.enums.SysChannelEnum;
import com.syrizo.scrm.common.enums.YnEnum;
import com.syrizo.scrm.common.perm.service.UserRoleCommonService;
import com.syrizo.scrm.common.service.AreaService;
import com.syrizo.scrm.common.service.QrCodeService;
import com.syrizo.scrm.common.service.ScrmContactService;
import com.syrizo.scrm.common.service.ScrmLockCustomerService;
import com.syrizo.scrm.common.service.dto.AddFriendRemarkConfigDto;
import com.syrizo.scrm.common.service.dto.FriendWelcomeDto;
import com.syrizo.scrm.common.service.dto.TagConfigDto;
import com.syrizo.scrm.common.service.dto.WelcomeConfigDto;
import com.syrizo.scrm.common.service.dto.req.ModMobileSyncReq;
import com.syrizo.scrm.common.service.dto.resp.WeworkUserResp;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.applet.dto.AppletMaterialQuery;
import com.syrizo.scrm.dal.applet.entity.AppletConfig;
import com.syrizo.scrm.dal.applet.entity.AppletContactInfo;
import com.syrizo.scrm.dal.applet.entity.AppletLevelConfig;
import com.syrizo.scrm.dal.applet.entity.AppletMarketingAddFriendConfig;
import com.syrizo.scrm.dal.applet.entity.AppletMarketingMaterial;
import com.syrizo.scrm.dal.applet.entity.AppletMarketingMaterialFile;
import com.syrizo.scrm.dal.applet.entity.AppletMarketingMaterialGroup;
import com.syrizo.scrm.dal.applet.entity.AppletMarketingMaterialTag;
import com.syrizo.scrm.dal.applet.entity.AppletMarketingMaterialUserInfo;
import com.syrizo.scrm.dal.applet.entity.AppletMarketingMaterialWeworkUser;
import com.syrizo.scrm.dal.applet.entity.AppletSpreadChannel;
import com.syrizo.scrm.dal.applet.entity.AppletSpreadChannelStaff;
import com.syrizo.scrm.dal.applet.mapper.AppletConfigMapper;
import com.syrizo.scrm.dal.applet.mapper.AppletContactInfoMapper;
import com.syrizo.scrm.dal.applet.mapper.AppletLevelConfigMapper;
import com.syrizo.scrm.dal.applet.mapper.AppletMarketingAddFriendConfigMapper;
import com.syrizo.scrm.dal.applet.mapper.AppletMarketingMaterialFileMapper;
import com.syrizo.scrm.dal.applet.mapper.AppletMarketingMaterialGroupMapper;
import com.syrizo.scrm.dal.applet.mapper.AppletMarketingMaterialMapper;
import com.syrizo.scrm.dal.applet.mapper.AppletMarketingMaterialTagMapper;
import com.syrizo.scrm.dal.applet.mapper.AppletMarketingMaterialUserInfoMapper;
import com.syrizo.scrm.dal.applet.mapper.AppletMarketingMaterialWeworkUserMapper;
import com.syrizo.scrm.dal.applet.mapper.AppletSpreadChannelMapper;
import com.syrizo.scrm.dal.applet.mapper.AppletSpreadChannelStaffMapper;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.channel.mapper.ChannelMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.qyqrcodetask.mapper.QyQrcodeSubTaskMapper;
import com.syrizo.scrm.dal.wework.dto.WeworkUserDto;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkTagMapper;
import com.syrizo.scrm.enums.AppletConfigTypeEnum;
import com.syrizo.scrm.enums.GroupConfigEnum;
import com.syrizo.scrm.enums.IntoGroupStatusEnum;
import com.syrizo.scrm.enums.MarketingMaterialGlobalQrcodeConfigEnum;
import com.syrizo.scrm.enums.QrcodeConfigEnum;
import com.syrizo.scrm.enums.ShelvesStatusEnum;
import com.syrizo.scrm.enums.StaffTypeEnum;
import com.syrizo.scrm.material.dto.TagDto;
import com.syrizo.scrm.material.dto.req.AppletMaterialAddReq;
import com.syrizo.scrm.material.dto.req.AppletMaterialDetailReq;
import com.syrizo.scrm.material.dto.req.AppletMaterialListReq;
import com.syrizo.scrm.material.dto.req.AppletMaterialModReq;
import com.syrizo.scrm.material.dto.req.AppletMaterialModStatusReq;
import com.syrizo.scrm.material.dto.req.GroupFileDto;
import com.syrizo.scrm.material.dto.req.MaterialGroupDto;
import com.syrizo.scrm.material.dto.resp.AppletMaterialDetailResp;
import com.syrizo.scrm.material.dto.resp.AppletMaterialListResp;
import com.syrizo.scrm.material.service.MarketingMaterialService;

import java.util.ArrayList;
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

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.lucene.util.NamedThreadFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 *  营销资料实现类
 * </p>
 *
 */
@Service
@Slf4j
public class MarketingMaterialServiceImpl implements MarketingMaterialService {

    @Resource
    private UserRoleCommonService userRoleCommonService;
    @Resource
    private AreaService areaService;
    @Resource
    private IdGen idGen;
    @Resource
    private QrCodeService qrCodeService;
    @Resource
    private AppletMarketingMaterialMapper materialMapper;
    @Resource
    private AppletMarketingMaterialTagMapper materialTagMapper;
    @Resource
    private AppletMarketingMaterialWeworkUserMapper materialWeworkUserMapper;
    @Resource
    private AppletMarketingMaterialGroupMapper materialGroupMapper;
    @Resource
    private AppletMarketingMaterialFileMapper materialFileMapper;
    @Resource
    private UserMapper userMapper;
    @Resource
    private AppletLevelConfigMapper appletLevelConfigMapper;
    @Resource
    private AppletConfigMapper appletConfigMapper;
    @Resource
    private WeworkTagMapper weworkTagMapper;
    @Resource
    private WeworkUserMapper weworkUserMapper;
    /**
     * Same mapper type as materialMapper; the applet-facing paths (getAllocQrcode, selectTagIds)
     * read through this field, the admin paths through the other.
     */
    @Resource
    private AppletMarketingMaterialMapper appletMarketingMaterialMapper;
    @Resource
    private AppletMarketingMaterialUserInfoMapper appletMarketingMaterialUserInfoMapper;
    @Resource
    private WeworkAllocService weworkAllocService;
    @Resource
    private AppletSpreadChannelStaffMapper appletSpreadChannelStaffMapper;
    @Resource
    private AppletSpreadChannelMapper appletSpreadChannelMapper;
    @Resource
    private AppletSettingService appletSettingService;
    /**
     * Same mapper type as materialWeworkUserMapper; the applet-facing QR code paths use this field
     * to read backup members.
     */
    @Resource
    private AppletMarketingMaterialWeworkUserMapper appletMarketingMaterialWeworkUserMapper;
    @Resource
    private BusinessCustomerMapper businessCustomerMapper;
    @Resource
    private ScrmLockCustomerService scrmLockCustomerService;
    @Resource
    private AppletContactInfoMapper appletContactInfoMapper;
    @Resource
    private CrmLeadsService crmLeadsService;
    @Resource
    private QyQrcodeSubTaskMapper qyQrcodeSubTaskMapper;
    @Resource
    private WeworkChatRoomRelationMapper weworkChatRoomRelationMapper;
    @Resource
    private ChannelMapper channelMapper;
    @Resource
    private CcCustomerNumService ccCustomerNumService;
    @Resource
    private CcCustomerInfoService ccCustomerInfoService;
    @Resource
    private WeworkContactMapper weworkContactMapper;
    @Resource
    private WeworkContactRelationMapper weworkContactRelationMapper;
    @Resource
    private AppletMarketingAddFriendConfigMapper appletMarketingAddFriendConfigMapper;
    @Resource
    private ScrmContactService scrmContactService;
    /**
     * Processor count, used as the core size of both pools below; their maximum size is twice
     * this, e.g. 4 cores gives 4 core threads and up to 8.
     */
    private final int size = Runtime.getRuntime().availableProcessors();

    /**
     * Runs getAllocQrcode's post-response write-back. Threads above the core size end after 10
     * idle seconds, and the queue holds 1000 tasks; once it and all threads are full,
     * CallerRunsPolicy runs the task on the submitting request thread, so the request slows down
     * instead of the task being dropped.
     */
    private final ExecutorService appletMarketingMaterialService = new ThreadPoolExecutor(size, size * 2, 10L, TimeUnit.SECONDS,
            new LinkedBlockingDeque<>(1000), new NamedThreadFactory("appletMarketingMaterialService"), new ThreadPoolExecutor.CallerRunsPolicy());
    /**
     * A separate pool with the same sizing, used only for pushing add-friend config by QR state,
     * so those calls queue apart from the write-back tasks.
     */
    private final ExecutorService syncAddFriendConfigService = new ThreadPoolExecutor(size, size * 2, 10L, TimeUnit.SECONDS,
            new LinkedBlockingDeque<>(1000), new NamedThreadFactory("syncAddFriendConfigService"), new ThreadPoolExecutor.CallerRunsPolicy());


    /**
     * JSON used by getViewSetting when a bizId has no view-setting row of its own.
     */
    @Value("${scrm.applet.viewSetting.default}")
    private String viewSettingDefault;
    @Resource
    private CrmLeadsTagService crmLeadsTagService;

    @Resource
    private AppletStaticService appletStaticService;

    /**
     * Returns one page of materials visible to the operator, with names resolved in batch: one
     * query each for users, areas and categories, plus one stats call in buildMaterialList,
     * whatever the page size.
     */
    @Override
    public List<AppletMaterialListResp> list(AppletMaterialListReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("applet material list, req:{}, operatorId:{}", req, userInfo.getId());
        // 参数校验
        req.validateParams();
        // 处理查询条件
        Set<Long> manageUserIds = userRoleCommonService.getManageUserIds();
        AppletMaterialQuery appletMaterialQuery = req.buildQuery(userInfo.getBizId(), manageUserIds);
        // 查询营销资料对象
        List<AppletMarketingMaterial> marketingMaterials = materialMapper.selectListByQuery(appletMaterialQuery);
        // An empty page returns before the count query, so pageDto's count is left as the caller
        // sent it.
        if (CollectionUtils.isEmpty(marketingMaterials)) {
            log.info("根据查询条件appletMaterialQuery:{}未查询到营销资料", appletMaterialQuery);
            return Collections.emptyList();
        }
        // 查询总数
        Integer count = materialMapper.selectCountByQuery(appletMaterialQuery);
        req.getPageDto().setCount(count);
        // 查询用户信息和地区信息、分类信息
        Set<Long> userIds = Sets.newHashSet();
        Set<String> areaCodes = Sets.newHashSet();
        Set<String> categoryIds = Sets.newHashSet();
        // Gathers keys from every row so each lookup below runs once for the whole page; both
        // creator and last updater go into one user-id set.
        for (AppletMarketingMaterial marketingMaterial : marketingMaterials) {
            userIds.add(marketingMaterial.getCreateBy());
            userIds.add(marketingMaterial.getUpdateBy());
            if (StringUtils.isNotBlank(marketingMaterial.getAreaCode())) {
                areaCodes.add(marketingMaterial.getAreaCode());
            }
            if (StringUtils.isNotBlank(marketingMaterial.getFirstCategoryId())) {
                categoryIds.add(marketingMaterial.getFirstCategoryId());
            }
            if (StringUtils.isNotBlank(marketingMaterial.getSecondCategoryId())) {
                categoryIds.add(marketingMaterial.getSecondCategoryId());
            }
        }
        // 查询用户信息
        Map<Long, String> userId2NameMap = userMapper.selectUserIdAndNameByIds(userInfo.getBizId(), userInfo.getCorpId(), userIds);
        // 查询地区信息
        Map<String, String> areaCode2FullNameMap = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(areaCodes)) {
            areaCode2FullNameMap = areaService.getFullNames(areaCodes);
        }
        // 查询分类信息
        Map<String, String> categoryId2NameMap = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(categoryIds)) {
            List<AppletLevelConfig> appletLevelConfigs = appletLevelConfigMapper.selectByNums(categoryIds);
            if (CollectionUtils.isNotEmpty(appletLevelConfigs)) {
                // toMap needs each num to appear once among the returned configs; a repeated num
                // makes it throw IllegalStateException.
                categoryId2NameMap = appletLevelConfigs.stream()
                        .collect(Collectors.toMap(AppletLevelConfig::getNum, AppletLevelConfig::getName));
            }
        }
        // 组装返回对象
        return buildMaterialList(marketingMaterials, userId2NameMap, areaCode2FullNameMap, categoryId2NameMap);
    }

    /**
     * Runs in one transaction rolled back on any exception, so the material row and all child rows
     * are written together or not at all.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void add(AppletMaterialAddReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("applet material add,req:{},operatorId:{}", req, userInfo.getId());
        // 查询查询开关配置
        ViewSettingReq viewSettingReq = getViewSetting(userInfo.getBizId());
        // 参数校验
        req.validateParams(viewSettingReq);
        // One timestamp is shared by the material and all its child rows so their create and
        // update times match exactly.
        Date currDate = new Date();
        // 营销资料对象入库
        AppletMarketingMaterial appletMarketingMaterial = buildMarketingMaterial(req, userInfo, currDate);
        // The child rows below take their materialId from the id read after this insert, so the
        // insert must populate the generated key on the entity.
        materialMapper.insertSelective(appletMarketingMaterial);
        Long materialId = appletMarketingMaterial.getId();
        // 保存标签
        if (CollectionUtils.isNotEmpty(req.getTagIds())) {
            List<AppletMarketingMaterialTag> materialTags = buildMaterialTagList(req.getTagIds(), materialId, userInfo, currDate);
            materialTagMapper.batchInsert(materialTags);
        }
        // 保存备用成员
        if (CollectionUtils.isNotEmpty(req.getWeworkUserNums())) {
            List<AppletMarketingMaterialWeworkUser> materialWeworkUsers = buildMaterialWeworkUserList(req.getWeworkUserNums(), materialId, userInfo, currDate);
            materialWeworkUserMapper.batchInsert(materialWeworkUsers);
        }
        // 保存分组和文件
        addSaveGroupAndFile(req.getGroupDtos(), req.getGroupConfig(), materialId, userInfo, currDate);
    }

    /**
     * Looks up a material by its public num, checks it belongs to the caller's bizId, then loads
     * tag names, backup-member names, groups and files for buildMaterialDetailInfo.
     */
    @Override
    public AppletMaterialDetailResp detail(AppletMaterialDetailReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("applet material detail, req:{}, operatorId:{}", req, userInfo.getId());
        // 参数校验
        req.validateParams();
        AppletMarketingMaterial marketingMaterial = materialMapper.selectByNum(req.getId());
        // A missing row and a row of another bizId raise the same error, so a caller cannot tell
        // them apart.
        if (marketingMaterial == null || !Objects.equals(marketingMaterial.getBizId(), userInfo.getBizId())) {
            log.info("根据num:{}未查询到记录", req.getId());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "请求参数不合法");
        }
        // 查询标签
        Long bizId = userInfo.getBizId();
        String corpId = userInfo.getCorpId();
        Long materialId = marketingMaterial.getId();
        Set<String> tagIds = materialTagMapper.selectTagIdsByBizIdAndMaterialId(bizId, materialId);
        // Left null when there are no tags; buildMaterialDetailInfo tests it with MapUtils, which
        // treats null as empty.
        Map<String, String> tagId2NameMap = null;
        if (CollectionUtils.isNotEmpty(tagIds)) {
            tagId2NameMap = weworkTagMapper.queryTagIdAndName(corpId, tagIds);
        }
        // 查询备用成员
        Set<String> weworkUserNums = materialWeworkUserMapper.selectWeworkUserIdByBizIdAndMaterialId(bizId, materialId);
        Map<String, String> weworkUserId2NameMap = null;
        if (CollectionUtils.isNotEmpty(weworkUserNums)) {
            weworkUserId2NameMap = weworkUserMapper.queryWeworkUserNameMapByNums(corpId, weworkUserNums);
        }
        // 查询分组
        Map<Long, AppletMarketingMaterialGroup> groupId2GroupMap = Maps.newHashMap();
        // Group rows are only read when the material is configured with groups; otherwise the map
        // stays empty.
        if (GroupConfigEnum.GROUP.getValue() == marketingMaterial.getGroupConfig()) { // 有分组情况
            List<AppletMarketingMaterialGroup> materialGroups = materialGroupMapper.selectByBizIdAndMaterialId(bizId, materialId);
            if (CollectionUtils.isNotEmpty(materialGroups)) {
                groupId2GroupMap = materialGroups.stream()
                        .collect(Collectors.toMap(AppletMarketingMaterialGroup::getId, Functions.identity()));
            }
        }
        // 查询文件
        Map<Long, List<AppletMarketingMaterialFile>> groupId2FilesMap = Maps.newHashMap();
        // Files are read whatever the group config and bucketed by groupId; ungrouped files carry
        // group id 0, as written by addSaveGroupAndFile.
        List<AppletMarketingMaterialFile> materialFiles = materialFileMapper.selectByBizIdAndMaterialId(bizId, materialId);
        if (CollectionUtils.isNotEmpty(materialFiles)) {
            groupId2FilesMap = materialFiles.stream()
                    .collect(Collectors.groupingBy(AppletMarketingMaterialFile::getGroupId));
        }
        // 组装返回对象
        return buildMaterialDetailInfo(marketingMaterial, tagId2NameMap, weworkUserId2NameMap, groupId2GroupMap
                , groupId2FilesMap);
    }

    /**
     * Edits a material in one transaction. The handlers run before the row's setters because
     * handleGroupAndFile and handleQrcodeConfig compare against the old groupConfig and
     * qrcodeConfig still held on the loaded entity.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void mod(AppletMaterialModReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("applet material mod:{},operatorId:{}", req, userInfo.getId());
        // 查询查询开关配置
        ViewSettingReq viewSettingReq = getViewSetting(userInfo.getBizId());
        // 参数校验
        req.validateParams(viewSettingReq);
        // req.getId() is the public num, as in detail; a num from another bizId is rejected.
        AppletMarketingMaterial marketingMaterial = materialMapper.selectByNum(req.getId());
        if (marketingMaterial == null || !Objects.equals(marketingMaterial.getBizId(), userInfo.getBizId())) {
            log.info("mod,根据num:{}未查询到记录", req.getId());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "资料id参数不合法");
        }
        Long materialId = marketingMaterial.getId();
        Date currDate = new Date();
        // 处理标签
        handleTag(materialId, req.getTagIds(), userInfo, currDate);
        // 处理备用成员
        handleWeworkUser(materialId, req.getWeworkUserNums(), userInfo, currDate);
        // 处理分组和文件
        handleGroupAndFile(materialId, req.getGroupConfig(), marketingMaterial.getGroupConfig(), req.getGroupDtos(), userInfo, currDate);
        // 处理二维码设置
        handleQrcodeConfig(materialId, req.getQrcodeConfig(), marketingMaterial.getQrcodeConfig(), userInfo, currDate);
        // 修改营销资料数据
        marketingMaterial.setAreaCode(req.getAreaCode());
        marketingMaterial.setFirstCategoryId(req.getFirstCategoryId());
        marketingMaterial.setSecondCategoryId(req.getSecondCategoryId());
        marketingMaterial.setTitle(req.getTitle());
        marketingMaterial.setPicUrl(req.getPicUrl());
        marketingMaterial.setInitNumber(req.getInitNumber());
        marketingMaterial.setAuthConfig(req.getAuthConfig());
        marketingMaterial.setQrcodeConfig(req.getQrcodeConfig());
        marketingMaterial.setGroupConfig(req.getGroupConfig());
        marketingMaterial.setUpdateBy(userInfo.getId());
        marketingMaterial.setUpdateTime(currDate);
        // Unlike the selective insert in add, this writes every column of the entity, so all
        // fields copied from req above are stored as given.
        materialMapper.updateByPrimaryKey(marketingMaterial);
    }

    /**
     * Changes the shelf status only; there is no parameter validation and no transaction, just the
     * ownership check and one update.
     */
    @Override
    public void modStatus(AppletMaterialModStatusReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("applet material modStatus,req:{}, operatorId:{}", req, userInfo.getId());
        AppletMarketingMaterial marketingMaterial = materialMapper.selectByNum(req.getId());
        if (marketingMaterial == null || !Objects.equals(marketingMaterial.getBizId(), userInfo.getBizId())) {
            log.info("modStatus,根据num:{}未查询到记录", req.getId());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "资料id参数不合法");
        }
        // The update is addressed by the public num from the request, not by the internal id of
        // the loaded row.
        materialMapper.updateStatus(req.getStatus(), userInfo.getId(), req.getId());
    }

    /**
     * Maps each material to a list row, filling names only where the lookup maps hold the key, so
     * missing users, areas or categories leave those names unset.
     */
    private List<AppletMaterialListResp> buildMaterialList(List<AppletMarketingMaterial> marketingMaterials
            , Map<Long, String> userId2NameMap, Map<String, String> areaCode2FullNameMap, Map<String, String> categoryId2NameMap) {
        List<AppletMaterialListResp> resps = Lists.newArrayList();
        // 查询营销资料下的统计数据
        Set<String> materialNums = marketingMaterials.stream().map(AppletMarketingMaterial::getNum).collect(Collectors.toSet());
        // One stats call for all nums on the page; a material without an entry keeps the default
        // staticsCounts.
        Map<String, AppletCountResp> materialId2AppletCountMap = appletStaticService.spreadStatisticByMaterialIds(materialNums);
        for (AppletMarketingMaterial marketingMaterial : marketingMaterials) {
            AppletMaterialListResp resp = new AppletMaterialListResp();
            resps.add(resp);
            resp.setId(marketingMaterial.getNum());
            resp.setTitle(marketingMaterial.getTitle());
            // 统计数据
            if (materialId2AppletCountMap.get(marketingMaterial.getNum()) != null) {
                resp.setStaticsCounts(materialId2AppletCountMap.get(marketingMaterial.getNum()));
            }
            if (StringUtils.isNotBlank(marketingMaterial.getAreaCode())) {
                // Area code "1" is shown as the whole country without a lookup; any other code
                // needs an entry in the area map.
                if ("1".equals(marketingMaterial.getAreaCode())) {
                    resp.setAreaName("全国");
                } else if (MapUtils.isNotEmpty(areaCode2FullNameMap) && areaCode2FullNameMap.containsKey(marketingMaterial.getAreaCode())) {
                    resp.setAreaName(areaCode2FullNameMap.get(marketingMaterial.getAreaCode()));
                }
            }
            if (StringUtils.isNotBlank(marketingMaterial.getFirstCategoryId()) && MapUtils.isNotEmpty(categoryId2NameMap)
                    && categoryId2NameMap.containsKey(marketingMaterial.getFirstCategoryId())) {
                resp.setFirstCategoryName(categoryId2NameMap.get(marketingMaterial.getFirstCategoryId()));
            }
            if (StringUtils.isNotBlank(marketingMaterial.getSecondCategoryId()) && MapUtils.isNotEmpty(categoryId2NameMap)
                    && categoryId2NameMap.containsKey(marketingMaterial.getSecondCategoryId())) {
                resp.setSecondCategoryName(categoryId2NameMap.get(marketingMaterial.getSecondCategoryId()));
            }
            resp.setStatus(marketingMaterial.getStatus());
            // The status must have an entry in ShelvesStatusEnum.CACHE, because the lookup result
            // is dereferenced for its description.
            resp.setStatusDesc(ShelvesStatusEnum.CACHE.get(marketingMaterial.getStatus()).getDesc());
            resp.setCreateTime(marketingMaterial.getCreateTime());
            resp.setUpdateTime(marketingMaterial.getUpdateTime());
            if (MapUtils.isNotEmpty(userId2NameMap) && userId2NameMap.containsKey(marketingMaterial.getCreateBy())) {
                resp.setCreatorName(userId2NameMap.get(marketingMaterial.getCreateBy()));
            }
            if (MapUtils.isNotEmpty(userId2NameMap) && userId2NameMap.containsKey(marketingMaterial.getUpdateBy())) {
                resp.setUpdatorName(userId2NameMap.get(marketingMaterial.getUpdateBy()));
            }
            resp.setQrcodeConfig(marketingMaterial.getQrcodeConfig());
        }
        return resps;
    }

    /**
     * New materials start in the NOT_ON shelf status, with status-change, create and update times
     * all equal to currDate; the num from idGen is the public id that detail, mod and modStatus
     * later look up.
     */
    private AppletMarketingMaterial buildMarketingMaterial(AppletMaterialAddReq req, CurrentUserInfo userInfo, Date currDate) {
        AppletMarketingMaterial appletMarketingMaterial = new AppletMarketingMaterial();
        appletMarketingMaterial.setBizId(userInfo.getBizId());
        appletMarketingMaterial.setNum(idGen.getNum());
        appletMarketingMaterial.setAreaCode(req.getAreaCode());
        appletMarketingMaterial.setFirstCategoryId(req.getFirstCategoryId());
        appletMarketingMaterial.setSecondCategoryId(req.getSecondCategoryId());
        appletMarketingMaterial.setTitle(req.getTitle());
        appletMarketingMaterial.setPicUrl(req.getPicUrl());
        appletMarketingMaterial.setInitNumber(req.getInitNumber());
        appletMarketingMaterial.setAuthConfig(req.getAuthConfig());
        appletMarketingMaterial.setQrcodeConfig(req.getQrcodeConfig());
        appletMarketingMaterial.setGroupConfig(req.getGroupConfig());
        appletMarketingMaterial.setStatus(ShelvesStatusEnum.NOT_ON.getStatus());
        appletMarketingMaterial.setStatusChangeTime(currDate);
        appletMarketingMaterial.setCreateTime(currDate);
        appletMarketingMaterial.setCreateBy(userInfo.getId());
        appletMarketingMaterial.setUpdateTime(currDate);
        appletMarketingMaterial.setUpdateBy(userInfo.getId());
        return appletMarketingMaterial;
    }

    /**
     * Builds one live (isDeleted 0) link row per tag id; add passes all tags, handleTag passes
     * only the newly added ones.
     */
    private List<AppletMarketingMaterialTag> buildMaterialTagList(Collection<String> tagIds, Long materialId
            , CurrentUserInfo userInfo, Date currDate) {
        List<AppletMarketingMaterialTag> materialTags = Lists.newArrayList();
        for (String tagId : tagIds) {
            AppletMarketingMaterialTag materialTag = new AppletMarketingMaterialTag();
            materialTags.add(materialTag);
            materialTag.setBizId(userInfo.getBizId());
            materialTag.setMaterialId(materialId);
            materialTag.setTagId(tagId);
            materialTag.setIsDeleted(NumberUtils.INTEGER_ZERO);
            materialTag.setCreateTime(currDate);
            materialTag.setCreateBy(userInfo.getId());
            materialTag.setUpdateTime(currDate);
            materialTag.setUpdateBy(userInfo.getId());
        }
        return materialTags;
    }

    /**
     * Builds one live link row per backup wework member num, used by add for all members and by
     * handleWeworkUser for additions only.
     */
    private List<AppletMarketingMaterialWeworkUser> buildMaterialWeworkUserList(Collection<String> weworkUserNums
            , Long materialId, CurrentUserInfo userInfo, Date currDate) {
        List<AppletMarketingMaterialWeworkUser> materialWeworkUsers = Lists.newArrayList();
        for (String weworkUserNum : weworkUserNums) {
            AppletMarketingMaterialWeworkUser materialWeworkUser = new AppletMarketingMaterialWeworkUser();
            materialWeworkUsers.add(materialWeworkUser);
            materialWeworkUser.setBizId(userInfo.getBizId());
            materialWeworkUser.setMaterialId(materialId);
            materialWeworkUser.setWeworkUserNum(weworkUserNum);
            materialWeworkUser.setIsDeleted(NumberUtils.INTEGER_ZERO);
            materialWeworkUser.setCreateTime(currDate);
            materialWeworkUser.setCreateBy(userInfo.getId());
            materialWeworkUser.setUpdateTime(currDate);
            materialWeworkUser.setUpdateBy(userInfo.getId());
        }
        return materialWeworkUsers;
    }

    /**
     * Stores groups and files for a material. With no grouping, only the first DTO's files are
     * kept, under group id 0, and any further DTOs are ignored; with grouping, every DTO becomes a
     * group row.
     */
    private void addSaveGroupAndFile(List<MaterialGroupDto> groupDtos, Integer groupConfig, Long materialId
            , CurrentUserInfo userInfo, Date currDate) {
        if (CollectionUtils.isEmpty(groupDtos)) {
            log.info("addSaveGroupAndFile,materialId:{}没有对应的分组和文件", materialId);
            return;
        }
        // 分组文件集合
        List<AppletMarketingMaterialFile> materialFiles = Lists.newArrayList();
        if (GroupConfigEnum.NONE_GROUP.getValue() == groupConfig) { // 无分组
            buildMaterialFiles(materialFiles, groupDtos.get(0).getGroupFiles(),
                    NumberUtils.LONG_ZERO, materialId, userInfo, currDate);
        } else {
            for (MaterialGroupDto groupDto : groupDtos) {
                AppletMarketingMaterialGroup materialGroup = buildMaterialGroup(groupDto, materialId, userInfo, currDate);
                // Groups are inserted one at a time because each group's generated id is needed
                // for its files, while all files are collected and batch-inserted once at the end.
                materialGroupMapper.insertSelective(materialGroup);
                buildMaterialFiles(materialFiles, groupDto.getGroupFiles(),
                        materialGroup.getId(), materialId, userInfo, currDate);
            }
        }
        // Skips the batch when no DTO had files, e.g. groups created empty.
        if (CollectionUtils.isNotEmpty(materialFiles)) {
            materialFileMapper.batchInsert(materialFiles);
        }
    }

    /**
     * Copies name and sort from the DTO into a live group row stamped with the operator and
     * currDate.
     */
    private AppletMarketingMaterialGroup buildMaterialGroup(MaterialGroupDto groupDto, Long materialId
            , CurrentUserInfo userInfo, Date currDate) {
        AppletMarketingMaterialGroup materialGroup = new AppletMarketingMaterialGroup();
        materialGroup.setBizId(userInfo.getBizId());
        materialGroup.setMaterialId(materialId);
        materialGroup.setGroupName(groupDto.getGroupName());
        materialGroup.setSort(groupDto.getSort());
        materialGroup.setIsDeleted(NumberUtils.INTEGER_ZERO);
        materialGroup.setCreateTime(currDate);
        materialGroup.setCreateBy(userInfo.getId());
        materialGroup.setUpdateTime(currDate);
        materialGroup.setUpdateBy(userInfo.getId());
        return materialGroup;
    }

    /**
     * Appends to the caller's list instead of returning one, so files from several groups
     * accumulate for a single batch insert; each file gets its own num from idGen.
     */
    private void buildMaterialFiles(List<AppletMarketingMaterialFile> materialFiles, List<GroupFileDto> groupFiles
            , Long groupId, Long materialId, CurrentUserInfo userInfo, Date currDate) {
        if (CollectionUtils.isEmpty(groupFiles)) {
            log.info("buildMaterialFiles, groupFiles is empty");
            return;
        }
        for (GroupFileDto fileDto : groupFiles) {
            AppletMarketingMaterialFile materialFile = new AppletMarketingMaterialFile();
            materialFiles.add(materialFile);
            materialFile.setBizId(userInfo.getBizId());
            materialFile.setNum(idGen.getNum());
            materialFile.setMaterialId(materialId);
            materialFile.setGroupId(groupId);
            materialFile.setFileName(fileDto.getFileName());
            materialFile.setFileUrl(fileDto.getFileUrl());
            materialFile.setSort(fileDto.getSort());
            materialFile.setIsDeleted(NumberUtils.INTEGER_ZERO);
            materialFile.setCreateTime(currDate);
            materialFile.setCreateBy(userInfo.getId());
            materialFile.setUpdateTime(currDate);
            materialFile.setUpdateBy(userInfo.getId());
        }
    }

    /**
     * Assembles the detail view. Area and category names are looked up here per material, unlike
     * list which batches them; category ids and names are only set when at least one category
     * config row is found.
     */
    private AppletMaterialDetailResp buildMaterialDetailInfo(AppletMarketingMaterial marketingMaterial
            , Map<String, String> tagId2NameMap , Map<String, String> weworkUserId2NameMap
            , Map<Long, AppletMarketingMaterialGroup> groupId2GroupMap
            , Map<Long, List<AppletMarketingMaterialFile>> groupId2FilesMap) {
        AppletMaterialDetailResp resp = new AppletMaterialDetailResp();
        resp.setId(marketingMaterial.getNum());
        if (StringUtils.isNotBlank(marketingMaterial.getAreaCode())) {
            resp.setAreaCode(marketingMaterial.getAreaCode());
            // Area code "1" maps to the whole country; any other code goes to the area service for
            // its full name.
            if ("1".equals(marketingMaterial.getAreaCode())) {
                resp.setAreaName("全国");
            } else {
                resp.setAreaName(areaService.getFullName(marketingMaterial.getAreaCode()));
            }
        }
        Set<String> categoryIds = Sets.newHashSet();
        if (StringUtils.isNotBlank(marketingMaterial.getFirstCategoryId())) {
            categoryIds.add(marketingMaterial.getFirstCategoryId());
        }
        if (StringUtils.isNotBlank(marketingMaterial.getSecondCategoryId())) {
            categoryIds.add(marketingMaterial.getSecondCategoryId());
        }
        if (CollectionUtils.isNotEmpty(categoryIds)) {
            List<AppletLevelConfig> appletLevelConfigs = appletLevelConfigMapper.selectByNums(categoryIds);
            if (CollectionUtils.isNotEmpty(appletLevelConfigs)) {
                Map<String, String> categoryId2NameMap = appletLevelConfigs.stream()
                        .collect(Collectors.toMap(AppletLevelConfig::getNum, AppletLevelConfig::getName));
                resp.setFirstCategoryId(marketingMaterial.getFirstCategoryId());
                // A blank category id gives an empty name; a non-blank id missing from the config
                // rows gives a null name.
                resp.setFirstCategoryName(StringUtils.isNotBlank(marketingMaterial.getFirstCategoryId())
                        ? categoryId2NameMap.get(marketingMaterial.getFirstCategoryId())
                        : "");
                resp.setSecondCategoryId(marketingMaterial.getSecondCategoryId());
                resp.setSecondCategoryName(StringUtils.isNotBlank(marketingMaterial.getSecondCategoryId())
                        ? categoryId2NameMap.get(marketingMaterial.getSecondCategoryId())
                        : "");
            }
        }
        resp.setTitle(marketingMaterial.getTitle());
        resp.setPicUrl(marketingMaterial.getPicUrl());
        resp.setInitNumber(marketingMaterial.getInitNumber());
        resp.setAuthConfig(marketingMaterial.getAuthConfig());
        resp.setQrcodeConfig(marketingMaterial.getQrcodeConfig());
        resp.setGroupConfig(marketingMaterial.getGroupConfig());
        // Tag and member entries come out in the iteration order of the maps returned by the
        // mappers.
        if (MapUtils.isNotEmpty(tagId2NameMap)) {
            List<TagDto> tagDtos = Lists.newArrayList();
            resp.setTagDtos(tagDtos);
            for (Map.Entry<String, String> entry : tagId2NameMap.entrySet()) {
                TagDto tagDto = new TagDto();
                tagDtos.add(tagDto);
                tagDto.setTagId(entry.getKey());
                tagDto.setTagName(entry.getValue());
            }
        }
        if (MapUtils.isNotEmpty(weworkUserId2NameMap)) {
            List<WeworkUserDto> weworkUserDtos = Lists.newArrayList();
            resp.setWeworkUserDtos(weworkUserDtos);
            for (Map.Entry<String, String> entry : weworkUserId2NameMap.entrySet()) {
                WeworkUserDto weworkUserDto = new WeworkUserDto();
                weworkUserDtos.add(weworkUserDto);
                weworkUserDto.setId(entry.getKey());
                weworkUserDto.setNickname(entry.getValue());
            }
        }
        List<MaterialGroupDto> groupDtos = Lists.newArrayList();
        // Without grouping, the response still holds exactly one unnamed group whose files are
        // those stored under group id 0, so clients always read files through groupDtos.
        if (GroupConfigEnum.NONE_GROUP.getValue() == marketingMaterial.getGroupConfig()) { // 无分组
            MaterialGroupDto groupDto = new MaterialGroupDto();
            groupDtos.add(groupDto);
            List<GroupFileDto> groupFiles = Lists.newArrayList();
            groupDto.setGroupFiles(groupFiles);
            if (MapUtils.isNotEmpty(groupId2FilesMap)) {
                for (AppletMarketingMaterialFile materialFile : groupId2FilesMap.get(NumberUtils.LONG_ZERO)) {
                    GroupFileDto fileDto = new GroupFileDto();
                    groupFiles.add(fileDto);
                    fileDto.setId(materialFile.getId());
                    fileDto.setFileName(materialFile.getFileName());
                    fileDto.setFileUrl(materialFile.getFileUrl());
                    fileDto.setSort(materialFile.getSort());
                }
            }
        } else {
            // Groups appear in HashMap iteration order, not by their sort value; the sort is
            // passed on for the client. A group without files gets no file list at all, whereas
            // the ungrouped case always gets a list.
            for (Map.Entry<Long, AppletMarketingMaterialGroup> groupEntry : groupId2GroupMap.entrySet()) {
                MaterialGroupDto groupDto = new MaterialGroupDto();
                groupDtos.add(groupDto);
                Long groupId = groupEntry.getKey();
                AppletMarketingMaterialGroup materialGroup = groupEntry.getValue();
                groupDto.setId(groupId);
                groupDto.setGroupName(materialGroup.getGroupName());
                groupDto.setSort(materialGroup.getSort());
                List<AppletMarketingMaterialFile> materialFiles = groupId2FilesMap.get(groupId);
                if (CollectionUtils.isNotEmpty(materialFiles)) {
                    List<GroupFileDto> groupFiles = Lists.newArrayList();
                    groupDto.setGroupFiles(groupFiles);
                    for (AppletMarketingMaterialFile materialFile : materialFiles) {
                        GroupFileDto fileDto = new GroupFileDto();
                        groupFiles.add(fileDto);
                        fileDto.setId(materialFile.getId());
                        fileDto.setFileName(materialFile.getFileName());
                        fileDto.setFileUrl(materialFile.getFileUrl());
                        fileDto.setSort(materialFile.getSort());
                    }
                }
            }
        }
        resp.setGroupDtos(groupDtos);
        return resp;
    }

    /**
     * Syncs tag links by set difference. Example: stored {a,b}, requested {b,c}: c is inserted, a
     * is soft-deleted, and b's row is left as it was.
     */
    private void handleTag(Long materialId, Set<String> newTagIds, CurrentUserInfo userInfo, Date currDate) {
        Set<String> oldTagIds = materialTagMapper.selectTagIdsByBizIdAndMaterialId(userInfo.getBizId(), materialId);
        log.info("handleTag,编辑资料，老的标签集合:{},新的标签集合:{}", oldTagIds, newTagIds);
        // 先处理空集合问题
        if (CollectionUtils.isEmpty(newTagIds)) {
            newTagIds = Sets.newHashSet();
        }
        if (CollectionUtils.isEmpty(oldTagIds)) {
            oldTagIds = Sets.newHashSet();
        }
        // CollectionUtils.removeAll returns a new collection and leaves both inputs unchanged, so
        // the second difference still sees the full sets.
        Collection<String> needAddTagIds = CollectionUtils.removeAll(newTagIds, oldTagIds);
        Collection<String> needDelTagIds = CollectionUtils.removeAll(oldTagIds, newTagIds);
        if (CollectionUtils.isNotEmpty(needAddTagIds)) {
            List<AppletMarketingMaterialTag> materialTags = buildMaterialTagList(needAddTagIds, materialId, userInfo, currDate);
            materialTagMapper.batchInsert(materialTags);
            log.info("handleTag,needAddTagIds:{}", needAddTagIds);
        }
        if (CollectionUtils.isNotEmpty(needDelTagIds)) {
            materialTagMapper.logicDelByMaterialIdAndTags(userInfo.getBizId(), materialId, needDelTagIds, userInfo.getId());
            log.info("handleTag,needDelTagIds:{}", needDelTagIds);
        }
    }

    /**
     * Syncs backup members by set difference in the same way as handleTag. Example: stored
     * {u1,u2}, requested {u2} soft-deletes u1 and inserts nothing.
     */
    private void handleWeworkUser(Long materialId, Set<String> newWeworkUserNums, CurrentUserInfo userInfo, Date currDate) {
        Set<String> oldWeworkUserNums = materialWeworkUserMapper
                .selectWeworkUserIdByBizIdAndMaterialId(userInfo.getBizId(), materialId);
        log.info("handleWeworkUser,编辑前的备用成员:{},编辑之后的备用成员:{}", oldWeworkUserNums, newWeworkUserNums);
        // 先处理空集合问题
        if (CollectionUtils.isEmpty(newWeworkUserNums)) {
            newWeworkUserNums = Sets.newHashSet();
        }
        if (CollectionUtils.isEmpty(oldWeworkUserNums)) {
            oldWeworkUserNums = Sets.newHashSet();
        }
        Collection<String> needAddWeworkUsers = CollectionUtils.removeAll(newWeworkUserNums, oldWeworkUserNums);
        Collection<String> needDelWeworkUsers = CollectionUtils.removeAll(oldWeworkUserNums, newWeworkUserNums);
        if (CollectionUtils.isNotEmpty(needAddWeworkUsers)) {
            List<AppletMarketingMaterialWeworkUser> materialWeworkUsers = buildMaterialWeworkUserList(needAddWeworkUsers, materialId, userInfo, currDate);
            materialWeworkUserMapper.batchInsert(materialWeworkUsers);
            log.info("handleWeworkUser,needAddWeworkUsers:{}", needAddWeworkUsers);
        }
        if (CollectionUtils.isNotEmpty(needDelWeworkUsers)) {
            materialWeworkUserMapper.logicDelByMaterialIdAndWeworkUser(userInfo.getBizId(), materialId
                    , needDelWeworkUsers, userInfo.getId());
            log.info("handleWeworkUser,needDelWeworkUsers:{}", needDelWeworkUsers);
        }
    }

    /**
     * Both branches soft-delete every file of the material and re-insert from the request, so
     * files receive new ids and nums on each edit. When groups existed before, their rows are
     * soft-deleted too; the new groups follow newGroupConfig, whichever way the setting changed.
     */
    private void handleGroupAndFile(Long materialId, Integer newGroupConfig, Integer oldGroupConfig
            , List<MaterialGroupDto> groupDtos, CurrentUserInfo userInfo, Date currDate) {
        log.info("handleGroupAndFile,oldGroupConfig:{},newGroupConfig:{},groupDtos:{}", oldGroupConfig, newGroupConfig, groupDtos);
        if (GroupConfigEnum.NONE_GROUP.getValue() == oldGroupConfig) { // 原来就是无分组
            materialFileMapper.logicDelFilesByMaterialId(userInfo.getBizId(), materialId, userInfo.getId(), currDate);
            addSaveGroupAndFile(groupDtos, newGroupConfig, materialId, userInfo, currDate);
        } else { // 原来有分组
            // 当分组被删除时，需要将分组下的文件逻辑删除
            materialGroupMapper.logicDelByMaterialId(userInfo.getBizId(), materialId, userInfo.getId(), currDate);
            materialFileMapper.logicDelFilesByMaterialId(userInfo.getBizId(), materialId, userInfo.getId(), currDate);
            addSaveGroupAndFile(groupDtos, newGroupConfig, materialId, userInfo, currDate);
        }
    }

    /**
     * Does nothing unless the setting changes. When the old setting was the allocation rule, the
     * rules on the material's spread channels are cleared in the database and their cached rules
     * released; other transitions only log.
     */
    private void handleQrcodeConfig(Long materialId, Integer newQrcodeConfig, Integer oldQrcodeConfig
            , CurrentUserInfo userInfo, Date currDate) {
        log.info("handleQrcodeConfig,materialId:{},newQrcodeConfig:{},oldQrcodeConfig:{}", materialId, newQrcodeConfig, oldQrcodeConfig);
        // newQrcodeConfig is dereferenced here, so the request must carry a value.
        if (newQrcodeConfig.equals(oldQrcodeConfig)) {
            log.info("编辑前后的二维码设置相同");
            return;
        }
        // 获取资料所属的渠道推广码列表
        List<AppletSpreadChannel> spreadChannels = appletSpreadChannelMapper
                .selectNotDistinctRecordByBizIdAndMaterialId(userInfo.getBizId(), materialId);
        if (CollectionUtils.isEmpty(spreadChannels)) {
            log.info("资料materialId:{}还未设置渠道推广码", materialId);
            return;
        }
        // 遍历处理
        List<Long> spreadChannelIds = Lists.newArrayList();
        List<String> allocRuleCacheIds = Lists.newArrayList();
        // Collects every channel id and cache id so the clear below is one batch update.
        for (AppletSpreadChannel spreadChannel : spreadChannels) {
            spreadChannelIds.add(spreadChannel.getId());
            allocRuleCacheIds.add(spreadChannel.getAllocRuleCacheId());
        }
        if (QrcodeConfigEnum.ALLOC_RULE.getValue() == oldQrcodeConfig) { // 原来是按照分配规则
            if (CollectionUtils.isNotEmpty(spreadChannelIds)) {
                appletSpreadChannelMapper.clearAllocRuleByIds(userInfo.getId(), currDate, spreadChannelIds);
                log.info("清空资料materialId:{}对应的渠道码记录spreadChannelIds:{}的名片分配规则", materialId, spreadChannelIds);
            }
            if (CollectionUtils.isNotEmpty(allocRuleCacheIds)) {
                // The release calls run on a new thread started at once, before mod's transaction
                // commits, and are not part of that transaction.
                new Thread(() -> {
                    for (String allocRuleCache : allocRuleCacheIds) {
                        // 调用API重置老的分配规则
                        weworkAllocService.releaseByCacheNum(allocRuleCache);
                    }
                }).start();
            }
        }
    }

    /**
     * Picks the QR code shown to a visitor of a shelved material. The body sits in one catch-all:
     * a failure before resp is created returns null, while a later failure returns resp with
     * whatever was filled in. Background tasks are submitted only on the main path, after resp is
     * built.
     */
    @Override
    public GetAllocQrcodeResp getAllocQrcode(GetAllocQrcodeReq req) {
        log.info("getAllocQrcode req:{}", req);
        req.validate();
        GetAllocQrcodeResp resp = null;
        try {
            AppletMarketingMaterial select = new AppletMarketingMaterial();
            select.setNum(req.getMaterialId());
            // Only material rows with status 1 match, so any other status leads to the "not found"
            // check below.
            select.setStatus(1);
            AppletMarketingMaterial marketingMaterial = appletMarketingMaterialMapper.selectOne(select);
            Preconditions.checkArgument(marketingMaterial != null, "资料不存在");
            resp = new GetAllocQrcodeResp();
            Long bizId = marketingMaterial.getBizId();

            String backUpWeworkUserNum = null;
            // Natural traffic means neither a spread channel id nor a staff id is given; it
            // continues only when the material shows spread-staff codes and has at least one
            // backup member, taking the first one the set yields.
            if (!(StringUtils.isNotBlank(req.getSpreadChannelId()) || StringUtils.isNotBlank(req.getSpreadChannelStaffId()))) {
                boolean isShowSpreadStaffQrcode = QrcodeConfigEnum.SPREAD_STAFF_CODE.getValue() == marketingMaterial.getQrcodeConfig();
                if (!isShowSpreadStaffQrcode) {
                    log.info("getAllocQrcode materialId:{} openId:{}, 自然流量且资料没有设置备用成员，不展示员工二维码", req.getMaterialId(), req.getOpenId());
                    // An empty but non-null resp tells the client there is no QR code to show.
                    return resp;
                }
                Set<String> weworkUserNums = appletMarketingMaterialWeworkUserMapper
                        .selectWeworkUserIdByBizIdAndMaterialId(marketingMaterial.getBizId(), marketingMaterial.getId());
                if (CollectionUtils.isEmpty(weworkUserNums)) {
                    log.info("getAllocQrcode materialId:{} openId:{}, 自然流量且资料没有设置备用成员，不展示员工二维码", req.getMaterialId(), req.getOpenId());
                    return resp;
                }
                backUpWeworkUserNum = weworkUserNums.iterator().next();
            }

            // 查询userInfo记录 success
            AppletMarketingMaterialUserInfo materialUserInfo = appletMarketingMaterialUserInfoMapper.selectByMaterialNumAndOpenId(bizId, marketingMaterial.getNum(), req.getOpenId());
            Preconditions.checkArgument(materialUserInfo != null, "非法访问");
            Integer qrcodeConfig = marketingMaterial.getQrcodeConfig();
            // Checked after the natural-traffic branch, so a NOT_DISPLAY material with no channel
            // ids has already returned there.
            if (qrcodeConfig == QrcodeConfigEnum.NOT_DISPLAY.getValue()) {
                log.info("getAllocQrcode materialId:{} openId:{}, 当前资料不返回二维码", req.getMaterialId(), req.getOpenId());
                return resp;
            }
            // The business row supplies the corpId used by the wework lookups and the business
            // name put in the response.
            BusinessCustomer businessCustomer = businessCustomerMapper.selectByPrimaryKey(bizId);
            if (businessCustomer == null) {
                log.info("getAllocQrcode materialId:{} openId:{}, 查询不到企业信息", req.getMaterialId(), req.getOpenId());
                return resp;
            }

            GetQrcodeResp getQrcodeResp = null;
            AppletSpreadChannel appletSpreadChannel = null;
            // 处理锁客情况
            String contactId = appletContactInfoMapper.getContactIdByOpenId(bizId, req.getOpenId());
            if (StringUtils.isNotBlank(contactId)) {
                WeworkUserResp weworkUserResp = scrmLockCustomerService.queryWeworkUserCodeByContactId(contactId
                        , businessCustomer.getCorpId());
                log.info("getAllocQrcode materialId:{} openId:{}, 当前openId分配过二维码且加了好友 contactId is:{} ,queryWeworkUserCodeByContactId res:{}"
                        , req.getMaterialId(), req.getOpenId()
                        , contactId, weworkUserResp);
                if (weworkUserResp != null) {
                    // resp is filled first because the user-info update reads its URL; isLock
                    // marks the visitor as added with an empty state.
                    buildGetAllocQrcodeRespByLock(resp, weworkUserResp, businessCustomer.getName());
                    // 更新用户资料信息,锁客认为非常有可能是添加为好友
                    updateMarketingMaterialUserInfo(resp.getUrl(), weworkUserResp.getWeworkUserId(),
                            weworkUserResp.getName(), "",
                            materialUserInfo, true);
                    log.info("getAllocQrcode materialId:{} openId:{}, 通过锁客返回二维码, contactId:{}, weworkUserResp:{}"
                            , req.getMaterialId(), req.getOpenId(), contactId, weworkUserResp);

                    // 如果未建立好友关系，需要自动设置标签和通过等行为
                    final WeworkContactRelation contactRelation = weworkContactRelationMapper.get(
                            businessCustomer.getCorpId(), weworkUserResp.getWeworkUserId(), contactId);
                    // An existing, non-deleted friend relation ends the call with the lock
                    // service's code as it stands.
                    if (contactRelation != null && !NumberUtils.INTEGER_ONE.equals(contactRelation.getIsDeleted())) {
                        return resp;
                    }
                    log.info("根据锁客规则获取的企微成员:{}与客户:{}不是好友关系,需要设置加好友配置",
                            weworkUserResp.getWeworkUserId(), contactId);
                    appletSpreadChannel = getAppletSpreadChannel(req.getSpreadChannelId(),
                            req.getSpreadChannelStaffId(), bizId);
                    // Without a resolvable spread channel no fresh code is fetched and resp keeps
                    // the lock service's code. With one, a code for the locked member in that
                    // channel replaces the URL, name and mobile so its state can carry the
                    // add-friend config.
                    if (appletSpreadChannel != null) {
                        getQrcodeResp = weworkAllocService.getQrcodeByWeworkUserNum(bizId, weworkUserResp.getWeworkUserId(),
                                false, AllocBusinessType.APPLET_MARKETING_MATERIAL.getType(),
                                appletSpreadChannel.getChannelId());
                        if (getQrcodeResp != null && StringUtils.isNotBlank(getQrcodeResp.getState())) {
                            // Copied to a local because the lambda needs an effectively final
                            // variable.
                            GetQrcodeResp qrcodeResp = getQrcodeResp;
                            syncAddFriendConfigService.submit(() -> syncAddFriendConfig(bizId,
                                    businessCustomer.getCorpId(), req, qrcodeResp.getState(),
                                    marketingMaterial.getId()));
                        }
                        buildGetAllocQrcodeResp(resp, getQrcodeResp, bizId, businessCustomer.getName());
                    }
                    return resp;
                }
            }

            // Stays false unless the visitor already had an allocation; the background task adds a
            // CRM lead only when it is false.
            boolean allocatedQrcode = false;
            // 查询uitId当前资料（同一批次），是否分配过二维码
            AppletMarketingMaterialUserInfo earliestAllocMaterialUserInfo = appletMarketingMaterialUserInfoMapper.selectAllocByMaterialNumAndOpenId(bizId, marketingMaterial.getNum(), req.getOpenId());
            // A visitor allocated before gets the same member again; a blank stored channel falls
            // back to the applet-shop system channel.
            if (earliestAllocMaterialUserInfo != null) {
                allocatedQrcode = true;
                // 分配过二维码。 获取分配过或者客服的所有二维码中，排在最后的一张
                String channelId = earliestAllocMaterialUserInfo.getChannelId();
                getQrcodeResp = weworkAllocService.getQrcodeByWeworkUserNum(bizId, earliestAllocMaterialUserInfo.getWeworkUserId(), false, AllocBusinessType.APPLET_MARKETING_MATERIAL.getType(), StringUtils.isNotBlank(channelId) ? channelId : SysChannelEnum.APPLET_SHOP.getCode());
                log.info("getAllocQrcode materialId:{} openId:{}, 当前用户&资料此前分配过二维码, materialUserInfoWeworkUserId:{}, 获取此前分配成员最新的一张二维码, getQrcodeResp:{}"
                        , req.getMaterialId(), req.getOpenId(), earliestAllocMaterialUserInfo.getWeworkUserId(), getQrcodeResp);
            } else if (StringUtils.isNotBlank(backUpWeworkUserNum)) {
                getQrcodeResp = weworkAllocService.getQrcodeByWeworkUserNum(bizId, backUpWeworkUserNum, false, AllocBusinessType.APPLET_MARKETING_MATERIAL.getType(), SysChannelEnum.APPLET_SHOP.getCode());
                log.info("getAllocQrcode materialId:{} openId:{}, 自然流量，且资料设置了备用成员, 二维码则显示备用成员的, getQrcodeResp:{}"
                        , req.getMaterialId(), req.getOpenId(), getQrcodeResp);
            } else {
                // Remaining case: the request names a spread channel or staff; without a
                // resolvable channel the empty resp is returned.
                appletSpreadChannel = getAppletSpreadChannel(req.getSpreadChannelId(), req.getSpreadChannelStaffId(), bizId);
                if (appletSpreadChannel == null) {
                    log.info("getAllocQrcode materialId:{} openId:{}, 查询不到推广渠道", req.getMaterialId(), req.getOpenId());
                    return resp;
                }

                // 判断当前推广人员是否在素材的获客人员中
                String weworkUserNum = allocRuleMemberContainsSpreadUser(req, appletSpreadChannel.getAllocRuleId(), bizId);
                if (StringUtils.isNotBlank(weworkUserNum)) {
                    //返回二维码按照允许分配和显示推广人员二维码区分
                    MarketingMaterialGlobalQrcodeConfigEnum globalQrcodeConfig = getGlobalQrcodeConfig(req.getAppId());
                    if (MarketingMaterialGlobalQrcodeConfigEnum.ALLOC_RULE.equals(globalQrcodeConfig)) {
                        getQrcodeResp = weworkAllocService
                                .getQrcodeByCacheNum(appletSpreadChannel.getAllocRuleCacheId(), false, appletSpreadChannel.getChannelId());
                        log.info("getAllocQrcode materialId:{} openId:{}, 资料的获客人员包含当前推广人员, 二维码显示设置为按照分配规则, getQrcodeResp:{}"
                                , req.getMaterialId(), req.getOpenId(), getQrcodeResp);
                    } else {
                        try {
                            getQrcodeResp = weworkAllocService.getQrcodeByWeworkUserNum(bizId, weworkUserNum, false, AllocBusinessType.APPLET_MARKETING_MATERIAL.getType(), appletSpreadChannel.getChannelId());
                            log.info("getAllocQrcode materialId:{} openId:{}, 资料的获客人员包含当前推广人员, 二维码显示设置为显示推广人, getQrcodeResp:{}"
                                    , req.getMaterialId(), req.getOpenId(), getQrcodeResp);
                        } catch (Exception e) {
                            log.error("getAllocQrcode materialId:{} openId:{}, 资料的获客人员包含当前推广人员, 二维码显示设置为显示推广人, 但获取推广人二维码异常, 尝试获取备用成员二维码"
                                    , req.getMaterialId(), req.getOpenId()
                            );
                            // 切换为展示备用成员二维码
                            Set<String> weworkUserNums = appletMarketingMaterialWeworkUserMapper
                                    .selectWeworkUserIdByBizIdAndMaterialId(marketingMaterial.getBizId(), marketingMaterial.getId());
                            if (CollectionUtils.isNotEmpty(weworkUserNums)) {
                                getQrcodeResp = weworkAllocService.getQrcodeByWeworkUserNum(bizId, weworkUserNums.iterator().next(), false
                                        , AllocBusinessType.APPLET_MARKETING_MATERIAL.getType(), appletSpreadChannel.getChannelId());
                                log.info("getAllocQrcode materialId:{} openId:{}, 资料的获客人员包含当前推广人员, 二维码显示设置为显示推广人, 但获取推广人二维码异常, 获取备用成员二维码, getQrcodeResp:{}"
                                        , req.getMaterialId(), req.getOpenId(), getQrcodeResp);
                            }
                        }
                    }
                } else {
                    // Staff outside the allocation rule still get their own code when the material
                    // shows spread-staff codes; any other setting falls through to the allocation
                    // rule.
                    if (qrcodeConfig == QrcodeConfigEnum.SPREAD_STAFF_CODE.getValue()) { // 当开启显示推广人员二维码，但是推广人员不属于获客人员
                        // 判断是否有企微二手id
                        String appletSpreadChannelStaffWeworkUserNum = getAppletSpreadChannelStaffWeworkUserNum(req, bizId);
                        if (StringUtils.isBlank(appletSpreadChannelStaffWeworkUserNum)) { //没有企微二手id , 显示备用成员
                            // 如果没有则显示资料的备用成员
                            String materialBackupAllocMemberWeworkUserNum = getMaterialBackupAllocMemberWeworkUserNum(marketingMaterial.getId());
                            // Staff without a wework member (including part-time staff) fall back
                            // to the material's first backup member, or to no code when none
                            // exists.
                            getQrcodeResp = StringUtils.isBlank(materialBackupAllocMemberWeworkUserNum) ? null : weworkAllocService.getQrcodeByWeworkUserNum(bizId, materialBackupAllocMemberWeworkUserNum, false, AllocBusinessType.APPLET_MARKETING_MATERIAL.getType(), appletSpreadChannel.getChannelId());
                            log.info("getAllocQrcode materialId:{} openId:{}, 资料的获客人员不包含当前推广人员, 显示推广员工二维码, 且推广员工没有二维码, 备用成员 {}, getQrcodeResp:{}"
                                    , req.getMaterialId(), req.getOpenId(), materialBackupAllocMemberWeworkUserNum, getQrcodeResp);
                        } else { // 有企微二手id
                            try {
                                getQrcodeResp = weworkAllocService.getQrcodeByWeworkUserNum(bizId, appletSpreadChannelStaffWeworkUserNum, false, AllocBusinessType.APPLET_MARKETING_MATERIAL.getType(), appletSpreadChannel.getChannelId());
                                log.info("getAllocQrcode materialId:{} openId:{}, 资料的获客人员不包含当前推广人员, 显示推广员工二维码, 显示推广人的二维码 {}, getQrcodeResp:{}"
                                        , req.getMaterialId(), req.getOpenId(), appletSpreadChannelStaffWeworkUserNum, getQrcodeResp);
                            } catch (Exception e) {
                                log.info("getAllocQrcode materialId:{} openId:{}, 资料的获客人员不包含当前推广人员, 显示推广员工二维码, 显示推广人的二维码 {}, 但获取推广人二维码异常, 尝试获取备用成员二维码"
                                        , req.getMaterialId(), req.getOpenId(), appletSpreadChannelStaffWeworkUserNum);
                                // 切换为展示备用成员二维码
                                Set<String> weworkUserNums = appletMarketingMaterialWeworkUserMapper
                                        .selectWeworkUserIdByBizIdAndMaterialId(marketingMaterial.getBizId(), marketingMaterial.getId());
                                if (CollectionUtils.isNotEmpty(weworkUserNums)) {
                                    getQrcodeResp = weworkAllocService.getQrcodeByWeworkUserNum(bizId, weworkUserNums.iterator().next(), false
                                            , AllocBusinessType.APPLET_MARKETING_MATERIAL.getType(), appletSpreadChannel.getChannelId());
                                    log.info("getAllocQrcode materialId:{} openId:{}, 资料的获客人员不包含当前推广人员, 显示推广员工二维码, 显示推广人的二维码 {}, 但获取推广人二维码异常, 获取备用成员二维码, getQrcodeResp:{}"
                                            , req.getMaterialId(), req.getOpenId(), appletSpreadChannelStaffWeworkUserNum, getQrcodeResp);
                                }
                            }
                        }
                    } else { // 采用分配规则
                        getQrcodeResp = weworkAllocService.getQrcodeByCacheNum(appletSpreadChannel.getAllocRuleCacheId(), false, appletSpreadChannel.getChannelId());
                        log.info("getAllocQrcode materialId:{} openId:{}, 资料的获客人员不包含当前推广人员, 显示分配规则对应分配的二维码 {}, getQrcodeResp:{}"
                                , req.getMaterialId(), req.getOpenId(), appletSpreadChannel.getAllocRuleCacheId(), getQrcodeResp);
                    }
                }

            }

            // A null code leaves resp empty; otherwise URL, name, business name and the member's
            // mobile are filled.
            buildGetAllocQrcodeResp(resp, getQrcodeResp, bizId, businessCustomer.getName());
            // Effectively final copies for the lambdas below.
            boolean finalAllocatedQrcode = allocatedQrcode;
            AppletSpreadChannel finalAppletSpreadChannel = appletSpreadChannel;
            GetQrcodeResp finalGetQrcodeResp = getQrcodeResp;
            // Runs after the response is built: adds a CRM lead on first allocation, stores the
            // chosen member and QR state on the visitor's user-info row, then marks the visitor as
            // added if already a friend. An exception before the last step is kept in the
            // discarded Future and not logged.
            appletMarketingMaterialService.submit(() -> {
                if (finalGetQrcodeResp == null) {
                    return;
                }
                if (!finalAllocatedQrcode) {
                    addLeadsToCrm(businessCustomer.getId(), businessCustomer.getCorpId(), materialUserInfo.getOpenId(), materialUserInfo.getUnionId()
                            , finalGetQrcodeResp.getState(), materialUserInfo.getMaterialNum(), finalAppletSpreadChannel, finalGetQrcodeResp.getWeworkUserId());
                }
                updateMarketingMaterialUserInfo(finalGetQrcodeResp.getCardUrl(), finalGetQrcodeResp.getWeworkUserId(),
                        finalGetQrcodeResp.getWeworkUserName(), finalGetQrcodeResp.getState(), materialUserInfo, false);
                // 如果分配的是一个己建立好友关系的客服，需要直接设置为添加好友
                try {
                    judgeAddFriendByAllocQrcode(bizId, finalGetQrcodeResp.getWeworkUserId(), materialUserInfo.getUnionId(),
                            businessCustomer.getCorpId());
                } catch (Exception e) {
                    log.error("judgeAddFriendByAllocQrcode error", e);
                }
            });

            // The add-friend config is keyed by the QR state, so nothing is pushed when the code
            // has no state.
            if (getQrcodeResp != null && StringUtils.isNotBlank(getQrcodeResp.getState())) {
                syncAddFriendConfigService.submit(() -> {
                    syncAddFriendConfig(bizId, businessCustomer.getCorpId(), req, finalGetQrcodeResp.getState(),
                            marketingMaterial.getId());
                });
            }
        } catch (Exception e) {
            // Any failure is logged and the call still returns resp, so the client never receives
            // an exception from this method.
            log.error("getAllocQrcode error", e);
        }
        return resp;
    }

    /**
     * Pushes the tags, welcome message and remark configured for this material and channel to the
     * QR service, keyed by the allocated code's state. The channel comes from the spread channel
     * id first, else from the staff id; natural traffic has neither and returns at once.
     */
    private void syncAddFriendConfig(Long bizId, String corpId, GetAllocQrcodeReq req, String state, Long materialId) {
        log.info("syncAddFriendConfig,bizId:{},req:{},state:{}", bizId, req, state);
        String channelId = "";
        if (StringUtils.isNotBlank(req.getSpreadChannelId())) {
            channelId = appletSpreadChannelMapper.queryChannelIdByNum(req.getSpreadChannelId());
        } else if (StringUtils.isNotBlank(req.getSpreadChannelStaffId())) {
            channelId = appletSpreadChannelStaffMapper.queryChannelNumByNum(req.getSpreadChannelStaffId());
        }
        if (StringUtils.isBlank(channelId)) {
            log.info("syncAddFriendConfig, channelId is null");
            return;
        }
        // Only a config row for this exact bizId, material and channel applies; without one
        // nothing is pushed.
        final AppletMarketingAddFriendConfig addFriendConfig = appletMarketingAddFriendConfigMapper.selectByMaterialIdAndChannelId(bizId, materialId, channelId);
        if (addFriendConfig == null) {
            log.info("syncAddFriendConfig,根据materialId:{},channelId:{}未查询到记录", materialId, channelId);
            return;
        }
        // 给企业表设置标签
        if (StringUtils.isNotBlank(addFriendConfig.getTagIds())) {
            // Tags are stored as a JSON array of id/name pairs, and only the ids are sent.
            List<IdAndNameDto> idAndNameDtos = JSONArray.parseArray(addFriendConfig.getTagIds(), IdAndNameDto.class);
            if (CollectionUtils.isNotEmpty(idAndNameDtos)) {
                List<String> tagIds = idAndNameDtos.stream().map(IdAndNameDto::getId).collect(Collectors.toList());
                List<TagConfigDto> tagConfigDtos = Lists.newArrayList();
                TagConfigDto tagConfigDto = new TagConfigDto();
                tagConfigDtos.add(tagConfigDto);
                tagConfigDto.setState(state);
                tagConfigDto.setTagIds(tagIds);
                qrCodeService.setTagConfig(corpId, tagConfigDtos);
            }
        }
        // 只有一种情况下设置 欢迎语, 就是欢迎语不为空情况下
        if (StringUtils.isNotBlank(addFriendConfig.getWelcomeContent())) {
            // The welcome message is sent only when it has attachments or text, so a stored but
            // empty message sets nothing.
            FriendWelcomeDto friendWelcomeDto = JSONObject.parseObject(addFriendConfig.getWelcomeContent(), FriendWelcomeDto.class);
            if (CollectionUtils.isNotEmpty(friendWelcomeDto.getAttachments()) || StringUtils.isNotBlank(friendWelcomeDto.getText())) {
                List<WelcomeConfigDto> configDtos = Lists.newArrayList();
                WelcomeConfigDto welcomeConfigDto = new WelcomeConfigDto();
                configDtos.add(welcomeConfigDto);
                welcomeConfigDto.setState(state);
                welcomeConfigDto.setFriendWelcome(friendWelcomeDto);
                qrCodeService.setWelcomeConfig(corpId, configDtos);
            }
        }
        // 只有一种情况下设置备注 ,就是备注不为空情况下
        if (StringUtils.isNotBlank(addFriendConfig.getAddFriendRemark())) {
            AddFriendRemarkConfigDto addFriendRemarkConfigDto = new AddFriendRemarkConfigDto();
            addFriendRemarkConfigDto.setRemark(addFriendConfig.getAddFriendRemark());
            addFriendRemarkConfigDto.setState(state);
            qrCodeService.setAddFriendRemarkConfig(corpId, addFriendRemarkConfigDto);
        }
    }

    /**
     * 如果分配的是一个己建立好友关系的客服，需要直接设置为添加好友
     *
     * @param bizId         业务Id
     * @param weworkUserNum 企微客服num
     * @param unionId       客户unionId
     */
    private void judgeAddFriendByAllocQrcode(Long bizId, String weworkUserNum, String unionId, String corpId) {
        if (StringUtils.isBlank(unionId)) {
            return;
        }
        if (StringUtils.isBlank(weworkUserNum)) {
            return;
        }
        log.info("judgeAddFriendByAllocQrcode, bizId:{}, weworkUserNum:{}, unionId:{}", bizId, weworkUserNum, unionId);
        // 查询企微成员是否与客户建立好友关系
        WeworkUser select = new WeworkUser();
        select.setBizId(bizId);
        select.setNum(weworkUserNum);
        select.setIsDeleted(0);
        WeworkUser weworkUser = weworkUserMapper.selectOne(select);
        if (weworkUser == null) {
            log.info("judgeAddFriendByAllocQrcode, weworkUserNum:{}, unionId:{}, weworkUser is null", weworkUserNum, unionId);
            return;
        }
        // The customer is matched through unionId to a contact of the corp; without a contact id
        // there is no relation to test.
        WeworkContact weworkContact = weworkContactMapper.selectByCorpIdAndUnionId(corpId, unionId);
        if (weworkContact == null || StringUtils.isBlank(weworkContact.getContactId())) {
            return;
        }
        WeworkContactRelation weworkContactRelation = weworkContactRelationMapper.queryWeworkContactDetail(corpId, weworkUser.getWeworkUserId(), weworkContact.getContactId(), YnEnum.NO.getValue());
        if (weworkContactRelation == null) {
            return;
        }
        // 判断客户是否删好友或僵尸粉
        if (weworkContactRelation.getIsDeleted() == 1) {
            log.info("judgeAddFriendByAllocQrcode, weworkUserNum:{}, unionId:{}, weworkContactRelation deleted, {}",
                    weworkUserNum, unionId, weworkContactRelation.getId());
            return;
        }
        if (weworkContactRelation.getIsZombieFans() == 1) {
            log.info("judgeAddFriendByAllocQrcode, weworkUserNum:{}, unionId:{}, weworkContactRelation isZombieFans, {}",
                    weworkUserNum, unionId, weworkContactRelation.getId());
            return;
        }
        log.info("judgeAddFriendByAllocQrcode, weworkUserNum:{}, unionId:{}, is add friend, {}",
                weworkUserNum, unionId, weworkContactRelation.getId());
        // 更新用户信息
        appletMarketingMaterialUserInfoMapper.updateToAddFriendByUnionId(unionId);
    }

    /**
     * Creates a CRM lead for an applet visitor who has left a phone number. The contact is matched
     * by bizId and openId (and unionId when present); without a contact or phone nothing is sent.
     * Name falls back to "-", creator is fixed at -1, and the source is the applet shop.
     */
    @Override
    public void addLeadsToCrm(Long bizId, String corpId, String openId, String unionId, String state
            , String materialNum, AppletSpreadChannel appletSpreadChannel, String weworkUserNum) {
        log.info("addLeadsToCrm bizId:{}, openId:{}, unionId:{}, state:{}, materialNum:{}, appletSpreadChannel:{}, weworkUserNum:{}"
                , bizId, openId, unionId, state, materialNum, appletSpreadChannel, weworkUserNum);
        AppletContactInfo select = new AppletContactInfo();
        select.setIsDeleted(0);
        select.setBizId(bizId);
        select.setOpenId(openId);
        // The unionId filter is added only when present, so visitors without one are matched by
        // openId alone.
        if (StringUtils.isNotBlank(unionId)) {
            select.setUnionId(unionId);
        }
        AppletContactInfo appletContactInfo = appletContactInfoMapper.selectOne(select);
        if (appletContactInfo == null) {
            log.info("addLeadsToCrm bizId:{}, openId:{}, unionId:{}, appletContactInfo is null", bizId, openId, unionId);
            return;
        }
        if (StringUtils.isBlank(appletContactInfo.getPhone())) {
            log.info("addLeadsToCrm bizId:{}, openId:{}, unionId:{}, appletContactMobile is null", bizId, openId, unionId);
            return;
        }
        // 2. 添加leads
        CrmLeadsReq crmLeadsReq = new CrmLeadsReq();
        crmLeadsReq.setCorpId(corpId);
        crmLeadsReq.setMobile(appletContactInfo.getPhone());
        crmLeadsReq.setName(StringUtils.isBlank(appletContactInfo.getNickName()) ? "-" : appletContactInfo.getNickName());
        crmLeadsReq.setCreatorId(-1L);
        crmLeadsReq.setSourceType(SourceType.APPLET_SHOP.getValue());
        // The lead carries the material's tags so the CRM record inherits them.
        if (StringUtils.isNotBlank(materialNum)) {
            crmLeadsReq.setTagIds(selectTagIds(bizId, materialNum));
        }
        // The spread channel's num is turned into the CRM channel id; with no channel the
        // applet-shop system channel is used, and an unknown num leaves the channel unset.
        if (appletSpreadChannel != null && StringUtils.isNotBlank(appletSpreadChannel.getChannelId())) {
            Long id = channelMapper.getIdByNum(bizId, appletSpreadChannel.getChannelId());
            if (id != null) {
                crmLeadsReq.setChannelId(id);
            }
        } else {
            Long id = channelMapper.getIdByNum(bizId, SysChannelEnum.APPLET_SHOP.getCode());
            if (id != null) {
                crmLeadsReq.setChannelId(id);
            }
        }
        // The allocated member's num is mapped to the platform user it belongs to, who becomes the
        // lead's allocated user when found.
        if (StringUtils.isNotBlank(weworkUserNum)) {
            User allocUser = userMapper.getUserInfoByWeworkUserNum(bizId, weworkUserNum);
            if (allocUser != null) {
                crmLeadsReq.setAllocUserId(allocUser.getId());
            }
        }
        log.info("addLeadsToCrm bizId:{}, openId:{}, unionId:{}, addLeads req: {}", bizId, openId, unionId,
                crmLeadsReq);
        // A CRM failure is logged, not rethrown, so the caller's remaining steps still run.
        try {
            crmLeadsService.addLeads(crmLeadsReq);
        } catch (Exception e) {
            log.error("addLeadsToCrm error, bizId:{}, openId:{}, unionId:{}", bizId, openId, unionId, e);
        }
    }

    /**
     * Reads the tags of one material by num and returns them in a new ArrayList.
     */
    private List<String> selectTagIds(Long bizId, String materialNum) {
        List<String> materialTagIds = appletMarketingMaterialMapper.selectTagByNums(bizId
                , Collections.singletonList(materialNum));
        return new ArrayList<>(materialTagIds);
    }

    /**
     * Mutates the given entity and writes the whole row back. The lock path passes isLock true,
     * which also sets the added-friend status and time; the allocation path leaves those fields as
     * they were.
     */
    private void updateMarketingMaterialUserInfo(String url, String weworkUserNum, String weworkUserName,
                                                 String state, AppletMarketingMaterialUserInfo materialUserInfo, boolean isLock) {
        Date now = new Date();
        materialUserInfo.setWeworkQrcode(url);
        materialUserInfo.setWeworkUserId(weworkUserNum);
        materialUserInfo.setQrcodeState(state);
        materialUserInfo.setWeworkUserName(weworkUserName);
        materialUserInfo.setUpdateTime(now);
        if (isLock) {
            materialUserInfo.setIsAddFriend(AddWeworkStatusEnum.ADD.getValue());
            materialUserInfo.setAddFriendTime(now);
        }
        appletMarketingMaterialUserInfoMapper.updateByPrimaryKey(materialUserInfo);
    }

    /**
     * Fills the response from the lock service's answer, including its QR code and mobile, with no
     * extra lookup.
     */
    private void buildGetAllocQrcodeRespByLock(GetAllocQrcodeResp resp, WeworkUserResp weworkUserResp, String businessName) {
        resp.setUrl(weworkUserResp.getQrCode());
        resp.setName(weworkUserResp.getName());
        resp.setBusinessName(businessName);
        resp.setMobile(weworkUserResp.getMobile());
    }

    /**
     * The allocator's weworkUserId is matched against WeworkUser.num here, so it holds a member
     * num; the mobile stays unset when no live member row matches.
     */
    private void buildGetAllocQrcodeResp(GetAllocQrcodeResp resp, GetQrcodeResp getQrcodeResp, Long bizId, String businessName) {
        if (getQrcodeResp == null) {
            return;
        }
        resp.setUrl(getQrcodeResp.getCardUrl());
        resp.setName(getQrcodeResp.getWeworkUserName());
        resp.setBusinessName(businessName);
        // 查询当前分配二维码的手机号
        WeworkUser select = new WeworkUser();
        select.setIsDeleted(0);
        select.setNum(getQrcodeResp.getWeworkUserId());
        select.setBizId(bizId);
        WeworkUser weworkUser = weworkUserMapper.selectOne(select);
        if (weworkUser != null) {
            resp.setMobile(weworkUser.getMobile());
        }
    }


    /**
     * Returns the num of the first live backup member row for the material, in the order the
     * mapper yields them, or null when none exist; the query filters by materialId without bizId.
     */
    private String getMaterialBackupAllocMemberWeworkUserNum(Long materialId) {
        AppletMarketingMaterialWeworkUser select = new AppletMarketingMaterialWeworkUser();
        select.setMaterialId(materialId);
        select.setIsDeleted(0);
        List<AppletMarketingMaterialWeworkUser> appletMarketingMaterialWeworkUsers = appletMarketingMaterialWeworkUserMapper
                .select(select);
        return CollectionUtils.isEmpty(appletMarketingMaterialWeworkUsers) ? null
                : appletMarketingMaterialWeworkUsers.get(0).getWeworkUserNum();
    }


    /**
     * Resolves the spreading staff to their own wework member num: staff by num and bizId, then
     * the platform user, then a live member with that user's corp and wework user id. Part-time
     * staff and any missing link return null.
     */
    private String getAppletSpreadChannelStaffWeworkUserNum(GetAllocQrcodeReq req, Long bizId) {
        log.info("getAllocQrcode materialId:{} openId:{}, getAppletSpreadChannelStaffWeworkUserNum", req.getMaterialId(), req.getOpenId());
        String spreadChannelStaffId = req.getSpreadChannelStaffId();
        if (StringUtils.isBlank(spreadChannelStaffId)) {
            log.info("getAllocQrcode materialId:{} openId:{}, getAppletSpreadChannelStaffWeworkUserNum, spreadChannelStaffId is blank", req.getMaterialId(), req.getOpenId());
            return null;
        }
        AppletSpreadChannelStaff appletSpreadChannelStaff = selectSpreadChannelStaffByNum(bizId, spreadChannelStaffId);
        if (appletSpreadChannelStaff == null) {
            log.info("getAllocQrcode materialId:{} openId:{}, getAppletSpreadChannelStaffWeworkUserNum, AppletSpreadChannelStaff is null", req.getMaterialId(), req.getOpenId());
            return null;
        }
        if (appletSpreadChannelStaff.getStaffType() == StaffTypeEnum.PART_TIME.getStatus()) {
            log.info("getAllocQrcode materialId:{} openId:{}, getAppletSpreadChannelStaffWeworkUserNum, AppletSpreadChannelStaff is temp staff", req.getMaterialId(), req.getOpenId());
            return null;
        }
        User selectUser = new User();
        selectUser.setBizId(bizId);
        selectUser.setNum(appletSpreadChannelStaff.getUserId());
        User user = userMapper.selectOne(selectUser);
        if (user != null && !StringUtils.isBlank(user.getWeworkUserId())) {
            WeworkUser selectWeworkUser = new WeworkUser();
            selectWeworkUser.setBizId(bizId);
            selectWeworkUser.setCorpId(user.getCorpId());
            selectWeworkUser.setWeworkUserId(user.getWeworkUserId());
            selectWeworkUser.setIsDeleted(0);
            WeworkUser weworkUser = weworkUserMapper.selectOne(selectWeworkUser);
            if (weworkUser == null) {
                log.info("getAllocQrcode materialId:{} openId:{}, getAppletSpreadChannelStaffWeworkUserNum, weworkUser is null", req.getMaterialId(), req.getOpenId());
                return null;
            }
            return weworkUser.getNum();
        } else {
            log.info("getAllocQrcode materialId:{} openId:{}, getAppletSpreadChannelStaffWeworkUserNum, user is null or user weworkUserId is null", req.getMaterialId(), req.getOpenId());
            return null;
        }
    }

    /**
     * Reads the applet's QR display rule. A missing config, unparseable data, a missing
     * globalQrcodeConfig key or an unknown value all give SPREAD_USER, so only an explicit known
     * value changes the behaviour.
     */
    private MarketingMaterialGlobalQrcodeConfigEnum getGlobalQrcodeConfig(String appId) {
        QueryConfigReq configReq = new QueryConfigReq();
        configReq.setType(AppletConfigTypeEnum.QRCODE_DISPLAY_RULE.getType());
        configReq.setAppId(appId);
        ConfigResp appletConfig = appletSettingService.getAppletConfig(configReq);
        if (appletConfig == null) {
            return MarketingMaterialGlobalQrcodeConfigEnum.SPREAD_USER;
        }
        try {
            final String data = appletConfig.getData();
            final JSONObject jsonObject = JSONObject.parseObject(data);
            final Integer globalQrcodeConfig = jsonObject.getInteger("globalQrcodeConfig");
            final MarketingMaterialGlobalQrcodeConfigEnum configEnum = MarketingMaterialGlobalQrcodeConfigEnum.get(globalQrcodeConfig);
            return configEnum != null ? configEnum : MarketingMaterialGlobalQrcodeConfigEnum.SPREAD_USER;
        } catch (Exception e) {
            return MarketingMaterialGlobalQrcodeConfigEnum.SPREAD_USER;
        }
    }


    /**
     * Resolves the spread channel for a request: a channel num takes priority; otherwise a staff
     * num leads to the staff row and then to its channel. With neither, or when the staff row is
     * missing, the result is null.
     */
    @Override
    public AppletSpreadChannel getAppletSpreadChannel(String spreadChannelId, String spreadChannelStaffId, Long bizId) {
        log.info("getAppletSpreadChannel, spreadChannelId:{}, spreadChannelStaffId:{}, bizId:{}", spreadChannelId, spreadChannelStaffId, bizId);
        if (StringUtils.isNotBlank(spreadChannelId)) { //获取推广渠道
            return selectSpreadChannelByNum(bizId, spreadChannelId);
        }
        if (StringUtils.isNotBlank(spreadChannelStaffId)) { // 获取推广渠道
            // 查询员工
            AppletSpreadChannelStaff appletSpreadChannelStaff = selectSpreadChannelStaffByNum(bizId, spreadChannelStaffId);
            if (appletSpreadChannelStaff == null) {
                return null;
            }
            AppletSpreadChannel select = new AppletSpreadChannel();
            select.setId(appletSpreadChannelStaff.getSpreadChannelId());
            select.setIsDeleted(0);
            return appletSpreadChannelMapper.selectByPrimaryKey(select);
        }
        return null;
    }

    /**
     * Live channel by public num within the bizId.
     */
    private AppletSpreadChannel selectSpreadChannelByNum(Long bizId, String num) {
        AppletSpreadChannel select = new AppletSpreadChannel();
        select.setNum(num);
        select.setBizId(bizId);
        select.setIsDeleted(0);
        return appletSpreadChannelMapper.selectOne(select);
    }

    /**
     * Live staff row by public num within the bizId.
     */
    private AppletSpreadChannelStaff selectSpreadChannelStaffByNum(Long bizId, String num) {
        AppletSpreadChannelStaff select = new AppletSpreadChannelStaff();
        select.setNum(num);
        select.setBizId(bizId);
        select.setIsDeleted(0);
        return appletSpreadChannelStaffMapper.selectOne(select);
    }

    /**
     * Returns the staff member's wework member num only when that member is in the allocation
     * rule's member set, otherwise null. Example: staff S maps to user U with wework user id W, W
     * maps to member num M; if the rule's members are {M, N} the result is M, and if they are {N}
     * it is null.
     */
    private String allocRuleMemberContainsSpreadUser(GetAllocQrcodeReq req, String allocRuleNum, Long bizId) {
        log.info("getAllocQrcode materialId:{} openId:{}, allocRuleMemberContainsSpreadUser, allocRuleNum:{}"
                , req.getMaterialId(), req.getOpenId(), allocRuleNum);
        String spreadChannelStaffId = req.getSpreadChannelStaffId();
        if (StringUtils.isBlank(spreadChannelStaffId)) {
            log.info("getAllocQrcode materialId:{} openId:{}, allocRuleMemberContainsSpreadUser, spreadChannelStaffId isBlank"
                    , req.getMaterialId(), req.getOpenId());
            return null;
        }

        AppletSpreadChannelStaff select = new AppletSpreadChannelStaff();
        select.setNum(spreadChannelStaffId);
        select.setBizId(bizId);
        select.setIsDeleted(0);
        AppletSpreadChannelStaff appletSpreadChannelStaff = appletSpreadChannelStaffMapper.selectOne(select);
        if (appletSpreadChannelStaff == null) {
            log.info("getAllocQrcode materialId:{} openId:{}, allocRuleMemberContainsSpreadUser, appletSpreadChannelStaff is null"
                    , req.getMaterialId(), req.getOpenId());
            return null;
        }

        // Part-time staff are never treated as rule members, whatever the rule contains.
        if (appletSpreadChannelStaff.getStaffType() == StaffTypeEnum.PART_TIME.getStatus()) {
            log.info("getAllocQrcode materialId:{} openId:{}, allocRuleMemberContainsSpreadUser, appletSpreadChannelStaff is temp staff"
                    , req.getMaterialId(), req.getOpenId());
            return null;
        }

        // 查询用户
        User selectUser = new User();
        selectUser.setBizId(bizId);
        selectUser.setNum(appletSpreadChannelStaff.getUserId());
        User user = userMapper.selectOne(selectUser);
        if (user == null || StringUtils.isEmpty(user.getWeworkUserId())) {
            return null;
        }
        // 查询企微号 , 判断员工是否在分配规则之中
        WeworkUser selectWeworkUser = new WeworkUser();
        selectWeworkUser.setBizId(bizId);
        selectWeworkUser.setCorpId(user.getCorpId());
        selectWeworkUser.setWeworkUserId(user.getWeworkUserId());
        selectWeworkUser.setIsDeleted(0);
        WeworkUser weworkUser = weworkUserMapper.selectOne(selectWeworkUser);
        if (weworkUser == null) {
            log.info("getAllocQrcode materialId:{} openId:{}, allocRuleMemberContainsSpreadUser, weworkUser is null"
                    , req.getMaterialId(), req.getOpenId());
            return null;
        }

        // An empty or null member set for the rule means no staff member can match.
        Set<String> weworkUserNums = weworkAllocService.selectRuleWeworkUserNumsByRuleNum(bizId, allocRuleNum);
        log.info("getAllocQrcode materialId:{} openId:{}, allocRuleMemberContainsSpreadUser, SpreadChannelStaffWeworkUserNum is:{} "
                        + ", selectRuleWeworkUserNumsByRuleNum res:{}"
                , req.getMaterialId(), req.getOpenId()
                , weworkUser.getNum(), weworkUserNums
        );
        if (CollectionUtils.isEmpty(weworkUserNums)) {
            return null;
        }

        if (weworkUserNums.contains(weworkUser.getNum())) {
            return weworkUser.getNum();
        } else {
            return null;
        }
    }


    /**
     * Records a contact's group join or quit on their applet contact row; contacts without one are
     * ignored. A join counts only when the group owner is a live member of the corp. A quit is
     * dropped while the contact still sits in another group owned by a member; other statuses are
     * written without checks.
     */
    @Override
    public void updateIntoGroupStatus(Long bizId, String corpId, String contactId, IntoGroupStatusEnum intoGroupStatus,
                                      String chatRoomOwner) {
        log.info("updateIntoGroupStatus: bizId:{}, contactId:{}, intoGroupStatus:{}, chatRoomOwner:{}", bizId,
                contactId, intoGroupStatus, chatRoomOwner);
        // 更新入群退群状态
        AppletContactInfo select = new AppletContactInfo();
        select.setIsDeleted(0);
        select.setBizId(bizId);
        select.setContactId(contactId);
        AppletContactInfo appletContactInfo = appletContactInfoMapper.selectOne(select);
        if (appletContactInfo == null) {
            log.info("updateIntoGroupStatus: bizId:{}, contactId:{}, 不是小程序店铺用户", bizId, contactId);
            return;
        }
        // 如果是入群，需要判断群主是否我们的企微号，群主必须是我们的企微号才能认为客户加入了群
        if (IntoGroupStatusEnum.JOIN_GROUP.equals(intoGroupStatus)) {
            WeworkUser selectWeworkUser = new WeworkUser();
            selectWeworkUser.setCorpId(corpId);
            selectWeworkUser.setWeworkUserId(chatRoomOwner);
            selectWeworkUser.setIsDeleted(0);
            // Counts live members with this owner id in the corp; zero means the group is not
            // owned by one of the corp's members.
            int count = weworkUserMapper.selectCount(selectWeworkUser);
            if (count == 0) {
                log.info("updateIntoGroupStatus: bizId:{}, chatRoomOwner:{}, 群主不是WeworkUser", bizId, chatRoomOwner);
                return;
            }
        } else if (IntoGroupStatusEnum.QUIT_GROUP.equals(intoGroupStatus)) {
            List<String> ownerList = weworkChatRoomRelationMapper.queryOwnerByContactId(corpId, contactId);
            if (CollectionUtils.isNotEmpty(ownerList)) {
                // Any positive id means at least one of the contact's group owners is a member, so
                // the contact stays marked as joined.
                Long id = weworkUserMapper.queryIdByWeworkUserIds(corpId, ownerList);
                boolean isExist = id != null && id > 0;
                if (isExist) {
                    log.info("updateIntoGroupStatus: corpId:{}, contactId:{}, 用户还在其他成员为群主的群, ownerList:{}",
                            corpId, contactId, ownerList);
                    return;
                }
            }
        }
        log.info("updateIntoGroupStatus: 更新用户入群退群信息， bizId:{}, corpId:{}, contactId:{}, intoGroupStatus:{}, " +
                "chatRoomOwner:{}", bizId, corpId, contactId, intoGroupStatus, chatRoomOwner);
        appletContactInfo.setIntoGroupStatus(intoGroupStatus.getValue());
        appletContactInfo.setUpdateTime(new Date());
        appletContactInfoMapper.updateByPrimaryKeySelective(appletContactInfo);
    }

    /**
     * Uses the bizId's view-setting row when present, else the configured default JSON.
     */
    private ViewSettingReq getViewSetting(Long bizId) {
        AppletConfig appletConfig = appletConfigMapper.selectByBizIdAndType(bizId, AppletConfigTypeEnum.VIEW_SETTING.getType());
        String configJson = viewSettingDefault;
        if (appletConfig != null) {
            configJson = appletConfig.getContent();
        }
        return JSONObject.parseObject(configJson, ViewSettingReq.class);
    }

    /**
     * Re-derives group status from current group relations: it sets JOIN when any group owner of
     * the contact is a member of the corp, and never writes a quit.
     */
    @Override
    public void updateIntoGroupStatusByContactId(Long bizId, String corpId, String contactId) {
        log.info("updateIntoGroupStatusByContactId bizId:{}, contactId:{}", bizId, contactId);
        List<String> ownerList = weworkChatRoomRelationMapper.queryOwnerByContactId(corpId, contactId);
        log.info("updateIntoGroupStatusByContactId bizId:{}, contactId:{}, ownerListSize:{}", bizId, contactId
                , ownerList.size());
        Long id = weworkUserMapper.queryIdByWeworkUserIds(corpId, ownerList);
        boolean isExist = id != null && id > 0;
        log.info("updateIntoGroupStatusByContactId bizId:{}, contactId:{}, isExist:{}", bizId, contactId, isExist);
        if (isExist) {
            // 更新入群退群状态
            appletContactInfoMapper.updateIntoGroupStatusByContactId(bizId, contactId,
                    IntoGroupStatusEnum.JOIN_GROUP.getValue());
        }
    }

    /**
     * Binds a mobile to a wework contact only when the mobile is not already tied to a customer
     * with a contact, and the contact's customer does not have both mobile slots filled. Whether
     * or not it binds, the mobile is then pushed to all of the contact's member relations, with
     * failures logged.
     */
    @Override
    public void bindMobileAndContactId(Long bizId, String mobile, String contactId, String customerNum) {
        log.info("bindMobileAndContactId bizId:{}, mobile:{}, contactId:{}, customerNum:{}", bizId, mobile, contactId, customerNum);
        // 1.查看手机号是否已绑定其他联系人
        final boolean mobileBindCustomer = checkMobileBindCustomer(bizId, mobile);
        // 2. 查询该联系人对应的客户是否有数据
        final boolean contactBindMobiles = checkContactBindMobiles(bizId, customerNum);
        // 3. 自己没有数据，而且手机号未绑定其他联系人，绑定
        if (!mobileBindCustomer && contactBindMobiles) {
            ccCustomerNumService.bindWeworkContactAndMobile(bizId, contactId, mobile, ModuleType.APPLET_SHOP.getCode());
        }
        log.info("bindMobileAndContactId bizId:{}, mobile:{}, contactId:{}, customerNum:{}, mobileBindCustomer:{}, contactBindMobiles:{}",
                bizId, mobile, contactId, customerNum, mobileBindCustomer, contactBindMobiles);
        try {
            // 查询企业id
            String corpId = businessCustomerMapper.getCorpIdById(bizId);
            // 给这个联系人所有的关系都设置手机号
            ModMobileSyncReq syncReq = new ModMobileSyncReq();
            syncReq.setCorpId(corpId);
            syncReq.setContactId(contactId);
            List<String> mobiles = Lists.newArrayList();
            mobiles.add(mobile);
            syncReq.setMobiles(mobiles);
            scrmContactService.modMobileByAllWeworkUserIds(syncReq);
        } catch (Exception e) {
            log.error("bindMobileAndContactId modMobileByAllWeworkUserIds error", e);
        }
    }

    /**
     * True only when the mobile maps to a customer num and that customer already has a wework
     * contact id; a mobile with no customer gives false.
     */
    private boolean checkMobileBindCustomer(Long bizId, String mobile) {
        boolean ret = false;
        // 查询手机号是否绑定了联系人
        final String customerNum = ccCustomerNumService.getCustomerNumByMobile(bizId, mobile);
        if (StringUtils.isBlank(customerNum)) {
            log.info("checkMobileBindCustomer customerNum isBlank");
            return false;
        }
        final String contactId = ccCustomerNumService.getWeworkContactId(bizId, customerNum);
        if (StringUtils.isNotBlank(contactId)) {
            log.info("checkMobileBindCustomer contactId isNotBlank");
            ret = true;
        }
        return ret;
    }

    /**
     * isNoneEmpty needs every element non-empty, so this returns false only when both mobiles are
     * filled. Example: a filled mobile1 and an empty mobile2 give true.
     */
    private boolean checkContactBindMobiles(Long bizId, String customerNum) {
        CustomerDetailResp detailResp = ccCustomerInfoService.queryCustomerDetail(bizId, customerNum);
        final String[] strings = {detailResp.getMobile1(), detailResp.getMobile2()};
        if (StringUtils.isNoneEmpty(strings)) {
            log.info("checkContactBindMobiles Mobile1 Mobile2 isNoneEmpty");
            return false;
        }
        return true;
    }


    /**
     * Tags a lead, looked up by mobile, with the tags of the given material once the visitor
     * authorises; missing arguments throw IllegalArgumentException, a material without tags does
     * nothing, and a failure in the CRM call is logged.
     */
    @Override
    public void addTagWhenGetMaterialDetailByUserAuthorised(Long bizId, String materialNum, String mobile) {
        log.info("addTagWhenGetMaterialDetailByUserAuthorised, bizId:{}, materialNum:{}, mobile:{}",
                bizId, materialNum, mobile);
        Preconditions.checkArgument(bizId != null, "bizId不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(materialNum), "materialNum不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(mobile), "mobile不能为空");
        // 1. 获取资料配置的标签
        List<String> tagIds = selectTagIds(bizId, materialNum);
        if (CollectionUtils.isEmpty(tagIds)) {
            log.info("addTagWhenGetMaterialDetailByUserAuthorised, bizId:{}, materialNum:{}, mobile:{}, tagIds is empty",
                    bizId, materialNum, mobile);
            return;
        }
        // The business row supplies the corpId the tag request needs.
        BusinessCustomer businessCustomer = businessCustomerMapper.selectByPrimaryKey(bizId);
        // 2. 根据手机号打标签
        CrmLeadsTagReq req = new CrmLeadsTagReq();
        req.setBizId(bizId);
        req.setMobile(mobile);
        req.setTags(tagIds);
        req.setCorpId(businessCustomer.getCorpId());
        try {
            log.info("addTagWhenGetMaterialDetailByUserAuthorised, bizId:{}, materialNum:{}, mobile:{}, req:{}",
                    bizId, materialNum, mobile, req);
            crmLeadsTagService.add(req);
        } catch (Exception e) {
            log.error("addTagWhenGetMaterialDetailByUserAuthorised, crmLeadsTagService.add, error", e);
        }
    }
}
