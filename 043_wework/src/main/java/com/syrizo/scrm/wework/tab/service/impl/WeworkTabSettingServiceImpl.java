/*
 * Manages a corp's custom tabs, made of corp-wide tab settings (name, url, order, status) and
 * per-member tab-use rows that hold one member's own order for a setting. addOrMod and
 * tabSettingList both branch on handleType: 0 works on the corp settings, any other value on the
 * current user's ordering. New settings, whether sent by a user or added as system tabs, are
 * fanned out into rows for members who already have tab-use rows, so each of those members gets
 * the new tabs after their existing ones. The class also stores a per biz and corp tab URL
 * parameter config as JSON, and builds from it an AES-256 encoded parameter string for a contact.
 * Caller-facing methods take biz, corp and user from LoginUtils.getCurrentUser(), while the
 * system-tab methods take bizId and corpId as arguments.
 */
package com.syrizo.scrm.wework.tab.service.impl;

import cn.mirevo.customer.center.service.CcCustomerNumService;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.service.ScrmBizService;
import com.syrizo.scrm.common.utils.AES256Util;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.biz.entity.BizApiConfig;
import com.syrizo.scrm.dal.biz.mapper.BizApiConfigMapper;
import com.syrizo.scrm.dal.wework.dto.WeworkTabSettingDto;
import com.syrizo.scrm.dal.wework.dto.WeworkTabUseDto;
import com.syrizo.scrm.dal.wework.dto.WeworkTabUseModDto;
import com.syrizo.scrm.dal.wework.entity.TabUrlParamsConfig;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkTabSetting;
import com.syrizo.scrm.dal.wework.entity.WeworkTabUse;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.TabUrlParamsConfigMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkTabSettingMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkTabUseMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.wework.tab.dto.SecretParamDto;
import com.syrizo.scrm.wework.tab.dto.SecretParamReq;
import com.syrizo.scrm.wework.tab.dto.TabUrlParamsConfigDto;
import com.syrizo.scrm.wework.tab.dto.WeworkTabReq;
import com.syrizo.scrm.wework.tab.dto.WeworkTabSettingReq;
import com.syrizo.scrm.wework.tab.dto.WeworkTabSettingResp;
import com.syrizo.scrm.wework.tab.service.WeworkTabSettingService;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * 自定义tab设置 服务实现类
 * </p>
 */
@Service
public class WeworkTabSettingServiceImpl implements WeworkTabSettingService {

    private static final Logger log = LoggerFactory.getLogger(WeworkTabSettingServiceImpl.class);

    /**
     * Corp-wide settings; a row's num is the id the client sends back and the tabNum that tab-use
     * rows point to.
     */
    @Autowired
    private WeworkTabSettingMapper tabSettingMapper;

    /**
     * Per-member rows, each linking a createBy member to a setting's num with that member's own
     * tabSeq.
     */
    @Autowired
    private WeworkTabUseMapper tabUseMapper;

    @Autowired
    private BizApiConfigMapper bizApiConfigMapper;

    @Autowired
    private TabUrlParamsConfigMapper tabUrlParamsConfigMapper;

    /**
     * Supplies the num of every newly built setting and tab-use row.
     */
    @Autowired
    private IdGen idGen;

    @Autowired
    private WeworkUserMapper weworkUserMapper;

    @Autowired
    private WeworkContactMapper weworkContactMapper;

    @Autowired
    private CcCustomerNumService ccCustomerNumService;

    /**
     * Resolves the main biz, whose api secret keys the encoded params and whose tab URL config
     * serves as a fallback.
     */
    @Autowired
    private ScrmBizService scrmBizService;

    /**
     * Every item is validated before any write, so one invalid item rejects the whole batch; items
     * with a non-blank id are edits, the rest are new. With rollbackFor = Exception, a failure at
     * any later step undoes the writes already made in this call.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void addOrMod(WeworkTabReq req) {
        //当前登录用户信息
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("addOrMod get userID = #{}, and bizId = #{}, and corpId = #{}, and req = #{}", userInfo.getId(), userInfo.getBizId(), userInfo.getCorpId(), req);
        List<WeworkTabSettingReq> addList = Lists.newArrayList();
        List<WeworkTabSettingReq> modList = Lists.newArrayList();
        for (WeworkTabSettingReq settingReq : req.getHandleData()) {
            settingReq.validate();
            if (StringUtils.isNotBlank(settingReq.getId())) {
                modList.add(settingReq);
            } else {
                //新增
                addList.add(settingReq);
            }
        }
        // handleType 0 edits corp settings in the order add, update, delete. Any other value only
        // records the current user's order for items that carry an id; names, urls and status are
        // left untouched there.
        if (req.getHandleType() == 0 ) {
            // 批量新增或修改
            if (CollectionUtils.isNotEmpty(addList)) {
                addTabSettings(addList, userInfo);
            }
            if (CollectionUtils.isNotEmpty(modList)) {
                List<WeworkTabSettingDto> settingDtos = setSettingDtoList(modList, userInfo, false);
                log.info("addOrMod modTabSetting settingDtos: {}", settingDtos);
                tabSettingMapper.updateTabSetting(settingDtos);
            }
            //批量删除
            if (CollectionUtils.isNotEmpty(req.getDeleteIds())) {
                // Blank delete ids are checked only after the adds and updates ran; the resulting
                // IllegalArgumentException makes the transaction undo them.
                for (String deleteId : req.getDeleteIds()) {
                    Preconditions.checkArgument(StringUtils.isNotBlank(deleteId), "删除ID不能为空");
                }
                log.info("addOrMod delIdS : {}", req.getDeleteIds());
                tabSettingMapper.delTabSetting(req.getDeleteIds(), userInfo.getCorpId());
            }
        } else {
            if (CollectionUtils.isNotEmpty(modList)) {
                // 查询是否修改过
                List<String> tabNums = modList.stream().map(WeworkTabSettingReq::getId).collect(Collectors.toList());
                // Fetches the user's existing rows for the edited settings; settings with a row
                // get it updated in place, the others get a new row.
                List<WeworkTabUse> tabUseList = tabUseMapper.queryTabUseList(tabNums, userInfo.getId(), userInfo.getCorpId());
                if (CollectionUtils.isNotEmpty(tabUseList)) {
                    // Collectors.toMap throws IllegalStateException if the user has two rows with
                    // one tabNum, so this lookup relies on at most one row per setting.
                    Map<String, WeworkTabUse> tabUseMap = tabUseList.stream().collect(Collectors.toMap(WeworkTabUse::getTabNum, tabUse -> tabUse));
                    log.info("addOrMod get tabUseMap : {}", tabUseMap);
                    List<WeworkTabUseDto> addTabUseDtoList = Lists.newArrayList();
                    List<WeworkTabUseModDto> modTabUseDtoList = Lists.newArrayList();
                    for (WeworkTabSettingReq settingReq : modList) {
                        String tabNum = settingReq.getId();
                        WeworkTabUse tabUse = tabUseMap.get(tabNum);
                        if (Objects.isNull(tabUse)) {
                            WeworkTabUseDto tabUseDto = setTabUseDto(settingReq, userInfo);
                            addTabUseDtoList.add(tabUseDto);
                        } else {
                            // Only the order changes on an existing row; its num and tabNum stay
                            // as they were.
                            WeworkTabUseModDto modDto = new WeworkTabUseModDto();
                            modDto.setId(tabUse.getId());
                            modDto.setTabSeq(settingReq.getTabSeq());
                            modDto.setUpdateBy(userInfo.getId());
                            modTabUseDtoList.add(modDto);
                        }
                    }
                    log.info("addOrMod mod getAddTabUseDtoList : {}", addTabUseDtoList);
                    log.info("addOrMod mod getModTabUseDtoList : {}", modTabUseDtoList);
                    if (CollectionUtils.isNotEmpty(addTabUseDtoList)) {
                        tabUseMapper.insertTabUseList(addTabUseDtoList);
                    }
                    if (CollectionUtils.isNotEmpty(modTabUseDtoList)) {
                        tabUseMapper.updateTabUseList(modTabUseDtoList);
                    }
                } else {
                    //新增
                    List<WeworkTabUseDto> tabUseDtoList = Lists.newArrayList();
                    for (WeworkTabSettingReq settingReq : modList) {
                        WeworkTabUseDto tabUseDto = setTabUseDto(settingReq, userInfo);
                        tabUseDtoList.add(tabUseDto);
                    }
                    log.info("addOrMod add getAddTabUseDtoList : {}", tabUseDtoList);
                    tabUseMapper.insertTabUseList(tabUseDtoList);
                }
            }
        }
    }

    /**
     * Inserts the new corp-wide settings, and gives every member who already has tab-use rows a row
     * for each of them.
     */
    private void addTabSettings(List<WeworkTabSettingReq> addList, CurrentUserInfo userInfo) {
        // With isAdd true fresh nums are assigned here, and the loop below reads them back through
        // settingDto.getNum(), so the fan-out must use these same DTO objects.
        List<WeworkTabSettingDto> settingDtos = setSettingDtoList(addList, userInfo, true);
        log.info("addOrMod addTabSetting settingDtos: {}", settingDtos);
        tabSettingMapper.insertTabSettings(settingDtos);
        //处理tab组员设置
        List<Long> createBys = tabUseMapper.selectCreateBy(userInfo.getCorpId());
        log.info("addOrMod addTabSetting createBys: {}", createBys);
        if (CollectionUtils.isNotEmpty(createBys)) {
            List<WeworkTabUseDto> addTabUseDtoList = Lists.newArrayList();
            Map<Long, Integer> createByCountMap = tabUseMapper.queryCountByCreate(createBys, userInfo.getCorpId());
            log.info("addOrMod addTabSetting createByCountMap: {}", createByCountMap);
            for (int i = 0; i < settingDtos.size(); i++) {
                for (Long createBy : createBys) {
                    WeworkTabSettingDto settingDto = settingDtos.get(i);
                    WeworkTabUseDto tabUseDto = new WeworkTabUseDto();
                    tabUseDto.setNum(idGen.getNum());
                    tabUseDto.setTabNum(settingDto.getNum());
                    tabUseDto.setBizId(userInfo.getBizId());
                    tabUseDto.setCorpId(userInfo.getCorpId());
                    tabUseDto.setCreateBy(createBy);
                    // Places the new settings after a member's current tabs, in request order: a
                    // member with 3 rows adding two settings gets seqs 4 (3 + 0 + 1) and 5 (3 + 1
                    // + 1).
                    Integer seq = createByCountMap.get(createBy) + i + 1;
                    tabUseDto.setTabSeq(seq);
                    addTabUseDtoList.add(tabUseDto);
                }
            }
            log.info("addOrMod addTab getAddTabUseDtoList : {}", addTabUseDtoList);
            if (CollectionUtils.isNotEmpty(addTabUseDtoList)) {
                tabUseMapper.insertTabUseList(addTabUseDtoList);
            }
        }
    }

    /**
     * Builds a row for the current user pointing at the setting whose num the client sent as id,
     * carrying the requested order.
     */
    private WeworkTabUseDto setTabUseDto(WeworkTabSettingReq settingReq, CurrentUserInfo userInfo) {
        WeworkTabUseDto tabUseDto = new WeworkTabUseDto();
        tabUseDto.setNum(idGen.getNum());
        tabUseDto.setTabNum(settingReq.getId());
        tabUseDto.setTabSeq(settingReq.getTabSeq());
        tabUseDto.setBizId(userInfo.getBizId());
        tabUseDto.setCorpId(userInfo.getCorpId());
        tabUseDto.setCreateBy(userInfo.getId());
        return tabUseDto;
    }

    /**
     * Returns an empty list when the corp has no settings. The result keeps the order returned by
     * querySettingList; only the tabSeq values differ between the two views.
     */
    @Override
    public List<WeworkTabSettingResp> tabSettingList(WeworkTabReq req) {
        //当前登录用户信息
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("tabSettingList get userID = #{}, and bizId = #{}, and corpId = #{}", userInfo.getId(), userInfo.getBizId(), userInfo.getCorpId());
        List<WeworkTabSetting> settings = tabSettingMapper.querySettingList(userInfo.getCorpId());
        if (CollectionUtils.isEmpty(settings)) {
            return Collections.emptyList();
        }
        List<String> tabNums = settings.stream().map(WeworkTabSetting::getNum).collect(Collectors.toList());
        List<WeworkTabSettingResp> resps = Lists.newArrayList();
        if (req.getHandleType() == 0) {
            for (WeworkTabSetting setting : settings) {
                WeworkTabSettingResp resp = new WeworkTabSettingResp();
                resp.setId(setting.getNum());
                resp.setTabName(setting.getTabName());
                resp.setTabSeq(setting.getTabSeq());
                resp.setStatus(setting.getStatus());
                resp.setTabType(setting.getTabType());
                resp.setUrl(setting.getUrl());
                resps.add(resp);
            }
        } else {
            // For the user view tabSeq comes from the user's own row when one exists, otherwise
            // from the setting, e.g. setting seq 2 with a user row of seq 5 gives 5; name, status,
            // type and url always come from the setting.
            List<WeworkTabUse> tabUseList = tabUseMapper.queryTabUseList(tabNums, userInfo.getId(), userInfo.getCorpId());
            Map<String, WeworkTabUse> tabUseMap = tabUseList.stream().collect(Collectors.toMap(WeworkTabUse::getTabNum, tabUse -> tabUse));
            log.info("tabSettingList get tabUseMap : {}", tabUseMap);
            for (WeworkTabSetting setting : settings) {
                WeworkTabSettingResp resp = new WeworkTabSettingResp();
                resp.setId(setting.getNum());
                resp.setTabName(setting.getTabName());
                WeworkTabUse tabUse = tabUseMap.get(setting.getNum());
                if (Objects.isNull(tabUse)) {
                    resp.setTabSeq(setting.getTabSeq());
                } else {
                    resp.setTabSeq(tabUse.getTabSeq());
                }
                resp.setStatus(setting.getStatus());
                resp.setTabType(setting.getTabType());
                resp.setUrl(setting.getUrl());
                resps.add(resp);
            }
        }
        return resps;
    }

    /**
     * On add each DTO gets a new num, the creator and tab type 2; on update it reuses the request
     * id as num and sets updateBy instead. Both cases copy name, seq, status, url and the caller's
     * biz and corp.
     */
    private List<WeworkTabSettingDto> setSettingDtoList(List<WeworkTabSettingReq> reqs, CurrentUserInfo userInfo, boolean isAdd) {
        List<WeworkTabSettingDto> settingDtos = Lists.newArrayList();
        for (WeworkTabSettingReq req : reqs) {
            WeworkTabSettingDto dto = new WeworkTabSettingDto();
            if (isAdd) {
                dto.setNum(idGen.getNum());
                dto.setCreateBy(userInfo.getId());
                dto.setTabType(2);
            } else {
                dto.setNum(req.getId());
                dto.setUpdateBy(userInfo.getId());
            }
            dto.setTabName(req.getTabName());
            dto.setTabSeq(req.getTabSeq());
            dto.setStatus(req.getStatus());
            dto.setUrl(req.getUrl());
            dto.setBizId(userInfo.getBizId());
            dto.setCorpId(userInfo.getCorpId());
            settingDtos.add(dto);
        }
        return settingDtos;
    }

    /**
     * Resolves each non-blank name to the corp's setting and deletes all matches in one call; a
     * null or empty list does nothing, and unknown names are logged and skipped.
     */
    @Override
    public void delSystemTabs(Long bizId, String corpId, List<String> tabNames) {
        if(CollectionUtils.isEmpty(tabNames)) {
            log.info("delSystemTabs tabName is null, corpId: {}", corpId);
            return;
        }
        //查询系统tab 是否存在
        List<String> delTabIdS = Lists.newArrayList();
        for(int i = 0; i < tabNames.size(); i ++) {
            String tabName = tabNames.get(i);
            if (StringUtils.isNotBlank(tabName)) {
                WeworkTabSetting querySetting = tabSettingMapper.querySetting(corpId, tabName);
                if (Objects.nonNull(querySetting)) {
                    log.info("delSystemTabs tabName: {}, tabId: {}", tabName, querySetting.getNum());
                    delTabIdS.add(querySetting.getNum());
                } else {
                    log.info("delSystemTabs tabName: {}, is not exist", tabName);
                }
            }
        }
        if (CollectionUtils.isNotEmpty(delTabIdS)) {
            log.info("delSystemTabs delTabIdS: {}, ", delTabIdS);
            tabSettingMapper.delTabSetting(delTabIdS, corpId);
        }
    }

    /**
     * Nothing is added when the corp has no settings yet. Otherwise the tab is enabled (status 1)
     * and placed after the existing ones, e.g. 5 settings give seq 6, and members with rows get it
     * appended through addTabSettings.
     */
    @Override
    public void addSystemTab(Long bizId, String corpId, String tabName) {
        //查询已有tab列表
        List<WeworkTabSetting> tabSettingList = tabSettingMapper.querySettingList(corpId);
        if (CollectionUtils.isEmpty(tabSettingList)) {
            log.info("addSystemTab tabSettingList is empty, corpId: {}", corpId);
            return;
        }
        List<String> tabSettings = tabSettingList.stream().map(WeworkTabSetting::getTabName).collect(Collectors.toList());
        List<WeworkTabSettingReq> settingReqs = Lists.newArrayList();
        WeworkTabSettingReq settingReq = new WeworkTabSettingReq();
        settingReq.setTabName(tabName);
        settingReq.setTabSeq(tabSettings.size() + 1);
        settingReq.setStatus(1);
        settingReqs.add(settingReq);
        // The setting and the members' tab-use rows are written for the bizId and corpId passed
        // in, without a login user.
        settingReq.validate();
        CurrentUserInfo corpInfo = new CurrentUserInfo();
        corpInfo.setBizId(bizId);
        corpInfo.setCorpId(corpId);
        addTabSettings(settingReqs, corpInfo);
        log.info("addSystemTab add success tabName: {}, corpId: {}", tabName, corpId);
    }

    /**
     * Builds a payload of the caller, contact id, stored wx credentials, contact mobiles and
     * optional mobile and unionId, serializes it to JSON, AES-256 encodes it with the main biz's
     * api secret and returns "params=" plus the result. Returns null when no tab URL config is
     * found or the main biz has no secret.
     */
    @Override
    public String getSecretParams(SecretParamReq params) {
        Preconditions.checkArgument(params != null && StringUtils.isNotEmpty(params.getContactId()), "参数不能为空");
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        SecretParamDto paramDto = new SecretParamDto();
        paramDto.setBizId(userInfo.getBizId());
        paramDto.setCorpId(userInfo.getCorpId());
        paramDto.setWeworkUserId(userInfo.getWeworkUserNum());
        // The user's mobile and the contact's unionId are optional; a missing row just leaves the
        // field unset.
        WeworkUser weworkUser = weworkUserMapper.queryWeworkUserByNum(userInfo.getWeworkUserNum());
        if (weworkUser != null) {
            paramDto.setWeworkUserMobile(weworkUser.getMobile());
        }
        paramDto.setContactId(params.getContactId());
        // This config may come from the main biz through the fallback in getTabUrlParamsConfig.
        TabUrlParamsConfigDto paramsConfig = getTabUrlParamsConfig();
        if (paramsConfig != null) {
            paramDto.setWxId(paramsConfig.getWxId());
            paramDto.setWxKey(paramsConfig.getWxKey());
            paramDto.setWxSecretKey(paramsConfig.getWxSecretKey());
            List<String> contactMobiles = ccCustomerNumService.getMobilesByContactId(userInfo.getBizId(), params.getContactId());
            paramDto.setContactMobiles(contactMobiles);
            WeworkContact contact = weworkContactMapper.queryWeworkContact(userInfo.getBizId(), userInfo.getCorpId(), params.getContactId());
            if (contact != null ) {
                paramDto.setUnionId(contact.getUnionid());
            }
            // The key is the main biz's api secret, whichever biz the caller belongs to.
            BizApiConfig bizApiConfig = new BizApiConfig();
            bizApiConfig.setBizId(scrmBizService.getMainBizId());
            bizApiConfig = bizApiConfigMapper.selectOne(bizApiConfig);
            if (bizApiConfig != null && !StringUtils.isEmpty(bizApiConfig.getSecret())) {
                String str = JacksonUtil.obj2Str(paramDto);
                try {
                    String secretStr = AES256Util.encode(str, bizApiConfig.getSecret());
                    return "params=" + secretStr;
                } catch (Exception e) {
                    log.error("tab url get secret params error: ", e);
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "生成加密参数失败");
                }
            }
        }
        return null;
    }

    /**
     * Upserts the type-1 config for the caller's biz and corp: the url goes in its own column, and
     * the whole DTO, keys included, goes as JSON into configJson, which getTabUrlParamsConfig
     * reads back.
     */
    @Override
    public void setTabUrlParamsConfig(TabUrlParamsConfigDto params) {
        // 只记录url, 不把密钥写入日志
        log.info("setTabUrlParamsConfig params url: {}", params == null ? null : params.getUrl());
        if(params == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "参数不能为空");
        }
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        // Runs only after the null check above; creator and create time are set only when no row
        // exists yet.
        params.checkParams();
        TabUrlParamsConfig config = new TabUrlParamsConfig();
        config.setBizId(userInfo.getBizId());
        config.setCorpId(userInfo.getCorpId());
        config.setConfigType(1);
        config = tabUrlParamsConfigMapper.selectOne(config);
        if (config == null) {
            config = new TabUrlParamsConfig();
            config.setBizId(userInfo.getBizId());
            config.setCorpId(userInfo.getCorpId());
            config.setConfigType(1);
            config.setCreateBy(userInfo.getId());
            config.setCreateTime(new Date());
        }
        config.setUrl(params.getUrl());
        config.setConfigJson(JacksonUtil.obj2Str(params));
        config.setUpdateBy(userInfo.getId());
        config.setUpdateTime(new Date());
        // A row loaded by selectOne carries its id and is updated; the one built above has no id
        // set and is inserted.
        if (config.getId() == null) {
            tabUrlParamsConfigMapper.insertSelective(config);
        } else {
            tabUrlParamsConfigMapper.updateByPrimaryKeySelective(config);
        }
    }

    @Override
    public TabUrlParamsConfigDto getTabUrlParamsConfig() {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        TabUrlParamsConfig config = new TabUrlParamsConfig();
        config.setBizId(userInfo.getBizId());
        config.setCorpId(userInfo.getCorpId());
        config.setConfigType(1);
        config = tabUrlParamsConfigMapper.selectOne(config);
        TabUrlParamsConfigDto configDto = null;
        if (config != null) {
            try {
                configDto = JacksonUtil.str2Obj(config.getConfigJson(), TabUrlParamsConfigDto.class);
            } catch (IOException e) {
                log.error("getTabUrlParamsConfig error, corpId: {}", userInfo.getCorpId(), e);
            }
        } else {
            if (!scrmBizService.isMainBiz(userInfo.getBizId())) {
                TabUrlParamsConfig mainBizConfig = new TabUrlParamsConfig();
                mainBizConfig.setBizId(scrmBizService.getMainBizId());
                mainBizConfig.setConfigType(1);
                mainBizConfig = tabUrlParamsConfigMapper.selectOne(mainBizConfig);
                if (mainBizConfig != null) {
                    try {
                        configDto = JacksonUtil.str2Obj(mainBizConfig.getConfigJson(), TabUrlParamsConfigDto.class);
                    } catch (IOException e) {
                        log.error("getTabUrlParamsConfig error, bizId: {}", scrmBizService.getMainBizId(), e);
                    }
                }
            }
        }
        return configDto;
    }
}
