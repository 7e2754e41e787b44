/*
 * Keeps the auto-add-friend settings for each wework member (skip verification, auto remark, auto
 * tags and welcome message) as one config row plus tag rows, keyed by member number. It also lists
 * the friends each member gained through their dedicated qrcode. Every public method reads the
 * caller from LoginUtils. Most of them limit work to the members returned by
 * queryCurManagerWeworkUser: members of the departments under the caller's managed nodes, plus the
 * caller's own bound member. Writes mark configs unsynced and hand SyncQrcodeDto tasks to
 * AddFriendCfgSyncService.enqueue, while the private get/set pairs translate between the flat
 * config columns and the request and response DTOs.
 */
package com.syrizo.scrm.addfriend.service.impl;

import cn.mirevo.scrm.page.auth.service.WeworkOauthService;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.addfriend.dto.AttachTagDto;
import com.syrizo.scrm.addfriend.dto.OriginItemDto;
import com.syrizo.scrm.addfriend.dto.RemarkDto;
import com.syrizo.scrm.addfriend.dto.SkipVerifyDto;
import com.syrizo.scrm.addfriend.dto.SyncQrcodeDto;
import com.syrizo.scrm.addfriend.dto.WelcomeDto;
import com.syrizo.scrm.addfriend.dto.req.AddFriendCfgListReq;
import com.syrizo.scrm.addfriend.dto.req.AddFriendCfgModifyReq;
import com.syrizo.scrm.addfriend.dto.req.AddFriendListReq;
import com.syrizo.scrm.addfriend.dto.req.EnableReq;
import com.syrizo.scrm.addfriend.dto.resp.AddFriendBaseResp;
import com.syrizo.scrm.addfriend.dto.resp.AddFriendCfgListResp;
import com.syrizo.scrm.addfriend.dto.resp.AddFriendListResp;
import com.syrizo.scrm.addfriend.dto.resp.AttachTagRespDto;
import com.syrizo.scrm.addfriend.service.AddFriendCfgService;
import com.syrizo.scrm.addfriend.service.AddFriendCfgSyncService;
import com.syrizo.scrm.common.dto.BaseDto;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.dto.StopWatchDto;
import com.syrizo.scrm.common.dto.StrIdAndNameDto;
import com.syrizo.scrm.common.enums.EnumDto;
import com.syrizo.scrm.common.enums.OauthShortUrlTypeEnum;
import com.syrizo.scrm.common.enums.WeworkActiveStatusEnum;
import com.syrizo.scrm.common.perm.service.UserRoleCommonService;
import com.syrizo.scrm.common.service.OrgService;
import com.syrizo.scrm.common.utils.IdConvertUtils;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.addFriend.dto.QueryAddFriendConfigDto;
import com.syrizo.scrm.dal.addFriend.dto.UserAddFriendConfig;
import com.syrizo.scrm.dal.addFriend.entity.AddFriendConfig;
import com.syrizo.scrm.dal.addFriend.entity.AddFriendConfigTag;
import com.syrizo.scrm.dal.addFriend.mapper.AddFriendConfigMapper;
import com.syrizo.scrm.dal.addFriend.mapper.AddFriendConfigTagMapper;
import com.syrizo.scrm.dal.channel.mapper.ChannelMapper;
import com.syrizo.scrm.dal.contactAnalyse.dto.NewFriendLogParams;
import com.syrizo.scrm.dal.contactAnalyse.dto.PlanChannelIdDto;
import com.syrizo.scrm.dal.contactAnalyse.entity.WeworkContactLog;
import com.syrizo.scrm.dal.contactAnalyse.mapper.WeworkContactLogMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingPlanMapper;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkDepartmentUserMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkTagMapper;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @Description 自动加好友配置服务Service
 * 需要注意的是，前端传过来的企微成员ID，并不是weworkUserId，而是企微提供的号码，求大佬们不要混淆
 */
@Service
public class AddFriendCfgServiceImpl implements AddFriendCfgService {
    private static final Logger log = LoggerFactory.getLogger(AddFriendCfgServiceImpl.class);

    @Autowired
    private UserRoleCommonService userRoleCommonService;
    @Autowired
    private OrgService orgService;

    @Autowired
    private UserMapper userMapper;
    @Autowired
    private WeworkUserMapper weworkUserMapper;
    @Autowired
    private WeworkDepartmentUserMapper weworkDepartmentUserMapper;
    @Autowired
    private WeworkTagMapper weworkTagMapper;
    @Autowired
    private MarketingPlanMapper marketingPlanMapper;
    @Autowired
    private ChannelMapper channelMapper;
    @Autowired
    private WeworkContactLogMapper weworkContactLogMapper;
    @Autowired
    private WeworkContactMapper weworkContactMapper;
    @Autowired
    private AddFriendConfigMapper addFriendConfigMapper;
    @Autowired
    private AddFriendConfigTagMapper addFriendConfigTagMapper;
    /**
     * Builds default configs for members without a stored row and receives the qrcode sync tasks;
     * both batchModify and list depend on it.
     */
    @Autowired
    private AddFriendCfgSyncService addFriendCfgSyncService;
    /**
     * Used only in list, to wrap each member's add-friend page URL into a short link.
     */
    @Autowired
    private WeworkOauthService weworkOauthService;


    /**
     * Add-friend page URL template: protocol, manager domain and a path format joined from three
     * properties, with the path defaulting to /addFriendCfg?id={0}. list fills {0} through
     * MessageFormat with the member number, so number 1001 gives the configured protocol and
     * domain followed by /addFriendCfg?id=1001. MessageFormat treats braces and single quotes as
     * syntax, so a custom format must keep {0} as the only slot.
     */
    @Value("${scrm.domain.protocol}${scrm.domain.scrm-manager}${add-friend-cfg.url.format:/addFriendCfg?id={0}}")
    private String addFriendCfgUlr;

    /**
     * Applies one set of settings to all requested members. It validates every part, checks that
     * each member exists and is managed by the caller, loads existing configs and tags in two bulk
     * queries, then merges and writes in bulk, and finally enqueues one sync task per member.
     * rollbackFor Exception means checked exceptions also undo earlier writes in this call.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void batchModify(AddFriendCfgModifyReq params) {
        log.info("batch modify add friend config, params={}, operatorId={}", params, LoginUtils.getCurrentUserId());
        Preconditions.checkArgument(params != null, "参数为空");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(params.getWeworkUserIds()), "成员ID为空");
        Preconditions.checkArgument(params.getSkipVerify() != null, "自动通过验证参数为空");
        Preconditions.checkArgument(params.getRemark() != null, "自动备注参数为空");
        Preconditions.checkArgument(params.getAttachTag() != null, "自动打标签参数为空");
        Preconditions.checkArgument(params.getWelcome() != null, "欢迎语参数为空");
        // The sub-DTO validations run only after all four parts are known to be non-null, so a
        // missing part fails with its own message instead of a NullPointerException.
        params.getSkipVerify().validate();
        params.getRemark().validate();
        params.getAttachTag().validate();
        params.getWelcome().validate();

        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(userInfo != null, "用户未登录");
        Long bizId = userInfo.getBizId();
        String corpId = userInfo.getCorpId();
        Long operatorId = LoginUtils.getCurrentUserId();
        // These are member numbers; they are resolved to weworkUserIds below, only for the
        // permission check and for the sync tasks.
        List<String> weworkUserNums = params.getWeworkUserIds();
        // 权限控制
        Set<String> managerWeworkUserIds = queryCurManagerWeworkUser();
        // The lookup is scoped to corpId, so a number belonging to another corp is absent from the
        // map and fails the existence check below.
        List<WeworkUser> weworkUserList = weworkUserMapper.queryWeworkUsersByNums(corpId, weworkUserNums);
        Map<String, WeworkUser> weworkUserMap = Collections.emptyMap();
        if (CollectionUtils.isNotEmpty(weworkUserList)) {
            // toMap throws IllegalStateException if two returned members share a number. This map
            // is the only source of the weworkUserId later set on each sync task.
            weworkUserMap = weworkUserList.stream()
                    .collect(Collectors.toMap(WeworkUser::getNum, it -> it));
        }
        // All-or-nothing check: the first unknown or unmanaged number throws
        // IllegalArgumentException before any config is read or written, so no member is partly
        // updated.
        for (String weworkUserNum : weworkUserNums) {
            WeworkUser u = weworkUserMap.get(weworkUserNum);
            Preconditions.checkArgument(u != null, "该成员不存在或已删除:" + weworkUserNum);
            String weworkUserId = u.getWeworkUserId();
            Preconditions.checkArgument(managerWeworkUserIds.contains(weworkUserId), "你无权操作该成员:" + weworkUserNum);
        }

        StopWatchDto timer = new StopWatchDto("batchModify", true, log);
        timer.start("queryAddFriendConfig");
        List<AddFriendConfig> configList = addFriendConfigMapper.queryByWeworkUserNums(corpId, weworkUserNums);
        // Expects one config row per member number; a second row with the same number makes toMap
        // throw.
        Map<String, AddFriendConfig> configMap = configList.stream()
                .collect(Collectors.toMap(AddFriendConfig::getWeworkUserNum, it -> it));
        timer.stop();

        timer.start("queryAddFriendConfigTag");
        List<AddFriendConfigTag> configTagList = addFriendConfigTagMapper.queryByWeworkUserNums(corpId, weworkUserNums);
        // Tags are grouped per member. A member with no tag rows gets null from configTagMap.get,
        // which setAttachTag treats as having no existing tags.
        Map<String, List<AddFriendConfigTag>> configTagMap = configTagList.stream()
                .collect(Collectors.groupingBy(AddFriendConfigTag::getWeworkUserNum));
        timer.stop();

        List<AddFriendConfig> addList = Lists.newArrayListWithCapacity(weworkUserNums.size());
        List<AddFriendConfigTag> addTagList = Lists.newArrayList();
        List<AddFriendConfigTag> delTagList = Lists.newArrayList();
        List<SyncQrcodeDto> taskList = Lists.newArrayList();
        for (String weworkUserNum : weworkUserNums) {
            AddFriendConfig exist = configMap.get(weworkUserNum);
            List<AddFriendConfigTag> existTags = configTagMap.get(weworkUserNum);
            // A missing config is built by defaultConfig and stamped with the operator. An
            // existing one only gets its update audit fields refreshed, so its create fields stay
            // as stored.
            if (exist == null) {
                exist = addFriendCfgSyncService.defaultConfig(bizId, corpId, weworkUserNum, operatorId);
            } else {
                exist.setUpdateBy(operatorId);
                exist.setUpdateTime(new Date());
            }
            // Each setter copies the request over the stored values, so a null field in a request
            // DTO replaces the stored value. The exception is isSpecified for remark and
            // attach-tag, which defaults to 1. After the setters, isSync is reset to 0 on every
            // row, new or existing.
            setSkipVerify(exist, params.getSkipVerify());
            setRemark(exist, params.getRemark());
            setWelcome(exist, params.getWelcome());
            setAttachTag(exist, existTags, params.getAttachTag(), addTagList, delTagList);
            // 更新时，自动标记为未同步
            exist.setIsSync(0);
            addList.add(exist);

            // 异步拉起同步任务
            SyncQrcodeDto task = new SyncQrcodeDto();
            task.setBizId(bizId);
            task.setCorpId(corpId);
            // Cannot be null here, because the permission loop above already rejected any number
            // missing from weworkUserMap.
            task.setWeworkUserId(weworkUserMap.get(weworkUserNum).getWeworkUserId());
            task.setWeworkUserNum(weworkUserNum);
            taskList.add(task);
        }
        // 统一入库
        if (CollectionUtils.isNotEmpty(addList)) {
            log.info("save add_friend_config, size:{}", addList.size());
            // Newly built configs and already stored configs go to batchInsert together in one
            // call.
            addFriendConfigMapper.batchInsert(addList);
        }
        if (CollectionUtils.isNotEmpty(addTagList)) {
            log.info("batch insert add_friend_config_tag, size:{}", addTagList.size());
            addFriendConfigTagMapper.batchInsert(addTagList);
        }
        if (CollectionUtils.isNotEmpty(delTagList)) {
            log.info("delete add_friend_config_tag, size:{}", delTagList.size());
            // Tag rows are removed by id through logicDeleteByIds, with the operator id passed
            // along. Duplicate rows collapse into one id set.
            Set<Long> ids = delTagList.stream().map(AddFriendConfigTag::getId).collect(Collectors.toSet());
            addFriendConfigTagMapper.logicDeleteByIds(ids, operatorId);
        }

        // 异步拉起同步任务
        if (CollectionUtils.isNotEmpty(taskList)) {
            // Tasks are enqueued only after every write call has returned; an exception earlier
            // skips enqueueing entirely.
            startSyncTask(taskList);
        }
    }

    /**
     * Returns one response per managed member on the requested page. Members without a config get
     * a default config, which is persisted, and the qrcode short link is built for every config
     * without an error code. The page DTO carries the paging into queryList, and its count is
     * filled first. The follow-up lookups cover only the members on this page.
     */
    @Override
    public List<AddFriendCfgListResp> list(AddFriendCfgListReq params) {
        log.info("query add friend config list, params={}, operatorId={}", params, LoginUtils.getCurrentUserId());
        Preconditions.checkArgument(params != null, "params is null");

        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(userInfo != null, "用户未登录");
        String corpId = userInfo.getCorpId();
        Long bizId = userInfo.getBizId();
        // 成员权限控制
        Set<String> managerWeworkUserIds = queryCurManagerWeworkUser();

        StopWatchDto timer = new StopWatchDto("list", true, log);
        timer.start("queryWeworkUser");
        // A non-blank filter is a member number. It is turned into a weworkUserId, and when that
        // id is not in the managed set the result is an empty list rather than an error.
        if (StringUtils.isNotBlank(params.getWeworkUserId())) {
            String weworkUserId = weworkUserMapper.queryWeworkUserIdByNum(params.getWeworkUserId());
            if (!managerWeworkUserIds.contains(weworkUserId)) {
                log.info("No permit to query weworkUserId:{}", weworkUserId);
                return Collections.emptyList();
            }
            // Narrowing the scope to a singleton makes the paged query return at most this one
            // member.
            managerWeworkUserIds = Collections.singleton(weworkUserId);
        }

        QueryAddFriendConfigDto queryParams = new QueryAddFriendConfigDto();
        queryParams.setCorpId(corpId);
        queryParams.setWeworkUserIds(managerWeworkUserIds);
        queryParams.setPageDto(params.getPageDto());

        // The total is written back into the caller's page DTO so the response carries it. Without
        // a page DTO, no count query runs.
        if (params.getPageDto() != null) {
            int total = addFriendConfigMapper.countList(queryParams);
            params.getPageDto().setCount(total);
        }
        List<UserAddFriendConfig> list = addFriendConfigMapper.queryList(queryParams);
        timer.stop();
        // These numbers drive every later lookup, so configs, tags, updaters and tag names are
        // fetched only for the current page.
        List<String> weworkUserNums = list.stream().map(UserAddFriendConfig::getNum).collect(Collectors.toList());

        timer.start("queryAddFriendConfig");
        List<AddFriendConfig> configList = addFriendConfigMapper.queryByWeworkUserNums(corpId, weworkUserNums);
        Map<String, AddFriendConfig> configMap = configList.stream()
                .collect(Collectors.toMap(AddFriendConfig::getWeworkUserNum, it -> it));
        timer.stop();

        timer.start("queryAddFriendConfigTag");
        List<AddFriendConfigTag> configTagList = addFriendConfigTagMapper.queryByWeworkUserNums(corpId, weworkUserNums);
        Map<String, List<AddFriendConfigTag>> configTagMap = configTagList.stream()
                .collect(Collectors.groupingBy(AddFriendConfigTag::getWeworkUserNum));
        timer.stop();

        timer.start("queryUpdator");
        // Updater ids are taken from stored configs only. The default configs created in the loop
        // carry -1 and are labelled without a name lookup.
        Set<Long> userIds = configList.stream()
                .map(AddFriendConfig::getUpdateBy)
                .collect(Collectors.toSet());
        Map<Long, String> userNameMap = userMapper.selectUserIdAndNameByIds(bizId, corpId, userIds);
        timer.stop();

        timer.start("queryWeworkTag");
        Set<String> tagIds = configTagList.stream()
                .map(AddFriendConfigTag::getTagId)
                .collect(Collectors.toSet());
        Map<String, String> tagMap = weworkTagMapper.selectTagIdAndNameByCorpIdAndTagIds(corpId, tagIds);
        timer.stop();

        List<AddFriendCfgListResp> result = Lists.newArrayListWithCapacity(list.size());
        List<AddFriendConfig> addList = Lists.newArrayListWithCapacity(list.size());
        List<SyncQrcodeDto> taskList = Lists.newArrayList();
        // Builds the response in the same order as queryList returned the members; each dto is
        // added to the result before it is filled.
        for (UserAddFriendConfig u : list) {
            AddFriendCfgListResp dto = new AddFriendCfgListResp();
            result.add(dto);
            dto.setWeworkUserId(u.getNum());
            dto.setWeworkUserNickname(u.getName());
            dto.setAvatar(u.getAvatar());
            WeworkActiveStatusEnum status = WeworkActiveStatusEnum.get(u.getStatus());
            dto.setStatusDto(EnumDto.from(status));

            AddFriendConfig cfg = configMap.get(u.getNum());
            // The default config uses -1 as operator. It is used for this response right away,
            // inserted in bulk after the loop, and given a sync task, since it has never been
            // synced.
            if (cfg == null) {
                cfg = addFriendCfgSyncService.defaultConfig(bizId, corpId, u.getNum(), -1L);
                addList.add(cfg);
                // 新建的配置一定没有同步过，需要触发同步任务
                SyncQrcodeDto task = new SyncQrcodeDto();
                task.setBizId(bizId);
                task.setCorpId(corpId);
                task.setWeworkUserId(u.getWeworkUserId());
                task.setWeworkUserNum(u.getNum());
                taskList.add(task);
            }
            // 如果没有错误码，才生成短链
            if (cfg.getErrorCode() == 0) {
                String configKey = cfg.getWeworkUserNum();
                // Example: member number 1001 becomes the template URL ending in
                // /addFriendCfg?id=1001, which is then wrapped with type ADD_FRIEND_URL. When
                // errorCode is non-zero, qrcode stays unset and only the error code and message
                // are returned.
                String originUrl = MessageFormat.format(addFriendCfgUlr, configKey);
                String shortUrl = weworkOauthService.wrapUrl(bizId,corpId, originUrl,null, OauthShortUrlTypeEnum.ADD_FRIEND_URL.getValue());
                dto.setQrcode(shortUrl);
            }
            dto.setCurrentSkipVerify(cfg.getSkipVerifyCurrentEnabled());
            dto.setErrorCode(cfg.getErrorCode());
            dto.setErrorMsg(cfg.getErrorMsg());
            dto.setSkipVerify(getSkipVerify(cfg));
            dto.setRemark(getRemark(cfg));
            dto.setAttachTag(getAttachTag(cfg, configTagMap.get(u.getNum()), tagMap));
            dto.setWelcome(getWelcome(cfg));
            // Updater ids of 0 or below, such as the -1 on generated defaults, show the fixed
            // system-generated label. A positive id with no match in userNameMap gives a null
            // name.
            if (cfg.getUpdateBy() <= 0) {
                dto.setUpdatorName("系统自动生成");
            } else {
                dto.setUpdatorName(userNameMap.get(cfg.getUpdateBy()));
            }
            dto.setUpdateTime(cfg.getUpdateTime());
        }
        // 批量插入，减少DB次数
        if (CollectionUtils.isNotEmpty(addList)) {
            timer.start("batchInsert");
            addFriendConfigMapper.batchInsert(addList);
            timer.stop();
        }

        // 异步拉起同步任务
        if (CollectionUtils.isNotEmpty(taskList)) {
            startSyncTask(taskList);
        }

        timer.print();
        return result;
    }

    /**
     * 异步拉起同步任务
     */
    private void startSyncTask(List<SyncQrcodeDto> list) {
        // Hands each task to the sync service in list order. Whatever processing follows belongs
        // to AddFriendCfgSyncService; this method only enqueues.
        for (SyncQrcodeDto dto : list) {
            addFriendCfgSyncService.enqueue(dto);
        }
    }

    // ---------------------------------- 以下是内部私有方法 --------------------------------- //

    /**
     * 获取自动通过验证配置
     */
    private SkipVerifyDto getSkipVerify(AddFriendConfig cfg) {
        // Copies the six skip-verify columns one to one with no defaults, so null columns stay
        // null in the response.
        SkipVerifyDto skipVerify = new SkipVerifyDto();
        skipVerify.setIsEnabled(cfg.getSkipVerifyIsEnabled());
        skipVerify.setType(cfg.getSkipVerifyType());
        skipVerify.setStartTime(cfg.getSkipVerifyStartTime());
        skipVerify.setEndTime(cfg.getSkipVerifyEndTime());
        skipVerify.setIsLimited(cfg.getSkipVerifyIsLimited());
        skipVerify.setLimit(cfg.getSkipVerifyLimit());
        return skipVerify;
    }

    /**
     * 设置自动通过验证配置
     */
    private void setSkipVerify(AddFriendConfig cfg, SkipVerifyDto skipVerify) {
        // Mirror of getSkipVerify. The DTO has already passed validate in batchModify, so no range
        // checks are repeated here.
        cfg.setSkipVerifyIsEnabled(skipVerify.getIsEnabled());
        cfg.setSkipVerifyType(skipVerify.getType());
        cfg.setSkipVerifyStartTime(skipVerify.getStartTime());
        cfg.setSkipVerifyEndTime(skipVerify.getEndTime());
        cfg.setSkipVerifyIsLimited(skipVerify.getIsLimited());
        cfg.setSkipVerifyLimit(skipVerify.getLimit());
    }

    /**
     * 获取自动备注配置
     */
    private RemarkDto getRemark(AddFriendConfig cfg) {
        RemarkDto remark = new RemarkDto();
        remark.setIsEnabled(cfg.getRemarkIsEnabled());
        // A null isSpecified column is read as 1 and a null useOther column as 0, so neither
        // reaches the response as null.
        remark.setIsSpecified(cfg.getRemarkIsSpecified() == null ? 1 : cfg.getRemarkIsSpecified());
        remark.setFormat(cfg.getRemarkFormat());
        remark.setUseOther(cfg.getRemarkUseOther() == null ? 0 : cfg.getRemarkUseOther());
        return remark;
    }

    /**
     * 设置自动备注配置
     */
    private void setRemark(AddFriendConfig cfg, RemarkDto remark) {
        cfg.setRemarkIsEnabled(remark.getIsEnabled());
        // isSpecified defaults to 1 on write as well as on read. useOther is stored as sent, so a
        // null stored here is read back as 0 by getRemark.
        cfg.setRemarkIsSpecified(remark.getIsSpecified() == null ? 1 : remark.getIsSpecified());
        cfg.setRemarkFormat(remark.getFormat());
        cfg.setRemarkUseOther(remark.getUseOther());
    }

    /**
     * 获取自动打标签配置
     */
    private AttachTagRespDto getAttachTag(AddFriendConfig cfg, List<AddFriendConfigTag> cfgTags,
        Map<String, String> tagMap) {
        AttachTagRespDto attachTag = new AttachTagRespDto();
        attachTag.setIsEnabled(cfg.getAttachTagIsEnabled());
        // Same read defaults as getRemark: isSpecified 1 and useOther 0 when the column is null.
        attachTag.setIsSpecified(cfg.getAttachTagIsSpecified() == null ? 1 : cfg.getAttachTagIsSpecified());
        attachTag.setUseOther(cfg.getAttachTagUseOther() == null ? 0 : cfg.getAttachTagUseOther());
        // The list is attached before it is filled, so the response always has a non-null,
        // possibly empty tag list. A tag id missing from tagMap keeps its id with a null name.
        List<StrIdAndNameDto> weworkTags = Lists.newArrayList();
        attachTag.setWeworkTags(weworkTags);
        if (CollectionUtils.isNotEmpty(cfgTags)) {
            for (AddFriendConfigTag tag : cfgTags) {
                StrIdAndNameDto it = new StrIdAndNameDto();
                it.setId(tag.getTagId());
                it.setName(tagMap.get(tag.getTagId()));
                weworkTags.add(it);
            }
        }
        return attachTag;
    }

    /**
     * 设置自动打标签配置
     */
    private void setAttachTag(AddFriendConfig exist, List<AddFriendConfigTag> existTags, AttachTagDto attachTag,
            List<AddFriendConfigTag> addTagList, List<AddFriendConfigTag> delTagList) {
        // Updates the tag flags on the config, then compares the requested tag ids with the stored
        // rows. Results go into the shared addTagList and delTagList instead of being written
        // here, so batchModify can write every member's tags in two bulk calls.
        exist.setAttachTagIsEnabled(attachTag.getIsEnabled());
        exist.setAttachTagIsSpecified(attachTag.getIsSpecified() == null ? 1
                : attachTag.getIsSpecified());
        exist.setAttachTagUseOther(attachTag.getUseOther());

        // Keyed by tagId. A tagId stored in two rows groups both rows, so they are kept or deleted
        // together.
        Map<String, List<AddFriendConfigTag>> existTagMap = Collections.emptyMap();
        if (CollectionUtils.isNotEmpty(existTags)) {
            existTagMap = existTags.stream()
                    .collect(Collectors.groupingBy(AddFriendConfigTag::getTagId, Collectors.toList()));
        }

        List<String> weworkTagIds = attachTag.getWeworkTagIds();
        // A null or empty request clears the tags: every existing row goes to delTagList.
        if (CollectionUtils.isEmpty(weworkTagIds)) {
            if (CollectionUtils.isNotEmpty(existTags)) {
                delTagList.addAll(existTags);
            }

        } else {
            // Example: stored {a, b}, requested [b, c, c]. b is removed from existTagMap and kept.
            // c is added once, because the cache skips the repeat. a is left in the map and
            // deleted, leaving {b, c}.
            Set<String> cache = Sets.newHashSet();
            for (String tagId : weworkTagIds) {
                if (cache.contains(tagId)) {
                    continue;
                }
                cache.add(tagId);
                // remove both tests for a match and consumes it, so whatever remains in
                // existTagMap after the loop is exactly the stored tags no longer requested.
                if (existTagMap.remove(tagId) == null) {
                    addTagList.add(newTag(exist.getBizId(), exist.getCorpId(), exist.getWeworkUserNum(), tagId));
                }
            }
            if (!existTagMap.isEmpty()) {
                existTagMap.values().forEach(delTagList::addAll);
            }
        }
    }

    /**
     * 新建配置标签
     */
    private AddFriendConfigTag newTag(Long bizId, String corpId, String weworkUserNum, String tagId) {
        // Reads the operator from LoginUtils on each call and uses the same id and time for both
        // the create and the update audit fields.
        Long operatorId = LoginUtils.getCurrentUserId();
        AddFriendConfigTag addFriendConfigTag = new AddFriendConfigTag();
        addFriendConfigTag.setBizId(bizId);
        addFriendConfigTag.setCorpId(corpId);
        addFriendConfigTag.setWeworkUserNum(weworkUserNum);
        addFriendConfigTag.setTagId(tagId);
        addFriendConfigTag.setCreateBy(operatorId);
        addFriendConfigTag.setCreateTime(new Date());
        addFriendConfigTag.setUpdateBy(operatorId);
        addFriendConfigTag.setUpdateTime(new Date());
        return addFriendConfigTag;
    }

    /**
     * 获取自动欢迎语配置
     */
    private WelcomeDto getWelcome(AddFriendConfig cfg) {
        // The JSON column holds the whole serialized welcome DTO. A parse failure is logged and
        // replaced by an empty DTO so the listing still returns. The flag columns are applied
        // after parsing and override any flag values inside the JSON.
        WelcomeDto welcome = null;
        if (StringUtils.isNotBlank(cfg.getWelcomeJson())) {
            try {
                welcome = JacksonUtil.str2Obj(cfg.getWelcomeJson(), WelcomeDto.class);
            } catch (IOException e) {
                log.error("解析欢迎语失败, welcomeJson={}", cfg.getWelcomeJson(), e);
            }
        }
        if (welcome == null) {
            welcome = new WelcomeDto();
        }
        welcome.setIsEnabled(cfg.getWelcomeIsEnabled());
        welcome.setIsSpecified(cfg.getWelcomeIsSpecified());
        welcome.setUseOther(cfg.getWelcomeUseOther() == null ? 0 : cfg.getWelcomeUseOther());
        return welcome;
    }

    /**
     * 设置自动欢迎语配置
     */
    private void setWelcome(AddFriendConfig cfg, WelcomeDto welcome) {
        // Flags always go to their own columns. The JSON copy is kept only when there is content.
        cfg.setWelcomeIsEnabled(welcome.getIsEnabled());
        cfg.setWelcomeIsSpecified(welcome.getIsSpecified());
        cfg.setWelcomeUseOther(welcome.getUseOther());
        // The JSON is written only for non-blank text or at least one attachment; otherwise it is
        // cleared. Example: blank text and no attachments store null, and getWelcome later returns
        // a DTO built only from the columns.
        if (StringUtils.isNotBlank(welcome.getText()) || CollectionUtils.isNotEmpty(welcome.getAttachments())) {
            String json = JacksonUtil.obj2Str(welcome);
            cfg.setWelcomeJson(json);
        } else {
            cfg.setWelcomeJson(null);
        }
    }

    /**
     * 获取当前登录用户可管理的企微成员IDs
     */
    private Set<String> queryCurManagerWeworkUser() {
        // Resolves the caller's scope in three steps: managed org nodes, then department ids, then
        // member ids in those departments within the caller's corp. The member bound to the
        // caller's own user is then added, so a bound user can reach themselves even outside the
        // managed departments.
        StopWatchDto timer = new StopWatchDto("queryCurManagerWeworkUser", true, log);
        timer.start("getManageNodeIds");
        Set<Long> nodeIds = userRoleCommonService.getManageNodeIds();
        timer.stop();
        timer.start("getDepartmentIds");
        Set<Integer> departmentIds = orgService.getDepartmentIds(nodeIds);
        timer.stop();

        // Corp and user id come from the login context, which every caller of this method has
        // already checked is non-null.
        String currentCorpId = LoginUtils.getCurrentUser().getCorpId();
        timer.start("selectByCorpIdAndDepartmentIds");
        Set<String> weworkUserIds = weworkDepartmentUserMapper
                .selectByCorpIdAndDepartmentIds(currentCorpId, departmentIds, true);
        timer.stop();

        Long userId = LoginUtils.getCurrentUser().getId();
        timer.start("queryWeworkUserIdOfUser");
        String ownerWeworkUserId = userMapper.queryWeworkUserIdOfUser(userId);
        timer.stop();

        if (StringUtils.isNotBlank(ownerWeworkUserId)) {
            // The owner's id is added to the set returned by the mapper, giving callers one
            // combined set for their membership checks.
            weworkUserIds.add(ownerWeworkUserId);
        }
        timer.print();
        return weworkUserIds;
    }

    /**
     * Lists contacts added through a member's dedicated qrcode, filtered by origin and paged, with
     * contact details, tag names and an origin label added. The member's config must exist with a
     * non-blank qrcodeState, because that state is the filter applied to the contact log;
     * otherwise the result is empty.
     */
    @Override
    public List<AddFriendListResp> addFriendList(AddFriendListReq params) {
        log.info("query add friend list, params={}, operatorId={}", params, LoginUtils.getCurrentUserId());
        Preconditions.checkArgument(params != null, "params is null");
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getWeworkUserId()), "weworkUserId is empty");

        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(userInfo != null, "用户未登录");
        Long bizId = userInfo.getBizId();
        String corpId = userInfo.getCorpId();

        String weworkUserNum = params.getWeworkUserId();
        // Throws before any further query when the number is unknown, belongs to another corp, or
        // is outside the caller's managed members.
        getAndValidateWeworkUserId(corpId, weworkUserNum);
        StopWatchDto timer = new StopWatchDto("addList", true, log);

        AddFriendConfig cfg = addFriendConfigMapper.getByWeworkUser(corpId, weworkUserNum);
        if (cfg == null || StringUtils.isBlank(cfg.getQrcodeState())) {
            log.warn("没有找到成员的专属二维码。corpId={}, weworkUserNum:{}", corpId, weworkUserNum);
            return Collections.emptyList();
        }
        String qrcodeState = cfg.getQrcodeState();

        // With no origin filter, an empty OriginItemDto is used and its type is passed on as is. A
        // supplied filter is checked by its own checkParams.
        OriginItemDto originQuery = params.getOriginQuery();
        if (originQuery == null) {
            originQuery = new OriginItemDto();
        } else {
            originQuery.checkParams();
        }
        NewFriendLogParams queryParams = new NewFriendLogParams();
        queryParams.setCorpId(corpId);
        queryParams.setWeworkUserNum(weworkUserNum);
        queryParams.setType(originQuery.getType());
        queryParams.setState(qrcodeState);
        // Type 2 is a plan-channel origin as produced by getOriginList. Its encoded planChannelId
        // is decoded into planId and channelId on the query.
        if (null != originQuery.getType() && 2 == originQuery.getType()) {
            //针对type = 2 的情况，进行planId和channelId赋值
            String planChannelId = originQuery.getPlanChannelId();
            setPlanChannelId(queryParams, planChannelId);
        }

        timer.start("queryContactLog");
        int total = weworkContactLogMapper.countByWeworkUser(queryParams);
        PageDto pageDto = params.getPageDto();
        // The total is set on the page DTO before the early return, so a zero total is still
        // reported to the caller.
        if (pageDto != null) {
            pageDto.setCount(total);
        }
        if (total == 0) {
            timer.stop();
            timer.print();
            return Collections.emptyList();
        }
        queryParams.setPageDto(pageDto);
        List<WeworkContactLog> list = weworkContactLogMapper.queryByWeworkUser(queryParams);
        timer.stop();

        // Contacts for the whole page are fetched in one query and keyed by contactId. A contact
        // missing from the result falls back to the snapshot fields on the log row.
        List<String> contactIds = list.stream().map(WeworkContactLog::getContactId).collect(Collectors.toList());
        timer.start("queryContact");
        List<WeworkContact> contactList = weworkContactMapper.queryWeworkContactList(corpId, contactIds);
        Map<String, WeworkContact> contactMap = Collections.emptyMap();
        if (CollectionUtils.isNotEmpty(contactList)) {
            contactMap = contactList.stream().collect(Collectors.toMap(WeworkContact::getContactId, it -> it));
        }
        timer.stop();

        timer.start("queryContactTag");
        Set<String> allTagIds = Sets.newHashSet();
        list.forEach(it -> {
            if (StringUtils.isBlank(it.getWeworkTagIds())) {
                return;
            }
            // Tag ids are separated by ';', and StringUtils.split drops empty tokens, so "t1;;t2"
            // yields t1 and t2. Ids from all rows are collected for a single name lookup.
            String[] args = StringUtils.split(it.getWeworkTagIds(), ';');
            if (args == null) {
                return;
            }
            Collections.addAll(allTagIds, args);
        });
        Map<String, String> tagNameMap = weworkTagMapper.selectTagIdAndNameByCorpIdAndTagIds(corpId, allTagIds);
        timer.stop();

        Set<Long> planIds = list.stream()
                .map(WeworkContactLog::getPlanId)
                .collect(Collectors.toSet());
        Set<Long> channelIds = list.stream()
                .map(WeworkContactLog::getChannelId)
                .collect(Collectors.toSet());
        Map<Long, String> planNameMap = marketingPlanMapper.getPlanIdNameMap(planIds);
        Map<Long, String> channelNameMap = channelMapper.selectIdAndNameByIds(bizId, channelIds);
        // Channel id -1 gets the fixed default-channel label, matching the -1 that
        // setPlanChannelId uses when no channel part is sent.
        channelNameMap.put(-1L, "默认渠道");

        timer.start("buildResult");
        List<AddFriendListResp> result = Lists.newArrayList();
        for (WeworkContactLog it : list) {
            AddFriendListResp dto = new AddFriendListResp();
            String contactId = it.getContactId();
            dto.setContactId(it.getContactId());
            dto.setAddTime(it.getAddTime());
            WeworkContact contact = contactMap.get(contactId);
            if (contact != null) {
                dto.setNickname(contact.getName());
                dto.setAvatar(contact.getAvatar());
                dto.setType(contact.getType());
                dto.setCorpName(contact.getCorpName());
                dto.setCustomerNum(contact.getCustomerNum());
            } else {
                // Fallback to the log row's own fields. customerNum is only available from the
                // contact, so it stays unset here.
                dto.setNickname(it.getName());
                dto.setAvatar(it.getAvatar());
                dto.setType(it.getType());
                dto.setCorpName(it.getCorpName());
            }
            dto.setRemarkName(it.getRemark());

            if (StringUtils.isNotBlank(it.getWeworkTagIds())) {
                String[] args = StringUtils.split(it.getWeworkTagIds(), ';');
                if (args != null) {
                    List<String> tags = Lists.newArrayList();
                    for (String tagId : args) {
                        String name = tagNameMap.get(tagId);
                        // An id with no name in tagNameMap adds null, so the list stays as long as
                        // the id list.
                        tags.add(name);
                    }
                    dto.setWeworkTags(tags);
                }
            }

            Long planId = it.getPlanId();
            Long channelId = it.getChannelId();
            // The origin label comes from three checks in order, each later one overriding. First,
            // no plan and either no state or a non-business state gives the natural-traffic label.
            // Second, plan and channel both present give the plan name, a dash and the channel
            // name. Third, a state starting with AFC_$_ gives the member-qrcode label.
            boolean isBusinessState = false;
            if (it.getPlanId() == null && StringUtils.isNotEmpty(it.getState())) {
                // Called once for each row without a plan that has a state. A positive count marks
                // the state as business, which keeps the natural-traffic label off that row.
                int count = weworkContactLogMapper.queryContactStateCount(corpId, it.getState());
                isBusinessState = count > 0;
            }
            if (it.getPlanId() == null && (StringUtils.isEmpty(it.getState()) || !isBusinessState)) {
                dto.setOriginName("自然流量");
            }
            if (it.getPlanId() != null && it.getChannelId() != null) {
                // Either name may be missing from its map, and then only the other part appears.
                // Example: planId 7, channelId -1 and an unknown plan yield a dash followed by the
                // default-channel label.
                StringBuilder name = new StringBuilder();
                if (planNameMap.containsKey(planId)) {
                    name.append(planNameMap.get(planId));
                }
                if (channelNameMap.containsKey(channelId)) {
                    name.append('-').append(channelNameMap.get(channelId));
                }
                dto.setOriginName(name.toString());
            }
            // Checked last, so a state with this prefix wins over both earlier labels.
            if (StringUtils.isNotEmpty(it.getState()) && it.getState().startsWith("AFC_$_")) {
                dto.setOriginName("成员示例科技二维码");
            }
            result.add(dto);
        }
        timer.stop();
        timer.print();
        return result;
    }

    /**
     * 根据成员的编号（非weworkUserId）校验成员存在且当前用户有权操作
     */
    private void getAndValidateWeworkUserId(String corpId, String weworkUserNum) {
        // The lookup uses the number alone, so the corp comparison is what rejects members of
        // another corp, with the same no-permission message as the scope check. corpId must be
        // non-null, since equals is called on it.
        WeworkUser u = weworkUserMapper.queryWeworkUserByNum(weworkUserNum);
        Preconditions.checkArgument(u != null, "该成员不存在或已删除:" + weworkUserNum);
        Preconditions.checkArgument(corpId.equals(u.getCorpId()), "你无权操作该成员:" + weworkUserNum);
        Set<String> manageWeworkUserIds = queryCurManagerWeworkUser();
        String weworkUserId = u.getWeworkUserId();
        Preconditions.checkArgument(manageWeworkUserIds.contains(weworkUserId), "你无权操作该成员:" + weworkUserNum);
    }

    /**
     * Toggles only the skip-verify flag after the validation, permission and existence checks. It
     * returns without writing when the flag already equals the request.
     */
    @Override
    public void enableSkipVerify(EnableReq params) {
        log.info("enable skip verify, params:{}, operatorId:{}", params, LoginUtils.getCurrentUserId());
        Preconditions.checkArgument(params != null, "params is null");
        params.validate();
        String weworkUserNum = params.getWeworkUserId();
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(userInfo != null, "用户未登录");
        String corpId = userInfo.getCorpId();
        Long operatorId = userInfo.getId();

        getAndValidateWeworkUserId(corpId, weworkUserNum);

        AddFriendConfig addFriendConfig = addFriendConfigMapper.getByWeworkUser(corpId, weworkUserNum);
        Preconditions.checkArgument(addFriendConfig != null, "新好友配置不存在或已删除");

        // Objects.equals treats a stored null as different from any non-null request, so a null
        // flag is always overwritten.
        if (Objects.equals(params.getIsEnabled(), addFriendConfig.getSkipVerifyIsEnabled())) {
            log.info("no need to update skip_verify_is_enabled");
            return;
        }
        log.info("update skip_verify_is_enabled to {}", params.getIsEnabled());
        addFriendConfig.setSkipVerifyIsEnabled(params.getIsEnabled());
        // Besides the flag and audit fields, this toggle resets isSync to 0 before the loaded
        // entity is written back by primary key.
        addFriendConfig.setIsSync(0);
        addFriendConfig.setUpdateBy(operatorId);
        addFriendConfig.setUpdateTime(new Date());
        addFriendConfigMapper.updateByPrimaryKey(addFriendConfig);

    }

    /**
     * Same flow as enableSkipVerify for the remark flag: validate, check permission and existence,
     * return early when unchanged, otherwise write the flag with update audit fields.
     */
    @Override
    public void enableRemark(EnableReq params) {
        log.info("enable remark, params:{}, operatorId:{}", params, LoginUtils.getCurrentUserId());
        Preconditions.checkArgument(params != null, "params is null");
        params.validate();
        String weworkUserNum = params.getWeworkUserId();
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(userInfo != null, "用户未登录");
        String corpId = userInfo.getCorpId();
        Long operatorId = userInfo.getId();

        getAndValidateWeworkUserId(corpId, weworkUserNum);

        AddFriendConfig addFriendConfig = addFriendConfigMapper.getByWeworkUser(corpId, weworkUserNum);
        Preconditions.checkArgument(addFriendConfig != null, "新好友配置不存在或已删除");

        if (Objects.equals(params.getIsEnabled(), addFriendConfig.getRemarkIsEnabled())) {
            log.info("no need to update remark_is_enabled");
            return;
        }
        log.info("update remark_is_enabled to {}", params.getIsEnabled());
        addFriendConfig.setRemarkIsEnabled(params.getIsEnabled());
        addFriendConfig.setUpdateBy(operatorId);
        addFriendConfig.setUpdateTime(new Date());
        addFriendConfigMapper.updateByPrimaryKey(addFriendConfig);

    }

    /**
     * Same flow for the welcome flag. Only the flag and audit fields change on the loaded entity
     * before it is written back.
     */
    @Override
    public void enableWelcome(EnableReq params) {
        log.info("enable welcome, params:{}, operatorId:{}", params, LoginUtils.getCurrentUserId());
        Preconditions.checkArgument(params != null, "params is null");
        params.validate();
        String weworkUserNum = params.getWeworkUserId();
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(userInfo != null, "用户未登录");
        String corpId = userInfo.getCorpId();
        Long operatorId = userInfo.getId();

        getAndValidateWeworkUserId(corpId, weworkUserNum);

        AddFriendConfig addFriendConfig = addFriendConfigMapper.getByWeworkUser(corpId, weworkUserNum);
        Preconditions.checkArgument(addFriendConfig != null, "新好友配置不存在或已删除");

        if (Objects.equals(params.getIsEnabled(), addFriendConfig.getWelcomeIsEnabled())) {
            log.info("no need to update welcome_is_enabled");
            return;
        }
        log.info("update welcome_is_enabled to {}", params.getIsEnabled());
        addFriendConfig.setWelcomeIsEnabled(params.getIsEnabled());
        addFriendConfig.setUpdateBy(operatorId);
        addFriendConfig.setUpdateTime(new Date());
        addFriendConfigMapper.updateByPrimaryKey(addFriendConfig);

    }

    /**
     * Same flow for the attach-tag flag. The tag rows themselves are untouched; only the flag and
     * audit fields change.
     */
    @Override
    public void enableAttachTag(EnableReq params) {
        log.info("enable attach tag, params:{}, operatorId:{}", params, LoginUtils.getCurrentUserId());
        Preconditions.checkArgument(params != null, "params is null");
        params.validate();
        String weworkUserNum = params.getWeworkUserId();
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(userInfo != null, "用户未登录");
        String corpId = userInfo.getCorpId();
        Long operatorId = userInfo.getId();

        getAndValidateWeworkUserId(corpId, weworkUserNum);

        AddFriendConfig addFriendConfig = addFriendConfigMapper.getByWeworkUser(corpId, weworkUserNum);
        Preconditions.checkArgument(addFriendConfig != null, "新好友配置不存在或已删除");

        if (Objects.equals(params.getIsEnabled(), addFriendConfig.getAttachTagIsEnabled())) {
            log.info("no need to update attach_tag_is_enabled");
            return;
        }
        log.info("update attach_tag_is_enabled to {}", params.getIsEnabled());
        addFriendConfig.setAttachTagIsEnabled(params.getIsEnabled());
        addFriendConfig.setUpdateBy(operatorId);
        addFriendConfig.setUpdateTime(new Date());
        addFriendConfigMapper.updateByPrimaryKey(addFriendConfig);

    }

    /**
     * Builds the origin options used as the addFriendList filter. Two fixed items come first,
     * natural traffic as type 1 and member qrcode as type 3. They are followed by one type-2 item
     * per plan and channel pair found in the member's contact logs. A config for the member must
     * exist.
     */
    @Override
    public List<OriginItemDto> getOriginList(AddFriendListReq params) {
        String weworkUserNum = params.getWeworkUserId();
        Preconditions.checkArgument(StringUtils.isNotEmpty(weworkUserNum), "weworkUserId不能为空");
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();
        String corpId = userInfo.getCorpId();

        AddFriendConfig addFriendConfig = addFriendConfigMapper.getByWeworkUser(corpId, weworkUserNum);
        Preconditions.checkArgument(addFriendConfig != null, "新好友配置不存在或已删除");
        List<OriginItemDto> result = Lists.newArrayList();
        OriginItemDto other = new OriginItemDto();
        other.setType(1);
        other.setName("自然流量");
        result.add(other);

        OriginItemDto userDto = new OriginItemDto();
        userDto.setType(3);
        userDto.setName("成员示例科技二维码");
        result.add(userDto);

        List<PlanChannelIdDto> planChannelIdDtos = weworkContactLogMapper.queryWeworkUserPlanGroup(corpId, weworkUserNum);
        Set<Long> planIds = planChannelIdDtos.stream().map(PlanChannelIdDto::getPlanId)
                .collect(Collectors.toSet());
        Set<Long> channelIds = planChannelIdDtos.stream()
                .map(PlanChannelIdDto::getChannelId)
                .collect(Collectors.toSet());
        Map<Long, String> planNameMap = marketingPlanMapper.getPlanIdNameMap(planIds);
        Map<Long, String> channelNameMap = channelMapper.selectIdAndNameByIds(bizId, channelIds);
        channelNameMap.put(-1L, "默认渠道");

        for (PlanChannelIdDto planChannelIdDto : planChannelIdDtos) {
            Long planId = planChannelIdDto.getPlanId();
            Long channelId = planChannelIdDto.getChannelId();
            OriginItemDto planOriginItem = new OriginItemDto();
            planOriginItem.setType(2);
            StringBuilder name = new StringBuilder();
            if (planNameMap.containsKey(planId)) {
                name.append(planNameMap.get(planId));
            }
            if (channelNameMap.containsKey(channelId)) {
                name.append('-').append(channelNameMap.get(channelId));
            }
            planOriginItem.setName(name.toString());
            // Each id is encoded separately and joined with '-', the form that setPlanChannelId
            // splits and decodes. Example: planId 7 and channelId -1 become encodeId("7") + "-" +
            // encodeId("-1").
            String planChannelStr = IdConvertUtils.encodeId(planId.toString())
                    + '-' + IdConvertUtils.encodeId(channelId.toString());
            planOriginItem.setPlanChannelId(planChannelStr);
            result.add(planOriginItem);
        }
        return result;
    }

    /**
     * Looks up the config by member number alone, without corp or login context. Returns its
     * qrcode URL and bizId, or null when no config exists.
     */
    @Override
    public AddFriendBaseResp info(BaseDto params) {
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getId()) , "id不能为空");
        AddFriendConfig addFriendConfig = addFriendConfigMapper.getByWeworkUserNum(params.getId());
        if (addFriendConfig != null) {
            AddFriendBaseResp addFriendBaseResp = new AddFriendBaseResp();
            addFriendBaseResp.setQrcodeUrl(addFriendConfig.getQrcodeUrl());
            addFriendBaseResp.setBizId(addFriendConfig.getBizId());
            return addFriendBaseResp;
        }
        return null;
    }

    /**
     * 解析 planChannelId（编码后的 planId 与 channelId 以 - 连接），没有 channelId 时取 -1
     */
    private void setPlanChannelId(NewFriendLogParams queryParams,String planChannelId){
        // Splits on '-'. The first part is decoded as the plan, and only when there are exactly
        // two parts is the second decoded as the channel; otherwise the channel stays -1. Example:
        // "X-Y" sets planId from X and channelId from Y, while "X" alone sets channelId -1. Any
        // decode or parse failure becomes a BusinessException with PARAM_ERROR.
        String[] strArr = planChannelId.split("-");
        try {
            Long planId = Long.parseLong(IdConvertUtils.decodeId(strArr[0]));
            long channelId = -1L;
            if (2 == strArr.length){
                channelId = Long.parseLong(IdConvertUtils.decodeId(strArr[1]));
            }
            queryParams.setPlanId(planId);
            queryParams.setChannelId(channelId);
        } catch (Exception e) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR,"planChannelId参数错误请检查参数");
        }
    }

}
