/*
 * Reads, adds and wholesale replaces the department and member entries attached to one customer
 * setting. Reads filter by merchant, setting, type and non-deleted state, convert rows to DTOs,
 * and on request fill in department names and member names within the setting's corp. Writes map
 * DTOs to entities through toEntity, which sets isDeleted to 0 and stamps the current time.
 */
package com.syrizo.scrm.common.service.impl;

import com.syrizo.scrm.common.enums.SettingEnum;
import com.syrizo.scrm.common.enums.YnEnum;
import com.syrizo.scrm.common.service.SettingCustomerDetailService;
import com.syrizo.scrm.common.service.dto.req.SettingCustomerConfigDto;
import com.syrizo.scrm.common.service.dto.req.SettingCustomerDetailDto;
import com.syrizo.scrm.dal.system.entity.Setting;
import com.syrizo.scrm.dal.system.entity.SettingCustomerDetail;
import com.syrizo.scrm.dal.system.mapper.SettingCustomerDetailMapper;
import com.syrizo.scrm.dal.system.mapper.SettingMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkDepartment;
import com.syrizo.scrm.dal.wework.mapper.WeworkDepartmentMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 标客配置详情：一条设置下的部门、成员
 */
@Service
public class SettingCustomerDetailServiceImpl implements SettingCustomerDetailService {

    @Autowired
    private SettingCustomerDetailMapper settingCustomerDetailMapper;

    @Autowired
    private SettingMapper settingMapper;

    @Autowired
    private WeworkDepartmentMapper weworkDepartmentMapper;

    @Autowired
    private WeworkUserMapper weworkUserMapper;

    /**
     * 设置下未删除的详情；action 为 YES 时填上部门、成员名称
     */
    @Override
    public List<SettingCustomerDetailDto> getCustomerDetail(SettingCustomerDetailDto dto, Integer action) {
        SettingCustomerDetail probe = new SettingCustomerDetail();
        probe.setBizId(dto.getBizId());
        probe.setSettingId(dto.getSettingId());
        // A null settingEnum leaves type null in the probe, and isDeleted is always set to 0.
        probe.setType(dto.getSettingEnum() == null ? null : dto.getSettingEnum().getId());
        probe.setIsDeleted(0);
        List<SettingCustomerDetailDto> list = settingCustomerDetailMapper.select(probe).stream().map(detail -> {
            SettingCustomerDetailDto item = new SettingCustomerDetailDto();
            item.setSettingId(detail.getSettingId());
            item.setBizId(detail.getBizId());
            // The enum is copied from the request rather than derived from the row's type, so
            // every item carries the caller's settingEnum.
            item.setSettingEnum(dto.getSettingEnum());
            item.setWeworkDepartmentId(detail.getWeworkDepartmentId());
            item.setWeworkUserNum(detail.getWeworkUserNum());
            return item;
        }).collect(Collectors.toList());
        // Putting the constant first means a null action just skips name filling; an empty list
        // also skips it and avoids the setting lookup.
        if (YnEnum.YES.getValue().equals(action) && !list.isEmpty()) {
            fillNames(dto.getSettingId(), list);
        }
        return list;
    }

    private void fillNames(Long settingId, List<SettingCustomerDetailDto> list) {
        // Names are resolved within the setting's corpId; if the setting row is missing, the items
        // keep null names.
        Setting setting = settingMapper.selectByPrimaryKey(settingId);
        if (setting == null) {
            return;
        }
        String corpId = setting.getCorpId();
        // Department ids are Long in the DTO but Integer in the department query and map, hence
        // intValue on both sides of the lookup.
        List<Integer> depIds = list.stream().map(SettingCustomerDetailDto::getWeworkDepartmentId).filter(Objects::nonNull)
                .map(Long::intValue).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(depIds)) {
            Map<Integer, String> depNames = new HashMap<>();
            for (WeworkDepartment department : weworkDepartmentMapper.queryDeptNames(corpId, depIds)) {
                // putIfAbsent keeps the first name when the query returns the same department id
                // more than once.
                depNames.putIfAbsent(department.getDepartmentId(), department.getName());
            }
            // A department id missing from the query result gets a null name.
            list.stream().filter(item -> item.getWeworkDepartmentId() != null)
                    .forEach(item -> item.setWeworkDepartmentName(depNames.get(item.getWeworkDepartmentId().intValue())));
        }
        List<String> userNums = list.stream().map(SettingCustomerDetailDto::getWeworkUserNum).filter(Objects::nonNull)
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(userNums)) {
            // The map comes straight from the mapper, keyed by user number, and any number it
            // lacks leaves the name null.
            Map<String, String> userNames = weworkUserMapper.queryWeworkUserNameMapByNums(corpId, userNums);
            list.stream().filter(item -> item.getWeworkUserNum() != null)
                    .forEach(item -> item.setWeworkUserName(userNames.get(item.getWeworkUserNum())));
        }
    }

    @Override
    public void addCustomerDetail(SettingCustomerDetailDto dto) {
        // A single insert whose row has isDeleted 0 and both timestamps set to now.
        settingCustomerDetailMapper.insertSelective(toEntity(dto, new Date()));
    }

    /**
     * 设置的详情整体替换为 dto 里的这些
     */
    @Override
    public void butchModCustomerDetail(SettingCustomerConfigDto dto) {
        // The old rows are removed first so the inserted set becomes the whole detail list; a null
        // or empty dtos just clears the setting.
        settingCustomerDetailMapper.deleteBySettingId(dto.getBizId(), dto.getSettingId());
        if (CollectionUtils.isNotEmpty(dto.getDtos())) {
            // One timestamp is shared by the whole batch, so every new row has equal create and
            // update times.
            Date now = new Date();
            // Each row takes bizId and settingId from its own item rather than from the outer dto.
            settingCustomerDetailMapper.batchInsert(dto.getDtos().stream().map(item -> toEntity(item, now))
                    .collect(Collectors.toList()));
        }
    }

    private SettingCustomerDetail toEntity(SettingCustomerDetailDto dto, Date now) {
        SettingCustomerDetail detail = new SettingCustomerDetail();
        detail.setBizId(dto.getBizId());
        detail.setSettingId(dto.getSettingId());
        SettingEnum settingEnum = dto.getSettingEnum();
        // type holds the enum's id, or null when no enum is given; isDeleted is set to 0 for every
        // new row.
        detail.setType(settingEnum == null ? null : settingEnum.getId());
        detail.setWeworkDepartmentId(dto.getWeworkDepartmentId());
        detail.setWeworkUserNum(dto.getWeworkUserNum());
        detail.setIsDeleted(0);
        detail.setCreateTime(now);
        detail.setUpdateTime(now);
        return detail;
    }
}
