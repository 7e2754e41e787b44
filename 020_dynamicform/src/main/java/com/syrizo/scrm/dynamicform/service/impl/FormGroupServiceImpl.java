/*
 * Manages the form groups of the logged-in user's business. Each group is keyed by bizId plus a
 * num from IdGen, and callers see that num as the group id. Adding and renaming need a non-blank
 * name of at most 10 characters that no other group in the business already uses. Deleting is a
 * soft delete, refused for the system group (type 1) and for any group that still holds forms.
 * Listing first makes sure a system group named 默认分组 exists, then returns the groups that match
 * the name filter, each with a deletable flag.
 */
package com.syrizo.scrm.dynamicform.service.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.dynamicForm.entity.DynamicFormGroup;
import com.syrizo.scrm.dal.dynamicForm.mapper.DynamicFormGroupMapper;
import com.syrizo.scrm.dal.dynamicForm.mapper.DynamicFormMapper;
import com.syrizo.scrm.dynamicform.dto.FormGroupDto;
import com.syrizo.scrm.dynamicform.service.FormGroupService;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 表单分组实现
 *
 */
@Service
public class FormGroupServiceImpl implements FormGroupService {

    private static final Logger log = LoggerFactory.getLogger(FormGroupServiceImpl.class);
    /**
     * Supplies the num that becomes a group's external id, the value later matched against
     * FormGroupDto.getId.
     */
    @Autowired
    private IdGen idGen;
    @Resource
    private DynamicFormGroupMapper dynamicFormGroupMapper;
    @Resource
    private DynamicFormMapper dynamicFormMapper;

    @Override
    @Transactional
    public void add(FormGroupDto params) {
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getName()), "分组名称不能为空");
        // The blank check runs first, so getName is non-null here. length counts UTF-16 units, so
        // ten Chinese characters pass and eleven fail.
        Preconditions.checkArgument(params.getName().length() <= 10, "分组名称不能超过10个字");
        insertGroup(user, params.getName(), false);
    }

    /**
     * Shared by add and by list's default-group creation. The duplicate-name check runs in both
     * paths and throws IllegalArgumentException on a clash. Type 1 marks the system group and 0 a
     * user group; list ignores the returned entity.
     */
    private DynamicFormGroup insertGroup(CurrentUserInfo user, String groupName, boolean isSystemGroup) {
        // 重复校验
        int nameCount = dynamicFormGroupMapper.queryGroupNameCount(user.getBizId(), groupName);
        Preconditions.checkArgument(nameCount <= 0, "分组名称不能重复");

        DynamicFormGroup formGroup = new DynamicFormGroup();
        formGroup.setNum(idGen.getNum());
        formGroup.setBizId(user.getBizId());
        formGroup.setCorpId(user.getCorpId());
        formGroup.setCreateBy(user.getId());
        formGroup.setUpdateBy(user.getId());
        formGroup.setCreateTime(new Date());
        formGroup.setUpdateTime(new Date());
        formGroup.setIsDeleted(0);
        formGroup.setGroupName(groupName);
        if (isSystemGroup) {
            formGroup.setGroupType(1);
        } else {
            formGroup.setGroupType(0);
        }

        dynamicFormGroupMapper.insert(formGroup);
        return formGroup;
    }

    @Override
    @Transactional
    public void mod(FormGroupDto params) {
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getId()), "分组id不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getName()), "分组名称不能为空");
        Preconditions.checkArgument(params.getName().length() <= 10, "分组名称不能超过10个字");

        DynamicFormGroup formGroup = new DynamicFormGroup();
        formGroup.setBizId(user.getBizId());
        formGroup.setNum(params.getId());
        // Matching on bizId as well as num means a group id from another business is treated as
        // not found.
        formGroup = dynamicFormGroupMapper.selectOne(formGroup);

        if (formGroup == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "找不到分组");
        }

        // 名称未改变
        if (formGroup.getGroupName().equals(params.getName())) {
            return;
        }

        // 名称重复校验
        int nameCount = dynamicFormGroupMapper.queryGroupNameCount(formGroup.getBizId(), params.getName());
        Preconditions.checkArgument(nameCount <= 0, "分组名称不能重复");

        // 更新
        formGroup.setGroupName(params.getName());
        formGroup.setUpdateBy(user.getId());
        formGroup.setUpdateTime(new Date());
        // The entity was fully loaded by selectOne, so the selective update changes only the name
        // and the update fields.
        dynamicFormGroupMapper.updateByPrimaryKeySelective(formGroup);
    }

    @Override
    @Transactional
    public void del(FormGroupDto params) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getId()), "分组id不能为空");
        DynamicFormGroup formGroup = new DynamicFormGroup();
        formGroup.setNum(params.getId());
        formGroup.setBizId(userInfo.getBizId());
        formGroup = dynamicFormGroupMapper.selectOne(formGroup);
        // An unknown id returns quietly instead of throwing, so callers get no error for it.
        if (formGroup == null) {
            return;
        }
        // 系统默认分组不能删除
        if (formGroup.getGroupType() == 1) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "系统默认分组不能删除");
        }
        // 组内有数据
        int count = dynamicFormMapper.queryFormCountByGroup(userInfo.getBizId(), params.getId());
        Preconditions.checkArgument(count <= 0, "请先删除分组下的数据后再删除分组");

        // Soft delete: the row is kept with isDeleted set to 1.
        formGroup.setIsDeleted(1);
        dynamicFormGroupMapper.updateByPrimaryKeySelective(formGroup);
    }

    /**
     * Transactional because listing can insert the default group before it reads.
     */
    @Override
    @Transactional
    public List<FormGroupDto> list(FormGroupDto params) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        // Queried without a name filter, so a search term cannot hide an existing system group and
        // cause a second one to be created.
        List<DynamicFormGroup> allGroup = dynamicFormGroupMapper.queryList(userInfo.getBizId(), null);
        List<DynamicFormGroup> sysList = allGroup.stream().filter(it -> it.getGroupType() == 1).collect(Collectors.toList());
        // 不存在默认分组
        if (CollectionUtils.isEmpty(sysList)) {
            // For a business with no groups yet, the first list call inserts 默认分组 with type 1, and
            // later calls find it and skip this step.
            insertGroup(userInfo, "默认分组", true);
        }

        // Runs after the insert above, so a newly created default group shows up when it matches
        // the filter.
        List<DynamicFormGroup> list = dynamicFormGroupMapper.queryList(userInfo.getBizId(), params.getName());
        List<FormGroupDto> result = Lists.newArrayListWithCapacity(list.size());
        FormGroupDto dto;
        for (DynamicFormGroup formGroup : list) {
            dto = new FormGroupDto();
            dto.setId(formGroup.getNum());
            dto.setName(formGroup.getGroupName());
            dto.setType(formGroup.getGroupType());

            // 组内有数据
            int count = dynamicFormMapper.queryFormCountByGroup(userInfo.getBizId(), formGroup.getNum());
            if (count > 0) {
                dto.setEnableDel(0);
            } else {
                dto.setEnableDel(1);
            }
            result.add(dto);
        }
        return result;
    }
}
