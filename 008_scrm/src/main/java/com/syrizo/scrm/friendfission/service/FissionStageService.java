/*
 * Declares saving and reading a plan's stage list; save takes a Boolean isNew flag, and getList is
 * scoped by corp id.
 */
package com.syrizo.scrm.friendfission.service;

import com.syrizo.scrm.friendfission.dto.FissionPlanStageDto;

import java.util.List;

public interface FissionStageService {

    void save(Long id, List<FissionPlanStageDto> stageDtoList, Boolean isNew);

    List<FissionPlanStageDto> getList(String corpId, Long id);

}
