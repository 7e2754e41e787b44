/*
 * Manages merchant (business customer) records for back-office staff. It lists merchants together
 * with their bound apps, SMS settings and customized-app config. It edits merchants and
 * initializes any newly added packages in the trade, CRM or ad systems, and it moves expired
 * merchants to a new status. It can also enable a customized app and start its sync tasks, link a
 * partner account, and record which school region a merchant belongs to. Several admin operations
 * first resolve the logged-in staff member through StaffService and throw a BusinessException when
 * none is found. Records are read and written through the mappers, while package initialization
 * and partner-account calls go out over HTTP.
 */
package com.syrizo.scrm.biz.service.impl;

import cn.mirevo.ad.common.req.AdConfigInitReq;
import cn.mirevo.ad.common.service.AdConfigInitService;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.syrizo.common.dto.resp.IdAndNameDto;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.utils.HttpClientUtils;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.app.center.dto.req.AppBindReqDto;
import com.syrizo.scrm.app.center.dto.req.AppReviewReqDto;
import com.syrizo.scrm.app.center.service.AppCenterService;
import com.syrizo.scrm.biz.dto.request.BizEditReqDto;
import com.syrizo.scrm.biz.dto.request.BizReqDto;
import com.syrizo.scrm.biz.dto.request.BizUnableReqDto;
import com.syrizo.scrm.biz.dto.request.PartnerReqDto;
import com.syrizo.scrm.biz.dto.response.BizCustomerRespDto;
import com.syrizo.scrm.biz.dto.response.PartnerInfoRespDto;
import com.syrizo.scrm.biz.service.BizService;
import com.syrizo.scrm.bjy.sdk.service.BjyPartnerService;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.dto.IdDto;
import com.syrizo.scrm.common.enums.SystemTypeEnum;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.accesstoken.entity.CorpCustomizedToken;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpCustomizedTokenMapper;
import com.syrizo.scrm.dal.app.entity.App;
import com.syrizo.scrm.dal.app.entity.AppBindings;
import com.syrizo.scrm.dal.app.mapper.AppBindingsMapper;
import com.syrizo.scrm.dal.app.mapper.AppMapper;
import com.syrizo.scrm.dal.biz.dto.BizListDto;
import com.syrizo.scrm.dal.biz.dto.BizModDto;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.sms.entity.PartnerInfo;
import com.syrizo.scrm.dal.sms.mapper.PartnerInfoMapper;
import com.syrizo.scrm.dal.system.mapper.PackageMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.roc.dto.Staff;
import com.syrizo.scrm.roc.service.StaffService;
import com.syrizo.scrm.sms.dto.SmsConfig;
import com.syrizo.scrm.synctask.service.SyncTaskService;
import com.syrizo.scrm.synctask.service.enums.SyncTaskType;
import com.syrizo.scrm.system.dto.response.SchoolRegionDto;
import com.syrizo.scrm.system.service.ScrmNetSchoolService;
import com.syrizo.scrm.token.dto.resp.CustomizedConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;
import java.util.function.Function;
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
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

/**
 * biz Service
 *
 */
@Service
public class BizServiceImpl implements BizService {

    private static final Logger log = LoggerFactory.getLogger(BizServiceImpl.class);
    /**
     * Default seat count that editBiz applies when a type-1 merchant is saved without a positive
     * count.
     */
    @Value("${scrm.biz.numCount}")
    private Integer numCount;

    /**
     * Endpoint that initTrade posts to, with the merchant id, the corp id and the shared
     * permission token.
     */
    @Value("${scrm.init.trade}")
    private String tradeUrl;

    /**
     * Endpoint that initCrm posts to, with the merchant id and the shared permission token.
     */
    @Value("${scrm.init.crm}")
    private String crmUrl;

    /**
     * Shared token placed in the request body of both initTrade and initCrm.
     */
    @Value("${permission.token}")
    private String token;

    /**
     * App code that marks a binding as the SMS app; getBizList reads unit price and signature only
     * from bindings with this code.
     */
    @Value("${app.sms.appCode}")
    private String smsAppCode;

    /**
     * Customized-app id used to select token rows when they are looked up by corp ids or by
     * merchant id.
     */
    @Value("${qyapi.customized.id}")
    private String customizedId;

    /**
     * Returned unchanged as the domain field of each authorized customized config.
     */
    @Value("${scrm.domain.scrm-manager}")
    private String domain;

    /**
     * Prefix that ends in corpId=; getDevConfig appends the corp id to build the client home page
     * link.
     */
    @Value("${scrm.domain.protocol}${scrm.domain.scrm-manager}/clientHome?corpId=")
    private String homePageUrl;

    /**
     * Prefix that ends in corpId=; getDevConfig appends the corp id to build the client side page
     * link.
     */
    @Value("${scrm.domain.protocol}${scrm.domain.scrm-manager}/clientSide?corpId=")
    private String sidePageUrl;

    /**
     * Callback base that ends in a slash; getDevConfig appends the token record's num to it.
     */
    @Value("${scrm.callback.protocol}${scrm.domain.scrm-callback}/customized/")
    private String callbackUrl;

    @Value("${spring.redis.key.prefix}")
    private String redisKeyPrefix;

    @Value("${aliyun.sms.scrm.signName}")
    private String signName;

    @Value("${aliyun.sms.verificationCode.templateCode.ad}")
    private String adTemplateCode;

    /**
     * Partner-service endpoint that partnerInfo queries with a phone number to learn whether an
     * account exists and is bound.
     */
    @Value("${app.account.isPhoneExistUrl}")
    private String isPhoneExistUrl;

    @Value("${app.sms.createAccountUrl}")
    private String createAccountUrl;

    /**
     * Partner-service endpoint that bindAccount calls; its data object holds the credentials that
     * are then stored.
     */
    @Value("${app.account.bindAccountUrl}")
    private String bindAccountUrl;

    @Autowired
    private BusinessCustomerMapper businessCustomerMapper;

    @Autowired
    private CorpCustomizedTokenMapper corpCustomizedTokenMapper;

    @Autowired
    private StaffService staffService;

    @Autowired
    private UserMapper userMapper;

    @Autowired
    private PackageMapper packageMapper;

    @Autowired
    private AppBindingsMapper appBindingsMapper;

    @Autowired
    private AppMapper appMapper;

    @Autowired
    private AppCenterService appCenterService;

    @Autowired
    private SyncTaskService syncTaskService;

    @Autowired
    private WeworkUserMapper weworkUserMapper;

    @Resource
    private AdConfigInitService adConfigInitService;

    @Resource
    private RedisTemplate<String, Object> redisTemplate;

    @Autowired
    private BjyPartnerService bjyPartnerService;

    @Autowired
    private PartnerInfoMapper partnerInfoMapper;

    @Autowired
    private IdGen idGen;

    @Autowired
    private ScrmNetSchoolService scrmNetSchoolService;

    private Random random = new SecureRandom();
    private static final String CODE_KEY = "SCRM_BJY_PARTNER_CODE_KEY_%s";
    private static final int CODE_CACHE_EXPIRE = 15;
    private static final int[] digit = {0,1,2,3,4,5,6,7,8,9};

    /**
     * 启用或禁用商户
     *
     * @param reqDto
     */
    @Override
    public void updateStatusById(BizUnableReqDto reqDto) {
        // Here the staff lookup only gates the call and feeds the log line; the update itself does
        // not record who made it.
        Staff staff = staffService.getRocLoginUserInfo();
        if (Objects.isNull(staff)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "登录超时, 请退出后重新登录");
        }
        log.info("enable biz get staff AccountName: {}, name : {}", staff.getSAMAccountName(), staff.getName());
        reqDto.validate();
        log.info("更新商户状态,status:{}, bizId:{}", reqDto.getStatus(), reqDto.getId());
        // The requested status is written as-is; validate() on the request is the only check of
        // its values.
        businessCustomerMapper.updateStatusById(reqDto.getStatus(), reqDto.getId());

    }

    /**
     * 查看列表
     *
     * @param reqDto
     */
    @Override
    public List<BizCustomerRespDto> getBizList(BizReqDto reqDto) {

        Staff staff = staffService.getRocLoginUserInfo();
        log.info("biz list get staff:{}", staff);
        reqDto.validate();
        // Only the two known sort keys are mapped to column names. Any other value, or none,
        // leaves sortField empty, and the empty value is passed on to the mapper.
        String sortField = "";
        if (Objects.nonNull(reqDto.getSortField())) {
            if (reqDto.getSortField().equals("expireDate")) {
                sortField = "a.expire_date";
            }
            if (reqDto.getSortField().equals("createTime")) {
                sortField = "a.create_time";
            }
        }
        BizListDto dto = new BizListDto(reqDto.getName(), reqDto.getStatus(), reqDto.getType(), reqDto.getSortMode(),
                sortField);
        List<BusinessCustomer> customerList = businessCustomerMapper.getBizList(dto, reqDto.getPageDto());
        // An empty page returns early, and the count, binding, app and token lookups below are not
        // run.
        if (CollectionUtils.isEmpty(customerList)) {
            log.warn("根据查询条件:{}未获取到记录", dto);
            return Collections.emptyList();
        }
        // The total uses the same filter without paging and is written back into the request's
        // page object for the caller.
        Integer count = businessCustomerMapper.getCountByBizList(dto);
        reqDto.getPageDto().setCount(count);
        List<String> corpIds = customerList
                .stream()
                .map(BusinessCustomer::getCorpId)
                .collect(Collectors.toList());

        // Bindings for every corp on the page come from one query and are grouped by corp id, so
        // each row needs no query of its own.
        List<AppBindings> appBindings = appBindingsMapper.queryAppListByCorps(corpIds);
        // Starts as an empty map so that get returns null for a corp with no bindings; the loop
        // then skips the app fields for that corp.
        Map<String, List<AppBindings>> appBindingMap = Collections.emptyMap();
        if (CollectionUtils.isNotEmpty(appBindings)) {
            appBindingMap = appBindings.stream().collect(Collectors.groupingBy(AppBindings::getCorpId)) ;
        }

        List<App> appList = appMapper.queryAllApp();
        // Maps every app id to its name. Collectors.toMap throws IllegalStateException if two apps
        // share an id.
        Map<Long, String> appMaps = appList.stream().collect(Collectors.toMap(App::getId, App::getName));

        //获取授权的企业ID

        List<CorpCustomizedToken> tokens = corpCustomizedTokenMapper.getByCorpIds(corpIds,customizedId);
        // Keyed by corp id; a second token row for the same corp would make toMap throw
        // IllegalStateException.
        Map<String,CorpCustomizedToken> corpCustomizedTokenMap = Collections.emptyMap();
        if(CollectionUtils.isNotEmpty(tokens)){
            corpCustomizedTokenMap = tokens.stream()
                    .collect(Collectors.toMap(CorpCustomizedToken::getCorpId, Function.identity()));
        }



        List<BizCustomerRespDto> respDtoList = Lists.newArrayList();
        for (BusinessCustomer customer : customerList) {
            BizCustomerRespDto respDto = BizCustomerRespDto.getRespDto(customer);
            respDto.setNumCount(customer.getNumCount());
            respDto.setMoney(customer.getMoney());
            respDto.setConvCount(customer.getConvCount());
            respDto.setFollower(customer.getFollower());
            respDto.setAvatar(customer.getAvatar());
            List<AppBindings> bindingsList = appBindingMap.get(customer.getCorpId());
            if (CollectionUtils.isNotEmpty(bindingsList)) {
                List<AppBindings> smsBingList = bindingsList.stream()
                        .filter(a -> a.getAppCode().equals(smsAppCode)).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(smsBingList)) {
                    // Only the first SMS binding is used. A blank config, or one that fails to
                    // parse, leaves a default SmsConfig, so price and signature take its default
                    // values.
                    AppBindings smsBinds = smsBingList.stream().findFirst().orElse(null);
                    SmsConfig smsConfig = new SmsConfig();
                    if (!ObjectUtils.isEmpty(smsBinds)){
                        try {
                            log.info("getBizList getConfigJson : {}", smsBinds.getConfigJson());
                            if (StringUtils.isNotBlank(smsBinds.getConfigJson())){
                                smsConfig = JacksonUtil.str2Obj(smsBinds.getConfigJson(), SmsConfig.class);
                            }
                        } catch (IOException ex) {
                            log.error("configJson to SmsConfig error", ex);
                        }
                    }
                    respDto.setSmsPrice(smsConfig.getUnitPrice());
                    respDto.setSignature(smsConfig.getSignature());
                }

                // App names follow binding order, and ids with no matching app or a blank name are
                // dropped; for example, bindings to apps 4 and 9 where only 4 exists give one
                // name.
                List<Long> appIds = bindingsList.stream().map(AppBindings::getAppId).collect(Collectors.toList());
                List<String> appNames = Lists.newArrayList();
                for (Long appId : appIds) {
                    String appName = appMaps.get(appId);
                    if (StringUtils.isNotBlank(appName)) {
                        appNames.add(appName);
                    }
                }
                respDto.setAppNames(appNames);
            }
            // A corp without a token row gets a config whose devStatus is -1, via getDevConfig.
            CorpCustomizedToken token = corpCustomizedTokenMap.get(customer.getCorpId());
            respDto.setCustomizedConfig(getDevConfig(token));
            respDtoList.add(respDto);
        }
        return respDtoList;
    }

    /**
     * Builds the customized-app settings shown for one corp. A missing record, or isAuth that is
     * null or 0, yields only devStatus -1 with every other field unset. Otherwise the links are
     * formed by appending: the home and side prefixes end in corpId= and get the corp id, and the
     * callback base gets the record's num.
     */
    private CustomizedConfig getDevConfig(CorpCustomizedToken record) {

        CustomizedConfig config = new CustomizedConfig();

        if(record == null){
            config.setDevStatus(-1);
            return config;
        }

        if(record.getIsAuth()==null||record.getIsAuth()==0){
            config.setDevStatus(-1);
            return config;
        }

        config.setHomePageUrl(homePageUrl + record.getCorpId());
        config.setSidePageUrl(sidePageUrl + record.getCorpId());
        config.setDomain(domain);
        config.setCallbackUrl(callbackUrl + record.getNum());
        config.setToken(record.getToken());
        config.setAesKey(record.getAesKey());
        config.setDevStatus(record.getDevStatus());
        config.setAuthTime(record.getAuthTime());
        return config;
    }

    /**
     * 编辑商户
     *
     * @param reqDto
     */
    @Override
    public void editBiz(BizEditReqDto reqDto) {
        Staff staff = staffService.getRocLoginUserInfo();
        if (Objects.isNull(staff)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "登录超时, 请退出后重新登录");
        }
        log.info("mod biz get staff AccountName: {}, name : {}， reqDto:{} ",
                staff.getSAMAccountName(), staff.getName(), reqDto);
        // 参数校验
        reqDto.validate();
        // pkgIds is left out of the copy because the DTO stores it as a comma-joined string, which
        // is set further down.
        BizModDto dto = new BizModDto();
        BeanUtils.copyProperties(reqDto, dto, "pkgIds");
        // Loads the existing merchant to get its previously initialized package ids. The id must
        // match a row, because the result is used right away.
        BusinessCustomer customer = businessCustomerMapper.queryInitPkgIds(reqDto.getId());
        String initPkgIds = customer.getInitPkgIds();
        List<Long> initPkgIdList = Lists.newArrayList();
        // Parses the stored comma list; any piece that is not a number makes Long.parseLong throw
        // NumberFormatException.
        if (StringUtils.isNotBlank(initPkgIds)) {
            if (initPkgIds.contains(",")) {
                String[] arr = initPkgIds.split(",");
                for (String s : arr) {
                    Long parseLong = Long.parseLong(s);
                    initPkgIdList.add(parseLong);
                }
            } else {
                initPkgIdList.add(Long.parseLong(initPkgIds));
            }
        }
        log.info("editBiz get old initPkgIdList : {}", initPkgIdList);

        List<Long> addInitIds = Lists.newArrayList();
        // Packages are never removed from the initialized list; only ids not seen before are
        // appended and then initialized. Example: stored 3,5 and a request with 5,7 give pkgIds
        // "5,7", initPkgIds "3,5,7", and only package 7 is initialized.
        if (CollectionUtils.isNotEmpty(reqDto.getPkgIds())) {
            String pkgIdS = Joiner.on(",").join(reqDto.getPkgIds());
            dto.setPkgIds(pkgIdS);

            // With no stored list, the request list itself becomes both the full list and the list
            // of new packages.
            if (CollectionUtils.isEmpty(initPkgIdList)) {
                initPkgIdList = reqDto.getPkgIds();
                addInitIds = reqDto.getPkgIds();
            } else {
                for (Long pid : reqDto.getPkgIds()) {
                    if (!initPkgIdList.contains(pid)) {
                        addInitIds.add(pid);
                        initPkgIdList.add(pid);
                    }
                }
            }
            String initPkgIdStr = Joiner.on(",").join(initPkgIdList);
            dto.setInitPkgIds(initPkgIdStr);
        }
        log.info("editBiz get new initPkgIdList : {}", initPkgIdList);
        log.info("editBiz  init PkgIdList : {}", addInitIds);

        // 新添加包初始化
        if (CollectionUtils.isNotEmpty(addInitIds)) {
            // This runs before the merchant row is saved. A failing trade or CRM call therefore
            // throws, and the edit is not written, but systems already initialized earlier in the
            // loop stay initialized.
            initPackageList(addInitIds, customer.getId(), customer.getCorpId());
        }
        // A type-1 merchant with a missing, zero or negative count falls back to the configured
        // default count.
        if (NumberUtils.INTEGER_ONE.equals(dto.getType())
                && (Objects.isNull(dto.getNumCount()) || dto.getNumCount() <= 0)) {
            dto.setNumCount(numCount);
        }
        // Runs only when the type changes to 2 from another type. The wework user tied to the
        // merchant's applicant is looked up, and the open flags for that merchant are cleared.
        if (NumberUtils.INTEGER_TWO.equals(dto.getType()) && !customer.getType().equals(dto.getType())) {
            //　清除该申请人名下已开通商户
            String adminUserId = weworkUserMapper.queryWeworkUserIdApplyId(customer.getId(), customer.getApplyWeworkUserId());
            log.info("editBiz: 清除商户开通标志: bizId:{}, adminUserId:{}", customer.getId(), adminUserId);
            userMapper.clearOpenStatusByBizId(dto.getId(), adminUserId);
        }

        // The status comes from the expiry date alone and overrides any status in the request: an
        // expiry before the current date gives 3, any other expiry gives 1.
        if (reqDto.getExpireDate().before(DateUtil.getDate())) {
            dto.setStatus(3);
        } else {
            dto.setStatus(1);
        }
        log.info("editBiz: expireTime before now: {}", reqDto.getExpireDate().before(DateUtil.getDate()));

        // Saves the edit with the staff account name as the operator.
        businessCustomerMapper.editBizCustomer(dto, staff.getSAMAccountName());
    }

    /**
     * Maps package ids to their system ids and runs the matching initializer for trade, CRM or ad;
     * other system ids are ignored. One initializer call runs for each returned id, so a system id
     * that appears twice is initialized twice.
     */
    private void initPackageList(List<Long> pkgIds, Long bizId, String corpId) {
        if (CollectionUtils.isEmpty(pkgIds)) {
            return;
        }
        List<Long> systemIds = packageMapper.querySystemIds(pkgIds);
        log.info("initPackageList systemIds: {}", systemIds);
        for (Long id : systemIds) {
            log.info("initPackageList sid: {}", id);
            if (id.intValue() == SystemTypeEnum.TRADE.getValue()) {
                initTrade(bizId, corpId);
            } else if (id.intValue() == SystemTypeEnum.CRM.getValue()) {
                initCrm(bizId);
            }else if (id.intValue() == SystemTypeEnum.AD.getValue()){
                initAd(bizId,corpId);
            }
        }
    }

    /**
     * Hands the merchant and corp ids to the ad config service; any exception it throws is not
     * caught here and propagates to editBiz.
     */
    private void initAd(Long bizId, String corpId) {
        AdConfigInitReq req = new AdConfigInitReq();
        req.setBizId(bizId);
        req.setCropId(corpId);
        //初始化广告配置
        adConfigInitService.adConfigInit(req);
    }

    /**
     * Posts the merchant id and shared token as UTF-8 JSON. The response is only logged, and any
     * exception is wrapped in a BusinessException that aborts the calling edit.
     */
    private void initCrm(Long bizId) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("id", bizId);
        params.put("token", token);
        String paramUrl = crmUrl;
        try {
            String resultJson = HttpClientUtils.doJsonPost(paramUrl, params, StandardCharsets.UTF_8.toString());
            log.info("initPackageList url: {},  result : {}", paramUrl, resultJson);
        } catch (Exception e) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "初始化CRM订单系统错误 :" + e);
        }

    }

    /**
     * Posts the merchant id, corp id and shared token as UTF-8 JSON. The response is only logged,
     * and any exception becomes a BusinessException that aborts the calling edit.
     */
    private void initTrade(Long bizId, String corpId) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("bizId", bizId);
        params.put("corpId", corpId);
        params.put("token", token);
        String paramUrl = tradeUrl;
        try {
            String resultJson = HttpClientUtils.doJsonPost(paramUrl, params, StandardCharsets.UTF_8.toString());
            log.info("initPackageList url: {},  result : {}", paramUrl, resultJson);

        } catch (Exception e) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "初始化商品订单系统错误 :" + e);
        }

    }

    /**
     * Finds merchants whose expiry lies before now and updates them in one batch, recording the
     * time and the staff account name. When none are found, no update runs.
     */
    @Override
    public void queryExpireBizStatus() {
        Staff staff = staffService.getRocLoginUserInfo();
        if (Objects.isNull(staff)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "登录超时, 请退出后重新登录");
        }
        log.info("queryExpireBizStatus get staff AccountName: {}, name : {}", staff.getSAMAccountName(), staff.getName());
        List<BusinessCustomer> customerList = businessCustomerMapper.getExpireBizList(new Date());

        List<Long> bizIds = customerList.stream().map(BusinessCustomer::getId).collect(Collectors.toList());
        log.info("queryExpireBizStatus expire bizIds: {}", bizIds);
        if (bizIds.size() > 0) {
            int update = businessCustomerMapper.updateStatusByIds(bizIds, new Date(), staff.getSAMAccountName());
            log.info("queryExpireBizStatus update: {}", update);
        }
    }

    /**
     * Requires a logged-in staff member, then passes the binding to the app center with the staff
     * display name as operator.
     */
    @Override
    public void appBinding(AppBindReqDto reqDto) {
        Staff staff = staffService.getRocLoginUserInfo();
        if (Objects.isNull(staff)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "登录超时, 请退出后重新登录");
        }
        log.info("queryExpireBizStatus get staff AccountName: {}, name : {}", staff.getSAMAccountName(), staff.getName());
        appCenterService.appBinding(reqDto, staff.getName());
    }

    /**
     * Requires a logged-in staff member, then passes the review to the app center with the staff
     * display name as operator.
     */
    @Override
    public void appReview(AppReviewReqDto reqDto) {
        Staff staff = staffService.getRocLoginUserInfo();
        if (Objects.isNull(staff)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "登录超时, 请退出后重新登录");
        }
        log.info("queryExpireBizStatus get staff AccountName: {}, name : {}", staff.getSAMAccountName(), staff.getName());
        appCenterService.appReview(reqDto, staff.getName());
    }

    /**
     * 启用代开发应用
     *
     * @param req
     */
    @Override
    public void enableCustomizedApp(IdDto req) {
        log.info("enable customized app, id={}", req);

        // Preconditions.checkArgument throws IllegalArgumentException, so a null request or id, a
        // missing token row, or isAuth other than 1 stops the call before any write.
        Preconditions.checkArgument(req != null, "params is null");
        Preconditions.checkArgument(req.getId() != null, "id is null");
        //查询代开发应用记录，未授权或授权被取消的，不能启用
        CorpCustomizedToken record = corpCustomizedTokenMapper.getByBizId(req.getId(),customizedId);
        Preconditions.checkArgument(record != null,"企业未授权代开发自建应用");
        Preconditions.checkArgument(record.getIsAuth()!=null&&record.getIsAuth()==1,"企业未授权代开发自建应用");

        //启用代开发应用
        if (record.getDevStatus() != 2) {
            // Writes only when the status is not already 2, and updates updateTime along with it.
            record.setDevStatus(2);
            record.setUpdateTime(new Date());
            corpCustomizedTokenMapper.updateByPrimaryKeySelective(record);
            log.info("enable corp customized token, corpId={}",record.getCorpId());
        }

        //启动同步任务，同步标签、客户和群
        Long bizId = record.getBizId();
        String corpId = record.getCorpId();
        // Sync tasks for tags, chats and contacts start on every call that passes the checks, even
        // when the app was already enabled.
        syncTaskService.start(bizId, corpId, SyncTaskType.EXTERNAL_TAG, -1L);
        syncTaskService.start(bizId, corpId, SyncTaskType.EXTERNAL_CHAT, -1L);
        syncTaskService.start(bizId, corpId, SyncTaskType.EXTERNAL_CONTACT, -1L);
    }

    @Override
    public PartnerInfoRespDto partnerInfo(PartnerReqDto reqDto) {
        log.info("partnerInfo reqDto:{}", reqDto);
        Long bizId = reqDto.getBizId();
        // A merchant that already has a stored partner is reported as existing and bound, with no
        // remote call.
        if(!ObjectUtils.isEmpty(bizId)){
            PartnerInfo partner = bjyPartnerService.getPartner(bizId);

            if(partner != null){
                PartnerInfoRespDto respDto = PartnerInfoRespDto.getRespDto(partner);
                respDto.setExist(1);
                respDto.setBind(1);
                return respDto;
            }
        }

        String phone = reqDto.getPhone();
        // Without a phone there is nothing to query remotely, so an empty response is returned.
        if(StringUtils.isBlank(phone)){
            return new PartnerInfoRespDto();
        }
        // Asks the partner service about the phone. exist, bind and phone are then read from the
        // response's data object, which must be present.
        Map<String, String> params = getParams(phone);
        JSONObject jsonObject = bjyPartnerService.bjyPost(isPhoneExistUrl, params, Maps.newHashMap());
        Integer exist = jsonObject.getJSONObject("data").getInteger("exist");
        Integer bind = jsonObject.getJSONObject("data").getInteger("bind");
        String mobile = jsonObject.getJSONObject("data").getString("phone");
        PartnerInfoRespDto partnerInfoRespDto = new PartnerInfoRespDto();
        partnerInfoRespDto.setExist(exist);
        partnerInfoRespDto.setBind(bind);
        partnerInfoRespDto.setMobile(mobile);
        return partnerInfoRespDto;
    }

    @Override
    public PartnerInfoRespDto bindAccount(PartnerReqDto reqDto) {
        log.info("bindAccount reqDto:{}", reqDto);
        reqDto.validate();
        // Returns the stored partner if the merchant already has one, so repeated calls for the
        // same merchant do not bind twice.
        PartnerInfo partner = bjyPartnerService.getPartner(reqDto.getBizId());
        if(partner != null){
            PartnerInfoRespDto respDto = PartnerInfoRespDto.getRespDto(partner);
            respDto.setExist(1);
            respDto.setBind(1);
            return respDto;
        }

        // The request's name field is sent as corp_name, together with the corp id and phone.
        Map<String, String> params = getBindAccountParam(reqDto.getCorpId(), reqDto.getName(), reqDto.getPhone());
        JSONObject json = bjyPartnerService.bjyPost(bindAccountUrl, params, Maps.newHashMap());
        JSONObject account = json.getJSONObject("data");
        // Stores the credentials and URL returned in data under a new num from IdGen, then returns
        // a response built from the stored record.
        PartnerInfo partnerInfo = PartnerInfo.builder()
                .bizId(reqDto.getBizId())
                .corpId(reqDto.getCorpId())
                .num(idGen.getNum())
                .partnerId(account.getString("partner_id"))
                .partnerKey(account.getString("partner_key"))
                .secretKey(account.getString("secret_key"))
                .email(account.getString("email"))
                .mobile(account.getString("mobile"))
                .partnerName(account.getString("partner_name"))
                .url(account.getString("private_domain_url"))
                .updateTime(new Date())
                .createTime(new Date())
                .createBy(-1L)
                .updateBy(-1L)
                .build();
        partnerInfoMapper.insert(partnerInfo);

        return PartnerInfoRespDto.getRespDto(partnerInfo);
    }

    @Override
    public void setBizOrigin(Long originId) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("setBizOrigin,originId:{},operatorId:{}",originId,userInfo.getId());
        // An origin may belong to only one merchant. If another merchant already holds originId
        // the call fails, while saving the current merchant's own origin again passes. A null
        // originId skips the check and is passed straight to the update.
        if (Objects.nonNull(originId)){
            Long bizId = businessCustomerMapper.getBizIdByOriginId(originId);
            if (bizId != null && !bizId.equals(userInfo.getBizId())){
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"该区域已被其他商户绑定");
            }
        }
        businessCustomerMapper.updateNetSchoolOriginId(originId,userInfo.getBizId(),userInfo.getId());
    }

    @Override
    public IdAndNameDto getBizOriginInfo() {
        Long bizId = LoginUtils.getCurrentUser().getBizId();
        // Turns the stored origin id into a name by flattening the region tree. Returns null when
        // no origin is set or when the id is not in the tree.
        Long originId = businessCustomerMapper.getOriginIdByBizId(bizId);
        if (originId == null){
            return null;
        }
        List<SchoolRegionDto> schoolInfoList = scrmNetSchoolService.getRegionList();
        Map<Long, String> regionId2NameMap = convertToMap(schoolInfoList);
        if (regionId2NameMap.containsKey(originId)) {
            return new IdAndNameDto(originId, regionId2NameMap.get(originId));
        }
        return null;
    }

    @Override
    public String getCorpIdByBizId(Long bizId) {
        return businessCustomerMapper.getCorpIdById(bizId);
    }

    /**
     * Flattens a region tree into id-to-name pairs, depth first; for example, a root 1 with
     * children 2 and 3 gives keys 1, 2 and 3. A null list yields an empty map, and a repeated id
     * keeps the name seen last.
     */
    public static Map<Long, String> convertToMap(List<SchoolRegionDto> regionDtos) {
        Map<Long, String> resultMap = new HashMap<>();
        if (regionDtos != null) {
            for (SchoolRegionDto regionDto : regionDtos) {
                addToMap(regionDto, resultMap);
            }
        }
        return resultMap;
    }

    /**
     * Adds the node first, then recurses into each child, so a whole subtree is covered by one
     * call; a node with a null id throws on longValue.
     */
    private static void addToMap(SchoolRegionDto regionDto, Map<Long, String> map) {
        map.put(regionDto.getId().longValue(), regionDto.getOrgName());
        if (regionDto.getChild() != null && !regionDto.getChild().isEmpty()) {
            for (SchoolRegionDto child : regionDto.getChild()) {
                addToMap(child, map);
            }
        }
    }



    private String getVerifyCode(){
        StringBuilder strb = new StringBuilder();

        for (int i = 0; i < 6; i++) {
            int j = random.nextInt(10);
            if (i == 0 && j == 0) {
                j = 1;
            }
            strb.append(digit[j]);
        }
        return strb.toString();
    }


    /**
     * The TreeMap keeps the request keys in sorted order for bjyPost.
     */
    private Map<String, String> getParams(String phone) {
        Map<String,String> result = new TreeMap<>();
        result.put("phone", phone);
        return result;
    }

    private Map<String,String> getCreateAccountParam(String corpId,String corpName,String phone,String password){
        Map<String,String> result = new TreeMap<>();
        result.put("corp_id",corpId);
        result.put("corp_name",corpName);
        result.put("phone",phone);
        result.put("password",password);
        return result;
    }

    /**
     * Builds the bind request body in a TreeMap, so the keys corp_id, corp_name and phone stay in
     * sorted order.
     */
    private Map<String,String> getBindAccountParam(String corpId,String corpName,String phone){
        Map<String, String> result = new TreeMap<>();
        result.put("corp_id",corpId);
        result.put("corp_name",corpName);
        result.put("phone",phone);
        return result;
    }

}
