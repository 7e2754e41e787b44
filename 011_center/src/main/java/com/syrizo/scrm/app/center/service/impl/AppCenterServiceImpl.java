/*
 * Manages an app catalogue, app types, and which apps each merchant has opened, plus the
 * apply-and-review flow for opening an app. Admin paths (appBinding, appReview, bindApp) and user
 * paths (appBind, openBjyMeeting, openBjyNetSchool) all funnel into updateBinding. updateBinding
 * inserts or updates the AppBindings row and calls the AppInstallService registered for the app's
 * code to install, update or uninstall. It then rewrites the merchant's comma-separated package id
 * list. Installers are collected once at context startup into installServiceMap. Most list methods
 * return null rather than an empty list when nothing is stored.
 */
package com.syrizo.scrm.app.center.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.utils.JsonUtil;
import com.syrizo.scrm.app.center.dto.req.AppAddReqDto;
import com.syrizo.scrm.app.center.dto.req.AppAddReviewReqDto;
import com.syrizo.scrm.app.center.dto.req.AppBindBaseDto;
import com.syrizo.scrm.app.center.dto.req.AppBindListReqDto;
import com.syrizo.scrm.app.center.dto.req.AppBindReqDto;
import com.syrizo.scrm.app.center.dto.req.AppCenterReqDto;
import com.syrizo.scrm.app.center.dto.req.AppListReqDto;
import com.syrizo.scrm.app.center.dto.req.AppReleaseReqDto;
import com.syrizo.scrm.app.center.dto.req.AppReviewBaseDto;
import com.syrizo.scrm.app.center.dto.req.AppReviewListReqDto;
import com.syrizo.scrm.app.center.dto.req.AppReviewReqDto;
import com.syrizo.scrm.app.center.dto.req.AppTypeBaseDto;
import com.syrizo.scrm.app.center.dto.resp.AppBindRespDto;
import com.syrizo.scrm.app.center.dto.resp.AppInfoRespDto;
import com.syrizo.scrm.app.center.dto.resp.AppListRespDto;
import com.syrizo.scrm.app.center.dto.resp.AppPkgRespDto;
import com.syrizo.scrm.app.center.dto.resp.AppReviewInfoRespDto;
import com.syrizo.scrm.app.center.dto.resp.AppReviewRespDto;
import com.syrizo.scrm.app.center.service.AppCenterService;
import com.syrizo.scrm.bjy.sdk.service.BjyPartnerService;
import com.syrizo.scrm.common.dto.AppOpenBaseReqDto;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.service.AppInstallService;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.app.entity.App;
import com.syrizo.scrm.dal.app.entity.AppBindings;
import com.syrizo.scrm.dal.app.entity.AppReview;
import com.syrizo.scrm.dal.app.entity.AppType;
import com.syrizo.scrm.dal.app.mapper.AppBindingsMapper;
import com.syrizo.scrm.dal.app.mapper.AppMapper;
import com.syrizo.scrm.dal.app.mapper.AppReviewMapper;
import com.syrizo.scrm.dal.app.mapper.AppTypeMapper;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.call.entity.CallMember;
import com.syrizo.scrm.dal.call.mapper.CallMemberMapper;
import com.syrizo.scrm.dal.system.mapper.PackageMapper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

/**
 * Entities carry both a Long primary key id, used for links between tables, and a generated num,
 * which is the id shown to callers in every DTO. Incoming DTO ids are therefore looked up by num
 * before use.
 */
@Service
public class AppCenterServiceImpl implements AppCenterService, ApplicationContextAware {

    private static final Logger log = LoggerFactory.getLogger(AppCenterServiceImpl.class);

    /**
     * Endpoint that appUseList posts to through bjyPartnerService to fetch the current user's
     * member extension data.
     */
    @Value("${app.call.memberInfoUrl}")
    private String memberInfoUrl;

    /**
     * Code of the one app whose open binding gets a supplierType default and member extension data
     * in appUseList; getInstallService's parameter of the same name shadows this field.
     */
    @Value("${app.call.appCode}")
    private String appCode;


    /**
     * Supplies the num business identifier for every new type, app, binding and review created
     * here.
     */
    @Autowired
    private IdGen idGen;
    @Autowired
    private AppMapper appMapper;
    @Autowired
    private AppBindingsMapper bindingsMapper;
    @Autowired
    private AppTypeMapper typeMapper;
    @Autowired
    private AppReviewMapper reviewMapper;
    @Autowired
    private BusinessCustomerMapper customerMapper;
    @Autowired
    private PackageMapper packageMapper;
    @Autowired
    private BjyPartnerService bjyPartnerService;
    @Autowired
    private CallMemberMapper callMemberMapper;

    /**
     * Keyed by each installer's own getAppCode, not by Spring bean name, so lookups use App.code;
     * if two installers report the same code, the one put last wins.
     */
    private Map<String,AppInstallService> installServiceMap = new HashMap<>();

    /**
     * 添加所有的AppInstallService
     * @param applicationContext
     * @throws BeansException
     */
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // getBeansOfType keys its result by bean name, so the map is re-keyed below by app code.
        Map<String,AppInstallService> map = applicationContext.getBeansOfType(AppInstallService.class);
        map.forEach((k,v) -> installServiceMap.put(v.getAppCode(),v));
    }

    /**
     * Returns null for a code with no installer; every caller checks for null and then simply
     * skips the install callbacks.
     */
    private AppInstallService getInstallService(String appCode){
        return installServiceMap.get(appCode);
    }

    /**
     * Runs in one transaction, so a failure in the installer or in the package-list update rolls
     * back the binding written here.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void bindApp(AppCenterReqDto reqDto) {
        Long appId = reqDto.getAppId();
        Long bizId = reqDto.getBizId();
        AppBindings binding = bindingsMapper.getExistsBinding(appId,bizId);
        // An existing, non-deleted binding means the app is already bound, so repeated calls do
        // nothing.
        if(!ObjectUtils.isEmpty(binding) && binding.getIsDeleted() == 0){
            return;
        }
        // No row at all: the app is fetched by primary key and the merchant by bizId, then opened
        // through updateBinding, which inserts, installs and adds the package.
        if(binding == null){
            App app = appMapper.queryAppById(appId);
            BusinessCustomer customer = customerMapper.selectByPrimaryKey(bizId);
            updateBinding(app,bizId,customer.getCorpId(),1,null,null);
            return;
        }
        // A soft-deleted row is left as stored; only its installer is re-run against it.
        AppInstallService appInstallService = getInstallService(binding.getAppCode());
        if(appInstallService != null) {
            appInstallService.install(binding);
        }
    }

    @Override
    public String appTypeAdd(AppTypeBaseDto dto) {
        // Blank names are rejected before the duplicate check. The duplicate check compares
        // against every stored type name with exact, case-sensitive List.contains.
        Preconditions.checkArgument(StringUtils.isNotBlank(dto.getName()),"分类名称不能为空");
        List<AppType> appTypes = typeMapper.queryAllTypes();
        if(!CollectionUtils.isEmpty(appTypes)){
            List<String> typeNames = appTypes.stream().map(AppType::getTypeName).collect(Collectors.toList());
            Preconditions.checkArgument(!typeNames.contains(dto.getName()),"分类名称不能重复");
        }
        AppType appType = new AppType();
        // Audit columns use -1 as the creator and updater, and the generated num is returned to
        // the caller as the type's id.
        appType.setNum(idGen.getNum());
        appType.setCreateBy(-1L);
        appType.setCreateTime(new Date());
        appType.setUpdateBy(-1L);
        appType.setUpdateTime(new Date());
        appType.setIsDeleted(0);
        appType.setTypeName(dto.getName());
        typeMapper.insert(appType);
        return appType.getNum();
    }

    @Override
    public void appTypeDel(AppTypeBaseDto dto) {
        // Deletion is soft: the row stays and only isDeleted and updateTime change. An unknown id
        // is silently ignored.
        Preconditions.checkArgument(StringUtils.isNotBlank(dto.getId()),"分类ID不能为空");
        AppType appType = typeMapper.queryTypeByNum(dto.getId());
        if(Objects.nonNull(appType)){
            appType.setIsDeleted(1);
            appType.setUpdateTime(new Date());
            typeMapper.updateByPrimaryKey(appType);
        }
    }

    @Override
    public List<AppTypeBaseDto> appTypeList() {
        List<AppType> appTypes = typeMapper.queryAllTypes();
        // Returns null, not an empty list, when no types exist; each dto's id is the type's num.
        if(CollectionUtils.isEmpty(appTypes)){
            return null;
        }
        List<AppTypeBaseDto> baseDtos = Lists.newArrayList();
        appTypes.forEach(a -> {
            AppTypeBaseDto dto = new AppTypeBaseDto();
            dto.setId(a.getNum());
            dto.setName(a.getTypeName());
            baseDtos.add(dto);
        });
        return baseDtos;
    }

    @Override
    public void appAddOrMod(AppAddReqDto reqDto) {
        // Validation runs before the log so invalid requests never reach the insert-or-update
        // choice.
        reqDto.validate();
        log.info("appAddOrMod param: {}",reqDto);
        if(StringUtils.isBlank(reqDto.getId())){
            insertApp(reqDto);
        } else {
            // A supplied id that matches no app falls through to insert, which generates a fresh
            // num, so the caller's id is not kept.
            App app = appMapper.queryAppByNum(reqDto.getId());
            if(Objects.isNull(app)){
                insertApp(reqDto);
            } else {
                // The update path overwrites only the editable fields; isRelease, isDeleted and
                // the creation audit fields keep their stored values.
                app.setUpdateTime(new Date());
                app.setName(reqDto.getName());
                app.setCode(reqDto.getCode());
                app.setAppTypeId(reqDto.getTypeId());
                app.setMode(reqDto.getMode());
                app.setIcon(reqDto.getIcon());
                app.setDescription(reqDto.getDesc());
                app.setPkgId(reqDto.getPkgId());
                appMapper.updateByPrimaryKey(app);
            }
        }
    }

    private void insertApp(AppAddReqDto reqDto){
        App app = new App();
        app.setNum(idGen.getNum());
        app.setCreateBy(-1L);
        app.setCreateTime(new Date());
        app.setUpdateBy(-1L);
        app.setUpdateTime(new Date());
        app.setIsDeleted(0);
        app.setName(reqDto.getName());
        app.setCode(reqDto.getCode());
        app.setAppTypeId(reqDto.getTypeId());
        app.setMode(reqDto.getMode());
        app.setIcon(reqDto.getIcon());
        app.setDescription(reqDto.getDesc());
        // New apps start unreleased and must go through appRelease to be published.
        app.setIsRelease(0);
        app.setPkgId(reqDto.getPkgId());
        appMapper.insert(app);
    }

    @Override
    public void appRelease(AppReleaseReqDto reqDto) {
        reqDto.validate();
        App app = appMapper.queryAppByNum(reqDto.getId());
        Preconditions.checkArgument(Objects.nonNull(app),"操作的APP不存在");
        // A request must change the state: for an app with isRelease 1, release 1 fails with the
        // repeat error, while release 0 takes it down.
        Preconditions.checkArgument(!reqDto.getRelease().equals(app.getIsRelease()),"APP不能重复上下架");
        app.setIsRelease(reqDto.getRelease());
        app.setUpdateTime(new Date());
        appMapper.updateByPrimaryKey(app);
    }

    @Override
    public List<AppInfoRespDto> appList(AppListReqDto reqDto) {
        // Filters by name and mode; with no match the result is null.
        List<App> appList = appMapper.queryApp(reqDto.getName(),reqDto.getMode());
        if(CollectionUtils.isEmpty(appList)){
            return null;
        }
        List<Long> appIds = appList.stream().map(App::getId).collect(Collectors.toList());
        // Binding counts keyed by app primary key, gathered for all listed apps in one query.
        Map<Long,Integer> appUseCount = bindingsMapper.queryAppUseCount(appIds);
        // Type names keyed by the String appTypeId, used to label each app.
        Map<String,String> typeNameMap = typeMapper.queryAllTypeName();
        log.info("appList appUseCount: {}, typeNameMap: {}",appUseCount,typeNameMap);
        List<AppInfoRespDto> respDtos = Lists.newArrayList();
        appList.forEach( a -> {
            AppInfoRespDto respDto = new AppInfoRespDto();
            // The dto is added before it is filled; the list holds the same object, so later
            // setters still show up in the result.
            respDtos.add(respDto);
            respDto.setId(a.getNum());
            respDto.setName(a.getName());
            respDto.setCode(a.getCode());
            respDto.setIcon(a.getIcon());
            respDto.setDesc(a.getDescription());
            respDto.setTypeId(a.getAppTypeId());
            if(Objects.nonNull(typeNameMap)) {
                String typeName = typeNameMap.get(a.getAppTypeId());
                respDto.setTypeName(typeName);
            }
            respDto.setMode(a.getMode());
            // If the count map itself is null, useCount stays unset. If the map exists but lacks
            // this app, the count is reported as 0.
            if(Objects.nonNull(appUseCount)) {
                Integer count = appUseCount.get(a.getId());
                if (count == null) {
                    count = 0;
                }
                respDto.setUseCount(count);
            }
            respDto.setIsRelease(a.getIsRelease());
            respDto.setPkgId(a.getPkgId());

        });
        return respDtos;
    }

    @Override
    public List<AppPkgRespDto> associatePkgList() {
        // Fetches packages with a null filter and keeps only those flagged isAppPkg 1; other
        // packages never appear in the result.
        List<com.syrizo.scrm.dal.system.entity.Package> pkgList = packageMapper.queryList(null);
        if(CollectionUtils.isEmpty(pkgList)){
            return null;
        }
        List<AppPkgRespDto> respDtos = Lists.newArrayList();
        for(com.syrizo.scrm.dal.system.entity.Package pkg:pkgList) {
            if(pkg.getIsAppPkg() != null && pkg.getIsAppPkg() == 1){
                AppPkgRespDto respDto = new AppPkgRespDto();
                respDto.setId(pkg.getId());
                respDto.setName(pkg.getName());
                respDto.setIsAppPkg(pkg.getIsAppPkg());
                // One query per package. enableSelect is 0 when some app already points at this
                // package and 1 when it is free, so the admin UI can grey out taken packages.
                App app = appMapper.queryAppByPkgId(pkg.getId());
                if(Objects.nonNull(app)){
                    respDto.setEnableSelect(0);
                } else {
                    respDto.setEnableSelect(1);
                }
                respDtos.add(respDto);
            }
        }
        return respDtos;
    }


    /**
     * CS后台对客户开通app
     * @param reqDto
     * @param staffName
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void appBinding(AppBindReqDto reqDto, String staffName) {
        log.info("appBinding reqDto: {}",reqDto);
        reqDto.validate();
        // The merchant is resolved once by corpId and reused for every app in the list.
        BusinessCustomer customer =  customerMapper.getByCorpId(reqDto.getCorpId());
        for(AppBindBaseDto baseDto : reqDto.getAppList()){
            App app = appMapper.queryAppByNum(baseDto.getAppId());
            // Unknown app numbers in the list are skipped without error.
            if(app!=null){
                // 修改对应的审核信息状态
                List<AppReview> reviewList = reviewMapper.queryReviewByAppId(customer.getCorpId(),app.getId());
                if(!CollectionUtils.isEmpty(reviewList)){
                   // Only the first review the mapper returns is updated. isOpen 1 marks it 1, and
                   // any other value marks it 2; the reviewer and time are recorded either way.
                   AppReview review = reviewList.get(0);
                   Integer status = baseDto.getIsOpen() == 1 ? 1 : 2;
                   review.setStatus(status);
                   review.setReviewTime(new Date());
                   review.setReviewUserName(staffName);
                   reviewMapper.updateByPrimaryKey(review);
                }
                // 对应的开通app
                updateBinding(app,customer.getId(),customer.getCorpId(),
                        baseDto.getIsOpen(),baseDto.getConfigJson(),staffName);
            }
        }
    }

    /**
     * The central open or close step for one app and merchant. Its outcome depends on whether a
     * binding row exists and on the old versus new isOpen. The package list is synced at the end
     * in every case.
     */
    @Override
    public void updateBinding(App app, Long bizId,String corpId, Integer isOpen,
                                 String configJson,String staffName) {

        // 查询到对应的绑定信息
        AppBindings bindings = bindingsMapper.getExistsBinding(app.getId(),bizId);
        // The installer is chosen by App.code, matching the keys built in setApplicationContext.
        AppInstallService appInstallService = getInstallService(app.getCode());

        log.info("updateBinding bindings: {}, isOpen: {}",bindings,isOpen);
        if(bindings == null){ // 还没有绑定记录
            // Without an existing row only an open request creates one. A close request stores
            // nothing, yet the package sync below still runs with isOpen false.
            if(isOpen == 1){
                bindings = new AppBindings();
                bindings.setNum(idGen.getNum());
                bindings.setBizId(bizId);
                bindings.setCorpId(corpId);
                bindings.setAppId(app.getId());
                bindings.setAppCode(app.getCode());
                bindings.setIsOpen(isOpen);
                bindings.setConfigJson(configJson);
                // Bindings created here always get configType 1.
                bindings.setConfigType(1);
                bindings.setCreateBy(-1L);
                bindings.setUpdateBy(-1L);
                // one instant: an installer tells a new binding by create time equal to update time
                Date now = new Date();
                bindings.setCreateTime(now);
                bindings.setUpdateTime(now);
                bindings.setIsDeleted(0);
                bindings.setBindingUserName(staffName);
                bindingsMapper.insert(bindings);
                if(appInstallService != null) {
                    appInstallService.install(bindings);
                }
            } else {
                log.info("updateBinding binding 为空，且状态未开通，就不需要处理");
            }
        } else { // 已经有绑定记录
            // Saved before the row is overwritten, because the install/update/uninstall choice
            // below compares old and new states.
            Integer oldOpenStatus = bindings.getIsOpen();

            log.info("oldOpenStatus:{}, isOpen:{}, appInstallService:{}",
                    oldOpenStatus,isOpen,appInstallService);

            bindings.setAppCode(app.getCode());
            bindings.setConfigJson(configJson);
            bindings.setUpdateBy(-1L);
            bindings.setUpdateTime(new Date());
            bindings.setBindingUserName(staffName);
            bindings.setIsOpen(isOpen);
            // The selective update skips null properties, so a null configJson or staffName leaves
            // those stored columns as they were.
            bindingsMapper.updateByPrimaryKeySelective(bindings);
            if (appInstallService != null) {
                // Same state calls update, for example 1 to 1 after a config change. A rise such
                // as 0 to 1 calls install. A fall such as 1 to 0 calls uninstall.
                if(oldOpenStatus.equals(isOpen)){
                    appInstallService.update(bindings);
                } else if(oldOpenStatus < isOpen) {
                    appInstallService.install(bindings);
                } else {
                    appInstallService.uninstall(bindings);
                }
            }

        }
        // Opening adds the app's package to the merchant; any other isOpen value removes it.
        updateCustomerPkgIds(corpId,app.getPkgId(), isOpen == 1);
    }

    /**
     * Keeps BusinessCustomer.pkgIds, a comma-separated list of package ids, in step with the apps
     * a merchant has open. Opening adds the id once and closing removes it.
     */
    private void updateCustomerPkgIds(String corpId,Long pkgId,boolean isOpen){
        log.info("updateCustomerPkgIds corpId: {}, pkgId: {}, isOpen: {}",corpId,pkgId,isOpen);
        BusinessCustomer customer = customerMapper.getByCorpId(corpId);
        if(customer == null){
            // Throwing here rolls back transactional callers, including the binding written just
            // before.
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"未查询到对应的商户");
        }
        String pkgIds = customer.getPkgIds();
        List<Long> pkgIdList = Lists.newArrayList();
        if(StringUtils.isBlank(pkgIds)){
            if(isOpen){
                pkgIdList.add(pkgId);
            }
        } else {
            // A value without commas is a single id and is parsed directly; for example "5"
            // becomes [5].
            if(pkgIds.contains(",")){
                String[] ids = pkgIds.split(",");
                for (String s : ids) {
                    Long parseLong = Long.parseLong(s);
                    pkgIdList.add(parseLong);
                }
            } else{
                pkgIdList.add(Long.parseLong(pkgIds));
            }
            log.info("updateCustomerPkgIds has pkgIdList: {}",pkgIdList);
            if (isOpen) {
                // Opening is idempotent: stored "3,7" with pkgId 7 stays "3,7", while pkgId 9
                // gives "3,7,9".
                if(!pkgIdList.contains(pkgId)) {
                    pkgIdList.add(pkgId);
                }
            } else {
                // pkgId is a Long, so this is List.remove(Object) and removes the value, not an
                // index. Stored "3,7" with pkgId 7 closing gives [3], written back as "3".
                pkgIdList.remove(pkgId);
            }
        }
        // closing the last package empties the stored list too
        if(!CollectionUtils.isEmpty(pkgIdList) || StringUtils.isNotBlank(pkgIds)) {
            String pkgIdStr = Joiner.on(",").join(pkgIdList);
            log.info("updateCustomerPkgIds pkgIdStr: {}",pkgIdStr);
            customerMapper.updateBusinessPkgIds(corpId, pkgIdStr);
        }
    }


    /**
     * 获取对应的商户适配的app，及其开通的状态，即对应的配置信息
     * @param reqDto
     * @return
     */
    @Override
    public List<AppBindRespDto> appBindingList(AppBindListReqDto reqDto) {
        // corpId is required. Every app is listed with isOpen defaulting to 0, then overlaid with
        // the merchant's binding if one exists.
        Preconditions.checkArgument(StringUtils.isNotBlank(reqDto.getCorpId()),"企业ID不能为空");
        List<App> apps = appMapper.queryAllApp();
        if(CollectionUtils.isEmpty(apps)){
            return null;
        }
        List<AppBindings> bindingsList = bindingsMapper.queryAppList(reqDto.getCorpId());
        Map<Long,AppBindings> bindingsMap = null;
        if(!CollectionUtils.isEmpty(bindingsList)){
            // Collectors.toMap throws on a duplicate key, so this needs at most one binding per
            // app for the corp.
            bindingsMap = bindingsList.stream().collect(Collectors.toMap(AppBindings::getAppId, a -> a));
        }
        List<AppBindRespDto> respDtos = Lists.newArrayList();
        for(App app : apps ) {
            AppBindRespDto respDto = new AppBindRespDto();
            respDtos.add(respDto);
            respDto.setAppId(app.getNum());
            respDto.setCode(app.getCode());
            respDto.setName(app.getName());
            respDto.setIsOpen(0);// 默认都是未开通
            if(bindingsMap != null){ // 如果有开通的，才能设置相关的数据
                AppBindings binding = bindingsMap.get(app.getId());
                if(binding != null) {
                    respDto.setIsOpen(binding.getIsOpen());
                    respDto.setConfigJson(binding.getConfigJson());
                }
            }
        }
        return respDtos;
    }

    @Override
    public List<AppReviewRespDto> appReviewList(AppReviewListReqDto reqDto) {
        log.info("appReviewList reqDto: {}",reqDto);
        // An app number that matches nothing leaves appId null, which is passed to the query the
        // same as when no app filter is given.
        Long appId = null;
        if(StringUtils.isNotBlank(reqDto.getAppId())){
            App app = appMapper.queryAppByNum(reqDto.getAppId());
            if(app != null) {
                appId = app.getId();
            }
        }
        List<AppReview> reviewList = reviewMapper.queryReview(reqDto.getCorpName(),appId,reqDto.getStatus());
        if(CollectionUtils.isEmpty(reviewList)){
            return null;
        }
        List<Long> appIds = reviewList.stream().map(AppReview::getAppId).collect(Collectors.toList());
        List<App> appList = appMapper.queryAppByIds(appIds);
        // Maps each review's app id to its App so code and name can be filled per review without
        // further queries.
        Map<Long,App> appMap = appList.stream().collect(Collectors.toMap(App::getId,a->a));
        log.info("appReviewList appMap: {}, appIds: {}",appMap,appIds);
        List<AppReviewRespDto> respDtos = Lists.newArrayList();
        reviewList.forEach(it -> {
            AppReviewRespDto respDto = new AppReviewRespDto();
            respDtos.add(respDto);
            respDto.setId(it.getNum());
            respDto.setCorpName(it.getCorpName());
            respDto.setStatus(it.getStatus());

            // The status text comes from ReviewEnum.get applied to the stored status code.
            ReviewEnum reviewEnum = ReviewEnum.get(it.getStatus());
            respDto.setStatusDesc(reviewEnum.getName());
            respDto.setUserName(it.getReviewUserName());
            respDto.setReviewTime(it.getReviewTime());
            respDto.setReviewDesc(it.getReviewDesc());
            respDto.setApplyTime(it.getCreateTime());
            App app = appMap.get(it.getAppId());
            respDto.setCode(app.getCode());
            respDto.setAppName(app.getName());
            respDto.setCorpId(it.getCorpId());
            respDto.setBizId(it.getBizId());
        });
        return respDtos;
    }

    @Override
    public AppReviewInfoRespDto appReviewInfo(AppReviewBaseDto dto) {
        Preconditions.checkArgument(StringUtils.isNotBlank(dto.getId()),"id不能为空");
        // An unknown number gives a null result. A review whose app is gone still returns, with
        // code and app name left unset.
        AppReview review = reviewMapper.queryReivewByNum(dto.getId());
        if(review != null) {
            Long appId = review.getAppId();
            App app = appMapper.selectByPrimaryKey(appId);
            AppReviewInfoRespDto respDto = new AppReviewInfoRespDto();
            respDto.setId(review.getNum());
            respDto.setCorpName(review.getCorpName());
            respDto.setApplyTime(review.getCreateTime());
            respDto.setApplyInfo(review.getApplyInfo());
            respDto.setMobile(review.getReviewPhone());
            if(app != null) {
                respDto.setCode(app.getCode());
                respDto.setAppName(app.getName());
            }
            return respDto;
        }
        return null;
    }


    /**
     * CS后台，审核app
     * @param reqDto
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void appReview(AppReviewReqDto reqDto,String staffName) {
        Preconditions.checkArgument(StringUtils.isNotBlank(reqDto.getId()),"id不能为空");
        reqDto.validate();
        AppReview review = reviewMapper.queryReivewByNum(reqDto.getId());
        if(review != null) {
            // Only a pending review (status 0) can be decided; a second decision on the same
            // review throws.
            if(review.getStatus() != 0){
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"该申请已被审核，不需要重复审核");
            }
            Integer status = reqDto.getIsOpen() == 1 ?
                    ReviewEnum.REVIEW_PASS.getValue() : ReviewEnum.REVIEW_REJECT.getValue();
            review.setStatus(status);
            review.setReviewTime(new Date());
            review.setReviewUserName(staffName);
            review.setReviewDesc(reqDto.getReviewDesc());
            reviewMapper.updateByPrimaryKey(review);
            App app = appMapper.queryAppById(review.getAppId());
            // A rejection only updates the review. A pass opens the app for the review's merchant
            // through updateBinding with isOpen 1.
            if(reqDto.getIsOpen() == 1) {
                updateBinding(app, review.getBizId(), review.getCorpId(),
                        reqDto.getIsOpen(), reqDto.getConfigJson(), staffName);
            }
        } else {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"没有找到申请的审核信息");
        }
    }


    /**
     * 用户侧查看app列表及其开通状态
     * @return
     */
    @Override
    public List<AppListRespDto> appUseList() {
        // Builds the catalogue for the logged-in user, grouped by app type, with the user's open
        // state, pending review state and extra data for the configured app.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();
        Long userId = userInfo.getId();
        List<App> apps = appMapper.queryAllApp();
        if(CollectionUtils.isEmpty(apps)){
            return null;
        }
        Map<String,String> typeNameMap = typeMapper.queryAllTypeName();
        List<AppListRespDto> respDtos = Lists.newArrayList();

        List<String> typeIds = Lists.newArrayList();
        // Type ids are collected in order of first appearance; apps with types [A, B, A] give
        // groups [A, B], and group A holds two apps.
        for(App app : apps){
            if(!typeIds.contains(app.getAppTypeId())) {
                typeIds.add(app.getAppTypeId());
            }
        }

        log.info("appUseList: {}",typeIds);
        List<AppBindings> bindingsList = bindingsMapper.queryAppList(userInfo.getCorpId());
        Map<Long,AppBindings> bindingsMap = null;
        if(!CollectionUtils.isEmpty(bindingsList)){
            bindingsMap = bindingsList.stream().collect(Collectors.toMap(AppBindings::getAppId, a -> a));
        }
        // Looks up an enabled, valid call member for this user and merchant; extension data is
        // fetched below only when one is found.
        CallMember member = CallMember.builder()
                .bizId(bizId)
                .userId(userId)
                .enable(1)
                .validate(1).build();
        CallMember callMember = callMemberMapper.selectOne(member);
        for(String typeId : typeIds){
            AppListRespDto respDto = new AppListRespDto();
            respDtos.add(respDto);
            respDto.setTypeId(typeId);
            if(typeNameMap != null) {
                String typeName = typeNameMap.get(typeId);
                respDto.setTypeDesc(typeName);
            }
            List<AppInfoRespDto> applist = Lists.newArrayList();
            // Every app is scanned again for each type, so each app lands in exactly the group of
            // its appTypeId.
            for(App app : apps) {
                if(app.getAppTypeId().equals(typeId)){
                    AppInfoRespDto dto = new AppInfoRespDto();
                    applist.add(dto);
                    dto.setId(app.getNum());
                    dto.setName(app.getName());
                    dto.setCode(app.getCode());
                    dto.setIcon(app.getIcon());
                    dto.setDesc(app.getDescription());
                    dto.setMode(app.getMode());
                    dto.setIsOpen(0);// 默认都是未开通
                    if(bindingsMap != null){ // 如果有开通的，才能设置相关的数据
                        AppBindings binding = bindingsMap.get(app.getId());
                        if(binding != null) {
                            dto.setIsOpen(binding.getIsOpen());
                            dto.setConfigJson(binding.getConfigJson());
                        }
                    }
                    // Only apps not open get a review status, taken from the first review the
                    // mapper returns for this corp and app.
                    if(dto.getIsOpen() == 0){ // 判断审核状态
                        List<AppReview> reviewList = reviewMapper.queryReviewByAppId(userInfo.getCorpId(),app.getId());
                        if(!CollectionUtils.isEmpty(reviewList)){
                            AppReview review = reviewList.get(0);
                            dto.setReviewStatus(review.getStatus());
                        }
                    }
                    // The configured appCode is the receiver of equals, so an app with a null code
                    // is simply not matched.
                    if(appCode.equals(dto.getCode()) && dto.getIsOpen() == 1) {
                        if (StringUtils.isNotBlank(dto.getConfigJson())) {
                            String configJson = dto.getConfigJson();
                            JSONObject jsonObject = JSONObject.parseObject(configJson);
                            // A missing or null supplierType is filled with 0; for example {"k":1}
                            // is returned as {"k":1,"supplierType":0}. Only the response changes,
                            // not the stored binding.
                            if(!jsonObject.containsKey("supplierType") || jsonObject.getInteger("supplierType") == null){
                                jsonObject.put("supplierType",0);
                            }
                            dto.setConfigJson(jsonObject.toJSONString());
                        }
                        if(!ObjectUtils.isEmpty(callMember)){
                            Map<String,String> params = getExtenInfoParams(userId);
                            // Posts user_number to memberInfoUrl and returns the data.exten object
                            // from the reply.
                            JSONObject jsonObject = bjyPartnerService.bjyPost(bizId,memberInfoUrl,params);
                            dto.setExten(jsonObject.getJSONObject("data").getJSONObject("exten"));
                        }
                    }
                }
            }
            respDto.setApplist(applist);
        }
        return respDtos;

    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void appBind(AppBindBaseDto baseDto) {
        // Opens the app for the current user's merchant with isOpen 1 and no staff name, skipping
        // review entirely.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(StringUtils.isNotBlank(baseDto.getAppId()),"appId不能为空");
        App app = appMapper.queryAppByNum(baseDto.getAppId());
        if(app==null){
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"APP不存在");
        }
        updateBinding(app,userInfo.getBizId(),userInfo.getCorpId(),1,baseDto.getConfigJson(),null);
    }

    @Override
    public void addReview(AppAddReviewReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        App app = appMapper.queryAppByNum(reqDto.getAppId());
        if(app==null){
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"APP不存在");
        }
        AppBindings bindings = bindingsMapper.getExistsBinding(app.getId(),userInfo.getBizId());
        // An app that is already open cannot be applied for again.
        if (bindings != null && bindings.getIsOpen() == 1) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"APP已开通");
        }
        List<AppReview> reviewList = reviewMapper.queryReviewByAppId(userInfo.getCorpId(),app.getId());
        if(CollectionUtils.isEmpty(reviewList)){
            addReview(userInfo,app,reqDto.getAppInfo(),reqDto.getMobile());
        } else {
            // Decided by the first review returned: pending (0) or approved (1) blocks a new
            // application, rejected (2) allows a new one, and any other status is only logged with
            // nothing inserted.
            AppReview review = reviewList.get(0);
            switch (review.getStatus()) {
                case 0:
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"已在待审核状态，不需要重复提交");
                case 1:
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"已审核通过，不需要重复提交");
                case 2:
                    addReview(userInfo,app,reqDto.getAppInfo(),reqDto.getMobile());
                    break;
                default:
                    log.warn("app review status: {}",review.getStatus());
                    break;
            }
        }
    }

    /**
     * Records a new application as pending (status 0), the only state appReview will act on.
     * Creator and corp name come from the logged-in user.
     */
    private void addReview(CurrentUserInfo userInfo,App app,String appInfo,String mobile){
        AppReview r = new AppReview();
        r.setNum(idGen.getNum());
        r.setCreateBy(userInfo.getId());
        r.setCreateTime(new Date());
        r.setUpdateTime(new Date());
        r.setBizId(userInfo.getBizId());
        r.setCorpId(userInfo.getCorpId());
        r.setCorpName(userInfo.getBizName());
        r.setIsDeleted(0);
        r.setAppId(app.getId());
        r.setStatus(0); // 待审核
        r.setApplyInfo(appInfo);
        r.setReviewPhone(mobile);
        reviewMapper.insert(r);
    }

    @Override
    public void openBjyMeeting(AppOpenBaseReqDto reqDto) {
        reqDto.validate();
        AppBindBaseDto baseDto = new AppBindBaseDto();
        baseDto.setAppId(reqDto.getAppId());
        // The whole request DTO, serialised to JSON, becomes the binding's configJson.
        baseDto.setConfigJson(JsonUtil.toStr(reqDto));
        appBind(baseDto);
    }

    @Override
    public void openBjyNetSchool(AppOpenBaseReqDto reqDto) {
        reqDto.validate();
        // This path alone requires a non-blank fkSecret, which is then stored in the binding's
        // configJson along with the rest of the request.
        Preconditions.checkArgument(StringUtils.isNotBlank(reqDto.getFkSecret()),"Secret不能为空");
        AppBindBaseDto baseDto = new AppBindBaseDto();
        baseDto.setAppId(reqDto.getAppId());
        baseDto.setConfigJson(JsonUtil.toStr(reqDto));
        appBind(baseDto);
    }

    private Map<String,String> getExtenInfoParams(Long userId){
        // A single user_number entry holding the user's id as text; the TreeMap keeps the keys in
        // sorted order.
        Map<String,String> map = new TreeMap<>();
        map.put("user_number", String.valueOf(userId));
        return map;
    }
}
