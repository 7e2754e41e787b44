/*
 * Stores and reads per-plan marketing settings as JSON text rows through MarketingConfigMapper,
 * keyed by corp, plan, config type and, for some types, a channel number. Writes are upserts.
 * Single-row types update the matched row or insert a new one. Ordered list types are matched to
 * existing rows by position. Channel types are reconciled against the stored rows, so channels no
 * longer wanted are deleted through batchDel. Reads fetch the rows for a type and turn their JSON
 * into DTOs with JacksonUtil, giving null when nothing is stored or parsing fails.
 */
package com.syrizo.scrm.marketing.service.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.common.enums.MarketingConfigType;
import com.syrizo.scrm.dal.marketing.entity.MarketingConfig;
import com.syrizo.scrm.dal.marketing.mapper.MarketingConfigMapper;
import com.syrizo.scrm.friendfission.dto.FissionBillboardDto;
import com.syrizo.scrm.friendfission.dto.FissionSwitchDto;
import com.syrizo.scrm.marketing.dto.ChannelWelcomeConfigDto;
import com.syrizo.scrm.marketing.dto.FriendWelcomeDto;
import com.syrizo.scrm.marketing.service.MarketingConfigService;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class MarketingConfigServiceImp implements MarketingConfigService {
    private static final Logger log = LoggerFactory.getLogger(MarketingConfigServiceImp.class);
    @Resource
    private MarketingConfigMapper marketingConfigMapper;
    /**
     * 保存各种活动相关配置
     */
    @Override
    public void save(Long bizId, String corpId, Long userId, Long planId, Integer type, String configJson) {
        // This lookup filters on bizId, corpId, planId and type, unlike the list overload below. A
        // null JSON becomes an empty string, so this path never stores a null config column.
        MarketingConfig marketingPlanConfig = getMarketingPlanConfig(bizId, corpId, planId, type);
        if(configJson == null) {
            configJson = "";
        }
        // An existing row is updated in place with isDeleted forced to 0 on every save. Its
        // createBy and createTime are kept.
        if (marketingPlanConfig != null) {
            marketingPlanConfig.setConfigJson(configJson);
            marketingPlanConfig.setIsDeleted(0);
            marketingPlanConfig.setUpdateBy(userId);
            marketingPlanConfig.setUpdateTime(new Date());
            marketingConfigMapper.updateByPrimaryKeySelective(marketingPlanConfig);
        } else {
            // Otherwise a new row is inserted with creator and updater both set to userId, and
            // channelNum is left unset.
            MarketingConfig planConfig = new MarketingConfig();
            planConfig.setBizId(bizId);
            planConfig.setCorpId(corpId);
            planConfig.setConfigJson(configJson);
            planConfig.setConfigType(type);
            planConfig.setPlanId(planId);
            planConfig.setCreateBy(userId);
            planConfig.setCreateTime(new Date());
            planConfig.setUpdateBy(userId);
            planConfig.setUpdateTime(new Date());
            planConfig.setIsDeleted(0);
            marketingConfigMapper.insertSelective(planConfig);
        }
    }

    @Override
    public void save(Long bizId, String corpId, Long userId, Long planId, Integer type, Object configJson) {
        // Serializes any DTO with JacksonUtil.obj2Str and delegates to the String overload, so the
        // same upsert rules apply. The overload is chosen by static type: an argument typed as
        // String or List<String> goes to those overloads instead of this one.
        String str = JacksonUtil.obj2Str(configJson);
        save(bizId, corpId, userId, planId, type, str);
    }

    @Override
    public void save(Long bizId, String corpId, Long userId, Long planId, Integer type, List<String> configJsons) {
        // Existing rows are paired with the new values by their position in the mapper's result.
        // This query filters on corpId, planId and type only, not bizId. configJsons must be
        // non-null.
        List<MarketingConfig> list = marketingConfigMapper.queryTypeConfigs(corpId, planId, type);

        // Nulls are replaced with "" inside the caller's own list. A list holding nulls must
        // therefore be mutable, or set throws UnsupportedOperationException.
        for (int i = 0; i < configJsons.size(); i++) {
            String configJson = configJsons.get(i);
            if(configJson == null) {
                configJsons.set(i, "");
            }
        }

        // Example: 3 existing rows and 2 values update rows 0 and 1 and mark row 2 deleted
        // (isDeleted 1). 1 existing row and 3 values update row 0 and then insert values 1 and 2
        // below. An empty value list soft-deletes every existing row.
        for (int i = 0; i < list.size(); i++) {
            MarketingConfig marketingConfig = list.get(i);
            if (i < configJsons.size()) {
                String configJson = configJsons.get(i);
                marketingConfig.setConfigJson(configJson);
                marketingConfig.setIsDeleted(0);
                marketingConfig.setUpdateBy(userId);
                marketingConfig.setUpdateTime(new Date());
            } else {
                // A soft-deleted row keeps its old JSON; only the flag and updater fields change.
                marketingConfig.setIsDeleted(1);
                marketingConfig.setUpdateTime(new Date());
                marketingConfig.setUpdateBy(userId);
            }
            marketingConfigMapper.updateByPrimaryKeySelective(marketingConfig);
        }

        // Only the values past the existing row count are inserted, each as a fresh row with no
        // channel number.
        if (configJsons.size() > list.size()) {
            for (int i = list.size(); i < configJsons.size(); i++) {

                String configJson = configJsons.get(i);
                MarketingConfig planConfig = new MarketingConfig();
                planConfig.setBizId(bizId);
                planConfig.setCorpId(corpId);
                planConfig.setConfigJson(configJson);
                planConfig.setConfigType(type);
                planConfig.setPlanId(planId);
                planConfig.setCreateBy(userId);
                planConfig.setCreateTime(new Date());
                planConfig.setUpdateBy(userId);
                planConfig.setUpdateTime(new Date());
                planConfig.setIsDeleted(0);

                marketingConfigMapper.insertSelective(planConfig);
            }
        }
    }

    @Override
    public void save(Long bizId, String corpId, Long userId, Long planId, List<ChannelWelcomeConfigDto> channelWelcomeConfigDtos) {
        // Splits the DTOs into two maps keyed by channel id, which are saved as separate config
        // types. A blank remark or a null welcome leaves that channel out of its map, so
        // saveChannelConfig deletes any stored row of that type for it. If two DTOs share a
        // channel id, the later one wins in each map.
        Map<String,String> channelRemarkMap = Maps.newHashMap();
        Map<String,String> channelWelcomeMap = Maps.newHashMap();
        for(ChannelWelcomeConfigDto configDto : channelWelcomeConfigDtos) {
            if(StringUtils.isNotBlank(configDto.getAddFriendRemark())) {
                channelRemarkMap.put(configDto.getChannelId(), configDto.getAddFriendRemark());
            }
            if(configDto.getAddFriendWelcome() != null) {
                channelWelcomeMap.put(configDto.getChannelId(), JacksonUtil.obj2Str(configDto.getAddFriendWelcome()));
            }
        }
        saveChannelConfig(bizId, corpId, userId, planId, MarketingConfigType.AUTO_REMARK.getValue(), channelRemarkMap);
        saveChannelConfig(bizId, corpId, userId, planId, MarketingConfigType.FRIEND_WELCOME.getValue(), channelWelcomeMap);
    }

    /**
     * Reconciles the stored rows of one type for a plan with the wanted map. Each key is updated
     * if a row exists for it and inserted otherwise, and stored rows whose channel is not a key
     * are deleted. Example: stored A and B with map B and C gives one insert (C), one update (B)
     * and one delete (A).
     */
    private void saveChannelConfig(Long bizId, String corpId, Long userId, Long planId, Integer configType, Map<String,String> channelConfigMap) {
        List<MarketingConfig> updateList = Lists.newArrayList();
        List<MarketingConfig> insertList = Lists.newArrayList();
        List<MarketingConfig> existsList = marketingConfigMapper.queryConfigListByChannel(bizId, corpId, planId, configType);
        Map<String,MarketingConfig> existsMap = Maps.newHashMap();
        if(CollectionUtils.isNotEmpty(existsList)) {
            // Collectors.toMap throws IllegalStateException if two stored rows share a channel
            // number, so channel numbers must be unique per plan and type.
            existsMap = existsList.stream().collect(Collectors.toMap(MarketingConfig::getChannelNum, Function.identity()));
        }

        for(Map.Entry<String, String> entry : channelConfigMap.entrySet()) {
            String channelNum = entry.getKey();
            String configJson = entry.getValue();
            MarketingConfig config = existsMap.get(channelNum);
            if(config == null) {
                config = new MarketingConfig();
                config.setBizId(bizId);
                config.setCorpId(corpId);
                config.setConfigJson(configJson);
                config.setConfigType(configType);
                config.setPlanId(planId);
                config.setCreateBy(userId);
                config.setCreateTime(new Date());
                config.setUpdateBy(userId);
                config.setUpdateTime(new Date());
                config.setIsDeleted(0);
                config.setChannelNum(channelNum);
                insertList.add(config);
            }else {
                // Updates change only the JSON and updater fields; isDeleted and the creator
                // fields stay as stored.
                config.setUpdateTime(new Date());
                config.setUpdateBy(userId);
                config.setConfigJson(configJson);
                updateList.add(config);
            }
            // Removing each handled key leaves only the unwanted rows in existsMap for the delete
            // step at the end.
            existsMap.remove(channelNum);
        }

        // Each batch call is skipped when its list is empty, so an empty map with no stored rows
        // makes no writes.
        if(CollectionUtils.isNotEmpty(insertList)) {
            marketingConfigMapper.batchInsert(insertList);
        }
        if(CollectionUtils.isNotEmpty(updateList)) {
            marketingConfigMapper.batchUpdate(updateList);
        }

        if(!existsMap.isEmpty()) {
            // Only the ids of the leftover rows are passed to batchDel, together with the acting
            // user.
            List<Long> delIds = existsMap.values().stream().map(MarketingConfig::getId).collect(Collectors.toList());
            marketingConfigMapper.batchDel(delIds, userId);
        }
    }

    @Override
    public List<ChannelWelcomeConfigDto> getChannelConfigs(Long bizId, String corpId, Long planId) {
        List<ChannelWelcomeConfigDto> result = Lists.newArrayList();

        // A null type asks the mapper for the plan's channel rows of all types. The loop below
        // sorts them into remark and welcome maps.
        List<MarketingConfig> channelConfigList = marketingConfigMapper.queryConfigListByChannel(bizId, corpId,planId, null);
        Map<String,String> remarkMap = Maps.newHashMap();
        Map<String,String> welcomeMap = Maps.newHashMap();
        Set<String> channelNums = Sets.newHashSet();

        for(MarketingConfig config : channelConfigList) {
            String channelNum = config.getChannelNum();
            // Rows with blank JSON or of another type are not mapped. Their channel still gets a
            // DTO, with null fields.
            if(config.getConfigType() == MarketingConfigType.AUTO_REMARK.getValue() && StringUtils.isNotBlank(config.getConfigJson())) {
                remarkMap.put(channelNum, config.getConfigJson());
            }else if(config.getConfigType() == MarketingConfigType.FRIEND_WELCOME.getValue() && StringUtils.isNotBlank(config.getConfigJson())) {
                welcomeMap.put(channelNum, config.getConfigJson());
            }
            channelNums.add(channelNum);
        }

        // The result order follows HashSet iteration, not the order of the stored rows.
        for(String channelNum : channelNums) {
            ChannelWelcomeConfigDto configDto = new ChannelWelcomeConfigDto();
            configDto.setChannelId(channelNum);
            configDto.setAddFriendRemark(remarkMap.get(channelNum));
            FriendWelcomeDto friendWelcomeDto = null;
            if(StringUtils.isNotBlank(welcomeMap.get(channelNum))) {
                try {
                    friendWelcomeDto = JacksonUtil.str2Obj(welcomeMap.get(channelNum), FriendWelcomeDto.class);
                } catch (IOException e) {
                    log.error("");
                }
            }
            configDto.setAddFriendWelcome(friendWelcomeDto);
            result.add(configDto);
        }
        return result;
    }

    @Override
    public MarketingConfig getMarketingPlanConfig(Long bizId, String corpId, Long planId,String channelNum, Integer type) {
        // Same lookup as the overload below plus channelNum, for configs stored per channel.
        return marketingConfigMapper.queryMarketingConfigByChannel(bizId, corpId,planId, channelNum, type);
    }

    @Override
    public MarketingConfig getMarketingPlanConfig(Long bizId, String corpId, Long planId,  Integer type) {
        // The single-row getters below pass null for bizId and rely on corpId, planId and type.
        return marketingConfigMapper.queryMarketingConfig(bizId, corpId,planId, type);
    }

    @Override
    public void delMarketingConfig(Long planId, Long userId) {
        marketingConfigMapper.delMarketingConfig(planId,userId);
    }

    @Override
    public String getRemarkConfig(String corpId, Long planId) {
        // Returns the stored remark text unparsed. It may be "" when the last single-row save
        // received a null value.
        MarketingConfig marketingConfig = getMarketingPlanConfig(null, corpId, planId, MarketingConfigType.AUTO_REMARK.getValue());
        if(marketingConfig != null) {
            return marketingConfig.getConfigJson();
        }
        return null;
    }

    @Override
    public FriendWelcomeDto getFriendWelcomeConfig(String corpId, Long planId) {
        // Returns null both when no row exists and when the JSON fails to parse, so a caller
        // cannot tell the two cases apart.
        MarketingConfig marketingConfig = getMarketingPlanConfig(null, corpId, planId, MarketingConfigType.FRIEND_WELCOME.getValue());
        if(marketingConfig != null) {
            try {
                return JacksonUtil.str2Obj(marketingConfig.getConfigJson(), FriendWelcomeDto.class);
            } catch (IOException e) {
                log.error("get friend welcome config parse json error: ", e);
                return null;
            }
        }
        return null;
    }

    @Override
    public FriendWelcomeDto getSpreadReply(String corpId, Long planId) {
        // Follows the same pattern as getFriendWelcomeConfig, reading the spread reply type into a
        // FriendWelcomeDto.
        MarketingConfig marketingConfig = getMarketingPlanConfig(null, corpId, planId, MarketingConfigType.SPREAD_REPLY.getValue());
        if(marketingConfig != null) {
            try {
                return JacksonUtil.str2Obj(marketingConfig.getConfigJson(), FriendWelcomeDto.class);
            } catch (IOException e) {
                log.error("get friend welcome config parse json error: ", e);
                return null;
            }
        }
        return null;
    }

    @Override
    public FriendWelcomeDto getSuccessInviteReply(String corpId, Long planId) {
        // Reads the success invite reply type; no row and unparsable JSON both give null.
        MarketingConfig marketingConfig = getMarketingPlanConfig(null, corpId, planId, MarketingConfigType.SUCCESS_INVITE_REPLY.getValue());
        if(marketingConfig != null) {
            try {
                return JacksonUtil.str2Obj(marketingConfig.getConfigJson(), FriendWelcomeDto.class);
            } catch (IOException e) {
                log.error("get friend welcome config parse json error: ", e);
                return null;
            }
        }
        return null;
    }

    @Override
    public FriendWelcomeDto getRepeatInviteReply(String corpId, Long planId) {
        // Reads the repeat invite reply type into the same DTO shape as the other replies.
        MarketingConfig marketingConfig = getMarketingPlanConfig(null, corpId, planId, MarketingConfigType.REPEAT_INVITE_REPLY.getValue());
        if(marketingConfig != null) {
            try {
                return JacksonUtil.str2Obj(marketingConfig.getConfigJson(), FriendWelcomeDto.class);
            } catch (IOException e) {
                log.error("get friend welcome config parse json error: ", e);
                return null;
            }
        }
        return null;
    }

    @Override
    public FriendWelcomeDto getFinishReply(String corpId, Long planId) {
        // Reads the finish reply type; no row and unparsable JSON both give null.
        MarketingConfig marketingConfig = getMarketingPlanConfig(null, corpId, planId, MarketingConfigType.FINISH_REPLY.getValue());
        if(marketingConfig != null) {
            try {
                return JacksonUtil.str2Obj(marketingConfig.getConfigJson(), FriendWelcomeDto.class);
            } catch (IOException e) {
                log.error("get friend welcome config parse json error: ", e);
                return null;
            }
        }
        return null;
    }

    @Override
    public FriendWelcomeDto getLimitNewCustomerReply(String corpId, Long planId) {
        // Reads the new-customer limit reply type into the same DTO shape as the other replies.
        MarketingConfig marketingConfig = getMarketingPlanConfig(null, corpId, planId, MarketingConfigType.LIMIT_NEW_CUSTOMER_REPLY.getValue());
        if(marketingConfig != null) {
            try {
                return JacksonUtil.str2Obj(marketingConfig.getConfigJson(), FriendWelcomeDto.class);
            } catch (IOException e) {
                log.error("get friend welcome config parse json error: ", e);
                return null;
            }
        }
        return null;
    }

    @Override
    public FissionSwitchDto getSwitchConfig(String corpId, Long planId) {
        // Parses into FissionSwitchDto rather than FriendWelcomeDto, with the same null results
        // for no row or bad JSON.
        MarketingConfig marketingConfig = getMarketingPlanConfig(null, corpId, planId, MarketingConfigType.FISSION_SWITCH.getValue());
        if(marketingConfig != null) {
            try {
                return JacksonUtil.str2Obj(marketingConfig.getConfigJson(), FissionSwitchDto.class);
            } catch (IOException e) {
                log.error("get friend welcome config parse json error: ", e);
                return null;
            }
        }
        return null;
    }

    @Override
    public List<FissionBillboardDto> getBillboardConfig(String corpId, Long planId) {
        // Uses the same query as the list overload of save, so each billboard's place in the
        // result follows the order that save paired values against.
        List<MarketingConfig> list =  marketingConfigMapper.queryTypeConfigs(corpId, planId, MarketingConfigType.FISSION_BILL_BOARD.getValue());
        if(CollectionUtils.isNotEmpty(list)) {
            // One unparsable row discards the whole list and returns null. No rows also gives null
            // rather than an empty list.
            try {
                List<FissionBillboardDto> result = Lists.newArrayListWithCapacity(list.size());
                for(MarketingConfig marketingConfig : list) {
                    FissionBillboardDto billboardDto = JacksonUtil.str2Obj(marketingConfig.getConfigJson(), FissionBillboardDto.class);
                    result.add(billboardDto);
                }
                return result;
            } catch (IOException e) {
                log.error("get friend welcome config parse json error: ", e);
                return null;
            }
        }
        return null;
    }

    @Override
    public Map<Long, List<MarketingConfig>> getBillboardConfigByCorpIdAndPlanIds(String corpId, Set<Long> planIds) {
        // A blank corpId or empty planIds return an immutable empty map without querying.
        if(StringUtils.isBlank(corpId)) {
            log.warn("corpId为空");
            return Collections.emptyMap();
        }
        if(CollectionUtils.isEmpty(planIds)) {
            log.warn("planIds为空");
            return Collections.emptyMap();
        }
        List<MarketingConfig> marketingConfigs = marketingConfigMapper.queryConfigByCropIdAndPlanIdsAndType(corpId, planIds, MarketingConfigType.FISSION_BILL_BOARD.getValue());
        if(CollectionUtils.isEmpty(marketingConfigs)) {
            log.info("根据corpId:{}, planIds:{}, configType:{}未查询到记录", corpId, planIds, MarketingConfigType.FISSION_BILL_BOARD.getDesc());
            return Collections.emptyMap();
        }
        // Groups rows by plan id. Plans with no billboard rows get no key, so get returns null for
        // them.
        return marketingConfigs.stream().collect(Collectors.groupingBy(MarketingConfig::getPlanId));
    }

}
