/*
 * Manages named groups per company and business type, plus relation rows that attach business ids
 * (fkIds) to a group by its num. Most operations take the company from the logged-in user, so
 * groups of other companies are never found; relGroup, getRelGroup and delRelGroup instead take
 * bizId from the caller. add and mod keep names unique within company and type, and del
 * soft-deletes a group only when no relation rows point at it. The id "default" has no stored
 * group row but is listed first by list and is accepted as a target by move and relGroup.
 */
package com.syrizo.scrm.common.service.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.GroupTypeEnum;
import com.syrizo.scrm.common.service.CommonGroupService;
import com.syrizo.scrm.common.service.dto.GroupDto;
import com.syrizo.scrm.common.service.dto.MoveGroupDto;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.group.entity.CommonGroup;
import com.syrizo.scrm.dal.group.entity.CommonGroupRel;
import com.syrizo.scrm.dal.group.mapper.CommonGroupMapper;
import com.syrizo.scrm.dal.group.mapper.CommonGroupRelMapper;

import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CommonGroupServiceImpl implements CommonGroupService {
    private static final Logger log = LoggerFactory.getLogger(CommonGroupServiceImpl.class);

    @Autowired
    private CommonGroupMapper commonGroupMapper;

    @Autowired
    private CommonGroupRelMapper commonGroupRelMapper;

    @Autowired
    private IdGen idGen;

    @Override
    @Transactional
    public void add(GroupDto params) {
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getName()), "分组名不能为空");
        Preconditions.checkArgument(StringUtils.isNotEmpty(params.getType()), "分组业务类型不能为空");
        // length counts UTF-16 chars, so each Chinese character counts as one toward the limit of
        // 20.
        Preconditions.checkArgument(params.getName().length() <= 20, "分组名长度不能超过20个字符");

        // An unrecognised type code is rejected with PARAM_ERROR before any database work.
        GroupTypeEnum groupTypeEnum = GroupTypeEnum.get(params.getType());
        if (groupTypeEnum == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "业务类型错误");
        }

        String groupName = params.getName();
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        // Uniqueness is checked only within the current company and the given type, so the same
        // name may exist under another type.
        int nameCount = commonGroupMapper.queryGroupNameCount(userInfo.getBizId(), params.getType(), groupName);
        Preconditions.checkArgument(nameCount <= 0, "分组名称不能重复");

        // New groups go after the current highest seq: no groups yields 0, and a maximum of 3
        // yields 4.
        Integer maxOrder = commonGroupMapper.queryMaxOrder(userInfo.getBizId(), params.getType());
        if (maxOrder == null) {
            maxOrder = 0;
        } else {
            maxOrder = maxOrder + 1;
        }

        CommonGroup group = new CommonGroup();
        // The generated num, not the database key, is the group id that mod, del, move and the
        // relation rows use.
        group.setNum(idGen.getNum());
        group.setBizId(userInfo.getBizId());
        group.setCreateBy(userInfo.getId());
        group.setUpdateBy(userInfo.getId());
        group.setCreateTime(new Date());
        group.setUpdateTime(new Date());
        group.setIsDeleted(0);
        // Every group created here gets pid 0 and isDeleted 0.
        group.setPid(0L);
        group.setName(groupName);
        group.setType(params.getType());
        group.setSeq(maxOrder);
        commonGroupMapper.insertSelective(group);
    }

    @Override
    @Transactional
    public void mod(GroupDto params) {
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getId()), "分组id不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getName()), "分组名称不能为空");
        Preconditions.checkArgument(params.getName().length() <= 20, "分组名称不能超过20个字");

        CommonGroup group = new CommonGroup();
        group.setBizId(user.getBizId());
        group.setNum(params.getId());
        // Looked up by num together with the current company, so an id from another company counts
        // as not found.
        group = commonGroupMapper.selectOne(group);
        if (group == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "找不到分组");
        }
        // An unchanged name returns early; otherwise the uniqueness check below would count the
        // group itself and fail.
        if (group.getName().equals(params.getName())) {
            return;
        }
        // The type stored on the group is used, not one from params, so renaming cannot move a
        // group to another type.
        int nameCount = commonGroupMapper.queryGroupNameCount(group.getBizId(), group.getType(), params.getName());
        Preconditions.checkArgument(nameCount <= 0, "分组名称不能重复");
        group.setName(params.getName());
        group.setUpdateBy(user.getId());
        group.setUpdateTime(new Date());
        commonGroupMapper.updateByPrimaryKeySelective(group);
    }

    @Override
    @Transactional
    public void del(GroupDto params) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getId()), "分组id不能为空");

        CommonGroup group = new CommonGroup();
        group.setNum(params.getId());
        group.setBizId(userInfo.getBizId());
        group = commonGroupMapper.selectOne(group);
        // A missing group is logged and ignored, so deleting the same id twice does not fail.
        if (group == null) {
            log.info("group is null groupNum: {}", params.getId());
            return;
        }

        // Any relation row still pointing at this group num blocks deletion with an
        // IllegalArgumentException.
        int count = commonGroupRelMapper.queryGroupRelCount(userInfo.getBizId(), params.getId());
        Preconditions.checkArgument(count <= 0, "请先删除分组下的数据后再删除分组");

        // Soft delete: the row stays and only isDeleted, updateBy and updateTime change.
        group.setIsDeleted(1);
        group.setUpdateBy(userInfo.getId());
        group.setUpdateTime(new Date());
        commonGroupMapper.updateByPrimaryKeySelective(group);
    }

    @Override
    public List<GroupDto> list(GroupDto params) {
        Preconditions.checkArgument(StringUtils.isNotEmpty(params.getType()), "业务类型不能为空");

        List<GroupDto> result = Lists.newArrayList();
        Long bizId = LoginUtils.getCurrentUserBizId();
        // The optional name filter is passed straight to the query alongside company and type.
        List<CommonGroup> list = commonGroupMapper.queryList(bizId, params.getType(), params.getName());

        // The pseudo default group is added first when there is no filter or the filter is a
        // substring of its name, e.g. "默认" matches but "分组A" does not.
        if (StringUtils.isBlank(params.getName()) || "默认分组".contains(params.getName())) {
            GroupDto defaultGroup = new GroupDto();
            defaultGroup.setId("default");
            defaultGroup.setType(params.getType());
            defaultGroup.setName("默认分组");
            result.add(defaultGroup);
        }

        for (CommonGroup group : list) {
            GroupDto groupDto = new GroupDto();
            groupDto.setId(group.getNum());
            groupDto.setType(group.getType());
            groupDto.setName(group.getName());
            result.add(groupDto);
        }
        return result;
    }

    @Override
    @Transactional
    public void move(MoveGroupDto params) {
        Preconditions.checkArgument(StringUtils.isNotEmpty(params.getGroupId()), "分组id不能为空");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(params.getFkIds()), "分组业务id不能为空");

        Long bizId = LoginUtils.getCurrentUserBizId();
        Long userId = LoginUtils.getCurrentUserId();

        CommonGroup group = new CommonGroup();
        group.setBizId(bizId);
        group.setNum(params.getGroupId());
        group = commonGroupMapper.selectOne(group);
        // "default" is allowed without a stored row; any other unknown id returns silently with no
        // change.
        if (group == null && !"default".equals(params.getGroupId())) {
            log.info("group is null groupNum: {}", params.getGroupId());
            return;
        }

        // Existing relation rows for the given fkIds are pointed at the target group first.
        commonGroupRelMapper.updateGroup(bizId, params.getGroupId(), userId, params.getFkIds());

        List<String> exists = commonGroupRelMapper.queryByFkIds(bizId, params.getFkIds());
        // fkIds with no relation row yet are found by subtraction, e.g. fkIds [a, b, c] with
        // existing [b] leaves [a, c] to insert.
        List<String> insertFkIds = Lists.newArrayList(CollectionUtils.subtract(params.getFkIds(), exists));

        List<CommonGroupRel> insertList = Lists.newArrayList();
        // One timestamp is shared by all rows inserted in this call.
        Date curTime = new Date();
        for (String fkId : insertFkIds) {
            CommonGroupRel groupRel = new CommonGroupRel();
            groupRel.setBizId(bizId);
            groupRel.setGroupNum(params.getGroupId());
            groupRel.setFkKey(fkId);
            groupRel.setCreateBy(userId);
            groupRel.setUpdateBy(userId);
            groupRel.setCreateTime(curTime);
            groupRel.setUpdateTime(curTime);
            insertList.add(groupRel);
        }

        // The batch insert is skipped when every fkId already had a relation row.
        if (CollectionUtils.isNotEmpty(insertList)) {
            commonGroupRelMapper.batchInsert(insertList);
        }
    }


    @Override
    public void relGroup(Long bizId, Long userId, String groupNum, String fkId) {
        Preconditions.checkArgument(StringUtils.isNotEmpty(fkId), "分组业务id不能为空");
        // A blank groupNum places the fkId in the default group.
        if (StringUtils.isBlank(groupNum)) {
            groupNum = "default";
        }

        Date curTime = new Date();
        CommonGroupRel existsGroup = commonGroupRelMapper.queryGroupByFk(bizId, fkId);
        // With no relation row a new one is inserted; with one in a different group it is moved;
        // with one already in this group nothing is written.
        if (existsGroup == null) {
            CommonGroupRel groupRel = new CommonGroupRel();
            groupRel.setBizId(bizId);
            groupRel.setGroupNum(groupNum);
            groupRel.setFkKey(fkId);
            groupRel.setCreateBy(userId);
            groupRel.setUpdateBy(userId);
            groupRel.setCreateTime(curTime);
            groupRel.setUpdateTime(curTime);
            commonGroupRelMapper.insertSelective(groupRel);
        } else if (!existsGroup.getGroupNum().equals(groupNum)) {
            existsGroup.setGroupNum(groupNum);
            existsGroup.setUpdateTime(curTime);
            existsGroup.setUpdateBy(userId);
            // updateByPrimaryKey writes the whole fetched row with the changed group num, updater
            // and time.
            commonGroupRelMapper.updateByPrimaryKey(existsGroup);
        }
    }

    @Override
    public GroupDto getRelGroup(Long bizId, String fkId) {
        CommonGroup group = commonGroupMapper.queryGroupByFk(bizId, fkId);
        GroupDto groupDto = new GroupDto();
        if (group != null) {
            groupDto.setId(group.getNum());
            groupDto.setName(group.getName());
        }
        return groupDto;
    }

    @Override
    public void delRelGroup(Long bizId, String fkId) {
        commonGroupRelMapper.delRelByFk(bizId, fkId);
    }

}
