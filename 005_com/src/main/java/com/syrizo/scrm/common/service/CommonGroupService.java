/*
 * Declares group maintenance driven by GroupDto and MoveGroupDto, plus calls that attach, read and
 * remove the group bound to a related id within a bizId.
 */
package com.syrizo.scrm.common.service;

import com.syrizo.scrm.common.service.dto.GroupDto;
import com.syrizo.scrm.common.service.dto.MoveGroupDto;

import java.util.List;

/**
 * 公用分组服务
 */
public interface CommonGroupService {
    void add(GroupDto dto);

    void mod(GroupDto dto);

    void del(GroupDto dto);

    List<GroupDto> list(GroupDto dto);

    void move(MoveGroupDto dto);

    /**
     * relType is passed only when linking; getRelGroup and delRelGroup find the link by bizId and
     * relId alone.
     */
    void relGroup(Long bizId, Long groupId, String relId, String relType);

    GroupDto getRelGroup(Long bizId, String relId);

    void delRelGroup(Long bizId, String relId);
}
