/*
 * Manages group-join campaigns of the room plan type. Admins create, edit, enable, list and
 * inspect plans, and visitors identified by a uniqId string are resolved to a plan and given one
 * room code to join. A plan row owns optional named groups and a set of codes, which are either
 * fixed room QR codes (code type 1) or live codes (code type 2), and the plan is linked to
 * marketing channels. Admin writes go plan row first, then groups, then codes, because each later
 * row stores the generated database id of an earlier one. On the client side a channel num leads
 * to the plan and an optional group num narrows the codes. Join-log rows keyed by visitor both
 * remember which code a visitor got and count scans against each code's maxScanCount.
 */
package com.syrizo.scrm.roomplan.service.impl;

import cn.mirevo.scrm.page.auth.dto.WoauthUserDto;
import cn.mirevo.scrm.page.auth.utils.MpLoginUtil;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.dto.BaseDto;
import com.syrizo.scrm.common.dto.ChannelDto;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.PlanType;
import com.syrizo.scrm.common.enums.YnEnum;
import com.syrizo.scrm.common.perm.service.UserRoleCommonService;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.marketing.dto.RoomPlanChannelResp;
import com.syrizo.scrm.dal.marketing.dto.RoomPlanListQuery;
import com.syrizo.scrm.dal.marketing.entity.MarketingChannel;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlan;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlanCriteria;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlanGroup;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlanRoomCode;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlanRoomCodeJoinLog;
import com.syrizo.scrm.dal.marketing.mapper.MarketingChannelMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingChannelReportMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingPlanGroupMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingPlanMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingPlanRoomCodeJoinLogMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingPlanRoomCodeMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoom;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.marketing.dto.client.ClientParamsDto;
import com.syrizo.scrm.marketing.service.MarketingChannelService;
import com.syrizo.scrm.marketing.service.MarketingPlanService;
import com.syrizo.scrm.roomplan.dto.client.ClientGroupParam;
import com.syrizo.scrm.roomplan.dto.client.RoomCodeInfo;
import com.syrizo.scrm.roomplan.dto.client.RoomGroupInfo;
import com.syrizo.scrm.roomplan.dto.client.RoomPlanInfo;
import com.syrizo.scrm.roomplan.dto.req.RoomBaseReqDto;
import com.syrizo.scrm.roomplan.dto.req.RoomCodeDesc;
import com.syrizo.scrm.roomplan.dto.req.RoomEnableReqDto;
import com.syrizo.scrm.roomplan.dto.req.RoomLiveCodeDesc;
import com.syrizo.scrm.roomplan.dto.req.RoomPlanInfoReqDto;
import com.syrizo.scrm.roomplan.dto.req.RoomPlanReqDto;
import com.syrizo.scrm.roomplan.dto.resp.RoomPlanInfoResp;
import com.syrizo.scrm.roomplan.service.RoomPlanService;
import com.syrizo.scrm.system.service.ChannelService;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring bean whose collaborators are all field-injected. Admin-side methods take tenant and
 * operator from LoginUtils.getCurrentUser(). The client-side code lookup takes the corp from the
 * plan it resolves instead.
 */
@Service
public class RoomPlanServiceImpl implements RoomPlanService {

    private static final Logger log = LoggerFactory.getLogger(RoomPlanServiceImpl.class);

    @Resource
    private MarketingPlanMapper marketingPlanMapper;

    @Autowired
    private MarketingChannelService marketingChannelService;

    @Autowired
    private ChannelService channelService;

    @Resource
    private MarketingPlanGroupMapper marketingPlanGroupMapper;

    @Autowired
    private MarketingPlanRoomCodeMapper roomCodeMapper;

    @Autowired
    private WeworkChatRoomMapper weworkChatRoomMapper;

    /**
     * Supplies the num values that serve as external ids for plans, groups, codes and join logs.
     * The database ids returned by getId stay internal and are used only as foreign keys between
     * these rows.
     */
    @Autowired
    private IdGen idGen;

    @Autowired
    private WeworkUserMapper weworkUserMapper;

    @Autowired
    private UserMapper userMapper;

    /**
     * Join-log rows are the scan counter for room codes: every capacity check compares their count
     * per code against that code's maxScanCount.
     */
    @Autowired
    private MarketingPlanRoomCodeJoinLogMapper roomCodeJoinLogMapper;

    /**
     * Source of per-plan UV counts for the list view, queried once with no time bounds and once
     * for today.
     */
    @Resource
    private MarketingChannelReportMapper marketingChannelReportMapper;

    @Resource
    private MarketingChannelMapper marketingChannelMapper;

    @Autowired
    private UserRoleCommonService userRoleCommonService;

    /**
     * Used here only for the per-corp, per-plan-type name uniqueness check.
     */
    @Autowired
    private MarketingPlanService marketingPlanService;

    /**
     * Runs in one transaction rolled back on any Exception, so a failure while inserting groups,
     * codes or channel links also removes the new plan row. The order matters: the plan insert
     * yields planId, the group insert yields the name-to-id map, and the code inserts need both.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void addRoomPlan(RoomPlanReqDto reqDto) {

        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();
        String corpId = userInfo.getCorpId();
        Long userId = userInfo.getId();
        log.info("addRoomPlan bizId: {}, corpId: {}, userId: {}, req: {}", bizId, corpId, userId, reqDto);

        // Validation runs before any lookup or write, so a rejected request touches nothing.
        reqDto.validate();

        // 活动名是否已被使用
        if (marketingPlanService.isRepeatMarketingPlanName(corpId, reqDto.getName(), null, PlanType.ROOM_PLAN)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "活动名已被使用");
        }

        // Besides returning the database id, this writes the new plan's num back into reqDto.id,
        // so the caller's DTO carries the public id afterwards.
        Long planId = insertMarketingPlan(reqDto);
        log.info("addRoomPlan planId: {}", planId);

        //插入群码进群分组信息
        Map<String, Long> groupMap = null;
        // Only groupType 1 creates groups. Names are collected distinct, in first-seen order, from
        // the settings list that matches liveCodeType. Example: code settings with group names A,
        // B, A give [A, B], which become two group rows. With any other groupType, groupMap stays
        // null and every code is stored without a group id.
        if (reqDto.getGroupType() == 1) {
            List<String> groupNames = Lists.newArrayList();
            if (reqDto.getLiveCodeType() == 1 && CollectionUtils.isNotEmpty(reqDto.getRoomCodeSettings())) {
                for (RoomCodeDesc roomCodeDesc: reqDto.getRoomCodeSettings()) {
                    if (!groupNames.contains(roomCodeDesc.getGroupName())) {
                        groupNames.add(roomCodeDesc.getGroupName());
                    }
                }
            }
            if (reqDto.getLiveCodeType() == 2 && CollectionUtils.isNotEmpty(reqDto.getRoomLiveCodeSettings())) {
                for (RoomLiveCodeDesc roomLiveCodeDesc: reqDto.getRoomLiveCodeSettings()) {
                    if (!groupNames.contains(roomLiveCodeDesc.getGroupName())) {
                        groupNames.add(roomLiveCodeDesc.getGroupName());
                    }
                }
            }
            // No names collected (for example, empty settings) means no group rows, and groupMap
            // stays null.
            if (CollectionUtils.isNotEmpty(groupNames)) {
                groupMap = insertMarketingGroup(groupNames, planId);
                log.info("addRoomPlan groupMap: {}", groupMap);
            }
        }
        // Only the settings list matching liveCodeType is stored. A request carrying both lists
        // keeps just one of them.
        if (reqDto.getLiveCodeType() == 1 && CollectionUtils.isNotEmpty(reqDto.getRoomCodeSettings())) {
            //插入群码设置信息
            insertMarketingPlanRoomCode(reqDto.getRoomCodeSettings(), groupMap, planId);
        }
        if (reqDto.getLiveCodeType() == 2 && CollectionUtils.isNotEmpty(reqDto.getRoomLiveCodeSettings())) {
            //插入无群活码设置信息
            insertMarketingPlanRoomLiveCode(reqDto.getRoomLiveCodeSettings(), groupMap, planId);
        }
        // The list returned here is appended to in place below, so getChannelIdByNum must return a
        // mutable list.
        List<Long> channelIdList = channelService.getChannelIdByNum(reqDto.getChannelIds());
        // 额外加入 -1 渠道
        channelIdList.add(-1L);
        marketingChannelService.saveMarketingChannels(bizId, corpId, userId, planId, channelIdList, reqDto.getStatisticType(), PlanType.ROOM_PLAN);
    }

    /**
     * Builds the plan row as enabled, not deleted and of type ROOM_PLAN. It expects
     * insertSelective to write the generated key back into the entity, since that id is returned
     * as planId for every later insert.
     */
    private Long insertMarketingPlan(RoomPlanReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        MarketingPlan marketingPlan = new MarketingPlan();
        marketingPlan.setNum(idGen.getNum());
        marketingPlan.setBizId(userInfo.getBizId());
        marketingPlan.setCorpId(userInfo.getCorpId());
        marketingPlan.setIsDeleted(0);
        marketingPlan.setCreateBy(userInfo.getId());
        marketingPlan.setCreateTime(new Date());
        marketingPlan.setUpdateBy(userInfo.getId());
        marketingPlan.setUpdateTime(new Date());
        marketingPlan.setName(reqDto.getName());
        marketingPlan.setType(PlanType.ROOM_PLAN.getValue());
        marketingPlan.setIsEnabled(1);
        marketingPlan.setStatsType(reqDto.getStatisticType());
        marketingPlan.setLiveCodeType(reqDto.getLiveCodeType());
        marketingPlan.setBgImg(reqDto.getBgImg());
        marketingPlan.setCustomerServiceCode(reqDto.getCustomerServiceId());
        marketingPlanMapper.insertSelective(marketingPlan);
        reqDto.setId(marketingPlan.getNum());
        return marketingPlan.getId();
    }

    /**
     * Inserts one group row per name and maps each name to its generated id. Callers pass
     * de-duplicated names. If a name appeared twice, two rows would be written and the map would
     * keep only the later id.
     */
    private Map<String, Long> insertMarketingGroup(Collection<String> groupNames, Long planId) {
        Map<String,Long> marketingGroupNameIds = new HashMap<>();
        for (String groupName: groupNames) {
            CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
            MarketingPlanGroup marketingPlanGroup = new MarketingPlanGroup();
            marketingPlanGroup.setNum(idGen.getNum());
            marketingPlanGroup.setBizId(userInfo.getBizId());
            marketingPlanGroup.setCorpId(userInfo.getCorpId());
            marketingPlanGroup.setPlanId(planId);
            marketingPlanGroup.setName(groupName);
            marketingPlanGroup.setCreateBy(userInfo.getId());
            marketingPlanGroup.setCreateTime(new Date());
            marketingPlanGroup.setUpdateBy(userInfo.getId());
            marketingPlanGroup.setUpdateTime(new Date());
            marketingPlanGroup.setIsDeleted(0);
            marketingPlanGroupMapper.insertSelective(marketingPlanGroup);
            Long groupId = marketingPlanGroup.getId();
            marketingGroupNameIds.put(groupName, groupId);
        }
        return marketingGroupNameIds;
    }

    /**
     * Builds fixed room-code rows with plan code type 1 and codeStatus 0 and writes them in one
     * batch insert. A group name absent from groupMap, or a null groupMap, leaves planGroupId
     * null.
     */
    private void insertMarketingPlanRoomCode(List<RoomCodeDesc> roomCodeSettings, Map<String, Long> groupMap, Long planId) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        List<MarketingPlanRoomCode> roomCodes = Lists.newArrayList();
        for (RoomCodeDesc codeDesc: roomCodeSettings) {
            MarketingPlanRoomCode roomCode = new MarketingPlanRoomCode();
            roomCode.setNum(idGen.getNum());
            roomCode.setBizId(userInfo.getBizId());
            roomCode.setCorpId(userInfo.getCorpId());
            roomCode.setCreateBy(userInfo.getId());
            roomCode.setCreateTime(new Date());
            roomCode.setIsDeleted(0);
            roomCode.setPlanId(planId);
            roomCode.setPlanCodeType(1);
            roomCode.setRoomId(codeDesc.getRoomId());
            roomCode.setRoomName(codeDesc.getRoomName());
            roomCode.setRoomQrcode(codeDesc.getRoomCode());
            roomCode.setExpireTime(codeDesc.getExpireTime());
            roomCode.setCodeStatus(0);
            roomCode.setMaxScanCount(codeDesc.getMaxScanCount());
            if (groupMap != null) {
                // Example: groupMap {A=10, B=11} and a setting with group name B give planGroupId
                // 11. A group name C gives null.
                Long groupId = groupMap.get(codeDesc.getGroupName());
                roomCode.setPlanGroupId(groupId);
            }
            roomCodes.add(roomCode);
        }
        // The batch insert is skipped for an empty list, so the mapper never receives an empty
        // batch.
        if (CollectionUtils.isNotEmpty(roomCodes)) {
            roomCodeMapper.insertRoomCodes(roomCodes);
        }
    }

    /**
     * Live-code counterpart with plan code type 2. No expire time is set, so these rows pass every
     * expiry filter in this class, which treats a null expire time as never expiring. Room id,
     * name and QR code also stay unset.
     */
    private void insertMarketingPlanRoomLiveCode(List<RoomLiveCodeDesc> roomLiveCodeSettings, Map<String, Long> groupMap, Long planId) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        List<MarketingPlanRoomCode> roomCodes = Lists.newArrayList();
        for (RoomLiveCodeDesc codeDesc: roomLiveCodeSettings) {
            MarketingPlanRoomCode roomCode = new MarketingPlanRoomCode();
            roomCode.setNum(idGen.getNum());
            roomCode.setBizId(userInfo.getBizId());
            roomCode.setCorpId(userInfo.getCorpId());
            roomCode.setCreateBy(userInfo.getId());
            roomCode.setCreateTime(new Date());
            roomCode.setIsDeleted(0);
            roomCode.setPlanId(planId);
            roomCode.setPlanCodeType(2);
            roomCode.setLiveCode(codeDesc.getWeworkLiveCode());
            roomCode.setLiveCodeDesc(codeDesc.getRemark());
            roomCode.setCodeStatus(0);
            roomCode.setMaxScanCount(codeDesc.getMaxScanCount());
            if (groupMap != null) {
                Long groupId = groupMap.get(codeDesc.getGroupName());
                roomCode.setPlanGroupId(groupId);
            }
            roomCodes.add(roomCode);
        }
        if (CollectionUtils.isNotEmpty(roomCodes)) {
            roomCodeMapper.insertRoomCodes(roomCodes);
        }
    }

    /**
     * Same transaction rule as addRoomPlan. Groups and codes are reconciled against the request
     * instead of rebuilt: matching rows are kept or updated, missing ones inserted and leftover
     * ones deleted. The plan's enabled flag is not changed here.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void editRoomPlan(RoomPlanReqDto reqDto) {

        // reqDto.id is the plan num, the same value addRoomPlan writes back and roomPlanDetail
        // returns.
        if (StringUtils.isEmpty(reqDto.getId())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "活动id不能为空");
        }
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();
        String corpId = userInfo.getCorpId();
        Long userId = userInfo.getId();
        log.info("editRoomPlan bizId: {}, corpId: {}, userId: {}, req: {}", bizId, corpId, userId, reqDto);

        reqDto.validate();
        MarketingPlan marketingPlan = new MarketingPlan();
        marketingPlan.setNum(reqDto.getId());
        marketingPlan.setBizId(bizId);
        marketingPlan.setCorpId(corpId);

        // The lookup filters on num together with the caller's biz and corp, so a plan of another
        // tenant is reported as a bad id.
        marketingPlan = marketingPlanMapper.selectOne(marketingPlan);
        if (marketingPlan == null || marketingPlan.getIsDeleted() == 1) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "活动id参数不对");
        }
        Long planId = marketingPlan.getId();

        // 活动名是否已被使用
        if (marketingPlanService.isRepeatMarketingPlanName(corpId, reqDto.getName(), marketingPlan.getId(), PlanType.ROOM_PLAN)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "活动名已被使用");
        }
        updateMarketingPlan(reqDto);

        //插入群码进群分组信息
        Map<String, Long> groupMap = new HashMap<>();
        List<String> groupNames = Lists.newArrayList();
        // With groupType other than 1 no names are collected. The loop below then marks every
        // existing group for deletion, and all codes lose their group.
        if (reqDto.getGroupType() == 1) {
            if (reqDto.getLiveCodeType() == 1 && CollectionUtils.isNotEmpty(reqDto.getRoomCodeSettings())) {
                for (RoomCodeDesc roomCodeDesc: reqDto.getRoomCodeSettings()) {
                    if (!groupNames.contains(roomCodeDesc.getGroupName())) {
                        groupNames.add(roomCodeDesc.getGroupName());
                    }
                }
            }
            if (reqDto.getLiveCodeType() == 2 && CollectionUtils.isNotEmpty(reqDto.getRoomLiveCodeSettings())) {
                for (RoomLiveCodeDesc roomLiveCodeDesc: reqDto.getRoomLiveCodeSettings()) {
                    if (!groupNames.contains(roomLiveCodeDesc.getGroupName())) {
                        groupNames.add(roomLiveCodeDesc.getGroupName());
                    }
                }
            }
        }
        List<MarketingPlanGroup> planGroups = marketingPlanGroupMapper.getPlanGroupsByPlanId(planId);
        List<Long> delGroups = Lists.newArrayList();
        // Group reconciliation by name. Example: existing A(id 10), B(id 11) and requested [B, C].
        // B is kept and mapped to 11, A goes to batchDel, and C is left in groupNames to be
        // inserted. After the loop, groupNames holds only names with no existing row.
        for (MarketingPlanGroup group: planGroups) {
            if (groupNames.contains(group.getName())) {
                groupNames.remove(group.getName());
                groupMap.put(group.getName(), group.getId());
            } else {
                delGroups.add(group.getId());
            }
        }
        if (CollectionUtils.isNotEmpty(delGroups)) {
            marketingPlanGroupMapper.batchDel(bizId, corpId, planId, userId, delGroups);
        }
        if (CollectionUtils.isNotEmpty(groupNames)) {
            groupMap.putAll(insertMarketingGroup(groupNames, planId));
        }

        // Holds the nums of all current codes of the plan, of both code types. Every num still
        // left here after the request has been matched is deleted.
        List<MarketingPlanRoomCode> existRoomCodes = roomCodeMapper.queryRoomCodeByPlanId(planId, corpId, null);
        Set<String> roomCodeNums = existRoomCodes.stream().map(it -> it.getNum()).collect(Collectors.toSet());

        // Code reconciliation. Settings with an id update that row and protect it from deletion,
        // and settings without an id are inserted. Example: existing n1, n2, n3 and a request [n1,
        // new] update n1, insert one code and delete n2 and n3. If this settings list is empty,
        // the whole block is skipped and existing codes are left as they are.
        if (reqDto.getLiveCodeType() == 1 && CollectionUtils.isNotEmpty(reqDto.getRoomCodeSettings())) {
            List<RoomCodeDesc> roomCodeList = reqDto.getRoomCodeSettings();

            List<RoomCodeDesc> roomCodeAdds = Lists.newArrayList();
            for (RoomCodeDesc roomCodeDesc : roomCodeList) {
                if (StringUtils.isNotEmpty(roomCodeDesc.getId())) {
                    updateRoomCode(roomCodeDesc, corpId, groupMap.get(roomCodeDesc.getGroupName()), userId);
                    roomCodeNums.remove(roomCodeDesc.getId());
                } else {
                    roomCodeAdds.add(roomCodeDesc);
                }

            }

            if (CollectionUtils.isNotEmpty(roomCodeAdds)) {
                insertMarketingPlanRoomCode(roomCodeAdds, groupMap, planId);
            }
            // Because roomCodeNums includes codes of the other type, switching liveCodeType
            // removes the old type's codes here.
            if (CollectionUtils.isNotEmpty(roomCodeNums)) {
                roomCodeMapper.delRoomCodeByNums(corpId, planId, roomCodeNums, userId);
            }
        }
        if (reqDto.getLiveCodeType() == 2 && CollectionUtils.isNotEmpty(reqDto.getRoomLiveCodeSettings())) {
            List<RoomLiveCodeDesc> roomLiveCodeList = reqDto.getRoomLiveCodeSettings();

            List<RoomLiveCodeDesc> roomLiveCodeAdds = Lists.newArrayList();
            for (RoomLiveCodeDesc roomLiveCodeDesc : roomLiveCodeList) {
                if (StringUtils.isNotEmpty(roomLiveCodeDesc.getId())) {
                    updateRoomLiveCode(roomLiveCodeDesc, corpId, groupMap.get(roomLiveCodeDesc.getGroupName()), userId);
                    roomCodeNums.remove(roomLiveCodeDesc.getId());
                } else {
                    roomLiveCodeAdds.add(roomLiveCodeDesc);
                }
            }

            if (CollectionUtils.isNotEmpty(roomLiveCodeAdds)) {
                insertMarketingPlanRoomLiveCode(roomLiveCodeAdds, groupMap, planId);
            }
            if (CollectionUtils.isNotEmpty(roomCodeNums)) {
                roomCodeMapper.delRoomCodeByNums(corpId, planId, roomCodeNums, userId);
            }
        }
        // Channel links are saved again with the same extra -1 entry as in addRoomPlan.
        List<Long> channelIdList = channelService.getChannelIdByNum(reqDto.getChannelIds());
        // 额外加入 -1 渠道
        channelIdList.add(-1L);
        marketingChannelService.saveMarketingChannels(bizId, corpId, userId, planId, channelIdList, reqDto.getStatisticType(), PlanType.ROOM_PLAN);
    }

    /**
     * Loads the code by num and caller corp. An id that finds nothing is skipped without error.
     * The loaded row is then overwritten and written back with updateByPrimaryKey, so columns not
     * set here keep their loaded values. isDeleted and codeStatus are reset to 0, which also
     * revives a row that was soft-deleted.
     */
    private void updateRoomCode(RoomCodeDesc roomCodeDesc, String corpId, Long groupId, Long userId) {
        MarketingPlanRoomCode roomCode = new MarketingPlanRoomCode();
        roomCode.setNum(roomCodeDesc.getId());
        roomCode.setCorpId(corpId);
        roomCode = roomCodeMapper.selectOne(roomCode);
        if (roomCode != null) {
            roomCode.setRoomId(roomCodeDesc.getRoomId());
            roomCode.setRoomName(roomCodeDesc.getRoomName());
            roomCode.setRoomQrcode(roomCodeDesc.getRoomCode());
            roomCode.setExpireTime(roomCodeDesc.getExpireTime());
            roomCode.setCodeStatus(0);
            roomCode.setIsDeleted(0);
            roomCode.setMaxScanCount(roomCodeDesc.getMaxScanCount());
            // groupId may be null, which clears the code's group.
            roomCode.setPlanGroupId(groupId);
            roomCode.setUpdateTime(new Date());
            roomCode.setUpdateBy(userId);
            roomCodeMapper.updateByPrimaryKey(roomCode);
        }
    }

    /**
     * Live-code counterpart of updateRoomCode, with the same lookup, reset of status and deleted
     * flag, and skip when no row is found.
     */
    private void updateRoomLiveCode(RoomLiveCodeDesc roomLiveCodeDesc, String corpId, Long groupId, Long userId) {
        MarketingPlanRoomCode roomCode = new MarketingPlanRoomCode();
        roomCode.setNum(roomLiveCodeDesc.getId());
        roomCode.setCorpId(corpId);
        roomCode = roomCodeMapper.selectOne(roomCode);
        if (roomCode != null) {
            roomCode.setLiveCode(roomLiveCodeDesc.getWeworkLiveCode());
            roomCode.setLiveCodeDesc(roomLiveCodeDesc.getRemark());
            roomCode.setCodeStatus(0);
            roomCode.setIsDeleted(0);
            roomCode.setMaxScanCount(roomLiveCodeDesc.getMaxScanCount());
            roomCode.setPlanGroupId(groupId);
            roomCode.setUpdateTime(new Date());
            roomCode.setUpdateBy(userId);
            roomCodeMapper.updateByPrimaryKey(roomCode);
        }
    }

    /**
     * Updated by num alone through updateByExampleSelective, which writes only non-null fields. A
     * null bgImg or customer service id in the request therefore leaves the stored value. Tenant
     * ownership was already checked by editRoomPlan before this is called.
     */
    private void updateMarketingPlan(RoomPlanReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        MarketingPlan marketingPlan = new MarketingPlan();
        marketingPlan.setNum(reqDto.getId());
        marketingPlan.setName(reqDto.getName());
        marketingPlan.setStatsType(reqDto.getStatisticType());
        marketingPlan.setLiveCodeType(reqDto.getLiveCodeType());
        marketingPlan.setBgImg(reqDto.getBgImg());
        marketingPlan.setCustomerServiceCode(reqDto.getCustomerServiceId());
        marketingPlan.setUpdateTime(new Date());
        marketingPlan.setUpdateBy(userInfo.getId());

        MarketingPlanCriteria query = new MarketingPlanCriteria();
        query.createCriteria().andNumEqualTo(reqDto.getId());
        marketingPlanMapper.updateByExampleSelective(marketingPlan, query);
    }

    /**
     * Client entry point. params.id is a marketing channel num, not a plan num, and the plan is
     * reached through the channel. It returns null when the channel is missing or deleted, or when
     * the plan is missing, deleted or disabled.
     */
    @Override
    public RoomPlanInfo getPlanInfo(ClientParamsDto params, String uniqId) {
        // The visitor is only logged here. Code assignment below is keyed by uniqId instead.
        WoauthUserDto userDto = MpLoginUtil.getCurrentUser();
        log.info("getPlanInfo userDto: {}, params: {}", userDto, params);
        String num = params.getId();
        // A blank id fails with IllegalArgumentException from Guava rather than BusinessException.
        Preconditions.checkArgument(StringUtils.isNotBlank(num), "活动id参数不能为空");
        MarketingChannel marketingChannel = marketingChannelService.getMarketingChannel(num);
        if (marketingChannel == null || marketingChannel.getIsDeleted() == 1) {
            log.info("getPlanInfo: 活动不存在或者删除");
            return null;
        }
        Long planId = marketingChannel.getPlanId();
        String corpId = marketingChannel.getCorpId();
        log.info("getPlanInfo get planId: {}, corpId：{}", planId, corpId);
        MarketingPlan plan = marketingPlanMapper.selectByPrimaryKey(planId);
        if (plan == null || plan.getIsDeleted() == 1 || plan.getIsEnabled() == 0) {
            return null;
        }

        RoomPlanInfo planInfo = new RoomPlanInfo();
        planInfo.setId(plan.getNum());
        planInfo.setBizId(plan.getBizId());
        planInfo.setName(plan.getName());
        planInfo.setLiveCodeType(plan.getLiveCodeType());
        List<MarketingPlanGroup> planGroups = marketingPlanGroupMapper.getPlanGroupsByPlanId(planId);
        // A plan with groups returns the group list for the visitor to pick from and no code yet.
        // Group ids here are group nums, which getPlanRoomCodeInfo resolves back to internal ids.
        if (CollectionUtils.isNotEmpty(planGroups)) {
            List<RoomGroupInfo> groupInfos = planGroups.stream().map(a -> {
                RoomGroupInfo groupInfo = new RoomGroupInfo();
                groupInfo.setGroupId(a.getNum());
                groupInfo.setGroupName(a.getName());
                return groupInfo;
            }).collect(Collectors.toList());
            planInfo.setGroupType(1);
            planInfo.setGroupList(groupInfos);
        } else {
            planInfo.setGroupType(0);

            ClientGroupParam param = new ClientGroupParam();
            param.setPlanId(plan.getNum());
            RoomCodeInfo codeInfo = getPlanRoomCodeInfo(param, uniqId);
            planInfo.setCodeInfo(codeInfo);
        }
        planInfo.setBgImg(plan.getBgImg());
        String customerServiceId = plan.getCustomerServiceCode();
        log.info("getPlanInfo customerServiceId: {}", customerServiceId);
        // The customer service QR code is shown only when the plan stores a service user num and
        // that user exists.
        if (StringUtils.isNotBlank(customerServiceId)) {
            WeworkUser weworkUser = weworkUserMapper.queryWeworkUserByNum(customerServiceId);
            if (weworkUser != null) {
                planInfo.setCustomerServiceCode(weworkUser.getQrCode());
            }
        }
        log.info("getPlanInfo get planInfo: {}, corpId：{}", planInfo, corpId);
        return planInfo;
    }

    /**
     * params.planId and params.groupId are nums. A visitor keeps the code they were first given,
     * as recorded in the join log, unless it has expired or no longer exists. Otherwise the first
     * code with free capacity is chosen and logged. It returns null for an unavailable plan or
     * when no code qualifies.
     */
    @Override
    public RoomCodeInfo getPlanRoomCodeInfo(ClientGroupParam params, String uniqId) {
        log.info("getPlanRoomCodeInfo get planId: {}, groupNum：{}", params.getPlanId(), params.getGroupId());
        MarketingPlan plan = marketingPlanMapper.selectByNum(params.getPlanId());
        if (plan == null || plan.getIsDeleted() == 1 || plan.getIsEnabled() == 0) {
            return null;
        }
        Long groupId = null;
        // An unknown group num leaves groupId null rather than failing, and null is what both
        // mapper calls below receive.
        if (params.getGroupId() != null) {
            MarketingPlanGroup group = marketingPlanGroupMapper.queryGroupByNum(params.getGroupId());
            if (group != null) {
                groupId = group.getId();
            }
        }
        log.info("getPlanRoomCodeInfo get groupId: {}", groupId);
        // Sticky assignment: looks up which code this uniqId was already given in this plan and
        // group.
        Long planRoomCodeId = roomCodeJoinLogMapper.queryPlanRoomCode(plan.getCorpId(), plan.getId(), groupId, uniqId);
        MarketingPlanRoomCode codeInfo = null;
        if (planRoomCodeId != null) {
            // A remembered code is checked only for existence and expiry, not against its scan
            // count, so a returning visitor gets it back even when the code is full.
            codeInfo = roomCodeMapper.selectByPrimaryKey(planRoomCodeId);
            // An expired remembered code is not handed out again; a fresh code is picked below.
            if (codeInfo != null && codeInfo.getExpireTime() != null && !codeInfo.getExpireTime().after(new Date())) {
                codeInfo = null;
            }
        }
        if (codeInfo == null) {
            List<MarketingPlanRoomCode> roomCodes = roomCodeMapper.queryRoomCodeByPlanId(plan.getId(), plan.getCorpId(), groupId);
            if (CollectionUtils.isNotEmpty(roomCodes)) {
                codeInfo = selectClientCodeInfo(roomCodes, plan.getCorpId());
                log.info("getPlanRoomCodeInfo get codeInfo: {}", codeInfo);
                if (codeInfo != null) {
                    log.info("getPlanRoomCodeInfo insertRoomCodeJoinLog roomCode Id: {}", codeInfo.getId());
                    // A join is logged only once per visitor and code. Example: a visitor whose
                    // earlier code expired and who is then given code c2 a second time is not
                    // counted again for c2.
                    int count = roomCodeJoinLogMapper.queryLogCount(plan.getCorpId(), codeInfo.getId(), uniqId);
                    if (count == 0) {
                        insertRoomCodeJoinLog(codeInfo, plan.getBizId(), plan.getCorpId(), uniqId);
                    }
                }
            }
        }
        if (codeInfo != null) {
            RoomCodeInfo info = new RoomCodeInfo();
            info.setId(codeInfo.getNum());
            // Plans of code type 1 hand out the stored room QR image, and any other type hands out
            // the live code.
            if (plan.getLiveCodeType() == 1) {
                info.setRoomCode(codeInfo.getRoomQrcode());
            } else {
                info.setRoomCode(codeInfo.getLiveCode());
            }
            info.setStatus(0);
            return info;
        }
        return null;
    }

    /**
     * First-fit choice: drops codes whose expire time is not after now (a null expire time never
     * expires), then drops codes whose join count has reached maxScanCount, and returns the first
     * remaining code in the mapper's order. Codes therefore fill one after another. Example:
     * maxScanCount 200 and counts {c1=200, c2=37} skip c1 and pick c2. A code with no log rows
     * counts as 0.
     */
    private MarketingPlanRoomCode selectClientCodeInfo(List<MarketingPlanRoomCode> planRoomCodes, String corpId) {
        if (CollectionUtils.isEmpty(planRoomCodes)) {
            return null;
        }
        log.info("selectClientCodeInfo get planRoomCodes: {}", planRoomCodes);
        List<MarketingPlanRoomCode> newPlanCodes = planRoomCodes.stream().filter(
                a -> {
                    if (a.getExpireTime() != null) {
                        return a.getExpireTime().after(new Date());
                    }
                    return true;
                }
        ).collect(Collectors.toList());
        log.info("selectClientCodeInfo get newPlanCodes: {}", newPlanCodes);
        if (CollectionUtils.isNotEmpty(newPlanCodes)) {

            List<Long> planRoomCodeIds = newPlanCodes.stream().map(MarketingPlanRoomCode::getId).collect(Collectors.toList());
            Map<Long, Integer> codeCountMap = roomCodeJoinLogMapper.getCountByRoomCodeIds(planRoomCodeIds, corpId);
            log.info("selectClientCodeInfo get codeCountMap: {}", codeCountMap);

            List<MarketingPlanRoomCode> lastPlanCodes = newPlanCodes.stream().filter(a -> {
                Integer count = codeCountMap.get(a.getId());
                if (count == null) {
                    count = 0;
                }
                return a.getMaxScanCount() > count;
            }).collect(Collectors.toList());

            log.info("selectClientCodeInfo get lastPlanCodes: {}", lastPlanCodes);
            if (lastPlanCodes.size() > 0) {
                return lastPlanCodes.get(0);
            }
        }

        return null;
    }

    /**
     * Admin list limited to plans whose owners are in the caller's manageable user set. The total
     * count and the current page size are written back into params.pageDto as out-values.
     */
    @Override
    public List<RoomPlanInfoResp> getRoomPlanInfoList(RoomPlanInfoReqDto params) {

        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        String corpId = currentUser.getCorpId();
        Set<Long> userIds = userRoleCommonService.getManageUserIds();
        log.info("getRoomPlanInfoList,params:{}, operatorId:{}, corpId:{}", params, currentUser.getId(), corpId);
        // pageDto is required because offset and page size come from it.
        if (params.getPageDto() == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请求参数不合法");
        }
        RoomPlanListQuery query = new RoomPlanListQuery();
        query.setCorpId(corpId);
        query.setName(params.getName());
        query.setCodeType(params.getLiveCodeType());
        query.setIsEnabled(params.getIsEnabled());
        query.setOffset(params.getPageDto().getOffset());
        query.setLimit(params.getPageDto().getPageSize());
        query.setUserIds(userIds);
        List<MarketingPlan> marketingPlans = marketingPlanMapper.queryMarketingRoomPlan(query);
        log.info("getRoomPlanInfoList, get marketingPlans size:{}", marketingPlans.size());
        // An empty page returns before the count query, so pageDto count is not updated in that
        // case.
        if (CollectionUtils.isEmpty(marketingPlans)) {
            return Lists.newArrayList();
        }
        // write page
        int count = marketingPlanMapper.queryMarketingRoomPlanCount(query);
        params.getPageDto().setCount(count);
        params.getPageDto().setCurPageCount(marketingPlans.size());
        List<Long> planIds = marketingPlans.stream().map(MarketingPlan::getId).collect(Collectors.toList());
        log.info("getRoomPlanInfoList, get planIds :{}", planIds);
        // Total code count per plan id. A plan missing from this map gets a null total.
        Map<Long, Integer> codeTotalMap = roomCodeMapper.queryRoomCodeTotalCountByPlanId(planIds, corpId);
        log.info("getRoomPlanInfoList, get codeTotalMap :{}", codeTotalMap);
        List<MarketingPlanRoomCode> planRoomCodeList = roomCodeMapper.queryCodeListByPlanIds(planIds, corpId);
        if (CollectionUtils.isNotEmpty(planRoomCodeList)) {
            List<Long> planRoomCodeIds = planRoomCodeList.stream().map(MarketingPlanRoomCode::getId).collect(Collectors.toList());
            Map<Long, Integer> codeCountMap = roomCodeJoinLogMapper.getCountByRoomCodeIds(planRoomCodeIds, corpId);
            log.info("getRoomPlanInfoList get codeCountMap: {}", codeCountMap);

            // Keeps only effective codes. Type 1 codes past their expire time are dropped, while
            // type 2 codes are not checked for expiry. The remaining codes must have a join count
            // below maxScanCount. Example: max 50 with 50 joins is not effective, and max 50 with
            // 49 joins is.
            planRoomCodeList = planRoomCodeList.stream().filter(a -> {
                Integer actualCount = 0;
                if (a.getPlanCodeType() == 1 && a.getExpireTime() != null && a.getExpireTime().before(new Date())) {
                    return false;
                }
                if (codeCountMap != null) {
                    actualCount = codeCountMap.getOrDefault(a.getId(), 0);
                }

                return a.getMaxScanCount() > actualCount;
            }).collect(Collectors.toList());
            log.info("getRoomPlanInfoList get planRoomCodeList size: {}", planRoomCodeList.size());
        }

        // Today's bounds come from DateUtil. Passing null bounds on the first query asks for the
        // plan's UV over all time.
        Date todayStartTime = DateUtil.getTodayStartTime();
        Date todayEndTime = DateUtil.getTodayEndTime();
        Map<Long, Integer> totalUvMap = marketingChannelReportMapper.queryPlanUvCountMap(corpId, planIds, null, null);
        Map<Long, Integer> todayUvMap = marketingChannelReportMapper.queryPlanUvCountMap(corpId, planIds, todayStartTime, todayEndTime);
        log.info("getRoomPlanInfoList, get totalUvMap :{}, todayUvMap: {}", totalUvMap, todayUvMap);
        List<Long> createIds = marketingPlans.stream().map(MarketingPlan::getCreateBy).collect(Collectors.toList());
        List<User> userList = userMapper.getUserInfoByIds(createIds);
        // Maps creator id to user name for the creator column. A creator with no user row simply
        // gets no name.
        Map<Long, String> userNameMap = userList.stream().collect(Collectors.toMap(User::getId, User::getName));
        log.info("getRoomPlanInfoList, get userNameMap :{}", userNameMap);
        List<RoomPlanInfoResp> resps = Lists.newArrayList();
        for (MarketingPlan plan : marketingPlans) {
            RoomPlanInfoResp resp = new RoomPlanInfoResp();
            resp.setId(plan.getNum());
            resp.setName(plan.getName());
            resp.setLiveCodeType(plan.getLiveCodeType());
            resp.setEnable(plan.getIsEnabled());
            resp.setCreateTime(plan.getCreateTime());
            resp.setCreateId(plan.getCreateBy());
            resp.setStatisticType(plan.getStatsType());
            if (userNameMap != null) {
                String userName = userNameMap.get(plan.getCreateBy());
                resp.setCreateName(userName);
            }

            if (codeTotalMap != null) {
                Integer codeTotalCount = codeTotalMap.get(plan.getId());
                resp.setCodeTotalCount(codeTotalCount);
            }
            // The effective codes are filtered per plan from the shared list. When no code is
            // effective anywhere on the page, codeEfficientCount stays unset instead of 0.
            if (CollectionUtils.isNotEmpty(planRoomCodeList)) {
                List<MarketingPlanRoomCode> codeEffientList = planRoomCodeList.stream().filter(a -> a.getPlanId().equals(plan.getId())).collect(Collectors.toList());
                resp.setCodeEfficientCount(codeEffientList.size());
            }
            if (todayUvMap != null) {
                // Plans without report rows show 0 for today and for the total.
                Integer todayCount = todayUvMap.getOrDefault(plan.getId(), 0);
                resp.setTodayCount(todayCount);
            }
            if (totalUvMap != null) {
                Integer totalCount = totalUvMap.getOrDefault(plan.getId(), 0);
                resp.setTotalCount(totalCount);
            }
            resps.add(resp);
        }

        return resps;
    }

    /**
     * Not transactional. It checks existence, the deleted flag and corp ownership, then writes
     * only when the requested flag differs from the stored one, so repeating the same request
     * makes no write.
     */
    @Override
    public void enableRoomPlan(RoomEnableReqDto params) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        log.info("enableRoomPlan,params:{}, operatorId:{}, corpId:{}", params, currentUser.getId(), currentUser.getCorpId());
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getId()), "活动ID不能为空");
        MarketingPlan plan = marketingPlanMapper.selectByNum(params.getId());
        if (plan == null || plan.getIsDeleted() == 1 || !Objects.equals(plan.getCorpId(), currentUser.getCorpId())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "活动不存在或已删除");
        }
        if (!plan.getIsEnabled().equals(params.getEnable())) {
            marketingPlanMapper.updatePlanEnable(plan.getNum(), params.getEnable(), currentUser.getCorpId());
        }
    }

    /**
     * Rebuilds a RoomPlanReqDto in the same shape editRoomPlan consumes. Codes carry their num as
     * id, so submitting the detail back unchanged updates the rows instead of inserting
     * duplicates. groupType is reported as 1 only when the plan has group rows.
     */
    @Override
    public RoomPlanReqDto roomPlanDetail(RoomBaseReqDto params) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        log.info("roomPlanDetail,params:{}, operatorId:{}, corpId:{}", params, currentUser.getId(), currentUser.getCorpId());
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getId()), "活动ID不能为空");
        MarketingPlan plan = marketingPlanMapper.selectByNum(params.getId());
        if (plan == null || plan.getIsDeleted() == 1 || !Objects.equals(plan.getCorpId(), currentUser.getCorpId())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "活动不存在或已删除");
        }
        RoomPlanReqDto dto = new RoomPlanReqDto();
        dto.setId(plan.getNum());
        dto.setName(plan.getName());
        dto.setStatisticType(plan.getStatsType());
        dto.setLiveCodeType(plan.getLiveCodeType());
        dto.setBgImg(plan.getBgImg());
        dto.setGroupType(0);
        List<Long> planIdS = Lists.newArrayList(plan.getId());
        // Channels are fetched for a one-element plan id list, and the map is then read by that
        // same id.
        Map<Long, List<ChannelDto>> channelMap = marketingChannelService.queryPlanOfChannel(currentUser.getCorpId(), planIdS, YnEnum.NO.getValue());
        log.info("roomPlanDetail, get channelMap :{}", channelMap);
        if (channelMap != null) {
            List<ChannelDto> channelDtos = channelMap.get(plan.getId());
            dto.setChannelDtos(channelDtos);
        }
        dto.setCustomerServiceId(plan.getCustomerServiceCode());
        WeworkUser user = weworkUserMapper.queryWeworkUserByNum(plan.getCustomerServiceCode());
        if (user != null) {
            dto.setCustomerServiceName(user.getName());
            dto.setCustomerServiceAvatar(user.getAvatar());
        }
        Map<Long, String> groupNameMap = null;
        List<MarketingPlanGroup> planGroupList = marketingPlanGroupMapper.getPlanGroupsByPlanId(plan.getId());
        if (CollectionUtils.isNotEmpty(planGroupList)) {
            dto.setGroupType(1);
            groupNameMap = planGroupList.stream().collect(Collectors.toMap(MarketingPlanGroup::getId, MarketingPlanGroup::getName));
        }
        log.info("roomPlanDetail, get groupNameMap :{}", groupNameMap);
        // Codes are loaded without a group filter, and their join counts and chat rooms are
        // fetched in bulk. Each code row is mapped without further queries.
        List<MarketingPlanRoomCode> roomCodeList = roomCodeMapper.queryRoomCodeByPlanId(plan.getId(),
                currentUser.getCorpId(), null);
        List<Long> roomCodeIds = roomCodeList.stream().map(MarketingPlanRoomCode::getId).collect(Collectors.toList());
        log.info("roomPlanDetail get roomCodeIds: {}", roomCodeIds);
        Map<Long, Integer> codeCountMap = roomCodeJoinLogMapper.getCountByRoomCodeIds(roomCodeIds, currentUser.getCorpId());
        log.info("roomPlanDetail get codeCountMap: {}", codeCountMap);
        List<String> roomIds = roomCodeList.stream().map(MarketingPlanRoomCode::getRoomId).collect(Collectors.toList());
        List<WeworkChatRoom> weworkChatRooms = weworkChatRoomMapper.queryChatRooms(currentUser.getCorpId(), roomIds, null);
        Map<String, WeworkChatRoom> chatRoomMap = null;
        Map<String, String> ownerNameMaps = null;
        if (CollectionUtils.isNotEmpty(weworkChatRooms)) {
            // The merge function keeps the first row when a room id appears twice, so toMap does
            // not throw on duplicates.
            chatRoomMap = weworkChatRooms.stream().collect(Collectors.toMap(WeworkChatRoom::getWeworkRoomId, Function.identity(), (a, b) -> a));
            List<String> ownerIds = weworkChatRooms.stream().map(WeworkChatRoom::getOwner).filter(StringUtils::isNotBlank).collect(Collectors.toList());
            ownerNameMaps = weworkUserMapper.queryWeworkUserNameMap(currentUser.getCorpId(), ownerIds);
        }
        // Which list is filled follows the plan's current code type. The other list is set but
        // empty. When the plan has no codes, neither list is set.
        if (CollectionUtils.isNotEmpty(roomCodeList)) {
            List<RoomCodeDesc> roomCodeDescs = Lists.newArrayList();
            List<RoomLiveCodeDesc> roomLiveCodeDescs = Lists.newArrayList();
            for (MarketingPlanRoomCode roomCode : roomCodeList) {
                if (plan.getLiveCodeType() == 1) {
                    RoomCodeDesc codeDesc = setRoomCodeDesc(roomCode, groupNameMap, codeCountMap, chatRoomMap, ownerNameMaps);
                    roomCodeDescs.add(codeDesc);
                }
                if (plan.getLiveCodeType() == 2) {
                    RoomLiveCodeDesc codeDesc = setRoomLiveCodeDesc(roomCode, groupNameMap, codeCountMap);
                    roomLiveCodeDescs.add(codeDesc);
                }
            }
            dto.setRoomCodeSettings(roomCodeDescs);
            dto.setRoomLiveCodeSettings(roomLiveCodeDescs);
        }
        return dto;
    }

    /**
     * Lists the default channels of room plans visible to the caller. The total is counted only
     * when a pageDto is supplied. The list query receives the same pageDto, which may be null.
     */
    @Override
    public List<RoomPlanChannelResp> getRoomPlanDefaultChannelList(BaseDto params) {
        if (params == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "参数不能为空");
        }
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        String corpId = userInfo.getCorpId();
        Set<Long> userIds = userRoleCommonService.getManageUserIds();
        if (params.getPageDto() != null) {
            int count = marketingChannelMapper.queryPlanDefaultChannelCount(corpId, params.getName(), userIds);
            params.getPageDto().setCount(count);
        }

        return marketingChannelMapper.queryPlanDefaultChannelList(corpId, params.getName(), userIds, params.getPageDto());
    }

    /**
     * Maps a fixed room code for the detail view. Room name and owner come from the current chat
     * room and owner data, not from the stored room name, so a room not found leaves them unset.
     * Status 0 means usable, and 1 means expired or full.
     */
    private RoomCodeDesc setRoomCodeDesc(MarketingPlanRoomCode roomCode,
                                         Map<Long, String> groupNameMap,
                                         Map<Long, Integer> codeCountMap,
                                         Map<String, WeworkChatRoom> chatRoomMap,
                                         Map<String, String> ownerNameMaps) {
        RoomCodeDesc codeDesc = new RoomCodeDesc();
        codeDesc.setId(roomCode.getNum());
        codeDesc.setRoomId(roomCode.getRoomId());
        if (MapUtils.isNotEmpty(chatRoomMap)) {
            WeworkChatRoom chatRoom = chatRoomMap.get(roomCode.getRoomId());
            if(Objects.nonNull(chatRoom)){
                String ownerName = ownerNameMaps.getOrDefault(chatRoom.getOwner(), "");
                codeDesc.setRoomName(chatRoom.getName());
                codeDesc.setOwnerName(ownerName);
            }
        }

        codeDesc.setRoomCode(roomCode.getRoomQrcode());
        codeDesc.setExpireTime(roomCode.getExpireTime());
        codeDesc.setMaxScanCount(roomCode.getMaxScanCount());
        if (groupNameMap != null) {
            String groupName = groupNameMap.get(roomCode.getPlanGroupId());
            codeDesc.setGroupName(groupName);
        }
        // 未设置过期时间视为未过期
        boolean isNotExpired = roomCode.getExpireTime() == null || roomCode.getExpireTime().after(new Date());
        // Example: no expire time, maxScanCount 100 and 100 joins give status 1. With 99 joins the
        // status is 0. A null count map leaves an unexpired code at status 0.
        int status = 0;
        if (isNotExpired) {
            if (codeCountMap != null) {
                Integer count = codeCountMap.get(roomCode.getId());
                if (count == null) {
                    count = 0;
                }
                status = roomCode.getMaxScanCount() > count ? 0 : 1;
            }
        } else {
            status = 1;
        }
        codeDesc.setStatus(status);
        return codeDesc;
    }

    /**
     * Live-code counterpart of setRoomCodeDesc. Live codes have no expiry here, so their status
     * depends only on joins reaching maxScanCount.
     */
    private RoomLiveCodeDesc setRoomLiveCodeDesc(MarketingPlanRoomCode roomCode,
                                                 Map<Long, String> groupNameMap,
                                                 Map<Long, Integer> codeCountMap) {
        RoomLiveCodeDesc codeDesc = new RoomLiveCodeDesc();
        codeDesc.setId(roomCode.getNum());
        codeDesc.setWeworkLiveCode(roomCode.getLiveCode());
        codeDesc.setRemark(roomCode.getLiveCodeDesc());
        codeDesc.setMaxScanCount(roomCode.getMaxScanCount());
        if (groupNameMap != null) {
            String groupName = groupNameMap.get(roomCode.getPlanGroupId());
            codeDesc.setGroupName(groupName);
        }
        int status = 0;
        if (codeCountMap != null) {
            Integer count = codeCountMap.get(roomCode.getId());
            if (count == null) {
                count = 0;
            }
            status = roomCode.getMaxScanCount() > count ? 0 : 1;
        }
        codeDesc.setStatus(status);
        return codeDesc;
    }

    /**
     * Writes one join-log row, which both records the visitor's assigned code and adds one to that
     * code's scan count. createBy is -1 because the visitor is not a backend user, and the code's
     * plan id and code type are copied onto the log.
     */
    private void insertRoomCodeJoinLog(MarketingPlanRoomCode planRoomCode, Long bizId, String corpId, String uniqId) {
        MarketingPlanRoomCodeJoinLog joinLog = new MarketingPlanRoomCodeJoinLog();
        joinLog.setNum(idGen.getNum());
        joinLog.setBizId(bizId);
        joinLog.setCorpId(corpId);
        joinLog.setCreateBy(-1L);
        joinLog.setCreateTime(new Date());
        joinLog.setIsDeleted(0);
        joinLog.setPlanId(planRoomCode.getPlanId());
        joinLog.setPlanRoomCodeId(planRoomCode.getId());
        joinLog.setPlanCodeType(planRoomCode.getPlanCodeType());
        joinLog.setUniqId(uniqId);

        roomCodeJoinLogMapper.insertSelective(joinLog);
    }
}
