/*
 * Declares saving tag rules for an id with a Boolean flag, and reading them back by corp id and
 * id.
 */
package com.syrizo.scrm.friendfission.service;

import com.syrizo.scrm.friendfission.dto.FissionAttachTagRuleDto;

import java.util.List;

public interface FissionTagRuleService {

    void save(Long id, List<FissionAttachTagRuleDto> tagRules, Boolean aNew);

    List<FissionAttachTagRuleDto> getTagRules(String corpId, Long id);
}
