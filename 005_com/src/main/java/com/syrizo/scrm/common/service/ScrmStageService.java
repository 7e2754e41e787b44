/*
 * Customer stage lookups for one merchant: by id, first, last, all, and each stage's position in
 * the ordering.
 */
package com.syrizo.scrm.common.service;

import com.syrizo.scrm.common.service.dto.resp.StageDto;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 客户阶段查询
 */
public interface ScrmStageService {

    List<StageDto> getByIds(Long bizId, Collection<Long> ids);

    /**
     * Same lookup as getByIds, keyed by stage id instead of returned as a list.
     */
    Map<Long, StageDto> getMapByIds(Long bizId, Collection<Long> ids);

    StageDto getById(Long bizId, Long id);

    /**
     * Together with getLastStage, this gives the ends of the ordering that getStageIndex
     * positions.
     */
    StageDto getFirstStage(Long bizId);

    StageDto getLastStage(Long bizId);

    List<StageDto> getAllStage(Long bizId);

    /**
     * 阶段id到排序位置
     */
    Map<Long, Integer> getStageIndex(Long bizId);
}
