/*
 * Syncs group members into alias-info rows, 300 members at a time. For each chunk it loads the
 * existing rows by wework id, builds new rows for ids with no match, and collects existing rows
 * that ReportCommonDto.fromMemberInfo reports as changed. New rows go to batchInsert sorted by
 * wework id and changed rows to batchUpdate sorted by id, and then the next chunk starts.
 */
package com.syrizo.scrm.vip.service.impl;

import com.google.common.collect.Lists;
import com.syrizo.scrm.dal.vip.entity.VipWeworkAliasInfo;
import com.syrizo.scrm.dal.vip.mapper.VipWeworkAliasInfoMapper;
import com.syrizo.scrm.vip.dto.GroupMemberInfo;
import com.syrizo.scrm.vip.dto.ReportCommonDto;
import com.syrizo.scrm.vip.service.AliasInfoService;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AliasInfoServiceImpl implements AliasInfoService {
    private static final Logger log = LoggerFactory.getLogger(AliasInfoServiceImpl.class);

    @Autowired
    private VipWeworkAliasInfoMapper wechatAliasInfoMapper;
    /**
     * Upper bound on members per lookup chunk and on rows per batch call.
     */
    private static final int PARTITION_SIZE = 300;

    @Override
    public void memberSyncInternal(Set<GroupMemberInfo> memberInfoSet) {
        long begin = System.currentTimeMillis();
        // Null or empty input returns before any query or log line.
        if (CollectionUtils.isEmpty(memberInfoSet)) {
            return;
        }
        // Copies the set to a list for Guava partitioning; 650 members give chunks of 300, 300 and
        // 50.
        List<List<GroupMemberInfo>> partitionList = Lists.partition(Lists.newArrayList(memberInfoSet), PARTITION_SIZE);
        for (List<GroupMemberInfo> list : partitionList) {
            List<String> reportAliasIds = list.stream().map(GroupMemberInfo::getWeworkId).collect(Collectors.toList());
            // Only rows for this chunk's ids are loaded; if several rows share a wework id, the
            // merge function keeps the later one.
            Map<String, VipWeworkAliasInfo> currentAliasInfoMap = wechatAliasInfoMapper.queryAlias(reportAliasIds)
                    .stream().collect(Collectors.toMap(VipWeworkAliasInfo::getWeworkId, Function.identity(), (u, v) -> v));

            List<VipWeworkAliasInfo> adds = Lists.newArrayList();
            List<VipWeworkAliasInfo> mods = Lists.newArrayList();
            for (GroupMemberInfo memberInfo : list) {
                String wechatId = memberInfo.getWeworkId();
                VipWeworkAliasInfo wechatAliasInfo = currentAliasInfoMap.get(wechatId);
                if (Objects.isNull(wechatAliasInfo)) {
                    adds.add(ReportCommonDto.build(memberInfo, wechatId));
                } else if (ReportCommonDto.fromMemberInfo(wechatAliasInfo, memberInfo)) {
                    mods.add(wechatAliasInfo);
                }
            }
            if (CollectionUtils.isNotEmpty(adds)) {
                // A chunk holds at most 300 members, so adds fits in one sublist here; rows are
                // sorted by wework id before batchInsert.
                Lists.partition(adds, PARTITION_SIZE)
                        .forEach(subList -> wechatAliasInfoMapper.batchInsert(subList.stream().sorted(Comparator.comparing(VipWeworkAliasInfo::getWeworkId)).collect(Collectors.toList())));
                log.info("insert alias info size:{}", adds.size());
            }
            if (CollectionUtils.isNotEmpty(mods)) {
                Lists.partition(mods, PARTITION_SIZE)
                        .forEach(subList -> wechatAliasInfoMapper.batchUpdate(subList.stream().sorted(Comparator.comparing(VipWeworkAliasInfo::getId)).collect(Collectors.toList())));
                log.info("update alias info size:{}", mods.size());
            }
        }
        // Elapsed milliseconds across all chunks, logged only when the input was non-empty.
        log.info("memberSyncInternal time:{}", System.currentTimeMillis() - begin);
    }
}
