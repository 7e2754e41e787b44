/*
 * Works out and stores who a meeting is shared with. Sharing can name users directly, or name
 * organization nodes whose department users are expanded into members. getShareMembers turns user
 * numbers and node ids into ShareMemberDto entries, giving named users hidden 0 and
 * department-derived users hidden 1. The save and update methods write those entries and the node
 * ids to the share-member and share-org tables, diffing against the rows already there on update.
 * onDepartmentMod takes department change messages and adds or removes hidden member rows, so
 * unstarted meetings keep following their shared orgs as users move or leave.
 */
package com.syrizo.scrm.meeting.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.syrizo.scrm.common.enums.DeptModMsgType;
import com.syrizo.scrm.common.service.NodeService;
import com.syrizo.scrm.common.service.dto.DepartmentModMsg;
import com.syrizo.scrm.common.service.dto.UserModDto;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.MeetingShareMembers;
import com.syrizo.scrm.dal.meeting.entity.MeetingShareOrg;
import com.syrizo.scrm.dal.meeting.mapper.MeetingMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingShareMembersMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingShareOrgMapper;
import com.syrizo.scrm.dal.system.mapper.OrganizationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkDepartmentUserMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.meeting.dto.ShareMemberDto;
import com.syrizo.scrm.meeting.dto.request.MeetingAddOrModReqDto;
import com.syrizo.scrm.meeting.service.MeetingShareMemberService;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MeetingShareMemberServiceImpl implements MeetingShareMemberService {
    private static final Logger log = LoggerFactory.getLogger(MeetingShareMemberServiceImpl.class);


    /**
     * getPosterityIds widens the chosen node ids into a set, which is then passed to the
     * department lookup in getShareMembers.
     */
    @Autowired
    private NodeService nodeService;
    @Autowired
    private OrganizationMapper organizationMapper;
    @Autowired
    private WeworkDepartmentUserMapper weworkDepartmentUserMapper;
    @Autowired
    private WeworkUserMapper weworkUserMapper;
    @Autowired
    private MeetingMapper meetingMapper;
    @Autowired
    private MeetingShareMembersMapper meetingShareMembersMapper;
    @Autowired
    private MeetingShareOrgMapper meetingShareOrgMapper;


    /**
     * Resolves member numbers for a stored meeting by rebuilding them from the request saved in
     * its params. A missing meeting, unparsable params or an empty resolution each give an empty
     * list rather than an exception.
     */
    @Override
    public List<String> getShareMembers(Long bizId, String corpId, Long meetingId) {
        log.info("get share members, bizId={}, corpId={}, meetingId={}", bizId, corpId, meetingId);
        // Null or non-positive ids and a blank corpId throw IllegalArgumentException from Guava
        // before any query runs.
        Preconditions.checkArgument(bizId != null && bizId > 0, "bizId不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(corpId), "corpId不能为空");
        Preconditions.checkArgument(meetingId != null && meetingId > 0, "meetingId不能为空");

        Meeting meeting = meetingMapper.queryById(bizId, corpId, meetingId);
        if (meeting == null) {
            log.info("detail, 查询不到会议:{}", meetingId);
            return Collections.emptyList();
        }

        MeetingAddOrModReqDto reqDto;
        try {
            // fastjson returns null for null or empty params, which is handled below; malformed
            // JSON throws and is caught, so both cases end in an empty list.
            reqDto = JSONObject.parseObject(meeting.getParams(), MeetingAddOrModReqDto.class);
            if (reqDto == null) {
                log.warn("parse meeting params failed, meetingId={}, params={}", meetingId, meeting.getParams());
                return Collections.emptyList();
            }
        } catch (Exception e) {
            log.error("parse meeting params failed, meetingId={}, params={}", meetingId, meeting.getParams(), e);
            return Collections.emptyList();
        }

        // Members are recomputed from the request's user numbers and node ids, so the result
        // follows current department membership, not the rows held in the share-members table.
        List<ShareMemberDto> list = getShareMembers(
                bizId, corpId, reqDto.getWeworkUserNums(), reqDto.getNodeIds());

        if (CollectionUtils.isEmpty(list)) {
            log.warn("getShareMembers is empty");
            return Collections.emptyList();
        }

        // Hidden department-derived members are included; only the user numbers are kept, in the
        // order the overload built them.
        return list.stream().map(ShareMemberDto::getWeworkUserNum).collect(Collectors.toList());
    }

    /**
     * Builds the member list in two passes over a shared dedupe set, so a user named directly
     * keeps hidden 0 even if a department also contains them. For example, nums [a, b, a] and
     * departments yielding {b, c} give a(0), b(0), c(1).
     */
    @Override
    public List<ShareMemberDto> getShareMembers(Long bizId, String corpId, List<String> weworkUserNums, List<Long> nodeIds) {
        log.info("get share members, bizId={}, corpId={}, weworkUserNums={}, nodeIds={}", bizId, corpId, weworkUserNums, nodeIds);
        // Either argument may be null or empty on its own; only when both are does the method
        // return early without any query.
        if (CollectionUtils.isEmpty(weworkUserNums) && CollectionUtils.isEmpty(nodeIds)) {
            log.info("weworkUserNums and nodeIds is empty");
            return Collections.emptyList();
        }

        List<ShareMemberDto> list = Lists.newArrayList();
        Set<String> weworkUserNumSet = new HashSet<>();
        if (CollectionUtils.isNotEmpty(weworkUserNums)) {
            // Maps user number to user id; numbers absent from this map are skipped, so unknown
            // numbers never become members.
            Map<String, String> wuNumAndIdMap = weworkUserMapper.selectWeworkUserNumAndIdByNums(weworkUserNums);
            log.info("wuNumAndIdMap={}", wuNumAndIdMap);
            for (String weworkUserNum : weworkUserNums) {
                // A repeated number in the input is skipped on its second occurrence because the
                // set already holds it.
                if (!wuNumAndIdMap.containsKey(weworkUserNum) || weworkUserNumSet.contains(weworkUserNum)) {
                    log.info("ignore weworkUserNum={}", weworkUserNum);
                    continue;
                }
                ShareMemberDto shareMemberDto = new ShareMemberDto();
                shareMemberDto.setWeworkUserNum(weworkUserNum);
                shareMemberDto.setWeworkUserId(wuNumAndIdMap.get(weworkUserNum));
                // Named users are visible, hidden 0.
                shareMemberDto.setHidden(NumberUtils.INTEGER_ZERO);
                list.add(shareMemberDto);
                weworkUserNumSet.add(weworkUserNum);
            }
        }

        if (CollectionUtils.isNotEmpty(nodeIds)) {
            // Node ids are expanded through NodeService, mapped to department ids, then to the
            // corp's department user numbers, each step feeding the next query.
            Set<Long> allNodeIds = nodeService.getPosterityIds(nodeIds, bizId);
            Set<Integer> deptIds = organizationMapper.queryDepartmentIds(allNodeIds);
            Set<String> deptWeworkUserNums = weworkDepartmentUserMapper.queryUserNumByDeptIds(corpId, deptIds);
            Map<String, String> wuNumAndIdMap = weworkUserMapper.selectWeworkUserNumAndIdByNums(deptWeworkUserNums);
            log.info("getShareMembers deptIds={}, wuNumAndIdMap={}", deptIds, wuNumAndIdMap);
            // A null or empty map means none of the department users resolved, so no hidden
            // members are added.
            if (wuNumAndIdMap != null && !wuNumAndIdMap.isEmpty()) {
                for (String weworkUserNum : deptWeworkUserNums) {
                    if (!wuNumAndIdMap.containsKey(weworkUserNum) || weworkUserNumSet.contains(weworkUserNum)) {
                        log.info("ignore weworkUserNum={}", weworkUserNum);
                        continue;
                    }
                    ShareMemberDto shareMemberDto = new ShareMemberDto();
                    shareMemberDto.setWeworkUserNum(weworkUserNum);
                    shareMemberDto.setWeworkUserId(wuNumAndIdMap.get(weworkUserNum));
                    // Department-derived users are stored hidden, the same flag
                    // appendMeetingShareMember uses for rows it adds on department changes.
                    shareMemberDto.setHidden(NumberUtils.INTEGER_ONE);
                    list.add(shareMemberDto);
                    weworkUserNumSet.add(weworkUserNum);
                }
            }
        }

        // Named users come first in input order, followed by department users in the iteration
        // order of the mapper's set.
        return list;
    }

    /**
     * Inserts one share-org row per distinct non-null node id. For example, [5, null, 5, 6]
     * inserts rows for 5 and 6 only; it does not check whether rows for this meeting already
     * exist.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void batchSaveOrganizations(Long bizId, Long userId, Long meetingId, List<Long> nodeIds) {
        log.info("batchSaveOrganizations bizId={}, userId={}, meetingId={}, nodeIds={}", bizId, userId, meetingId, nodeIds);
        if (CollectionUtils.isEmpty(nodeIds)) {
            log.info("batchSaveOrganizations nodeIds is empty");
            return;
        }

        Set<Long> ids = new HashSet<>();
        List<MeetingShareOrg> list = Lists.newArrayList();
        for (Long orgId : nodeIds) {
            if (orgId == null || ids.contains(orgId)) {
                log.info("ignore orgId={}", orgId);
                continue;
            }

            ids.add(orgId);
            MeetingShareOrg meetingShareOrg = new MeetingShareOrg();
            meetingShareOrg.setBizId(bizId);
            meetingShareOrg.setCreateBy(userId);
            meetingShareOrg.setUpdateBy(userId);
            meetingShareOrg.setCreateTime(new Date());
            meetingShareOrg.setUpdateTime(new Date());
            meetingShareOrg.setOrgId(orgId);
            meetingShareOrg.setMeetingId(meetingId);
            meetingShareOrg.setIsDeleted(NumberUtils.INTEGER_ZERO);
            list.add(meetingShareOrg);
        }

        // Reached with an empty list when every id was null, so batchInsert is never called with
        // nothing.
        if (CollectionUtils.isEmpty(list)) {
            log.info("batchSaveOrganizations list is empty");
            return;
        }

        meetingShareOrgMapper.batchInsert(list);
    }

    /**
     * Inserts one row per dto with no dedupe or existence check, copying each dto's hidden flag;
     * callers must pass only members not yet stored for the meeting.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void batchSaveMembers(Long bizId, String corpId, Long userId, Long meetingId, List<ShareMemberDto> shareMemberList) {
        log.info("batchSaveMembers bizId={}, corpId={}, userId={}, meetingId={}, shareMemberList={}", bizId, corpId, userId, meetingId, shareMemberList);
        if (CollectionUtils.isEmpty(shareMemberList)) {
            log.info("batchSaveMembers shareMemberList is empty");
            return;
        }

        List<MeetingShareMembers> list = Lists.newArrayList();
        for (ShareMemberDto dto : shareMemberList) {
            MeetingShareMembers meetingShareMembers = new MeetingShareMembers();
            meetingShareMembers.setBizId(bizId);
            meetingShareMembers.setCorpId(corpId);
            meetingShareMembers.setCreateBy(userId);
            meetingShareMembers.setUpdateBy(userId);
            meetingShareMembers.setCreateTime(new Date());
            meetingShareMembers.setUpdateTime(new Date());
            meetingShareMembers.setWeworkUserNum(dto.getWeworkUserNum());
            meetingShareMembers.setMeetingId(meetingId);
            meetingShareMembers.setHidden(dto.getHidden());
            meetingShareMembers.setIsDeleted(NumberUtils.INTEGER_ZERO);
            list.add(meetingShareMembers);
        }

        meetingShareMembersMapper.batchInsert(list);
    }

    /**
     * Makes the meeting's share-org rows match nodeIds: removes orgs no longer listed and adds new
     * ones. nodeIds must be non-null, since the HashSet constructor throws NullPointerException on
     * null. For example, existing {1, 2} with new [2, 3] deletes 1 and adds 3.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void batchUpdateOrganizations(Long bizId, Long userId, Long meetingId, List<Long> nodeIds) {
        log.info("batchUpdateOrganizations bizId={}, userId={}, meetingId={}, nodeIds={}", bizId, userId, meetingId, nodeIds);
        Set<Long> newNodeIds = new HashSet<>(nodeIds);

        // When no rows exist, the else branch inserts all of nodeIds directly, skipping the diff.
        List<MeetingShareOrg> existsOrgs = meetingShareOrgMapper.selectByMeetingId(meetingId);
        if (CollectionUtils.isNotEmpty(existsOrgs)) {
            List<Long> needDelOrgIds = Lists.newArrayListWithCapacity(existsOrgs.size());
            for (MeetingShareOrg org : existsOrgs) {
                if (!newNodeIds.contains(org.getOrgId())) {
                    needDelOrgIds.add(org.getOrgId());
                }
            }

            if (CollectionUtils.isNotEmpty(needDelOrgIds)) {
                log.info("batchUpdateOrganizations needDelOrgIds={}", needDelOrgIds);
                // Deletes run before inserts; the two id sets never overlap, so the order changes
                // no outcome.
                meetingShareOrgMapper.batchDeleteByOrgIds(meetingId, needDelOrgIds);
            }

            List<Long> needAddOrgIds = Lists.newArrayListWithCapacity(newNodeIds.size());
            // Built from the rows read before the delete, so deleted ids are not treated as
            // present when computing additions.
            Set<Long> existsOrgIds = existsOrgs.stream().map(MeetingShareOrg::getOrgId).collect(Collectors.toSet());
            for (Long orgId : newNodeIds) {
                if (!existsOrgIds.contains(orgId)) {
                    needAddOrgIds.add(orgId);
                }
            }

            if (CollectionUtils.isNotEmpty(needAddOrgIds)) {
                log.info("batchUpdateOrganizations needAddOrgIds={}", needAddOrgIds);
                this.batchSaveOrganizations(bizId, userId, meetingId, needAddOrgIds);
            }
        } else {
            log.info("batchUpdateOrganizations existsOrgs is empty");
            if (CollectionUtils.isNotEmpty(nodeIds)) {
                this.batchSaveOrganizations(bizId, userId, meetingId, nodeIds);
            } else {
                log.info("batchUpdateOrganizations nodeIds is empty");
            }
        }
    }

    /**
     * Syncs stored members with shareMemberList: deletes rows absent from it, updates rows whose
     * hidden flag changed, inserts new numbers. A null list throws NullPointerException, and a
     * duplicate user number makes Collectors.toMap throw IllegalStateException.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void batchUpdateMembers(Long bizId, String corpId, Long userId, Long meetingId, List<ShareMemberDto> shareMemberList) {
        log.info("batchUpdateMembers bizId={}, corpId={}, userId={}, meetingId={}, shareMemberList={}", bizId, corpId, userId, meetingId, shareMemberList);
        Map<String, ShareMemberDto> newWeworkUserNums = shareMemberList.stream().collect(Collectors.toMap(
                ShareMemberDto::getWeworkUserNum, Function.identity()));

        List<MeetingShareMembers> existsMembers = meetingShareMembersMapper.selectByMeetingId(meetingId);
        // Read once before any write, so the insert step below compares against the state before
        // deletes and updates.
        Set<String> existsWeworkUserNums = existsMembers.stream().map(MeetingShareMembers::getWeworkUserNum).collect(Collectors.toSet());
        log.info("batchUpdateMembers existsMembers={}", existsWeworkUserNums);
        List<String> needDelMembers = Lists.newArrayListWithCapacity(existsMembers.size());
        List<MeetingShareMembers> needUpdateMembers = Lists.newArrayListWithCapacity(existsMembers.size());
        for (MeetingShareMembers member : existsMembers) {
            if (newWeworkUserNums.containsKey(member.getWeworkUserNum())) {
                ShareMemberDto dto = newWeworkUserNums.get(member.getWeworkUserNum());
                // A null hidden in the dto leaves the row as is; a row whose flag already matches
                // is not touched at all.
                if (dto.getHidden() != null
                        && !dto.getHidden().equals(member.getHidden())) {
                    member.setHidden(dto.getHidden());
                    member.setUpdateBy(userId);
                    member.setUpdateTime(new Date());
                    // isDeleted is reset to 0 on rows being updated.
                    member.setIsDeleted(NumberUtils.INTEGER_ZERO);
                    needUpdateMembers.add(member);
                }
            } else {
                needDelMembers.add(member.getWeworkUserNum());
            }
        }

        if (CollectionUtils.isNotEmpty(needDelMembers)) {
            log.info("batchUpdateMembers needDelMembers={}", needDelMembers);
            // userId is passed to the delete call along with the meeting and the member numbers.
            meetingShareMembersMapper.delMembersByMeetingIdAndMemberNums(meetingId, userId, needDelMembers);
        }
        if (CollectionUtils.isNotEmpty(needUpdateMembers)) {
            log.info("batchUpdateMembers needUpdateMembers={}", needUpdateMembers);
            meetingShareMembersMapper.batchUpdate(needUpdateMembers);
        }

        // For example, stored {a(0), b} and new [a(1), c] update a to hidden 1, delete b and
        // insert c.
        List<ShareMemberDto> needAddMembers = Lists.newArrayListWithCapacity(shareMemberList.size());
        for (ShareMemberDto dto : shareMemberList) {
            if (!existsWeworkUserNums.contains(dto.getWeworkUserNum())) {
                needAddMembers.add(dto);
            }
        }
        if (CollectionUtils.isNotEmpty(needAddMembers)) {
            this.batchSaveMembers(bizId, corpId, userId, meetingId, needAddMembers);
        }
    }

    /**
     * Dispatches a department change message by type. Creates and updates share one handler,
     * deletes have their own, and other known types are only logged.
     */
    @Override
    public void onDepartmentMod(DepartmentModMsg message) {
        log.info("onDepartmentMod message={}", message);
        try {
            // An unknown type code yields null and ends handling with a warning.
            DeptModMsgType msgType = DeptModMsgType.get(message.getMsgType());
            if (msgType == null) {
                log.warn("onDepartmentMod msgType={} not support", message.getMsgType());
                return;
            }

            switch (msgType) {
                case CREATE_USER: {
                    this.onCreateUser(message);
                    break;
                }
                case UPDATE_USER: {
                    this.onUpdateUser(message);
                    break;
                }
                case DELETE_USER: {
                    this.onDeleteUser(message);
                    break;
                }
                default: {
                    log.info("onDepartmentMod msgType={} not support", msgType.getDesc());
                    break;
                }
            }
        } catch (Exception e) {
            // Every exception from the handlers stops here and is only logged, so the caller never
            // sees a failure.
            log.error("onDepartmentMod error", e);
        }
    }

    /**
     * Each user is handled in its own try block, so one user's failure does not stop the rest of
     * the message.
     */
    private void onCreateUser(DepartmentModMsg message) {
        log.info("onCreateUser message={}", message);
        Long bizId = message.getBizId();
        String corpId = message.getCorpId();

        for (UserModDto dto : message.getUserList()) {
            try {
                this.appendMeetingShareMember(bizId, corpId, dto);
            } catch (Exception e) {
                log.error("onCreateUser error", e);
            }
        }
    }

    /**
     * Handled the same way as a create: both go through appendMeetingShareMember per user.
     */
    private void onUpdateUser(DepartmentModMsg message) {
        log.info("onUpdateUser message={}", message);
        Long bizId = message.getBizId();
        String corpId = message.getCorpId();

        for (UserModDto dto : message.getUserList()) {
            try {
                this.appendMeetingShareMember(bizId, corpId, dto);
            } catch (Exception e) {
                log.error("onUpdateUser error", e);
            }
        }
    }

    /**
     * Adds hidden member rows for meetings newly reachable through the user's parent nodes, then
     * removes this user's rows for meetings whose shared orgs no longer cover any of those nodes.
     * Each step runs only when the dto lists added or removed departments.
     */
    private void appendMeetingShareMember(Long bizId, String corpId, UserModDto dto) {
        log.info("append meeting share member, bizId={}, corpId={}, dto={}", bizId, corpId, dto);
        // With no parent nodes, neither adding nor removing is done.
        if (CollectionUtils.isEmpty(dto.getParentNodeIds())) {
            log.info("current node ids is empty");
            return;
        }

        // The labeled block lets an empty meeting lookup skip to the removal step with break
        // instead of returning from the method.
        addDepts:
        if (CollectionUtils.isNotEmpty(dto.getAddDeptIds())) {
            // Meetings are looked up by the user's parent node ids through
            // selectMeetingIdByUnStartOrgs.
            List<Long> meetingIds = meetingShareOrgMapper.selectMeetingIdByUnStartOrgs(bizId, dto.getParentNodeIds());
            if (CollectionUtils.isEmpty(meetingIds)) {
                log.info("meetingIds is empty");
                break addDepts;
            }

            // Meetings already holding a row for this user are skipped so the user is not inserted
            // twice; a null result is treated as empty.
            Set<Long> existsMeetingIds = meetingShareMembersMapper.selectMeetingIdByExistsShareMembers(meetingIds, dto.getWeworkUserNum());
            if (existsMeetingIds == null) {
                log.info("existsMeetingIds is empty");
                existsMeetingIds = Collections.emptySet();
            }

            List<MeetingShareMembers> list = Lists.newArrayListWithCapacity(meetingIds.size());
            for (Long meetingId : meetingIds) {
                if (existsMeetingIds.contains(meetingId)) {
                    log.info("existsMeetingIds contains meetingId={}", meetingId);
                    continue;
                }

                MeetingShareMembers meetingShareMembers = new MeetingShareMembers();
                meetingShareMembers.setBizId(bizId);
                meetingShareMembers.setCorpId(corpId);
                // No acting user comes with a message, so -1 is written for createBy and updateBy.
                meetingShareMembers.setCreateBy(-1L);
                meetingShareMembers.setUpdateBy(-1L);
                meetingShareMembers.setCreateTime(new Date());
                meetingShareMembers.setUpdateTime(new Date());
                meetingShareMembers.setWeworkUserNum(dto.getWeworkUserNum());
                meetingShareMembers.setMeetingId(meetingId);
                // Rows added from department changes are hidden, like department-derived members
                // in getShareMembers.
                meetingShareMembers.setHidden(NumberUtils.INTEGER_ONE);
                meetingShareMembers.setIsDeleted(NumberUtils.INTEGER_ZERO);
                list.add(meetingShareMembers);
            }

            if (CollectionUtils.isNotEmpty(list)) {
                log.info("batch insert share member list={}", list);
                meetingShareMembersMapper.batchInsert(list);
            }
        }

        if (CollectionUtils.isNotEmpty(dto.getDelDeptIds())) {
            // Candidate rows for this single user are those returned by
            // selectUnStartHiddenMembers.
            List<MeetingShareMembers> list = meetingShareMembersMapper.selectUnStartHiddenMembers(bizId,
                    Lists.newArrayList(dto.getWeworkUserNum()));
            if (CollectionUtils.isEmpty(list)) {
                log.info("list is empty");
                // This return ends the whole method, which is safe because removal is its last
                // step.
                return;
            }

            List<Long> meetings = list.stream().map(member -> member.getMeetingId()).distinct().collect(Collectors.toList());
            List<MeetingShareOrg> shareOrgs = meetingShareOrgMapper.selectByMeetingIds(meetings);
            // Groups share-org ids per meeting; a meeting with no share-org rows is absent from
            // the map and its member rows are never deleted here.
            Map<Long, List<Long>> meetingId2OrgIds = shareOrgs.stream()
                    .collect(Collectors.groupingBy(MeetingShareOrg::getMeetingId,
                            Collectors.mapping(MeetingShareOrg::getOrgId, Collectors.toList())));

            // meetings whose shared orgs no longer cover any of the user's parent nodes
            Set<Long> deleteMeetingIds = Sets.newHashSet();
            meetingId2OrgIds.forEach((meetingId, orgIds) -> {
                if (CollectionUtils.isEmpty(orgIds)) {
                    return;
                }

                // For example, meeting 7 shared with orgs [10, 11] and a user whose parent nodes
                // are [12] has an empty intersection, so the user's row for meeting 7 is removed.
                if (CollectionUtils.isEmpty(CollectionUtils.intersection(orgIds, dto.getParentNodeIds()))) {
                    deleteMeetingIds.add(meetingId);
                }
            });

            // Only this user's candidate rows for the selected meetings are deleted, by row id.
            List<Long> ids = list.stream().
                    filter(member -> deleteMeetingIds.contains(member.getMeetingId()))
                    .map(MeetingShareMembers::getId).collect(Collectors.toList());
            log.info("batch delete share member, list={}", ids);
            if (CollectionUtils.isNotEmpty(ids)) {
                meetingShareMembersMapper.deleteByIds(ids);
            }
        }
    }

    /**
     * Removes every row that selectUnStartHiddenMembers returns for all users in the message at
     * once, with no parent-node check. There is no try block per user, so any failure reaches the
     * catch in onDepartmentMod.
     */
    private void onDeleteUser(DepartmentModMsg message) {
        log.info("onDeleteUser message={}", message);
        Long bizId = message.getBizId();
        List<String> weworkUserNums = message.getUserList().stream().map(UserModDto::getWeworkUserNum).collect(Collectors.toList());

        List<MeetingShareMembers> list = meetingShareMembersMapper.selectUnStartHiddenMembers(bizId, weworkUserNums);
        if (CollectionUtils.isEmpty(list)) {
            log.info("list is empty");
            return;
        }

        log.info("batch delete share member, list={}", list);
        List<Long> ids = list.stream().map(MeetingShareMembers::getId).collect(Collectors.toList());
        meetingShareMembersMapper.deleteByIds(ids);
    }
}
