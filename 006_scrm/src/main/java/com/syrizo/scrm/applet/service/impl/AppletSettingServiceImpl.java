/*
 * Serves the mini-program back end for a merchant. Admin calls made by a logged-in user save
 * per-merchant JSON config and maintain area and category trees in the level-config table.
 * Mini-program calls resolve the merchant from the request's appId to list categories, areas and
 * marketing materials, return material detail and scan history, and record opens, scans and phone
 * authorizations. A user's flow runs openAppletReport first, which exchanges the jsCode for a
 * session, makes sure a contact row exists and keeps the session key in Redis for a day;
 * authPhoneReport later relies on both to turn encrypted data or a phone code into a number,
 * update that contact and hand off to the material or meeting service. Side work such as tagging,
 * WeworkContact linking and customer binding goes onto one bounded thread pool shared by the whole
 * class, so it runs apart from the request that started it.
 */
package com.syrizo.scrm.applet.service.impl;

import cn.mirevo.customer.center.service.CcCustomerNumService;
import cn.mirevo.scrm.weixin.sdk.api.applet.AppletAPI;
import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.req.JsCode2SessionReq;
import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.resp.AppletSessionResp;
import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.resp.GetUserPhoneResp;
import cn.mirevo.scrm.weixin.token.ComponentTokenService;
import cn.mirevo.wework.sdk.api.external.ExternalContactClient;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.applet.dto.dto.CategoryDto;
import com.syrizo.scrm.applet.dto.req.AuthPhoneReportReq;
import com.syrizo.scrm.applet.dto.req.MaterialDetailReq;
import com.syrizo.scrm.applet.dto.req.MaterialListReq;
import com.syrizo.scrm.applet.dto.req.MaterialListSearchReq;
import com.syrizo.scrm.applet.dto.req.MaterialQueryBaseReq;
import com.syrizo.scrm.applet.dto.req.MaterialScanHistoryReq;
import com.syrizo.scrm.applet.dto.req.MaterialScanReportReq;
import com.syrizo.scrm.applet.dto.req.OpenAppletReportReq;
import com.syrizo.scrm.applet.dto.req.QueryBaseReq;
import com.syrizo.scrm.applet.dto.req.QueryConfigReq;
import com.syrizo.scrm.applet.dto.req.SettingConfigReq;
import com.syrizo.scrm.applet.dto.req.setting.AddCategoryReq;
import com.syrizo.scrm.applet.dto.req.setting.DelAreaReq;
import com.syrizo.scrm.applet.dto.req.setting.DelCategoryReq;
import com.syrizo.scrm.applet.dto.req.setting.ModAreaReq;
import com.syrizo.scrm.applet.dto.req.setting.ModCategoryReq;
import com.syrizo.scrm.applet.dto.req.setting.ModFirstCategorySortReq;
import com.syrizo.scrm.applet.dto.req.setting.ViewSettingReq;
import com.syrizo.scrm.applet.dto.resp.AppletUserResp;
import com.syrizo.scrm.applet.dto.resp.AreaResp;
import com.syrizo.scrm.applet.dto.resp.CategoryChildResp;
import com.syrizo.scrm.applet.dto.resp.CategoryResp;
import com.syrizo.scrm.applet.dto.resp.ConfigResp;
import com.syrizo.scrm.applet.dto.resp.MaterialConfigResp;
import com.syrizo.scrm.applet.dto.resp.MaterialDetailResp;
import com.syrizo.scrm.applet.dto.resp.MaterialFileResp;
import com.syrizo.scrm.applet.dto.resp.MaterialScanHistoryResp;
import com.syrizo.scrm.applet.dto.resp.auth.AuthPhoneReportResp;
import com.syrizo.scrm.applet.service.AppletAccessTokenService;
import com.syrizo.scrm.applet.service.AppletMeetingService;
import com.syrizo.scrm.applet.service.AppletService;
import com.syrizo.scrm.applet.service.AppletSettingService;
import com.syrizo.scrm.applet.service.MaterialAppletService;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.dto.StopWatchDto;
import com.syrizo.scrm.common.enums.applet.AppletAuthStatus;
import com.syrizo.scrm.common.enums.applet.AppletLevelConfigTypeEnum;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.NamedThreadFactory;
import com.syrizo.scrm.dal.applet.dto.AppletMaterialListQuery;
import com.syrizo.scrm.dal.applet.dto.HistoryRecordResp;
import com.syrizo.scrm.dal.applet.dto.UpdateLevelConfigSortDto;
import com.syrizo.scrm.dal.applet.entity.AppletConfig;
import com.syrizo.scrm.dal.applet.entity.AppletContactInfo;
import com.syrizo.scrm.dal.applet.entity.AppletLevelConfig;
import com.syrizo.scrm.dal.applet.entity.AppletMarketingMaterial;
import com.syrizo.scrm.dal.applet.entity.AppletMarketingMaterialFile;
import com.syrizo.scrm.dal.applet.entity.AppletMarketingMaterialGroup;
import com.syrizo.scrm.dal.applet.entity.AppletMarketingMaterialUserInfo;
import com.syrizo.scrm.dal.applet.entity.AppletUserHistoryRecord;
import com.syrizo.scrm.dal.applet.mapper.AppletConfigMapper;
import com.syrizo.scrm.dal.applet.mapper.AppletContactInfoMapper;
import com.syrizo.scrm.dal.applet.mapper.AppletLevelConfigMapper;
import com.syrizo.scrm.dal.applet.mapper.AppletMarketingMaterialFileMapper;
import com.syrizo.scrm.dal.applet.mapper.AppletMarketingMaterialGroupMapper;
import com.syrizo.scrm.dal.applet.mapper.AppletMarketingMaterialMapper;
import com.syrizo.scrm.dal.applet.mapper.AppletMarketingMaterialUserInfoMapper;
import com.syrizo.scrm.dal.applet.mapper.AppletUserHistoryRecordMapper;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.shop.entity.AppletInfo;
import com.syrizo.scrm.dal.shop.mapper.AppletInfoMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMobileMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.enums.AppletConfigTypeEnum;
import com.syrizo.scrm.enums.AppletUseBusinessType;
import com.syrizo.scrm.enums.GroupConfigEnum;
import com.syrizo.scrm.material.service.MarketingMaterialService;

import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Mini-program methods look the merchant up through AppletInfo by appId and fail through
 * Preconditions with IllegalArgumentException when none is found. Admin methods take bizId and
 * user id straight from LoginUtils.getCurrentUser(). getAppletConfig, getCategoryList and
 * getAreaList accept either kind of caller.
 */
@Service
public class AppletSettingServiceImpl implements AppletSettingService {

    private static final Logger log = LoggerFactory.getLogger(AppletSettingServiceImpl.class);

    /** 用户的 session_key 只存在服务端，按 appId、openId 存取 */
    private static final String APPLET_SESSION_KEY = "appletSessionKey:";

    /** 在服务端保存用户的 session_key 一天（空的不存） */
    static void keepSessionKey(StringRedisTemplate redis, String appId, String openId, String sessionKey) {
        if (StringUtils.isNotBlank(sessionKey)) {
            // authPhoneReport rebuilds this same appletSessionKey:{appId}:{openId} key when the
            // request carries an iv, so the key format here and there must stay identical; once
            // the one-day TTL lapses that read returns null and decryption of the phone fails.
            redis.opsForValue().set(APPLET_SESSION_KEY + appId + ":" + openId, sessionKey, 1, TimeUnit.DAYS);
        }
    }

    @Resource
    private AppletConfigMapper configMapper;
    @Resource
    private AppletInfoMapper infoMapper;
    @Resource
    private AppletLevelConfigMapper levelConfigMapper;
    @Resource
    private AppletMarketingMaterialMapper materialMapper;
    @Resource
    private AppletMarketingMaterialGroupMapper materialGroupMapper;
    @Resource
    private AppletMarketingMaterialFileMapper materialFileMapper;
    @Resource
    private AppletMarketingMaterialUserInfoMapper materialUserInfoMapper;
    @Resource
    private AppletContactInfoMapper contactInfoMapper;
    @Resource
    private AppletUserHistoryRecordMapper historyRecordMapper;
    /**
     * Used twice: to map a bizId plus mobile to a customerNum in authPhoneReport, and to check and
     * create the mobile-to-applet-account binding in syncToCustomer.
     */
    @Resource
    private CcCustomerNumService ccCustomerNumService;
    @Resource
    private MaterialAppletService materialAppletService;
    @Resource
    private AppletMeetingService appletMeetingService;

    @Autowired
    private IdGen idGen;

    /**
     * Sent with the component access token in every code2Session request built by
     * openAppletReport; the merchant's own appId and the user's jsCode travel in the same request.
     */
    @Value("${wx.component.appid}")
    private String componentAppId;
    /**
     * 视图设置默认值
     */
    @Value("${scrm.applet.viewSetting.default}")
    private String viewSettingDefault;
    /**
     * 二维码显示规则
     */
    @Value("${scrm.applet.qrcodeDisplay.default}")
    private String qrcodeDisplayDefault;
    /**
     * 营销资料列表
     */
    @Value("${scrm.applet.marketingMaterialList.default}")
    private String marketingMaterialList;
    /**
     * 营销资料详情
     */
    @Value("${scrm.applet.marketingMaterialDetail.default}")
    private String marketingMaterialDetail;
    /**
     * Asked for the component access token on each openAppletReport call, just before
     * code2Session.
     */
    @Autowired
    private ComponentTokenService componentTokenService;
    /**
     * Used for two remote calls: code2Session in openAppletReport, and getUserPhoneNumber in
     * getUserPhone, where a thrown exception drives the retry loop.
     */
    @Autowired
    private AppletAPI appletAPI;
    /**
     * Provides the applet's own access token for the code-based phone lookup in authPhoneReport,
     * the branch taken when no iv is sent.
     */
    @Resource
    private AppletAccessTokenService appletAccessTokenService;
    @Resource
    private BusinessCustomerMapper businessCustomerMapper;
    @Resource
    private WeworkContactMapper weworkContactMapper;
    @Resource
    private MarketingMaterialService marketingMaterialService;
    @Resource
    private AppletService appletService;
    @Resource
    private WeworkContactRelationMapper weworkContactRelationMapper;
    @Resource
    private WeworkContactMobileMapper weworkContactMobileMapper;
    @Resource
    private ExternalContactClient externalContactClient;
    /**
     * Holds the per-user session keys written by keepSessionKey at the end of openAppletReport and
     * read back by authPhoneReport; no other method here touches Redis.
     */
    @Resource
    private StringRedisTemplate stringRedisTemplate;


    /**
     * Processor count read when the bean is constructed; it sizes the pool below as core = size
     * and max = 2 × size.
     */
    private final int size = Runtime.getRuntime().availableProcessors();

    /**
     * Shared by the background tasks of this class. With 4 processors it keeps 4 core threads,
     * queues up to 10 tasks, grows to 8 threads once the queue is full, and with 18 tasks in
     * flight the 19th runs on the submitting request thread under CallerRunsPolicy, so a burst
     * slows callers instead of dropping work. Tasks go in through submit, so an exception a task
     * does not catch and log itself stays in the discarded Future.
     */
    private final ExecutorService appletSettingThreadPool = new ThreadPoolExecutor(
            size, size * 2,
            10, TimeUnit.SECONDS,
            new LinkedBlockingDeque<>(10),
            new NamedThreadFactory("appletSettingThreadPool"),
            new ThreadPoolExecutor.CallerRunsPolicy());

    @Override
    public void setAppletConfig(SettingConfigReq req) {
        // Upsert keyed by bizId and type: the first save inserts a row with a generated num and
        // the creator's audit fields; later saves only pass bizId, type and the new content to
        // updateConfigContent.
        CurrentUserInfo info = LoginUtils.getCurrentUser();
        log.info("setAppletConfig req: {}, bizId: {}", req, info.getBizId());
        req.validate();
        AppletConfig config = configMapper.queryConfig(info.getBizId(), req.getType());
        if (config == null) {
            config = new AppletConfig();
            config.setNum(idGen.getNum());
            config.setBizId(info.getBizId());
            config.setType(req.getType());
            config.setContent(req.getData());
            config.setCreateTime(new Date());
            config.setUpdateTime(new Date());
            config.setCreateBy(info.getId());
            config.setUpdateBy(info.getId());
            config.setIsDeleted(0);
            configMapper.insertSelective(config);
        }else {
            configMapper.updateConfigContent(info.getBizId(), req.getType(), req.getData());
        }
    }

    @Override
    public ConfigResp getAppletConfig(QueryConfigReq req) {
        // A null appId marks an admin call, so bizId comes from the logged-in user; any appId
        // takes the mini-program path, and one that matches no AppletInfo leaves bizId null for
        // the Preconditions check below to reject.
        Long bizId = null;
        if (req.getAppId() == null) {
            CurrentUserInfo info = LoginUtils.getCurrentUser();
            bizId = info.getBizId();
        } else {
            AppletInfo appletInfo = infoMapper.getByAppId(req.getAppId());
            if (appletInfo != null) {
                bizId = appletInfo.getBizId();
            }
        }
        log.info("setAppletConfig req: {}, bizId: {}", req, bizId);
        Preconditions.checkArgument(req.getType() != null, "类型不能为空");
        Preconditions.checkArgument(bizId != null, "未查询到商户信息");
        ConfigResp resp = new ConfigResp();
        AppletConfig config = configMapper.queryConfig(bizId, req.getType());
        // Without a stored row the response falls back to property defaults: VIEW_SETTING gets
        // viewSettingDefault, QRCODE_DISPLAY_RULE gets qrcodeDisplayDefault, any other type gets
        // an empty string, and the requested type is echoed back.
        if (config == null) {
            String content = "";
            switch (AppletConfigTypeEnum.get(req.getType())) {
                case VIEW_SETTING:
                    content = viewSettingDefault;
                    break;
                case QRCODE_DISPLAY_RULE:
                    content = qrcodeDisplayDefault;
                    break;
            }
            resp.setType(req.getType());
            resp.setData(content);
        } else {
            resp.setType(config.getType());
            resp.setData(config.getContent());
        }
        return resp;
    }

    @Override
    public List<CategoryResp> getCategoryList(QueryBaseReq req) {
        // With no logged-in user the caller is treated as the mini-program and must send an appId;
        // that same anonymous check later decides whether the extra 全部 child is added.
        Long bizId = null;
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        if (user == null) {
            String appId = req.getAppId();
            Preconditions.checkArgument(StringUtils.isNotBlank(appId), "appId不能为空");
            AppletInfo appletInfo = infoMapper.getByAppId(appId);
            if (appletInfo != null) {
                bizId = appletInfo.getBizId();
            }
            Preconditions.checkArgument(bizId != null, "未查询到商户信息");
        } else {
            bizId = user.getBizId();
        }
        log.info("getCategoryList getBizId: {}", bizId);
        // Loads every CATEGORY row of the merchant in one query and builds the two-level tree in
        // memory: rows with pNum "0" are first level, and rows whose pNum equals a first-level num
        // are its children.
        List<AppletLevelConfig> configList = levelConfigMapper.queryLevelConfigBy(bizId, AppletLevelConfigTypeEnum.CATEGORY.getType());
        // Returns null, not an empty list, both when the merchant has no categories and when none
        // of them is first level, so callers must handle null.
        if (CollectionUtils.isEmpty(configList)) {
            log.info("getCategoryList get configList is empty, bizId: {}", bizId);
            return null;
        }
        List<AppletLevelConfig> firstConfig = configList.stream().filter(a -> "0".equals(a.getpNum())).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(firstConfig)) {
            log.info("getCategoryList get firstConfig is empty, 查询的一级分类为空, bizId: {}", bizId);
            return null;
        }
        // Children are exposed only when the merchant's VIEW_SETTING row, or viewSettingDefault
        // when no row exists, parses to a category level of 2; the JSON content is read as a
        // ViewSettingReq.
        String content = this.viewSettingDefault;
        AppletConfig appletConfig = configMapper.queryConfig(bizId, AppletConfigTypeEnum.VIEW_SETTING.getType());
        if (appletConfig != null) {
            content = appletConfig.getContent();
        }
        ViewSettingReq settingReq = JSONObject.parseObject(content, ViewSettingReq.class);
        log.info("getCategoryList category level : {}", settingReq.getCategory() == null ? null : settingReq.getCategory().getLevel());
        List<CategoryResp> respList = Lists.newArrayList();
        for (AppletLevelConfig config : firstConfig) {
            CategoryResp resp = new CategoryResp();
            resp.setCategoryId(config.getNum());
            resp.setCategoryName(config.getName());
            resp.setLevel(1);
            // Children are found by scanning the full list once per first-level entry, so the work
            // is first-level count × total rows.
            List<AppletLevelConfig> secondConfig = configList.stream().filter(a -> a.getpNum().equals(config.getNum()))
                    .collect(Collectors.toList());
            List<CategoryChildResp> childRespList = Lists.newArrayList();
            // Mini-program callers under a level-2 setting get a synthetic first child with id "0"
            // named 全部 ahead of the real ones; queryMaterialList treats secondCategoryId "0" as no
            // second-level filter, so choosing it lists the whole first-level category.
            if (user == null
                    && settingReq.getCategory() != null
                    && settingReq.getCategory().getLevel() == 2) {
                CategoryChildResp allCate = new CategoryChildResp();
                allCate.setCategoryId("0");
                allCate.setCategoryName("全部");
                allCate.setLevel(2);
                allCate.setPCategoryId(config.getNum());
                childRespList.add(allCate);
            }
            // With no real children or a setting other than level 2, the entry keeps only what the
            // list already holds: empty for admin callers, or just the 全部 entry for a mini-program
            // caller under level 2 whose category has no children.
            if (CollectionUtils.isEmpty(secondConfig)
                    || settingReq.getCategory() == null
                    || settingReq.getCategory().getLevel() != 2) {
                resp.setChildren(childRespList);
                respList.add(resp);
                continue;
            }
            for (AppletLevelConfig sConfig : secondConfig) {
                CategoryChildResp sResp = new CategoryChildResp();
                sResp.setCategoryId(sConfig.getNum());
                sResp.setCategoryName(sConfig.getName());
                sResp.setLevel(2);
                sResp.setPCategoryId(config.getNum());
                childRespList.add(sResp);
            }
            resp.setChildren(childRespList);
            respList.add(resp);
        }
        return respList;
    }

    @Override
    public List<AreaResp> getAreaList(QueryBaseReq req) {
        Long bizId = null;
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        if (user == null) {
            String appId = req.getAppId();
            Preconditions.checkArgument(StringUtils.isNotBlank(appId), "appId不能为空");
            AppletInfo appletInfo = infoMapper.getByAppId(appId);
            if (appletInfo != null) {
                bizId = appletInfo.getBizId();
            }
            Preconditions.checkArgument(bizId != null, "未查询到商户信息");
        } else {
            bizId = user.getBizId();
        }
        log.info("getAreaList getBizId: {}, param: {}", bizId, req);
        // Unlike getCategoryList, areas come back as a flat list of every row, first and second
        // level alike; the hierarchy is carried only by pAreaId.
        List<AppletLevelConfig> configList = levelConfigMapper.queryLevelConfigBy(bizId, AppletLevelConfigTypeEnum.AREA.getType());
        // Returns null when the merchant has no AREA rows.
        if (CollectionUtils.isEmpty(configList)) {
            log.info("getCategoryList get configList is empty, bizId: {}", bizId);
            return null;
        }
        // Indexes first-level areas (pNum "0") by num; Collectors.toMap throws
        // IllegalStateException if two first-level rows share a num.
        Map<String, AppletLevelConfig> firstAreaMap = configList.stream().filter(x -> "0".equals(x.getpNum()))
                .collect(Collectors.toMap(AppletLevelConfig::getNum, Function.identity()));
        List<AreaResp> respList = Lists.newArrayList();
        for (AppletLevelConfig config : configList) {
            AreaResp resp = new AreaResp();
            resp.setAreaId(config.getNum());
            resp.setLevel(config.getLevel());
            resp.setLabel(config.getName());
            resp.setValue(config.getValue());
            // Only rows whose parent is a first-level area get pAreaId; first-level rows look up
            // the key "0", find nothing and keep pAreaId unset.
            AppletLevelConfig appletLevelConfig = firstAreaMap.get(config.getpNum());
            if (appletLevelConfig != null) {
                resp.setPAreaId(appletLevelConfig.getNum());
            }
            respList.add(resp);
        }
        return respList;
    }

    @Override
    public MaterialConfigResp getMaterialConfig(MaterialQueryBaseReq req) {
        Long bizId = null;
        // The appId must resolve to a merchant, but the material itself is then read by num alone;
        // bizId is used only for that check and for logging.
        Preconditions.checkArgument(StringUtils.isNotBlank(req.getAppId()), "appId不能为空");
        AppletInfo appletInfo = infoMapper.getByAppId(req.getAppId());
        if (appletInfo != null) {
            bizId = appletInfo.getBizId();
        }
        Preconditions.checkArgument(bizId != null, "未查询到商户信息");
        log.info("getAreaList getBizId: {}, param: {}", bizId, req);
        AppletMarketingMaterial material = materialMapper.selectByNum(req.getMaterialId());
        // A missing material yields null rather than an exception.
        if (material == null) {
            log.info("getMaterialConfig material is null, num: {}, bizId: {}", req.getMaterialId(), bizId);
            return null;
        }
        MaterialConfigResp resp = new MaterialConfigResp();
        resp.setId(material.getNum());
        resp.setAreaCode(material.getAreaCode());
        resp.setFirstCategoryId(material.getFirstCategoryId());
        resp.setSecondCategoryId(material.getSecondCategoryId());
        resp.setTitle(material.getTitle());
        resp.setPicUrl(material.getPicUrl());
        resp.setAuthConfig(material.getAuthConfig());
        // Here viewCount is initNumber alone, while the list, search and detail methods report
        // initNumber + viewCount.
        resp.setViewCount(material.getInitNumber().intValue());
        resp.setQrcodeConfig(material.getQrcodeConfig());
        resp.setCreateTime(material.getCreateTime());
        return resp;
    }

    @Override
    public List<MaterialConfigResp> queryMaterialList(MaterialListReq req) {
        Long bizId = null;
        Preconditions.checkArgument(StringUtils.isNotBlank(req.getAppId()), "appId不能为空");
        AppletInfo appletInfo = infoMapper.getByAppId(req.getAppId());
        if (appletInfo != null) {
            bizId = appletInfo.getBizId();
        }
        Preconditions.checkArgument(bizId != null, "未查询到商户信息");
        log.info("queryMaterialList getBizId: {}, param: {}", bizId, req);
        // validateParams runs only after the merchant lookup, so an unknown appId fails first with
        // 未查询到商户信息.
        req.validateParams();

        // Counts the merchant's materials with status 1; when there are none, filtering and paging
        // are skipped and the marketingMaterialList property is returned, parsed as a JSON array
        // of MaterialConfigResp, with pageDto's count left untouched.
        AppletMarketingMaterial mm = new AppletMarketingMaterial();
        mm.setBizId(bizId);
        mm.setStatus(1);
        int selectCount = materialMapper.selectCount(mm);
        if (selectCount == 0) {
            return JSONObject.parseArray(marketingMaterialList, MaterialConfigResp.class);
        }
        AppletMaterialListQuery query = new AppletMaterialListQuery();
        query.setBizId(bizId);
        query.setTitle(req.getTitle());
        query.setFirstCategoryId(req.getFirstCategoryId());
        List<String> areaCodes = Lists.newArrayList();
        // A blank area code or "1" leaves areaCodes empty; any other code is used as sent, and one
        // ending in "0000" also pulls in every configured area value sharing its first two
        // characters. Example: "330000" with configured values "330100", "330200" and "440100"
        // gives ["330000", "330100", "330200"].
        if (StringUtils.isNotBlank(req.getAreaCode()) && !req.getAreaCode().equals("1")) {
            areaCodes.add(req.getAreaCode());
            if (req.getAreaCode().endsWith("0000")) {
                String beginStr = req.getAreaCode().substring(0, 2);
                List<String> childAreas = levelConfigMapper.queryAreaValueBy(bizId);
                if (CollectionUtils.isNotEmpty(childAreas)) {
                    List<String> filterAreas = childAreas.stream().filter(a -> a.startsWith(beginStr)).collect(Collectors.toList());
                    areaCodes.addAll(filterAreas);
                }
            }
        }
        log.info("queryMaterialList get areaCodes: {}, reqArea: {}", areaCodes, req.getAreaCode());
        query.setAreaCodes(areaCodes);
        if (StringUtils.isBlank(req.getSecondCategoryId())    // 二级分类id是传空字符串或者没有传
                || req.getSecondCategoryId().equals("0")) {   // 二级分类id是传"0"
            query.setSecondCategoryId("");
        } else {
            query.setSecondCategoryId(req.getSecondCategoryId());
        }
        query.setOffset(req.getPageDto().getOffset());
        query.setPageSize(req.getPageDto().getPageSize());
        /**
         * 根据参数查询营销资料列表
         */
        List<AppletMarketingMaterial> materialList = materialMapper.queryMaterialListBy(query);
        // An empty page returns before the count query, so pageDto's count stays as the caller
        // sent it; otherwise the total of matching rows is written back into the request's
        // pageDto, which is how the caller learns the total.
        if (CollectionUtils.isEmpty(materialList)) {
            log.info("queryMaterialList materialList is null 未查询到营销资料列表, query: {}", query);
            return Collections.emptyList();
        }
        Integer count = materialMapper.queryMaterialListCountBy(query);
        req.getPageDto().setCount(count);
        List<MaterialConfigResp> respList = Lists.newArrayList();
        for (AppletMarketingMaterial material : materialList) {
            MaterialConfigResp resp = new MaterialConfigResp();
            resp.setId(material.getNum());
            resp.setTitle(material.getTitle());
            resp.setAreaCode(material.getAreaCode());
            resp.setPicUrl(material.getPicUrl());
            resp.setFirstCategoryId(material.getFirstCategoryId());
            resp.setSecondCategoryId(material.getSecondCategoryId());
            resp.setAuthConfig(material.getAuthConfig());
            // Displayed views are the configured starting number plus recorded scans, both Long
            // narrowed with intValue; e.g. initNumber 100 and viewCount 23 give 123.
            int viewCount = material.getInitNumber().intValue() + material.getViewCount().intValue();
            resp.setViewCount(viewCount);
            resp.setQrcodeConfig(material.getQrcodeConfig());
            resp.setCreateTime(material.getCreateTime());
            respList.add(resp);
        }
        return respList;
    }

    @Override
    public List<MaterialConfigResp> searchMaterialList(MaterialListSearchReq req) {
        Long bizId = null;
        Preconditions.checkArgument(StringUtils.isNotBlank(req.getAppId()), "appId不能为空");
        AppletInfo appletInfo = infoMapper.getByAppId(req.getAppId());
        if (appletInfo != null) {
            bizId = appletInfo.getBizId();
        }
        Preconditions.checkArgument(bizId != null, "未查询到商户信息");
        log.info("searchMaterialList getBizId: {}, param: {}", bizId, req);
        // A blank query returns an empty list without touching the material table; a non-blank one
        // goes to searchMaterialListBy as sent, and the results are not paged.
        if (StringUtils.isBlank(req.getQuery())) {
            return Collections.emptyList();
        }
        List<AppletMarketingMaterial> materialList = materialMapper.searchMaterialListBy(bizId, req.getQuery());
        if (CollectionUtils.isEmpty(materialList)) {
            return Collections.emptyList();
        }
        List<MaterialConfigResp> respList = Lists.newArrayList();
        for (AppletMarketingMaterial material : materialList) {
            MaterialConfigResp resp = new MaterialConfigResp();
            resp.setId(material.getNum());
            resp.setTitle(material.getTitle());
            resp.setAreaCode(material.getAreaCode());
            resp.setPicUrl(material.getPicUrl());
            resp.setFirstCategoryId(material.getFirstCategoryId());
            resp.setSecondCategoryId(material.getSecondCategoryId());
            resp.setAuthConfig(material.getAuthConfig());
            int viewCount = material.getInitNumber().intValue() + material.getViewCount().intValue();
            resp.setViewCount(viewCount);
            resp.setQrcodeConfig(material.getQrcodeConfig());
            resp.setCreateTime(material.getCreateTime());
            respList.add(resp);
        }
        return respList;
    }

    @Override
    public MaterialConfigResp queryMaterialDetail(MaterialDetailReq req) {
        // The "0" id is answered from the marketingMaterialDetail property right after validate
        // and before any appId check, so it works even without a resolvable merchant.
        req.validate();
        if (req.getMaterialId().equals("0")) {
            log.info("queryMaterialDetail is null 默认数据, req: {}", req);
            return JSONObject.parseObject(marketingMaterialDetail, MaterialConfigResp.class);
        }
        Long bizId = null;
        Preconditions.checkArgument(StringUtils.isNotBlank(req.getAppId()), "appId不能为空");
        AppletInfo appletInfo = infoMapper.getByAppId(req.getAppId());
        if (appletInfo != null) {
            bizId = appletInfo.getBizId();
        }
        Preconditions.checkArgument(bizId != null, "未查询到商户信息");
        log.info("queryMaterialDetail getBizId: {}， param: {}", bizId, req);
        // The material is fetched by num only; the bizId from the appId then scopes the group and
        // file lookups.
        AppletMarketingMaterial material = materialMapper.selectByNum(req.getMaterialId());
        MaterialConfigResp resp = new MaterialConfigResp();
        resp.setId(material.getNum());
        resp.setTitle(material.getTitle());
        resp.setPicUrl(material.getPicUrl());
        resp.setStatus(material.getStatus());
        // A material with status 0 returns only id, title, picture and status, with no files,
        // groups or counts, and the background task at the end is not submitted.
        if (material.getStatus() == 0) {
            log.info("queryMaterialDetail materialId: {}, status: {}", req.getMaterialId(), material.getStatus());
            return resp;
        }
        resp.setAreaCode(material.getAreaCode());
        resp.setFirstCategoryId(material.getFirstCategoryId());
        resp.setSecondCategoryId(material.getSecondCategoryId());
        resp.setAuthConfig(material.getAuthConfig());
        int viewCount = material.getInitNumber().intValue() + material.getViewCount().intValue();
        resp.setViewCount(viewCount);
        resp.setQrcodeConfig(material.getQrcodeConfig());
        resp.setCreateTime(material.getCreateTime());
        resp.setGroupConfig(material.getGroupConfig());
        // Grouped materials return files nested per group through groupDetailResps; ungrouped ones
        // return a flat materialFiles list. Both lookups use the material's database id, not its
        // num.
        if (GroupConfigEnum.GROUP.getValue() == material.getGroupConfig()) {
            List<AppletMarketingMaterialGroup> groupList = materialGroupMapper.selectByBizIdAndMaterialId(bizId, material.getId());
            // No groups means an empty groupDetailResps and an early return, which also skips the
            // background task at the end.
            if (CollectionUtils.isEmpty(groupList)) {
                log.info("queryMaterialDetail groupList is null, MaterialId: {}, bizId: {}", material.getId(), bizId);
                resp.setGroupDetailResps(Collections.emptyList());
                return resp;
            }
            List<Long> groupIds = groupList.stream().map(AppletMarketingMaterialGroup::getId).collect(Collectors.toList());
            log.info("queryMaterialDetail get groupIds: {}", groupIds);
            // The files of all groups are loaded in one query and split by groupId in memory,
            // keeping the order in which the groups were returned.
            List<AppletMarketingMaterialFile> fileList = materialFileMapper.selectByBizIdAndGroupIds(bizId, groupIds);
            List<MaterialDetailResp> respList = Lists.newArrayList();
            for (AppletMarketingMaterialGroup group : groupList) {
                MaterialDetailResp detailResp = new MaterialDetailResp();
                detailResp.setGroupName(group.getGroupName());
                detailResp.setSort(group.getSort());
                // When the file query returns nothing at all, each group's materialFiles is left
                // unset; when only this group has no files, it gets an empty list.
                if (CollectionUtils.isNotEmpty(fileList)) {
                    List<AppletMarketingMaterialFile> files = fileList.stream()
                            .filter(a -> a.getGroupId().equals(group.getId()))
                            .collect(Collectors.toList());
                    List<MaterialFileResp> fileResps = Lists.newArrayList();
                    if (CollectionUtils.isEmpty(files)) {
                        detailResp.setMaterialFiles(fileResps);
                    } else {
                        for (AppletMarketingMaterialFile fileResp : files) {
                            MaterialFileResp fResp = new MaterialFileResp();
                            fResp.setId(fileResp.getNum());
                            fResp.setName(fileResp.getFileName());
                            fResp.setUrl(fileResp.getFileUrl());
                            fResp.setSort(fileResp.getSort());
                            fileResps.add(fResp);
                        }
                        detailResp.setMaterialFiles(fileResps);
                    }
                }
                respList.add(detailResp);
            }
            resp.setGroupDetailResps(respList);
        } else {
            // Files of an ungrouped material; none means an empty list and an early return, again
            // skipping the background task.
            List<AppletMarketingMaterialFile> fileList = materialFileMapper.selectByBizIdAndMaterialId(bizId, material.getId());
            if (CollectionUtils.isEmpty(fileList)) {
                resp.setMaterialFiles(Collections.emptyList());
                return resp;
            }
            List<MaterialFileResp> fileResps = Lists.newArrayList();
            for (AppletMarketingMaterialFile fileResp : fileList) {
                MaterialFileResp fResp = new MaterialFileResp();
                fResp.setId(fileResp.getNum());
                fResp.setName(fileResp.getFileName());
                fResp.setUrl(fileResp.getFileUrl());
                fResp.setSort(fileResp.getSort());
                fileResps.add(fResp);
            }
            resp.setMaterialFiles(fileResps);
        }

        // 通过openId判断手机是否授权过，已授权则增加对应的标签
        appletSettingThreadPool.submit(() -> {
            // Runs on appletSettingThreadPool after the response is built, so the caller never
            // waits on it. Work happens only when the request has an openId and checkPhoneByOpenId
            // finds a contact row for the material's merchant; the user's latest auth status is
            // then updated and the tags for that row's phone are added.
            if (StringUtils.isNotBlank(req.getMaterialId())
                    && StringUtils.isNotBlank(req.getOpenId())) {
                AppletContactInfo appletContactInfo = contactInfoMapper.checkPhoneByOpenId(material.getBizId(),req.getOpenId());
                if (appletContactInfo != null) {
                    log.info("queryMaterialDetail checkPhoneByOpenId:{}" , appletContactInfo.getId());
                    // 授权状态更新
                    materialUserInfoMapper.updateLatestAuthStatusByMaterialNum(material.getBizId(), req.getMaterialId(), appletContactInfo.getOpenId());
                    marketingMaterialService.addTagWhenGetMaterialDetailByUserAuthorised(material.getBizId(), req.getMaterialId(), appletContactInfo.getPhone());
                }
            }
        });

        return resp;
    }

    @Override
    public List<MaterialScanHistoryResp> getMaterialScanHistoryList(MaterialScanHistoryReq req) {
        // validateParams runs before the merchant lookup here; paging uses the request's pageDto,
        // whose count is written only when the page is not empty.
        req.validateParams();
        Long bizId = null;
        AppletInfo appletInfo = infoMapper.getByAppId(req.getAppId());
        if (appletInfo != null) {
            bizId = appletInfo.getBizId();
        }
        Preconditions.checkArgument(bizId != null, "未查询到商户信息");
        log.info("getMaterialScanHistoryList getBizId: {}， param: {}", bizId, req);
        List<HistoryRecordResp> recordResps = historyRecordMapper.queryHistoryRecordBy(bizId,
                req.getAppId(), req.getOpenId(), req.getPageDto().getOffset(), req.getPageDto().getPageSize());
        if (CollectionUtils.isEmpty(recordResps)) {
            log.info("getMaterialScanHistoryList get recordResps is empty, bizId: {}, openId: {}", bizId, req.getOpenId());
            return Collections.emptyList();
        }
        Integer count = historyRecordMapper.queryHistoryRecordCount(bizId, req.getAppId(), req.getOpenId());
        req.getPageDto().setCount(count);
        List<MaterialScanHistoryResp> respList = Lists.newArrayList();
        for (HistoryRecordResp resp : recordResps) {
            MaterialScanHistoryResp historyResp = new MaterialScanHistoryResp();
            historyResp.setMaterialId(resp.getMaterialId());
            historyResp.setMaterialName(resp.getMaterialName());
            historyResp.setMaterialPic(resp.getMaterialPic());
            historyResp.setType(resp.getType());
            historyResp.setVisitTime(resp.getVisitTime());
            // Total views are viewCount plus initNum summed as long and cast to int; e.g. 40 + 60
            // gives 100.
            long visitCount = resp.getViewCount() + resp.getInitNum();
            historyResp.setViewCount((int) visitCount);
            respList.add(historyResp);
        }
        return respList;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public AppletUserResp materialScanReport(MaterialScanReportReq req) {
        // One transaction covers the history row, the material and file counters and the user-info
        // changes, so an exception from any mapper call rolls them all back.
        req.validataParam();
        Long bizId = null;
        AppletInfo appletInfo = infoMapper.getByAppId(req.getAppId());
        if (appletInfo != null) {
            bizId = appletInfo.getBizId();
        }
        Preconditions.checkArgument(bizId != null, "未查询到商户信息");
        log.info("materialScanReport getBizId: {}, param: {}", bizId, req);
        AppletMarketingMaterial material = materialMapper.selectByNum(req.getMaterialId());
        if (material == null) {
            log.info("materialScanReport material is null, materialId: {}", req.getMaterialId());
            return null;
        }
        // When queryHistoryRecordToday finds a row for this merchant, app, openId and material,
        // the repeat visit only moves its visiteTime forward; otherwise a new history row of type
        // 1 is inserted with the material's title.
        AppletUserHistoryRecord appletUserHistoryRecord = historyRecordMapper.queryHistoryRecordToday(bizId, req.getAppId(),
                req.getOpenId(), material.getNum());
        if (appletUserHistoryRecord == null) {
            appletUserHistoryRecord = new AppletUserHistoryRecord();
            appletUserHistoryRecord.setBizId(bizId);
            appletUserHistoryRecord.setNum(idGen.getNum());
            appletUserHistoryRecord.setAppId(req.getAppId());
            appletUserHistoryRecord.setOpenId(req.getOpenId());
            appletUserHistoryRecord.setVisiteTime(new Date());
            appletUserHistoryRecord.setType(1);
            appletUserHistoryRecord.setMaterialNum(material.getNum());
            appletUserHistoryRecord.setMaterialTitle(material.getTitle());
            appletUserHistoryRecord.setCreateTime(new Date());
            appletUserHistoryRecord.setIsDeleted(0);
            historyRecordMapper.insertSelective(appletUserHistoryRecord);
        } else {
            appletUserHistoryRecord.setVisiteTime(new Date());
            historyRecordMapper.updateByPrimaryKeySelective(appletUserHistoryRecord);
        }
        // 记录被查看总次数
        Long viewCount = material.getViewCount() + 1L;
        // The material's view counter grows by one on every report, including those that only
        // updated an existing history row.
        material.setUpdateTime(new Date());
        material.setViewCount(viewCount);
        materialMapper.updateByPrimaryKeySelective(material);

        // A file id, when sent, increments that file's own counter in the same way; the file is
        // looked up by num.
        if (StringUtils.isNotBlank(req.getMaterialFileId())) {
            AppletMarketingMaterialFile materialFile = materialFileMapper.selectByNum(req.getMaterialFileId());
            Long fileViewCount = materialFile.getViewCount() + 1L;
            materialFile.setViewCount(fileViewCount);
            materialFile.setUpdateTime(new Date());
            materialFileMapper.updateByPrimaryKeySelective(materialFile);
        }

        //无来源扫码数据，缺少手机号数据
        if (req.getType() == 1
                && StringUtils.isAllBlank(req.getSpreadChannelId(), req.getSpreadChannelStaffId())) {
            // A type-1 report with neither spread channel nor channel staff inserts a new
            // user-info row for this openId on each such call, with no phone; every type-1 report
            // then marks browsing through updateBrowseByOpenId, including the row just inserted.
            insertAppletMarketingMaterialUserInfoByNoSpread(material.getBizId(), material.getNum(), req.getOpenId());
        }
        if (req.getType() == 1 && StringUtils.isNotBlank(material.getNum())) {
            materialUserInfoMapper.updateBrowseByOpenId(material.getBizId(), material.getNum(), req.getOpenId());
        }
        // The response carries only the openId echoed from the request; a missing material returns
        // null instead.
        AppletUserResp resp = new AppletUserResp();
        resp.setOpenId(req.getOpenId());
        return resp;
    }

    private void insertAppletMarketingMaterialUserInfoByNoSpread(Long bizId, String materialId, String openId) {
        // Builds the user-info row from ids alone; the unionId is read from the contact table by
        // bizId and openId, so it is filled only when insertAppletContact stored one for this
        // user.
        AppletMarketingMaterialUserInfo materialUserInfo = new AppletMarketingMaterialUserInfo();
        materialUserInfo.setNum(idGen.getNum());
        materialUserInfo.setBizId(bizId);
        materialUserInfo.setMaterialNum(materialId);
        materialUserInfo.setCreateTime(new Date());
        materialUserInfo.setUpdateTime(new Date());
        materialUserInfo.setIsDeleted(0);
        materialUserInfo.setOpenId(openId);
        materialUserInfo.setUnionId(contactInfoMapper.getUnionIdByOpenId(bizId, openId));
        materialUserInfoMapper.insertSelective(materialUserInfo);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public AuthPhoneReportResp authPhoneReport(AuthPhoneReportReq req) {
        // req.getPhone() arrives holding either Base64 ciphertext or a phone code, not a number;
        // it is overwritten with the plain number further down, and every later step reads it from
        // req.
        req.validate();

        AuthPhoneReportResp resp = new AuthPhoneReportResp();

        // StopWatchDto brackets each step with start and stop; every early return stops the open
        // step and prints before leaving.
        StopWatchDto timer = new StopWatchDto("appletAuthPhoneReport", true, log);
        Long bizId = null;

        timer.start("getByAppId");
        AppletInfo appletInfo = infoMapper.getByAppId(req.getAppId());
        if (appletInfo != null) {
            bizId = appletInfo.getBizId();
        }
        timer.stop();

        Preconditions.checkArgument(bizId != null, "未查询到商户信息");
        log.info("authPhoneReport getBizId: {}, param: {}", bizId, req);

        timer.start("decryptMobile");
        String phone;
        // With an iv, the phone field is decrypted with the session key that openAppletReport
        // stored in Redis for this appId and openId; without one, it is a code exchanged through
        // getUserPhoneNumber.
        if (StringUtils.isNotBlank(req.getIv())) {
            try {
                String sessionKey = stringRedisTemplate.opsForValue().get(APPLET_SESSION_KEY + req.getAppId() + ":" + req.getOpenId());
                String decryptData = decryptData(req.getPhone(), sessionKey, req.getIv());
                JSONObject jsonObject = JSONObject.parseObject(decryptData);
                phone = jsonObject.getString("purePhoneNumber");
            } catch (Exception e) {
                log.error("authPhoneReport 解密手机号失败", e);
                timer.stop();
                timer.print();
                return resp;
            }
        } else {
            // 接口调微信解密手机号
            String accessToken = appletAccessTokenService.getAccessToken(appletInfo.getAppId());
            // Starts with 3 attempts; null comes back only after every attempt threw, and then an
            // empty response is returned as above.
            GetUserPhoneResp userPhone = getUserPhone(3, accessToken, req.getPhone());
            if (userPhone == null) {
                log.error("authPhoneReport 解密手机号失败");
                timer.stop();
                timer.print();
                return resp;
            }
            phone = userPhone.getPhoneInfo().getPurePhoneNumber();
        }

        timer.stop();

        // From here on req carries the plain number, which updateContactInfo, both business
        // services and syncToCustomer read.
        req.setPhone(phone);

        timer.start("queryContactInfo");
        // The contact row for this openId, created by insertAppletContact during openAppletReport,
        // must already exist; otherwise the BusinessException rolls back the transaction.
        AppletContactInfo contactInfo = contactInfoMapper.queryContactInfo(bizId, req.getOpenId());
        if (contactInfo == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "手机号授权，查询到的用户信息为空");
        }
        timer.stop();

        timer.start("updateContactInfo");
        // The customerNum is looked up by mobile within the merchant and written together with the
        // phone onto the contact row.
        String customerNum = ccCustomerNumService.getCustomerNumByMobile(bizId, req.getPhone());
        log.info("authPhoneReport get customerNum: {}, phone: {}", customerNum, req.getPhone());
        // 将用户的customerNum和手机号码更新到applet_contact_info表
        contactInfoMapper.updateContactInfo(bizId, req.getOpenId(), req.getPhone(), customerNum);
        timer.stop();

        BusinessCustomer businessCustomer = businessCustomerMapper.selectByPrimaryKey(bizId);

        // Any business type other than MARKETING_MATERIAL, including one that get maps to null,
        // goes to the meeting service, whose response replaces resp; errors from either service
        // are logged and the report still completes.
        AppletUseBusinessType businessType = AppletUseBusinessType.get(req.getAppletBusinessType());
        if (AppletUseBusinessType.MARKETING_MATERIAL.equals(businessType)) {
            try {
                materialAppletService.doBusinessWhenAuthPhoneReport(bizId, businessCustomer.getCorpId(), req, contactInfo);
            } catch (Exception e) {
                log.error("authPhoneReport materialAppletService.doBusinessWhenAuthPhoneReport error", e);
            }
        } else {
            try {
                timer.start("doBusinessWhenAuthPhoneReport");
                resp = appletMeetingService.doBusinessWhenAuthPhoneReport(bizId, req);
                timer.stop();
            } catch (Exception e) {
                log.error("authPhoneReport appletMeetingService.doBusinessWhenAuthPhoneReport error", e);
                timer.stop();
            }
        }

        Long finalBizId = bizId;
        // Customer binding runs on the pool after this point, outside this method's transaction;
        // it logs its own errors.
        appletSettingThreadPool.submit(() -> {
            try {
                syncToCustomer(finalBizId, req.getPhone(), contactInfo.getOpenId());
            } catch (Exception e) {
                log.error("authPhoneReport syncToCustomer error", e);
            }
        });

        // The phone is set on whichever response the branch produced; for the marketing-material
        // branch that is the empty resp created at the start.
        resp.setPhone(req.getPhone());
        timer.print();
        return resp;
    }

    private String decryptData(String encryptDataB64, String sessionKeyB64, String ivB64) {
        // All three inputs are Base64; a null or malformed value throws here before any cipher is
        // built, and authPhoneReport's catch turns that into an empty response.
        byte[] encryptedData = Base64.getDecoder().decode(encryptDataB64);
        byte[] keyBytes = Base64.getDecoder().decode(sessionKeyB64);
        byte[] ivs = Base64.getDecoder().decode(ivB64);

        // A key whose length is not a multiple of 16 is right-padded with zero bytes to the next
        // multiple, e.g. 20 bytes become 32; a 16-byte key is used unchanged.
        int base = 16;
        if (keyBytes.length % base != 0) {
            int groups = keyBytes.length / base + 1;
            byte[] temp = new byte[groups * base];
            Arrays.fill(temp, (byte) 0);
            System.arraycopy(keyBytes, 0, temp, 0, keyBytes.length);
            keyBytes = temp;
        }
        // The PKCS7Padding transformation is requested from provider "BC", so BouncyCastle is
        // registered on each call; Security.addProvider leaves an already installed provider in
        // place and returns -1.
        Security.addProvider(new BouncyCastleProvider());
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
            IvParameterSpec iv = new IvParameterSpec(ivs);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, iv);
            byte[] decrypted = cipher.doFinal(encryptedData);
            // The plaintext is read as UTF-8 JSON by authPhoneReport; any cipher error, such as a
            // wrong key or bad padding, becomes a BusinessException.
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "AES解密失败");
        }
    }

    /**
     * Binds mobile and openId only when the merchant has an AUTHORIZED applet of type
     * MARKETING_MATERIAL; the appId bound is that applet's, found here, which need not be the one
     * from the original request.
     */
    private void syncToCustomer(Long bizId, String mobile, String openId) {
        log.info("authPhoneReport syncToCustomer, bizId:{}, mobile:{}, openId:{}", bizId, mobile, openId);
        AppletInfo appletInfo = appletService.getByBusinessType(bizId, AppletUseBusinessType.MARKETING_MATERIAL, AppletAuthStatus.AUTHORIZED);
        if (appletInfo == null) {
            return;
        }
        // 查询手机号是否已绑定小程序openId
        boolean bindAppletAccount = ccCustomerNumService.mobileBindAppletAccount(bizId, mobile);
        // A mobile already bound to an applet account is left as it is, so the first binding stays
        // and later openIds with the same number are not bound.
        if (bindAppletAccount) {
            log.info("authPhoneReport syncToCustomer,手机号已绑定小程序,本次不绑定");
            return;
        }

        ccCustomerNumService.bindAppletAccountAndMobile(bizId, appletInfo.getAppId(), openId, mobile, null);
    }

    /**
     * Recursive retry: each thrown exception decrements retryTimes and calls again with no wait,
     * so starting from 3 gives at most three remote calls and reaching 0 returns null. Any normal
     * return, even a null one, ends the loop at once.
     */
    private GetUserPhoneResp getUserPhone(int retryTimes, String accessToken, String code) {
        if (retryTimes == 0) {
            return null;
        }

        GetUserPhoneResp userPhoneNumber;
        try {
            userPhoneNumber = appletAPI.getUserPhoneNumber(accessToken, code);
        } catch (Exception e) {
            log.error("getUserPhone error, retryTimes:{}", retryTimes, e);
            retryTimes--;
            return getUserPhone(retryTimes, accessToken, code);
        }
        log.info("getUserPhone code:{}, getUserPhoneResp:{}", code, userPhoneNumber);
        return userPhoneNumber;
    }


    @Override
    @Transactional(rollbackFor = Exception.class)
    public AppletUserResp openAppletReport(OpenAppletReportReq req) {
        // Order of steps: resolve the merchant, exchange the jsCode through code2Session, make
        // sure a contact row exists, run the business hook, then store the session key; the
        // contact insert is part of this method's transaction.
        req.validateParam();
        StopWatchDto timer = new StopWatchDto("appletOpenAppletReport", true, log);
        Long bizId = null;

        timer.start("getByAppId");
        AppletInfo appletInfo = infoMapper.getByAppId(req.getAppId());
        if (appletInfo != null) {
            bizId = appletInfo.getBizId();
        }
        timer.stop();

        Preconditions.checkArgument(bizId != null, "未查询到商户信息");
        log.info("openAppletReport getBizId: {}, param: {}", bizId, req);

        // The component token and componentAppId go along with the merchant's appId and jsCode; a
        // null session stops the report with a BusinessException before any contact row is
        // written.
        String componentAccessToken = componentTokenService.getComponentAccessToken();
        JsCode2SessionReq jsCode2SessionReq = new JsCode2SessionReq();
        jsCode2SessionReq.setAppId(req.getAppId());
        jsCode2SessionReq.setJsCode(req.getJsCode());
        jsCode2SessionReq.setComponentAppId(componentAppId);
        jsCode2SessionReq.setComponentAccessToken(componentAccessToken);
        timer.start("code2Session");
        AppletSessionResp session = appletAPI.code2Session(jsCode2SessionReq);
        timer.stop();
        if (session == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "jsCode解析获取用户信息失败");
        }

        // Creates the contact row that authPhoneReport later requires for this openId, or, for a
        // known user, schedules the background WeworkContact and group-status refresh.
        insertAppletContact(req, bizId, session);

        AppletUserResp resp = null;

        // A missing business type defaults to MARKETING_MATERIAL; a type that is neither
        // MARKETING_MATERIAL nor LIVE_DELIVERY runs no hook, and hook failures are only logged, so
        // the caller still receives an openId.
        AppletUseBusinessType businessType = req.getAppletBusinessType() == null ? AppletUseBusinessType.MARKETING_MATERIAL : AppletUseBusinessType.get(req.getAppletBusinessType());
        if (AppletUseBusinessType.MARKETING_MATERIAL.equals(businessType)) {
            try {
                resp = materialAppletService.doBusinessWhenOpenAppletReport(bizId, session, req);
            } catch (Exception e) {
                log.error("openAppletReport,materialAppletService.doBusinessWhenOpenAppletReport error", e);
            }
        } else if (AppletUseBusinessType.LIVE_DELIVERY.equals(businessType)) {
            try {
                timer.start("doBusinessWhenOpenAppletReport");
                resp = appletMeetingService.doBusinessWhenOpenAppletReport(bizId, session, req);
                timer.stop();
            } catch (Exception e) {
                log.error("openAppletReport,appletMeetingService.doBusinessWhenOpenAppletReport error", e);
                timer.stop();
            }
        }

        if (resp == null) {
            resp = new AppletUserResp();
        }
        resp.setOpenId(session.getOpenId());
        // The session key is saved last, only after every earlier step succeeded; keepSessionKey
        // skips a blank key, and until a key is saved an iv-based authPhoneReport for this user
        // cannot decrypt.
        keepSessionKey(stringRedisTemplate, req.getAppId(), session.getOpenId(), session.getSessionKey());
        timer.print();
        return resp;
    }

    private void insertAppletContact(OpenAppletReportReq req, Long bizId, AppletSessionResp session) {
        // 保存用户的openId信息
        AppletContactInfo select = new AppletContactInfo();
        // An existing row is matched on bizId, appId and openId, plus unionId whenever the session
        // returned one, so a stored row for the same openId with a different unionId does not
        // count as existing.
        select.setBizId(bizId);
        select.setAppId(req.getAppId());
        select.setOpenId(session.getOpenId());
        if (StringUtils.isNotBlank(session.getUnionId())) {
            select.setUnionId(session.getUnionId());
        }
        int count = contactInfoMapper.selectCount(select);
        // For a known user only background work follows, and only when the session has a unionId:
        // the contact found by bizId and unionId supplies the contactId passed to
        // updateIntoGroupStatusAndAvatar.
        if (count != 0) {
            appletSettingThreadPool.submit(() -> {
                if (StringUtils.isBlank(session.getUnionId())) {
                    return;
                }
                // 判断用户是否添加企微，更新入群状态
                AppletContactInfo selectContactId = new AppletContactInfo();
                selectContactId.setBizId(bizId);
                selectContactId.setUnionId(session.getUnionId());
                AppletContactInfo appletContactInfo = contactInfoMapper.selectOne(selectContactId);
                String contactId = appletContactInfo == null ? null : appletContactInfo.getContactId();
                updateIntoGroupStatusAndAvatar(bizId, session.getUnionId(), contactId);

                //判断用户contactId、手机号、customerNum存在，则进行绑定
                if (StringUtils.isNotBlank(contactId) && StringUtils.isNotBlank(appletContactInfo.getPhone()) &&
                        StringUtils.isNotBlank(appletContactInfo.getCustomerNum())) {
                    // A non-blank contactId implies appletContactInfo was found, so the phone and
                    // customerNum reads above cannot hit null; contactId is the value read before
                    // updateIntoGroupStatusAndAvatar, not one it may have just written.
                    marketingMaterialService.bindMobileAndContactId(bizId, appletContactInfo.getPhone(), contactId, appletContactInfo.getCustomerNum());
                }
            });
            return;
        }
        // New user: a row with a generated num and -1 as creator and updater is inserted, and when
        // the session has a unionId the pool then links contactId, avatar and nickname with no
        // contactId given.
        AppletContactInfo contactInfo = new AppletContactInfo();
        contactInfo.setNum(idGen.getNum());
        contactInfo.setBizId(bizId);
        contactInfo.setAppId(req.getAppId());
        contactInfo.setOpenId(session.getOpenId());
        contactInfo.setUnionId(session.getUnionId());
        contactInfo.setCreateTime(new Date());
        contactInfo.setCreateBy(-1L);
        contactInfo.setUpdateTime(new Date());
        contactInfo.setUpdateBy(-1L);
        contactInfo.setIsDeleted(0);
        contactInfoMapper.insertSelective(contactInfo);
        if (StringUtils.isNotBlank(session.getUnionId())) {
            appletSettingThreadPool.submit(() -> {
                updateIntoGroupStatusAndAvatar(bizId, session.getUnionId(), null);
            });
        }
    }

    private void updateIntoGroupStatusAndAvatar(Long bizId, String unionId, String contactId) {
        // Links an applet user to the merchant corp's WeworkContact through unionId; a blank
        // unionId does nothing.
        log.info("updateIntoGroupStatusAndAvatar, bizId:{}, unionId:{}, contactId:{}", bizId, unionId, contactId);
        if (StringUtils.isBlank(unionId)) {
            return;
        }

        // corpId comes from the BusinessCustomer row of bizId; the only caller passes a bizId
        // already resolved through AppletInfo.
        BusinessCustomer businessCustomer = businessCustomerMapper.selectByPrimaryKey(bizId);
        String corpId = businessCustomer.getCorpId();
        WeworkContact weworkContact = weworkContactMapper.selectByCorpIdAndUnionId(businessCustomer.getCorpId(), unionId);
        log.info("updateIntoGroupStatusAndAvatar select weworkContact:{}", weworkContact == null);
        if (weworkContact != null) {
            // The contact's contactId is written onto the applet contact rows only when the caller
            // had none, and then it replaces the caller's value; a contactId from the caller is
            // kept.
            if (StringUtils.isBlank(contactId) && StringUtils.isNotBlank(weworkContact.getContactId())) {
                log.info("updateIntoGroupStatusAndAvatar updateContactIdByUnionId, bizId:{}, unionId:{}, weworkContactContactId:{}", bizId, unionId, weworkContact.getContactId());
                contactInfoMapper.updateContactIdByUnionId(bizId, unionId, weworkContact.getContactId());
            }
            contactId = StringUtils.isNotBlank(contactId) ? contactId : weworkContact.getContactId();
            // Avatar and name are updated together when at least one of them is non-blank.
            if (StringUtils.isNotBlank(weworkContact.getAvatar()) || StringUtils.isNotBlank(weworkContact.getName())) {
                contactInfoMapper.updateAvatarAndNicknameByUnionId(bizId, unionId, weworkContact.getAvatar(), weworkContact.getName());
            }
        }

        // Group status is refreshed by contactId whether it came from the caller or from the
        // WeworkContact; with neither, nothing more happens.
        if (StringUtils.isNotBlank(contactId)) {
            marketingMaterialService.updateIntoGroupStatusByContactId(bizId, corpId, contactId);
        }
    }

    @Override
    public void delArea(DelAreaReq req) {
        // Deletes through delAllLevelByNums within the logged-in user's merchant, passing the user
        // id along; it has no transaction of its own, so when modArea calls it, it runs inside
        // modArea's.
        log.info("delArea req:{}", req);
        req.validate();
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        levelConfigMapper.delAllLevelByNums(user.getBizId(), AppletLevelConfigTypeEnum.AREA.getType(),
                req.getAreaIds(), user.getId());
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void modArea(ModAreaReq req) {
        log.info("modArea req:{}", req);
        // Deletions run first, in the same transaction as the inserts that follow, so a failed
        // insert also restores the deleted areas.
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        if (CollectionUtils.isNotEmpty(req.getDelAreaIds())) {
            DelAreaReq delAreaReq = new DelAreaReq();
            delAreaReq.setAreaIds(req.getDelAreaIds());
            delArea(delAreaReq);
        }
        List<AreaResp> data = req.getData();
        //当前传入的所有顶级区域
        Set<AreaResp> firstArea = new HashSet<>();
        //当前传入的所有新插入二级区域
        Set<String> addSecondAreaCode = new HashSet<>();
        //传入的区域数据 map key:area_code value area
        Map<String, AreaResp> areaMap = new HashMap<>();
        // A value ending in "0000" counts as first level whether or not it has an areaId; any
        // other value without an areaId is a new second-level area, and the remaining entries are
        // only kept in areaMap and are not changed. areaMap is keyed by value, so a repeated value
        // keeps its last entry.
        for (AreaResp area : data) {
            if (area.getValue().endsWith("0000")) {
                firstArea.add(area);
            } else if (StringUtils.isBlank(area.getAreaId())) {
                addSecondAreaCode.add(area.getValue());
            }
            areaMap.put(area.getValue(), area);
        }
        List<AppletLevelConfig> addList = new ArrayList<>();
        Date now = new Date();
        // Each first-level area supplies the parent num: its existing areaId, or a freshly
        // generated num for a new one, which is queued for insert ahead of its children.
        for (AreaResp areaResp : firstArea) {
            String pNum = areaResp.getAreaId();
            //如果该区域属于新增区域则需要先将该区域插入，如果不是新增区域则pnum为数据库中对应的areaId
            if (StringUtils.isEmpty(pNum)) {
                pNum = idGen.getNum();
                addList.add(buildAppletLevelConfig(pNum, "0", now, user, areaResp.getLabel(), areaResp.getValue(), areaResp.getLevel(),
                        AppletLevelConfigTypeEnum.AREA, 1));
            }
            //获取该顶级区域对应二级区域的startCode
            String startCode = areaResp.getValue().substring(0, 2);
            //临时存储已经匹配到子区域的数据
            Set<String> removeSecondAreaCode = new HashSet<>();
            // A new second-level area attaches to a first-level area in this request whose value
            // shares its first two characters, then leaves the pending set so no other parent
            // claims it. Example: first level "330000" with areaId A1 and new "330100" and
            // "440100" inserts only "330100" under A1; "440100" is not inserted unless a
            // first-level area starting "44" and ending "0000" is also sent.
            for (String secondArea : addSecondAreaCode) {
                if (!secondArea.startsWith(startCode)) {
                    continue;
                }
                addList.add(buildAppletLevelConfig(idGen.getNum(), pNum, now, user, areaMap.get(secondArea).getLabel(),
                        areaMap.get(secondArea).getValue(), areaMap.get(secondArea).getLevel(), AppletLevelConfigTypeEnum.AREA, 1));
                removeSecondAreaCode.add(secondArea);
            }
            //将已经匹配到子区域的二级区域移除
            addSecondAreaCode.removeAll(removeSecondAreaCode);
        }
        // All new rows go in one batchInsert, every area with sort 1.
        if (CollectionUtils.isNotEmpty(addList)) {
            levelConfigMapper.batchInsert(addList);
        }
    }

    /**
     * Fills a new level-config row for the current user's merchant; isDeleted and the update
     * fields are not set here, and value and level are stored as the strings given.
     */
    private AppletLevelConfig buildAppletLevelConfig(String num, String pNum, Date now, CurrentUserInfo user,
                                                     String name, String value, String level,
                                                     AppletLevelConfigTypeEnum typeEnum, Integer sort) {
        AppletLevelConfig config = new AppletLevelConfig();
        config.setpNum(pNum);
        config.setNum(num);
        config.setBizId(user.getBizId());
        config.setType(typeEnum.getType());
        config.setName(name);
        config.setValue(value);
        config.setCreateTime(now);
        config.setCreateBy(user.getId());
        config.setSort(sort);
        config.setLevel(level);
        return config;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void addCategory(AddCategoryReq req) {
        log.info("addCategory req:{}", req);
        // The duplicate check maps each new name to the parent id it was sent with; for a name
        // sent twice, the later parent id wins.
        req.validate();
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        List<CategoryDto> data = req.getData();
        //检查名称重复
        Map<String, String> newNamesPcategroyMap = new HashMap<>();
        for (CategoryDto dto : data) {
            Preconditions.checkArgument(StringUtils.isNotBlank(dto.getCategoryName()), "分类名称不能为空");
            newNamesPcategroyMap.put(dto.getCategoryName(), dto.getPCategoryId());
        }
        //需要检查重名的
        List<AppletLevelConfig> appletLevelConfigs = levelConfigMapper.selectByNames(user.getBizId(), newNamesPcategroyMap.keySet(),
                AppletLevelConfigTypeEnum.CATEGORY.getType());
        // A name is rejected only when an existing category with that name already sits under the
        // same non-blank parent id; entries sent without a parent id skip this check.
        if (CollectionUtils.isNotEmpty(appletLevelConfigs)) {
            for (AppletLevelConfig appletLevelConfig : appletLevelConfigs) {
                String pCategoryId = newNamesPcategroyMap.get(appletLevelConfig.getName());
                if (StringUtils.isNotBlank(pCategoryId)
                        && appletLevelConfig.getpNum().equals(pCategoryId)) {
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, appletLevelConfig.getName() + " 分类已存在");
                }
            }
        }
        List<AppletLevelConfig> addList = new ArrayList<>();
        Date now = new Date();
        // pNum tracks the latest first-level entry in request order: a level-1 entry gets a new
        // num, and a later entry without pCategoryId goes under it. Example: [A(1), a1(2), B(1),
        // b1(2)] puts a1 under A and b1 under B; a child listed before any level-1 entry gets this
        // initial num, which no inserted row carries.
        String pNum = idGen.getNum();
        for (CategoryDto categoryDto : data) {
            if(categoryDto.getLevel() == 1) {
                pNum = idGen.getNum();
                // First-level rows keep the sort sent in the request; child rows are always saved
                // with sort 1.
                AppletLevelConfig config = buildAppletLevelConfig(pNum, "0",
                        now, user, categoryDto.getCategoryName(), "", categoryDto.getLevel().toString(),
                        AppletLevelConfigTypeEnum.CATEGORY, categoryDto.getSort());
                addList.add(config);
            } else {
                // An explicit pCategoryId overrides the position-based parent, which lets children
                // be added under categories that already exist.
                String parentNum = pNum;
                if (StringUtils.isNotBlank(categoryDto.getPCategoryId())) {
                    parentNum = categoryDto.getPCategoryId();
                }
                //不校验父分类是否存在
                AppletLevelConfig config = buildAppletLevelConfig(idGen.getNum(), parentNum,
                        now, user, categoryDto.getCategoryName(), "", categoryDto.getLevel().toString(), AppletLevelConfigTypeEnum.CATEGORY, 1);
                addList.add(config);
            }
        }
        if (CollectionUtils.isNotEmpty(addList)) {
            levelConfigMapper.batchInsert(addList);
        }
    }

    @Override
    public void delCategory(DelCategoryReq req) {
        // Looks up a CATEGORY row with isDeleted 0 by num within the logged-in merchant; an
        // unknown or already deleted id returns quietly.
        log.info("delCategory req:{}", req);
        req.validate();
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        AppletLevelConfig select = new AppletLevelConfig();
        select.setBizId(user.getBizId());
        select.setNum(req.getCategoryId());
        select.setType(AppletLevelConfigTypeEnum.CATEGORY.getType());
        select.setIsDeleted(0);
        AppletLevelConfig config = levelConfigMapper.selectOne(select);
        if (config == null) {
            return;
        }
        //该分类是第一分类，需要删除其下面的子分类
        if ("0".equals(config.getpNum())) {
            levelConfigMapper.delAllLevelByNum(user.getBizId(), AppletLevelConfigTypeEnum.CATEGORY.getType(),
                    config.getNum(), user.getId());
            //不是第一分类只删除该条
        } else {
            levelConfigMapper.delByNums(user.getBizId(), AppletLevelConfigTypeEnum.CATEGORY.getType(),
                    Collections.singletonList(config.getNum()), user.getId());
        }
    }

    @Override
    public void modCategory(ModCategoryReq req) {
        log.info("modCategory req:{}", req);
        //一个分类对应一个分类ID 不需要批量
        req.validate();
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        AppletLevelConfig select = new AppletLevelConfig();
        select.setBizId(user.getBizId());
        select.setNum(req.getCategoryId());
        select.setType(AppletLevelConfigTypeEnum.CATEGORY.getType());
        select.setIsDeleted(0);
        AppletLevelConfig config = levelConfigMapper.selectOne(select);
        Preconditions.checkArgument(config != null, "分类不存在");
        //需要检查重名的
        Long isExist = levelConfigMapper.checkNameIsExist(user.getBizId(), AppletLevelConfigTypeEnum.CATEGORY.getType(),
                req.getCategoryName(), config.getNum(), Integer.parseInt(config.getLevel()));
        // checkNameIsExist receives the category's own num and its stored level parsed with
        // Integer.parseInt, and the rename is allowed only when it returns 0.
        Preconditions.checkArgument(isExist == 0, "分类名称已存在");
        // Only the name and the update audit fields change; parent, level and sort stay as stored.
        config.setName(req.getCategoryName());
        config.setUpdateTime(new Date());
        config.setUpdateBy(user.getId());
        levelConfigMapper.updateByPrimaryKeySelective(config);
    }

    @Override
    public void modFirstCategorySortReq(ModFirstCategorySortReq req) {
        log.info("modFirstCategorySortReq req:{}", req);
        req.validate();
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        // Sort values follow list position starting at 1, e.g. ["c3", "c1"] gives c3 sort 1 and c1
        // sort 2, and all updates go to the mapper in one batch call.
        List<String> firstCategoryIds = req.getFirstCategoryIds();
        List<UpdateLevelConfigSortDto> list = new ArrayList<>();
        for (int i = 0; i < firstCategoryIds.size(); i++) {
            UpdateLevelConfigSortDto dto = new UpdateLevelConfigSortDto();
            dto.setNum(firstCategoryIds.get(i));
            //顺序 从1 开始
            dto.setSort(i+1);
            list.add(dto);
        }
        levelConfigMapper.batchUpdateCategorySort(user.getBizId(), AppletLevelConfigTypeEnum.CATEGORY.getType(), list);
    }
}
