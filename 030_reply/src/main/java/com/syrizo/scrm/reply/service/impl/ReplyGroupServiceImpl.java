/*
 * Manages quick-reply groups for the current user's business. It lists the groups that user may
 * see, and it adds, edits and deletes groups together with the org-node rows that limit who sees
 * them. Every public method first reads the logged-in user from LoginUtils and scopes each mapper
 * call by that user's bizId. A group whose visibleType is 2 is tied to org nodes through
 * QuickReplyGroupOrg rows, which getReplyGroupOrgs builds and deleteGroupOrgList removes. Groups
 * of any other type have no such rows and are listed for every user of the business. Each writing
 * method runs in its own transaction, so a failed name check or mapper call rolls back the whole
 * change.
 */
package com.syrizo.scrm.reply.service.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.perm.service.UserRoleCommonService;
import com.syrizo.scrm.common.service.OrgService;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.quickreply.entity.QuickReply;
import com.syrizo.scrm.dal.quickreply.entity.QuickReplyGroup;
import com.syrizo.scrm.dal.quickreply.entity.QuickReplyGroupOrg;
import com.syrizo.scrm.dal.quickreply.mapper.QuickReplyGroupMapper;
import com.syrizo.scrm.dal.quickreply.mapper.QuickReplyGroupOrgMapper;
import com.syrizo.scrm.dal.quickreply.mapper.QuickReplyMapper;
import com.syrizo.scrm.reply.dto.request.GroupAddReqDto;
import com.syrizo.scrm.reply.dto.request.GroupDeleteReqDto;
import com.syrizo.scrm.reply.dto.request.GroupListReqDto;
import com.syrizo.scrm.reply.dto.request.GroupModReqDto;
import com.syrizo.scrm.reply.dto.request.ReplyDelReqDto;
import com.syrizo.scrm.reply.dto.response.GroupListRespDto;
import com.syrizo.scrm.reply.service.QuickReplyService;
import com.syrizo.scrm.reply.service.ReplyGroupService;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ReplyGroupServiceImpl implements ReplyGroupService {

    private static final Logger log = LoggerFactory.getLogger(ReplyGroupServiceImpl.class);

    @Autowired
    private IdGen idGen;
    @Autowired
    private QuickReplyGroupMapper groupMapper;
    @Autowired
    private QuickReplyGroupOrgMapper groupOrgMapper;
    @Autowired
    private QuickReplyService quickReplyService;
    @Autowired
    private QuickReplyMapper quickReplyMapper;
    /**
     * Source of the org node ids the current user manages, the starting point for deciding group
     * visibility in groupList.
     */
    @Autowired
    private UserRoleCommonService commonService;
    @Autowired
    private OrgService orgService;

    @Override
    public List<GroupListRespDto> groupList(GroupListReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("groupList reqDto: {}, operateId: {}, bizId: {}", reqDto, userInfo.getId(), userInfo.getBizId());
        //1.查询所有的分组
        List<QuickReplyGroup> groupList = null;
        // A missing request or a null name means no filter. An empty name is not treated as
        // missing and goes to the name query as it is.
        if(Objects.isNull(reqDto) || Objects.isNull(reqDto.getGroupName())) {
            groupList = groupMapper.allGroupList(userInfo.getBizId());
        } else {
            groupList = groupMapper.groupListByGroupName(reqDto.getGroupName(), userInfo.getBizId());
        }
        if (!CollectionUtils.isEmpty(groupList) && groupList.size() > 0) {
            //2.根据分组类型（组织+ 部门）查询对应的分组
            List<GroupListRespDto> groupRespDto = Lists.newArrayList();
            // The user's visible org set is the nodes they manage plus their own node and all of
            // its ancestors. getDepartmentIds then turns that set into the department ids checked
            // below.
            Set<Long> ids = commonService.getManageNodeIds();
            //也要看得到自己部门的
            ids.add(userInfo.getUserNodeId());
            //向上递归所有父部门id
            List<Long> parentNodeIds = orgService.getParentNodeIdsByBizIdAndNodeId(userInfo.getBizId(), userInfo.getUserNodeId());
            ids.addAll(parentNodeIds);
            log.info("groupList commonService ids: {}", ids);
            //以上为根据用户管理权限，筛选出的组织架构身份
            Set<Integer> departMentIds = orgService.getDepartmentIds(ids);
            log.info("groupList orgService departMentIds: {}", departMentIds);
            //查询出的组织结构下级部分
            for (QuickReplyGroup group : groupList) {
                GroupListRespDto respDto = new GroupListRespDto();
                // The response id is the group's num, not its database id.
                respDto.setId(group.getNum());
                respDto.setGroupName(group.getGroupName());
                respDto.setVisibleType(group.getVisibleType());
                respDto.setIsDefault(group.getIsDefault());
                List<Long> nodeIds = Lists.newArrayList();
                // Example: a group limited to nodes [5, 9], with departMentIds {9}, fails on 5 and
                // matches on 9. It is added once, with nodeIds [5, 9], the full list rather than
                // only the matching node. A type-2 group with no org rows is left out.
                if (group.getVisibleType() == 2) {
                    List<QuickReplyGroupOrg> groupOrgList = groupOrgMapper.groupOrgList(group.getId(), userInfo.getBizId());
                    if(CollectionUtils.isNotEmpty(groupOrgList)){
                        for (QuickReplyGroupOrg groupOrg : groupOrgList) {
                            nodeIds.add(groupOrg.getNodeId());
                        }
                        for (Long nodeId : nodeIds) {
                            // departMentIds holds Integers, so the Long node id must be narrowed
                            // first, because a Long never equals an Integer in contains.
                            if (departMentIds.contains(nodeId.intValue())) {
                                respDto.setNodeIds(nodeIds);
                                groupRespDto.add(respDto);
                                break;
                            }
                        }
                    }
                } else {
                    groupRespDto.add(respDto);
                }
            }

            // Only the first default group is moved. For [A, B, D] with D as the default, index is
            // 2 and the list becomes [D, A, B]. An index of 0 needs no move.
            List<GroupListRespDto> defaultList = groupRespDto.stream().filter(n -> n.getIsDefault() == 1).collect(Collectors.toList());
            if (defaultList.size() > 0) {
                GroupListRespDto defaultDto = defaultList.get(0);
                int index = groupRespDto.indexOf(defaultDto);
                if (index > 0) {
                    groupRespDto.add(0, groupRespDto.remove(index));
                }
            }
            return groupRespDto;
        }
        return null;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void add(GroupAddReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("add reqDto: {}, operateId: {}", reqDto, userInfo.getId());

        // Validation runs before any query, so bad input fails without touching the database.
        reqDto.validate();
        List<QuickReplyGroup> groupList = groupMapper.allGroupList(userInfo.getBizId());
        if (CollectionUtils.isNotEmpty(groupList)) {
            Set<String> groupNames = groupList.stream().map(QuickReplyGroup::getGroupName).collect(Collectors.toSet());
            // The trimmed request name is compared with every stored name. A clash throws
            // IllegalArgumentException, which aborts the add.
            Preconditions.checkArgument(!groupNames.contains(reqDto.getGroupName().trim()), "分组名不能重复");
        }
        QuickReplyGroup replyGroup = new QuickReplyGroup();
        replyGroup.setNum(idGen.getNum());
        replyGroup.setBizId(userInfo.getBizId());
        replyGroup.setCorpId(userInfo.getCorpId());
        replyGroup.setGroupName(reqDto.getGroupName().trim());
        replyGroup.setVisibleType(reqDto.getVisibleType());
        replyGroup.setCreateBy(userInfo.getId());
        replyGroup.setCreateTime(new Date());
        replyGroup.setUpdateTime(new Date());
        // New groups are never the default one.
        replyGroup.setIsDefault(0);
        groupMapper.insertSelective(replyGroup);
        // Org rows are built only after the insert because each row copies the group's id and num.
        if (reqDto.getVisibleType() == 2) {
            List<Long> nodeIds = reqDto.getNodeIds();
            if (CollectionUtils.isNotEmpty(nodeIds)) {
                List<QuickReplyGroupOrg> groupOrgList = getReplyGroupOrgs(userInfo, replyGroup, nodeIds);
                groupOrgMapper.insertOrgList(groupOrgList);
            }
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void mod(GroupModReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("mod reqDto: {}, operateId: {}, bizId: {}", reqDto, userInfo.getId(), userInfo.getBizId());
        reqDto.validate();
        // An unknown id fails with PARAM_ERROR before anything is changed.
        QuickReplyGroup replyGroup = groupMapper.groupListById(reqDto.getId(), userInfo.getBizId());
        if (replyGroup == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "找不到回复group");
        }
        List<QuickReplyGroup> groupList = groupMapper.allGroupList(userInfo.getBizId());
        if (CollectionUtils.isNotEmpty(groupList)) {
            // The edited group is removed from the list so that keeping its current name is
            // allowed. This relies on QuickReplyGroup equality matching the loaded instance.
            groupList.remove(replyGroup);
            Set<String> groupNames = groupList.stream().map(QuickReplyGroup::getGroupName).collect(Collectors.toSet());
            Preconditions.checkArgument(!groupNames.contains(reqDto.getGroupName().trim()), "分组名不能重复");
        }
        List<QuickReplyGroupOrg> groupOrgList = groupOrgMapper.groupOrgList(replyGroup.getId(), userInfo.getBizId());
        // For type 2, all existing org rows are replaced by rows built from the request rather
        // than compared with them. Switching to any other type deletes every org row of the group.
        if (reqDto.getVisibleType() == 2) {
            List<Long> nodeIds = reqDto.getNodeIds();
            List<QuickReplyGroupOrg> newGroupOrgList = getReplyGroupOrgs(userInfo, replyGroup, nodeIds);
            if (CollectionUtils.isEmpty(groupOrgList)) {
                groupOrgMapper.insertOrgList(newGroupOrgList);
            } else {
                if (groupOrgList.size() > 0) {
                    deleteGroupOrgList(groupOrgList, userInfo.getId(), userInfo.getBizId());
                }
                if (newGroupOrgList.size() > 0) {
                    groupOrgMapper.insertOrgList(newGroupOrgList);
                }
            }
        } else if (!CollectionUtils.isEmpty(groupOrgList) && groupOrgList.size() > 0) {
            deleteGroupOrgList(groupOrgList, userInfo.getId(), userInfo.getBizId());
        }
        // The name is stored trimmed, as in add, so later duplicate checks compare like with like.
        groupMapper.updateGroup(reqDto.getId(), reqDto.getGroupName().trim(), reqDto.getVisibleType(), userInfo.getBizId());
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void delete(GroupDeleteReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("delete reqDto: {}, operateId: {}, bizId: {}", reqDto, userInfo.getId(), userInfo.getBizId());
        reqDto.validate();
        // 如果有快捷回复，全部删除
        List<QuickReply> replies = quickReplyMapper.getNumsByGroupId(reqDto.getId(), userInfo.getBizId());
        List<String> nums = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(replies)) {
            for (QuickReply reply : replies) {
                nums.add(reply.getNum());
            }
        }
        log.info("delete nums: {}", nums);
        // The reply service is called only when the group actually has replies.
        if (CollectionUtils.isNotEmpty(nums)) {
            ReplyDelReqDto delReqDto = new ReplyDelReqDto();
            delReqDto.setNums(nums);
            quickReplyService.del(delReqDto);
        }

        QuickReplyGroup replyGroup = groupMapper.groupListById(reqDto.getId(), userInfo.getBizId());
        // Org rows are looked up only for type-2 groups, since add and mod never create them for
        // other types.
        if (replyGroup.getVisibleType() == 2) {
            List<QuickReplyGroupOrg> groupOrgList = groupOrgMapper.groupOrgList(replyGroup.getId(), userInfo.getBizId());
            if (!CollectionUtils.isEmpty(groupOrgList) && groupOrgList.size() > 0) {
                deleteGroupOrgList(groupOrgList, userInfo.getId(), userInfo.getBizId());
            }
        }
        groupMapper.deleteGroup(reqDto.getId(), userInfo.getId(), userInfo.getBizId());
    }

    /**
     * Each row copies the group's id, num and creation time, using that time for both its create
     * and update time. An empty nodeIds gives an empty list, which mod then skips inserting.
     */
    private List<QuickReplyGroupOrg> getReplyGroupOrgs(CurrentUserInfo userInfo, QuickReplyGroup replyGroup, List<Long> nodeIds) {
        List<QuickReplyGroupOrg> groupOrgList = Lists.newArrayList();
        for (Long nodeId : nodeIds) {
            QuickReplyGroupOrg replyGroupOrg = new QuickReplyGroupOrg();
            replyGroupOrg.setNodeId(nodeId);
            replyGroupOrg.setQuickReplyGroupId(replyGroup.getId());
            replyGroupOrg.setBizId(userInfo.getBizId());
            replyGroupOrg.setCorpId(userInfo.getCorpId());
            replyGroupOrg.setNum(replyGroup.getNum());
            replyGroupOrg.setCreateBy(userInfo.getId());
            replyGroupOrg.setCreateTime(replyGroup.getCreateTime());
            replyGroupOrg.setUpdateTime(replyGroup.getCreateTime());
            groupOrgList.add(replyGroupOrg);
        }
        return groupOrgList;
    }

    /**
     * Deletes the rows by their own ids and passes the operator and bizId on to the mapper.
     */
    private void deleteGroupOrgList(List<QuickReplyGroupOrg> removeOrgList, Long userId, Long bizId) {
        List<Long> delOrgIds = Lists.newArrayList();
        for (QuickReplyGroupOrg removeOrg : removeOrgList) {
            delOrgIds.add(removeOrg.getId());
        }
        groupOrgMapper.deleteNodeByIds(delOrgIds, userId, bizId);
    }
}
