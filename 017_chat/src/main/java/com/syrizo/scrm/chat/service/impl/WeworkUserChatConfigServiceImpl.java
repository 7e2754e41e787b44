/*
 * Keeps a local table of users with chat archiving enabled in step with the permit list from the
 * finance API, and offers read paths over both sources. pullChatStorePermitUserList walks every
 * stored chat config. For each one it fetches the remote permit list with that config's access
 * token and diffs it against the locally enabled rows. updateExistsEnable, insertNewUser and
 * updateRemove then apply the diff by reactivating, inserting or deactivating rows. The two
 * getPermitUserList overloads read the local table by bizId or call the API live with a token
 * built from the logged-in user's secret, and list wraps that live result.
 */
package com.syrizo.scrm.chat.service.impl;

import cn.mirevo.wework.sdk.api.AccessTokenApi;
import cn.mirevo.wework.sdk.api.FinanceApi;
import cn.mirevo.wework.sdk.entity.AccessToken;
import cn.mirevo.wework.sdk.entity.chat.PermitUserDto;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.syrizo.scrm.chat.dto.OpenChatConfigDto;
import com.syrizo.scrm.chat.service.ChatConfigService;
import com.syrizo.scrm.chat.service.WeworkUserChatConfigService;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.IsDelete;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.chat.dto.ChatConfigDto;
import com.syrizo.scrm.dal.chat.entity.WeworkChatSecret;
import com.syrizo.scrm.dal.chat.entity.WeworkUserChatConfig;
import com.syrizo.scrm.dal.chat.entity.WeworkUserChatConfigCriteria;
import com.syrizo.scrm.dal.chat.mapper.WeworkUserChatConfigMapper;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WeworkUserChatConfigServiceImpl implements WeworkUserChatConfigService {
    private static final Logger log = LoggerFactory.getLogger(WeworkUserChatConfigServiceImpl.class);

    @Autowired
    private WeworkUserChatConfigMapper weworkUserChatConfigMapper;

    @Autowired
    private FinanceApi financeApi;

    @Autowired
    private ChatConfigService chatConfigService;

    @Autowired
    private AccessTokenApi accessTokenApi;

    /**
     * 查询开通会话存档的用户
     *
     * @param bizId bizId
     * @return 用户ID列表
     */
    @Override
    public Set<String> getPermitUserList(Long bizId) {
        // Query by example: only bizId and the not-deleted status are set, so the mapper matches
        // on those two fields. Rows are not filtered by openChatConfig, and a user with several
        // rows appears once in the returned set.
        WeworkUserChatConfig weworkUserChatConfig = new WeworkUserChatConfig();
        weworkUserChatConfig.setBizId(bizId);
        weworkUserChatConfig.setIsDeleted(IsDelete.NOT_DELETED.getDelStatus());

        return weworkUserChatConfigMapper.select(weworkUserChatConfig).stream()
                .map(WeworkUserChatConfig::getWeworkUserId)
                .collect(Collectors.toSet());
    }

    /**
     * Live lookup for the logged-in user's corp: the stored archive secret for their bizId is
     * exchanged for an access token, and type is passed to the finance API unchanged. A missing
     * secret or a blank token ends the call with an IllegalArgumentException from Preconditions.
     */
    public PermitUserDto getPermitUserList(Integer type) {
        log.info("getPermitUserList type:{}", type);
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        WeworkChatSecret weworkChatSecret = chatConfigService.selectSecretByBizId(currentUser.getBizId());
        Preconditions.checkArgument(Objects.nonNull(weworkChatSecret), "请先配置会话存档的secret");
        AccessToken accessToken = accessTokenApi.getAccessToken(currentUser.getCorpId(), weworkChatSecret.getSecret());
        Preconditions.checkArgument(StringUtils.isNotBlank(accessToken.getAccessToken()), "获取accessToken失败");

        return financeApi.getPermitUserList(accessToken.getAccessToken(), type);
    }

    public List<OpenChatConfigDto> list(Integer type) {
        List<OpenChatConfigDto> result = Lists.newArrayList();
        PermitUserDto permitUserList = getPermitUserList(type);
        // A null or empty id list yields an empty result; otherwise each id becomes a DTO carrying
        // only weworkUserId.
        if (CollectionUtils.isEmpty(permitUserList.getIds())) {
            return result;
        }
        for (String weworkUserId : permitUserList.getIds()) {
            OpenChatConfigDto configDto = new OpenChatConfigDto();
            configDto.setWeworkUserId(weworkUserId);
            result.add(configDto);
        }
        return result;
    }

    @Override
    public void pullChatStorePermitUserList() {
        log.info("pullChatStorePermitUserList start");
        long startTime = System.currentTimeMillis();

        List<ChatConfigDto> list = chatConfigService.selectAllChatConfig();
        log.info("allChatConfig size={}", list.size());

        for (ChatConfigDto chatConfigDto : list) {
            // Each corp runs in its own try, so an API, token or database failure for one config
            // is logged and the loop moves on to the next.
            try {
                pullCorpChatStorePermitAndUpdate(chatConfigDto);
            } catch (Exception e) {
                log.info("getPermitUserList with corpId={}, error", chatConfigDto.getCorpId(), e);
            }
        }
        log.info("pullChatStorePermitUserList end,wasteTime={}", System.currentTimeMillis() - startTime);
    }

    /**
     * Uses the access token already stored on the config rather than fetching a new one, and
     * passes a null type. Any errCode other than 0 leaves the table untouched.
     */
    private void pullCorpChatStorePermitAndUpdate(ChatConfigDto chatConfigDto) {
        PermitUserDto dto = financeApi.getPermitUserList(chatConfigDto.getAccessToken(), null);
        if (dto.getErrCode() == 0) {
            Set<String> newUserIds = dto.getIds();

            List<WeworkUserChatConfig> weworkUserChatConfigs = weworkUserChatConfigMapper.queryByCorpId(chatConfigDto.getCorpId());
            // Only rows that are not deleted and have openChatConfig 1 count as enabled. Disabled
            // or deleted rows stay in weworkUserChatConfigs so the helpers below can reactivate
            // them.
            Set<String> oldUserIds = weworkUserChatConfigs.stream()
                    .filter(config -> config.getIsDeleted() == 0 && config.getOpenChatConfig() == 1)
                    .map(config -> config.getWeworkUserId()).collect(Collectors.toSet());

            // 找出新开通的用户 和 需要关闭的用户
            Collection<String> needAddUserIds = CollectionUtils.subtract(newUserIds, oldUserIds);
            // Example: remote {a, b} against enabled {b, c} gives needAddUserIds {a} and
            // needRemoveUserIds {c}, and b is left as is.
            Collection<String> needRemoveUserIds = CollectionUtils.subtract(oldUserIds, newUserIds);
            log.info("pullCorpChatStorePermitAndUpdate needAddUserIds: {}, needRemoveUserIds: {}", needAddUserIds, needRemoveUserIds);

            // updateExistsEnable must run before insertNewUser, because insertNewUser removes the
            // reactivated ids from needAddUserIds in place. With the calls reversed,
            // updateExistsEnable would match nothing and those disabled rows would stay disabled.
            if (CollectionUtils.isNotEmpty(needAddUserIds)) {
                Date now = new Date();
                // 处理存在用户的状态 更新为已开通
                updateExistsEnable(weworkUserChatConfigs, needAddUserIds, now);

                // 插入新用户
                insertNewUser(chatConfigDto, weworkUserChatConfigs, needAddUserIds, now);
            }

            if (CollectionUtils.isNotEmpty(needRemoveUserIds)) {
                Date now = new Date();
                updateRemove(weworkUserChatConfigs, needRemoveUserIds, now);
            }
        }
    }

    /**
     * Deactivates, in one update keyed by primary id, every still-enabled row of a removed user.
     * The selective update writes only updateTime, isDeleted and openChatConfig.
     */
    private void updateRemove(List<WeworkUserChatConfig> weworkUserChatConfigs, Collection<String> needRemoveUserIds, Date now) {
        List<Long> needRemoveIds = weworkUserChatConfigs.stream()
                .filter(config -> needRemoveUserIds.contains(config.getWeworkUserId()))
                .filter(config -> config.getIsDeleted() == 0 && config.getOpenChatConfig() == 1)
                .map(config -> config.getId()).collect(Collectors.toList());
        // Skipped when nothing matched, so no update with an empty IN list is built.
        if (CollectionUtils.isNotEmpty(needRemoveIds)) {
            WeworkUserChatConfig item = new WeworkUserChatConfig();
            item.setUpdateTime(now);
            item.setIsDeleted(1);
            item.setOpenChatConfig(0);
            WeworkUserChatConfigCriteria criteria = new WeworkUserChatConfigCriteria();
            criteria.createCriteria().andIdIn(needRemoveIds);
            weworkUserChatConfigMapper.updateByExampleSelective(item, criteria);
        }
    }

    /**
     * Users that already have a disabled or deleted row were reactivated by updateExistsEnable.
     * They are removed from the caller's needAddUserIds, and each remaining user gets one inserted
     * row.
     */
    private void insertNewUser(ChatConfigDto chatConfigDto, List<WeworkUserChatConfig> weworkUserChatConfigs, Collection<String> needAddUserIds, Date now) {
        Set<String> needEnableUserIds = weworkUserChatConfigs.stream()
                .filter(config -> config.getOpenChatConfig() == 0 || config.getIsDeleted() == 1)
                .filter(config -> needAddUserIds.contains(config.getWeworkUserId()))
                .map(config -> config.getWeworkUserId()).collect(Collectors.toSet());
        needAddUserIds.removeAll(needEnableUserIds);
        for (String addItem : needAddUserIds) {
            WeworkUserChatConfig config = buildWeworkUserChatConfig(chatConfigDto, now, addItem);
            weworkUserChatConfigMapper.insertSelective(config);
        }
    }

    /**
     * Gathers the ids of disabled or deleted rows whose user is in needAddUserIds and flips them
     * all to not deleted and open in one update. A user with several such rows has each one
     * reactivated, and openTime is left unchanged.
     */
    private void updateExistsEnable(List<WeworkUserChatConfig> weworkUserChatConfigs, Collection<String> needAddUserIds, Date now) {
        List<Long> needEnableIds = weworkUserChatConfigs.stream()
                .filter(config -> config.getOpenChatConfig() == 0 || config.getIsDeleted() == 1)
                .filter(config -> needAddUserIds.contains(config.getWeworkUserId()))
                .map(config -> config.getId()).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(needEnableIds)) {
            WeworkUserChatConfig item = new WeworkUserChatConfig();
            item.setUpdateTime(now);
            item.setIsDeleted(0);
            item.setOpenChatConfig(1);
            WeworkUserChatConfigCriteria criteria = new WeworkUserChatConfigCriteria();
            criteria.createCriteria().andIdIn(needEnableIds);
            weworkUserChatConfigMapper.updateByExampleSelective(item, criteria);
        }
    }

    /**
     * New rows start enabled and not deleted. Create, open and update times all take the single
     * now captured for the pass, so rows added together carry identical timestamps.
     */
    private WeworkUserChatConfig buildWeworkUserChatConfig(ChatConfigDto chatConfigDto, Date now, String addItem) {
        WeworkUserChatConfig config = new WeworkUserChatConfig();
        config.setCorpId(chatConfigDto.getCorpId());
        config.setBizId(chatConfigDto.getBizId());
        config.setCreateBy(-1L);
        config.setWeworkUserId(addItem);
        config.setIsDeleted(0);
        config.setCreateTime(now);
        config.setOpenChatConfig(1);
        config.setOpenTime(now);
        config.setUpdateBy(-1L);
        config.setUpdateTime(now);
        return config;
    }
}
