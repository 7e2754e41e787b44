/*
 * Reads customer stages for a biz through one mapper and converts each row into a StageDto, one
 * field at a time. Lookups by id list, single id, first, last or all stages share one converter,
 * and every single-row lookup passes a missing row through as null. Empty id input or an empty
 * result gives an immutable empty list or map without further work. A separate method numbers all
 * stages for sorting: type 2 stages come first, then type 1, each keeping the order the mapper
 * returned.
 */
package com.syrizo.scrm.common.service.impl;

import com.google.common.collect.Maps;
import com.syrizo.scrm.common.service.ScrmStageService;
import com.syrizo.scrm.common.service.dto.resp.StageDto;
import com.syrizo.scrm.dal.system.entity.CustomerStage;
import com.syrizo.scrm.dal.system.mapper.CustomerStageMapper;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ScrmStageServiceImpl implements ScrmStageService {
    private static final Logger log = LoggerFactory.getLogger(ScrmStageServiceImpl.class);

    @Autowired
    private CustomerStageMapper customerStageMapper;

    @Override
    public List<StageDto> getByIds(Long bizId, Collection<Long> ids) {
        // An empty or null id collection returns at once, so the mapper is never called with
        // nothing to match.
        if (CollectionUtils.isEmpty(ids)) {
            return Collections.emptyList();
        }
        List<CustomerStage> list = customerStageMapper.getByIdsAndBizId(bizId, ids);
        if (CollectionUtils.isEmpty(list)) {
            return Collections.emptyList();
        }
        // The returned list keeps the mapper's row order, and returns the same number of rows.
        return list.stream().map(this::newStageDto).collect(Collectors.toList());
    }

    @Override
    public Map<Long, StageDto> getMapByIds(Long bizId, Collection<Long> ids) {
        if (CollectionUtils.isEmpty(ids)) {
            return Collections.emptyMap();
        }
        List<CustomerStage> list = customerStageMapper.getByIdsAndBizId(bizId, ids);
        if (CollectionUtils.isEmpty(list)) {
            return Collections.emptyMap();
        }
        // Keys are stage ids, and a duplicate id would make toMap throw IllegalStateException.
        // Returned maps are mutable when filled, but immutable when empty.
        return list.stream().map(this::newStageDto).collect(Collectors.toMap(StageDto::getId, Function.identity()));
    }

    @Override
    public StageDto getById(Long bizId, Long id) {
        CustomerStage customerStage = customerStageMapper.getByIdAndBizId(bizId, id);
        // A missing row gives a null result, not an empty dto.
        return newStageDto(customerStage);
    }

    @Override
    public StageDto getFirstStage(Long bizId) {
        CustomerStage customerStage = customerStageMapper.getFirstStageByBizId(bizId);
        return newStageDto(customerStage);
    }

    @Override
    public StageDto getLastStage(Long bizId) {
        CustomerStage customerStage = customerStageMapper.getLastStageByBizId(bizId);
        return newStageDto(customerStage);
    }

    @Override
    public List<StageDto> getAllStage(Long bizId) {
        List<CustomerStage> list = customerStageMapper.getAllStage(bizId);
        if (CollectionUtils.isEmpty(list)) {
            return Collections.emptyList();
        }
        return list.stream().map(this::newStageDto).collect(Collectors.toList());
    }

    @Override
    public Map<Long, Integer> getStageIndex(Long bizId) {
        List<CustomerStage> list = customerStageMapper.getAllStage(bizId);
        if (CollectionUtils.isEmpty(list)) {
            return Collections.emptyMap();
        }
        // Every stage must have a non-null type, because groupingBy rejects null keys. Stages of
        // any type other than 1 or 2 get no index at all.
        Map<Integer, List<CustomerStage>> stageMap = list.stream().collect(Collectors.groupingBy(CustomerStage::getType));
        // stages of type 2 are indexed first, then those of type 1
        List<CustomerStage> ending = stageMap.getOrDefault(2, Collections.emptyList());
        List<CustomerStage> follow = stageMap.getOrDefault(1, Collections.emptyList());
        Map<Long, Integer> indexMap = Maps.newConcurrentMap();
        // The counter runs across both lists, so indexes are unique and gapless. For example, type
        // 2 ids 7 and 9 and type 1 id 3 give {7=0, 9=1, 3=2}.
        int order = 0;
        for (CustomerStage it : ending) {
            indexMap.put(it.getId(), order++);
        }
        for (CustomerStage it : follow) {
            indexMap.put(it.getId(), order++);
        }
        return indexMap;
    }

    /**
     * Only id, value, name and type are copied, and a null row maps to null.
     */
    private StageDto newStageDto(CustomerStage customerStage) {
        if (customerStage == null) {
            return null;
        }
        StageDto dto = new StageDto();
        dto.setId(customerStage.getId());
        dto.setStageValue(customerStage.getStageValue());
        dto.setStageName(customerStage.getStageName());
        dto.setType(customerStage.getType());
        return dto;
    }
}
