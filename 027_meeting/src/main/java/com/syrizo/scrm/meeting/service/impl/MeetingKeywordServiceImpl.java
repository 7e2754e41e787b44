/*
 * Manages a merchant's live-room keyword groups and their keywords, and links them to meetings.
 * Groups and keywords are soft-deleted by changing their status, and every query is limited to the
 * caller's biz id taken from the login context. Adding, editing and deleting groups runs in
 * transactions, so a failed check or write rolls back earlier writes in the same call. Linking
 * keywords to an external meeting inserts relation rows, then posts the keyword words to the
 * remote live-room API and stores the returned remote keyword ids on those rows. Deleting keywords
 * that are linked to rooms sends batch deletes to the same API, one call per room.
 */
package com.syrizo.scrm.meeting.service.impl;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;
import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.common.utils.RestfulResult;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.KeywordStatusEnum;
import com.syrizo.scrm.common.enums.MeetingStatus;
import com.syrizo.scrm.common.enums.MeetingType;
import com.syrizo.scrm.common.enums.YnEnum;
import com.syrizo.scrm.common.service.impl.PlaceHolderService;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.meeting.dto.MeetingKeywordInfo;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.MeetingCriteria;
import com.syrizo.scrm.dal.meeting.entity.MeetingKeyword;
import com.syrizo.scrm.dal.meeting.entity.MeetingKeywordCriteria;
import com.syrizo.scrm.dal.meeting.entity.MeetingKeywordGroup;
import com.syrizo.scrm.dal.meeting.entity.MeetingKeywordGroupCriteria;
import com.syrizo.scrm.dal.meeting.entity.MeetingKeywordRel;
import com.syrizo.scrm.dal.meeting.entity.MeetingKeywordRelCriteria;
import com.syrizo.scrm.dal.meeting.mapper.MeetingKeywordGroupMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingKeywordMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingKeywordRelMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingMapper;
import com.syrizo.scrm.meeting.dto.reponse.KeywordResp;
import com.syrizo.scrm.meeting.service.BaijiacloudApiService;
import com.syrizo.scrm.meeting.service.MeetingKeywordService;
import com.syrizo.scrm.wework.contact.dto.KeyName;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service backed by four MyBatis-style mappers: keyword groups, keywords, keyword-meeting
 * relations and meetings. It reads the current user through LoginUtils, so most methods need a
 * logged-in request context.
 */
@Service
@Slf4j
public class MeetingKeywordServiceImpl implements MeetingKeywordService {


    // 直播间-商家关键词有效状态
    private static final List<Integer> validStatus = Lists.newArrayList(KeywordStatusEnum.IN_USED.getValue(), KeywordStatusEnum.SYNECED.getValue());

    @Resource
    private MeetingKeywordMapper meetingKeywordMapper;
    @Resource
    private MeetingKeywordGroupMapper meetingKeywordGroupMapper;
    @Resource
    private MeetingKeywordRelMapper meetingKeywordRelMapper;

    @Resource
    private MeetingMapper meetingMapper;


    @Autowired
    private IdGen idGen;
    @Autowired
    private PlaceHolderService placeHolderService;
    /**
     * Sends keyword adds and batch deletes to the remote live-room API, using URLs taken from
     * placeHolderService.
     */
    @Autowired
    private BaijiacloudApiService baijiacloudApiService;


    /**
     * Pages over active groups only and then loads all their valid keywords in one query, so the
     * page size counts groups, not keywords.
     */
    @Override
    public List<MeetingKeywordInfo> list(MeetingKeywordInfo params) {
        // A missing PageDto is replaced by a default one, and that object is written back onto
        // params so the caller can read the total count.
        PageDto pageDto = params.getPageDto();
        if (Objects.isNull(pageDto)) {
            pageDto = new PageDto();
        }
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        // 关键词分组查询
        MeetingKeywordGroupCriteria criteria = new MeetingKeywordGroupCriteria();
        criteria.createCriteria()
                .andBizIdEqualTo(currentUser.getBizId())
                .andStatusEqualTo(YnEnum.YES.getValue());
        // 分页只分组
        Page<MeetingKeywordGroup> page = PageHelper.startPage(pageDto.getPageNum(), pageDto.getPageSize(), "update_time desc").doSelectPage(() ->
                meetingKeywordGroupMapper.selectByExample(criteria)
        );
        page.setPageNum(page.getPageNum());
        page.setPageSize(page.getPageSize());
        // The total counts active groups of this biz across all pages; it is narrowed to int.
        pageDto.setCount((int)page.getTotal());
        params.setPageDto(pageDto);

        // An empty page returns early, so the keyword query below never runs with an empty IN
        // list.
        List<MeetingKeywordGroup> meetingKeywords = page.getResult();
        if (CollectionUtils.isEmpty(meetingKeywords)) {
            return Lists.newArrayList();
        }
        List<Long> groupIds = meetingKeywords.stream().map(MeetingKeywordGroup::getId).collect(Collectors.toList());
        log.info("当前bizId:{}, keyword group id:{}", currentUser.getBizId(), JSON.toJSONString(groupIds));
        MeetingKeywordCriteria keywordCriteria = new MeetingKeywordCriteria();
        keywordCriteria.createCriteria()
                .andBizIdEqualTo(currentUser.getBizId())
                .andGroupIdIn(groupIds)
                .andStatusIn(validStatus);
        // Only keywords with a status in validStatus (in use or synced) are returned; deleted
        // keywords are left out.
        List<MeetingKeyword> keywords = meetingKeywordMapper.selectByExample(keywordCriteria);
        // MeetingKeyword::getGroupId works on MeetingKeywordInfo elements, so MeetingKeywordInfo
        // is a subtype of MeetingKeyword.
        Map<Long, List<MeetingKeywordInfo>> collectByGroupId = keywords.stream().map(item -> {
            MeetingKeywordInfo keywordInfo = new MeetingKeywordInfo();
            BeanUtils.copyProperties(item, keywordInfo);
            return keywordInfo;
        }).collect(Collectors.groupingBy(MeetingKeyword::getGroupId));
        // 拼接结果返回
        return meetingKeywords.stream().map(item -> {
            // Results keep the group order of the page (newest update first). A group with no
            // valid keywords gets a null keywordInfos, not an empty list.
            MeetingKeywordInfo groupInfo = new MeetingKeywordInfo();
            groupInfo.setGroupName(item.getName());
            groupInfo.setGroupId(item.getId());
            groupInfo.setKeywordInfos(collectByGroupId.get(item.getId()));
            return groupInfo;
        }).collect(Collectors.toList());
    }



    /**
     * The group and its keywords are written in one transaction, so a failure in any keyword
     * insert also removes the new group.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void add(MeetingKeywordInfo params) {
        // Sets bizId on params and throws if the group name is blank, the keyword list is empty,
        // or a group with this name already exists.
        addParamCheck(params);
        log.info("keyword add param:：{}", JSON.toJSONString(params));
        // 增加分组
        MeetingKeywordGroup keywordGroup = addKeywordGroup(params.getGroupName().trim());
        // 关键词写入数据表
        butchAddKeyword(params.getKeywordInfos(), keywordGroup.getId());
    }


    /**
     * Walks from relation rows to keywords and then to groups, and returns one entry per group
     * with that group's keywords for this meeting.
     */
    @Override
    public List<MeetingKeywordInfo> detailByMeetingId(Long meetingId) {
        // A null meeting id gives an empty list rather than an error.
        if (Objects.isNull(meetingId)) {
            return Lists.newArrayList();
        }
        // 根据直播间id查关键词中间
        MeetingKeywordRelCriteria criteria = new MeetingKeywordRelCriteria();
        // Only active relation rows of the current biz are used.
        criteria.createCriteria().andMeetingIdEqualTo(meetingId)
                .andBizIdEqualTo(LoginUtils.getCurrentUserBizId())
                .andStatusEqualTo(YnEnum.YES.getValue());
        List<MeetingKeywordRel> meetingKeywordRels = meetingKeywordRelMapper.selectByExample(criteria);
        if (CollectionUtils.isEmpty(meetingKeywordRels)) {
            return Lists.newArrayList();
        }
        // Relations are filtered by status YES and keywords by valid status, so a keyword that
        // was deleted but is still linked is not returned.
        List<Long> keywordsId = meetingKeywordRels.stream().map(MeetingKeywordRel::getKeywordId).collect(Collectors.toList());
        // 根据关键词id查关键词
        MeetingKeywordCriteria keywordCriteria = new MeetingKeywordCriteria();
        keywordCriteria.createCriteria()
                .andIdIn(keywordsId)
                .andBizIdEqualTo(LoginUtils.getCurrentUserBizId())
                .andStatusIn(validStatus);
        // Relations may point to keywords that are no longer valid; if none of them are left, the
        // result is empty.
        List<MeetingKeyword> meetingKeywords = meetingKeywordMapper.selectByExample(keywordCriteria);
        if (CollectionUtils.isEmpty(meetingKeywords)) {
            return Lists.newArrayList();
        }
        // 根据meetingKeyword A的groupId查出对应的groupId对应的分组信息
        List<Long> groupIdList = meetingKeywords.stream().map(MeetingKeyword::getGroupId).distinct().collect(Collectors.toList());
        MeetingKeywordGroupCriteria groupCriteria = new MeetingKeywordGroupCriteria();
        groupCriteria.createCriteria().andIdIn(groupIdList).andBizIdEqualTo(LoginUtils.getCurrentUserBizId());
        // Groups are fetched by id without a status filter, so a group that was soft-deleted still
        // appears here if it has valid keywords.
        List<MeetingKeywordGroup> keywordGroups = meetingKeywordGroupMapper.selectByExample(groupCriteria);
        if (CollectionUtils.isEmpty(keywordGroups)) {
            return Lists.newArrayList();
        }
        // 对返回的MeetingKeyWord A 按照groupId 分组
        Map<Long, List<MeetingKeywordInfo>> groupByGroupId = meetingKeywords.stream().map(item -> {
            // Only id, name and groupId are copied, unlike list(), which copies all keyword
            // properties.
            MeetingKeywordInfo keywordInfo = new MeetingKeywordInfo();
            keywordInfo.setGroupId(item.getGroupId());
            keywordInfo.setName(item.getName());
            keywordInfo.setId(item.getId());
            return keywordInfo;
        }).collect(Collectors.groupingBy(MeetingKeyword::getGroupId));

        // 构建返回结果
        return keywordGroups.stream().map(item -> {
            // Each result entry carries only the group's name and id; its keywordInfos may be null
            // if no keywords mapped to it.
            MeetingKeywordInfo keywordInfo = new MeetingKeywordInfo();
            keywordInfo.setGroupName(item.getName());
            keywordInfo.setGroupId(item.getId());
            // 添加关键词
            keywordInfo.setKeywordInfos(groupByGroupId.get(item.getId()));
            return keywordInfo;
        }).collect(Collectors.toList());
    }









    /**
     *      修改关键词
     *      删除禁用关键词等
     *
     * @param params
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void edit(MeetingKeywordInfo params) {
        // Splits the incoming keywords by their isDel flag: entries with a name that are not
        // flagged are inserted (no id) or updated (with id), and entries with an id that are
        // flagged true are deleted.
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        List<MeetingKeywordInfo> toAddKeywords = params.getKeywordInfos().stream()
                .filter(item ->  Objects.nonNull(item.getName()) && (Objects.isNull(item.getIsDel()) || !item.getIsDel()))
                .collect(Collectors.toList());
        // An entry with isDel true but no id is in neither list, so it is ignored.
        List<Long> toDelKeywords = params.getKeywordInfos().stream()
                .filter(item -> Objects.nonNull(item.getId()) && Objects.nonNull(item.getIsDel()) && item.getIsDel() )
                .map(MeetingKeyword::getId).collect(Collectors.toList());

        // Stays empty when nothing is to be deleted, and delKeywordByIds then returns at once.
        List<MeetingKeyword> delKeywordsInfo = Lists.newArrayList();

        // The rows to delete are loaded before any write, because delKeywordByIds needs the
        // entities and not only their ids.
        if (CollectionUtils.isNotEmpty(toDelKeywords)) {
            MeetingCriteria checkCriteria = new MeetingCriteria();
            checkCriteria.createCriteria().andBizIdEqualTo(currentUser.getBizId()).andIdIn(toDelKeywords);
            delKeywordsInfo = meetingKeywordMapper.selectByExample(checkCriteria);
        }


        // Both checks run before any write, so a rename conflict, a duplicate keyword name or a
        // linked running meeting stops the edit with no changes.
        editParamCheck(params.getGroupId(), params.getGroupName(), toAddKeywords);
        // Throws if any keyword to delete is linked to a meeting whose status is MEETING.
        delkeywordParamCheck(toDelKeywords, currentUser.getBizId());

        log.info("keyword edit param:{}", JSON.toJSONString(params));

        // 分组信息修改

        editKeywordGroup(params.getGroupId(), params.getGroupName());
        // 关键词信息修改
        butchAddKeyword(toAddKeywords, params.getGroupId());

        // 关键词删除
        delKeywordByIds(delKeywordsInfo, currentUser);
    }


    /**
     * Soft-deletes the groups first, then their valid keywords, and finally removes the keywords
     * from any linked remote rooms.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void del(List<Long> groupIds) {
        log.info("keyword delete param:{}", JSON.toJSONString(groupIds));
        // Rejects a null or empty list before anything is written.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(groupIds), "关键词组id不能为空");
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        // 删除组信息
        MeetingKeywordGroup keywordGroup = new MeetingKeywordGroup();
        // Selective update: only the non-null fields (update time, updater and status NO) are
        // written to the matching groups of this biz.
        keywordGroup.setUpdateTime(new Date());
        keywordGroup.setUpdateBy(currentUser.getId());
        keywordGroup.setStatus(YnEnum.NO.getValue());
        MeetingKeywordGroupCriteria criteria = new MeetingKeywordGroupCriteria();
        criteria.createCriteria().andBizIdEqualTo(currentUser.getBizId()).andIdIn(groupIds);
        // Ids of other bizes are filtered out by the criteria and are not touched.
        meetingKeywordGroupMapper.updateByExampleSelective(keywordGroup, criteria);

        // 根据删除的groupId 查出对应的keyword id 删除关键词信息
        MeetingKeywordCriteria queryCriteria = new MeetingKeywordCriteria();
        queryCriteria.createCriteria()
                .andBizIdEqualTo(currentUser.getBizId())
                .andGroupIdIn(groupIds)
                .andStatusIn(validStatus);
        // Collects the valid keywords of the deleted groups; groups with none end the call here,
        // since the group soft-delete is all there is to do.
        List<MeetingKeyword> keywords = meetingKeywordMapper.selectByExample(queryCriteria);
        if (CollectionUtils.isEmpty(keywords)) {
            return;
        }
        List<Long> collect = keywords.stream().map(MeetingKeyword::getId).collect(Collectors.toList());
        // Runs after the group update, but a thrown exception rolls back that update because of
        // the transaction.
        delkeywordParamCheck(collect, currentUser.getBizId());
        // 关键词删除
        delKeywordByIds(keywords, currentUser);
    }




    /**
     * Only external meetings are handled; other meeting types return without writing. With isAdd
     * YES every valid keyword of each group is linked, and otherwise only keywords not yet linked
     * to this meeting are.
     */
    @Override
    public void associateMeetingWithKeywords(Meeting meeting, List<MeetingKeywordInfo> keywordGroups, Long bizId, Integer meetingType, Integer isAdd) {
        // Empty groups, a null biz id or a null meeting make the call a no-op.
        if (CollectionUtils.isEmpty(keywordGroups) || Objects.isNull(bizId) || Objects.isNull(meeting)) {
            return;
        }
        log.info("【直播间关联关键词】meetingId:{}; keywordGroupId:{},bizId:{},isAdd:{}",
                meeting.getId(), JSON.toJSONString(keywordGroups), bizId, isAdd);
        // The meetingType Integer is unboxed for the comparison only after the null check.
        if (!Objects.isNull(meetingType) && meetingType == MeetingType.EXTERNAL_MEETING.getValue()) {
            List<MeetingKeyword> shouldAssociateKeywords = Lists.newArrayList();

            // 收集各关键词组下需要关联的关键词
            for (MeetingKeywordInfo groupInfo : keywordGroups) {
                // Loads the valid keywords of each requested group; a group with none is logged
                // and skipped.
                List<MeetingKeyword> meetingKeywords = queryByGroupId(groupInfo.getGroupId(), bizId);
                if (CollectionUtils.isEmpty(meetingKeywords)){
                    log.info("当前关键词组:{}没有对应关键词信息", groupInfo.getGroupId());
                    continue;
                }

                Set<Long> keywordIds = meetingKeywords.stream().map(MeetingKeyword::getId).collect(Collectors.toSet());
                // The constant is on the left, so a null isAdd falls into the diff branch.
                if (YnEnum.YES.getValue().equals(isAdd)) {
                    shouldAssociateKeywords.addAll(meetingKeywords);
                } else {
                    // 比较直播间-关键词
                    List<MeetingKeywordRel> existMeetingKeywordIds = meetingKeywordRelMapper.selectByMeetingIdAndKeywordId(bizId, meeting.getId(), keywordIds);
                    // Keyword ids that already have a relation row for this meeting are treated as
                    // linked.
                    Set<Long> existKeywordIds = existMeetingKeywordIds.stream().map(MeetingKeywordRel::getKeywordId).collect(Collectors.toSet());
                    // Set difference example: group keywords {1,2,3} with existing links {2}
                    // leaves {1,3} to link.
                    Set<Long> unExistKeywordIds = Sets.newHashSet(keywordIds);
                    unExistKeywordIds.removeAll(existKeywordIds);
                    // Grouping by id gives one keyword per list, so the addAll below adds exactly
                    // that keyword.
                    Map<Long, List<MeetingKeyword>> allKeywords = meetingKeywords.stream().collect(Collectors.groupingBy(MeetingKeyword::getId));
                    for (Long unExistKeywordId : unExistKeywordIds) {
                        shouldAssociateKeywords.addAll(allKeywords.get(unExistKeywordId));
                    }
                }
            }

            // Nothing new to link means no relation rows are inserted and no remote call is made.
            if (CollectionUtils.isEmpty(shouldAssociateKeywords)) {
                log.info("【直播间关联关键词】当前操作：{}; groupInfos:{}, meetingIds:{}", isAdd, JSON.toJSONString(keywordGroups), meeting.getMeetingInfo());
                return;
            }

            // 保存关联信息
            List<KeyName<Long>> keyNameList = shouldAssociateKeywords.stream().map(keyword -> {
                // One active relation row per keyword, carrying the meeting id, title, room id and
                // the meeting's creator.
                MeetingKeywordRel meetingKeywordRel = new MeetingKeywordRel();
                meetingKeywordRel.setKeywordId(keyword.getId());
                meetingKeywordRel.setMeetingId(meeting.getId());
                meetingKeywordRel.setMeetingTitle(meeting.getTitle());
                meetingKeywordRel.setRoomId(meeting.getRoomId());
                meetingKeywordRel.setBizId(bizId);
                meetingKeywordRel.setCreateTime(new Date());
                meetingKeywordRel.setUpdateTime(new Date());
                meetingKeywordRel.setCreateBy(meeting.getCreateBy());
                meetingKeywordRel.setStatus(YnEnum.YES.getValue());
                // The row id is read back right after insert to pair it with the keyword name, so
                // this depends on the mapper filling in the generated key.
                meetingKeywordRelMapper.insert(meetingKeywordRel);
                KeyName<Long> idName = new KeyName<>();
                idName.setKey(meetingKeywordRel.getId());
                idName.setName(keyword.getName());
                return idName;
            }).collect(Collectors.toList());

            // 去对应直播间添加 返回id
            CurrentUserInfo currentUser = LoginUtils.getCurrentUser();

            // 构建百家云参数
            Map<String, String> param = buildAddBjyKeywords(shouldAssociateKeywords, meeting.getRoomId());
            // 构建泛型
            TypeReference<RestfulResult<List<KeywordResp>>> resultTypeToken = new TypeReference<RestfulResult<List<KeywordResp>>>() {
            };
            // 请求百家云
            List<KeywordResp> keywordListResp = baijiacloudApiService.postListBjyApi(resultTypeToken, placeHolderService.getBjyKeywordAddUrl(), param, currentUser.getCorpId(), "新增", "关键词操作");
            // An empty remote response leaves the relation rows in place without a remote keyword
            // id.
            if (CollectionUtils.isEmpty(keywordListResp)) {
                log.warn("【直播间关联关键词】新增直播间响应结果为空：param:{}", param);
                return;
            }

            // Remote ids are matched by word text. Example: rows for "a" and "b" with a response
            // of [{word:"a", id:"x"}] give only the "a" row bjyKeywordId "x", and the "b" row
            // stays without one.
            for (KeyName<Long> keyword : keyNameList) {
                for (KeywordResp resp : keywordListResp) {
                    if (StringUtils.equals(keyword.getName(), resp.getWord())) {
                        MeetingKeywordRel updateData = new MeetingKeywordRel();
                        updateData.setId(keyword.getKey());
                        updateData.setBjyKeywordId(resp.getId());
                        updateData.setUpdateTime(new Date());
                        meetingKeywordRelMapper.updateByPrimaryKeySelective(updateData);
                    }
                }
            }

        }

    }


    /**
     * Builds the remote add request: words is a JSON array of the keyword names, such as
     * ["a","b"], and room_id is the meeting's room.
     */
    private Map<String, String> buildAddBjyKeywords(List<MeetingKeyword> keyword, String roomId) {
        Map<String, String> param = Maps.newHashMap();

        List<String> keywordName = keyword.stream().map(MeetingKeyword::getName).collect(Collectors.toList());
        param.put("words", JSON.toJSONString(keywordName));
        param.put("room_id", roomId);
        return param;
    }

    /**
     * Joins the non-blank remote keyword ids with commas, such as "x,y". Rows without a remote id
     * are dropped, and if none are left an empty map is returned so the caller skips the remote
     * call.
     */
    private Map<String, String> buildButchDelBjyKeywords(List<MeetingKeywordRel> meetingKeywordRels, String roomId) {
        String bjyKeywordsList = meetingKeywordRels.stream().map(MeetingKeywordRel::getBjyKeywordId).filter(StringUtils::isNotBlank).collect(Collectors.joining(","));
        if (StringUtils.isEmpty(bjyKeywordsList)) {
            return Maps.newHashMap();
        }
        Map<String, String> param = Maps.newHashMap();
        param.put("ids", bjyKeywordsList);
        param.put("room_id", roomId);
        return param;
    }


    /**
     * Returns every in-use or synced keyword of one group within the given biz.
     */
    private List<MeetingKeyword> queryByGroupId(Long groupId, Long bizId) {
        MeetingKeywordCriteria criteria = new MeetingKeywordCriteria();
        criteria.createCriteria().andBizIdEqualTo(bizId)
                .andGroupIdEqualTo(groupId)
                .andStatusIn(validStatus);
        return meetingKeywordMapper.selectByExample(criteria);
    }

    /**
     * 新增参数校验
     * @param keyword
     */
    private void addParamCheck(MeetingKeywordInfo keyword) {
        // bizId is taken from the current user and written onto the input before its null check,
        // so that check only fails if the login context has no biz id.
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(Objects.nonNull(keyword), "关键词信息不能为空");
        keyword.setBizId(currentUser.getBizId());
        Preconditions.checkArgument(StringUtils.isNotBlank(keyword.getGroupName()), "关键词组不能为空");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(keyword.getKeywordInfos()), "关键词不能为空");
        Preconditions.checkArgument(Objects.nonNull(keyword.getBizId()), "商户id 不能为空");

        // Looks for a group of this biz with the same name; any match makes the add fail with a
        // name-exists error.
        MeetingKeywordGroupCriteria criteria = new MeetingKeywordGroupCriteria();
        criteria.createCriteria().andBizIdEqualTo(currentUser.getBizId())
                .andNameEqualTo(keyword.getGroupName())
                .andStatusIn(validStatus);
        List<MeetingKeywordGroup> keywordGroups = meetingKeywordGroupMapper.selectByExample(criteria);
        if (CollectionUtils.isNotEmpty(keywordGroups)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "关键词组名：[" + keyword.getGroupName() + "] 已存在");
        }
    }

    /**
     * Checks that the group belongs to this biz, that its new name is not used by a different
     * active group, and that no two keywords to save share a name.
     */
    private void editParamCheck(Long groupId, String groupName, List<MeetingKeywordInfo> toUpdateKeyword) {
        Preconditions.checkArgument(Objects.nonNull(groupId), "关键词组id不能为空");
        Preconditions.checkArgument(Objects.nonNull(groupName), "关键词名称不能为空");
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        MeetingKeywordGroupCriteria ownCriteria = new MeetingKeywordGroupCriteria();
        ownCriteria.createCriteria().andIdIn(Lists.newArrayList(groupId)).andBizIdEqualTo(currentUser.getBizId());
        List<MeetingKeywordGroup> ownGroups = meetingKeywordGroupMapper.selectByExample(ownCriteria);
        // A group id of another biz, or an unknown group id, fails here.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(ownGroups), "关键词组不存在");
        // Renaming to the group's own current name is allowed because the matching id is the same.
        MeetingKeywordGroup group = keywordGroupByName(groupName, currentUser.getBizId());
        if (Objects.nonNull(group) && !group.getId().equals(groupId)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "关键词组名：[" + groupName + "] 已存在");
        }

        if (CollectionUtils.isEmpty(toUpdateKeyword)) {
            return;
        }
        // toUpdateKeyword 名称查重
        Map<String, List<MeetingKeywordInfo>> collect = toUpdateKeyword.stream()
                .filter(item -> StringUtils.isNotBlank(item.getName()))
                .collect(Collectors.groupingBy(MeetingKeywordInfo::getName));
        // Example: two entries named "x" make a list of size 2 and raise the name-exists error.
        // Blank names were filtered out before grouping and are not checked.
        for (Map.Entry<String, List<MeetingKeywordInfo>> entry : collect.entrySet()) {
            if (entry.getValue().size() > 1) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "关键词组名：[" + entry.getKey() + "] 已存在");
            }
        }

    }


    /**
     * 删除参数校验
     *  判断当前的关键词是否已经关联直播间，如果已经关联直播间，则判断该直播间是否正在进行中 是 则不能删除并溢出提示
     * @param keywordIds
     * @param bizId
     */
    private void delkeywordParamCheck(List<Long> keywordIds, Long bizId) {
        // An empty id list or a null biz id passes the check.
        if (CollectionUtils.isEmpty(keywordIds) || Objects.isNull(bizId)) {
            return;
        }

        // 查询当前的关键词是否已经关联直播间
        MeetingKeywordRelCriteria relCriteria = new MeetingKeywordRelCriteria();
        // Uses relation rows of any status, so even an inactive link to a running meeting blocks
        // the delete.
        relCriteria.createCriteria().andBizIdEqualTo(bizId).andKeywordIdIn(keywordIds).andMeetingIdIsNotNull();
        List<MeetingKeywordRel> keywordRels = meetingKeywordRelMapper.selectByExample(relCriteria);
        if (CollectionUtils.isEmpty(keywordRels)) {
            return;
        }
        // A meeting id can repeat here; the IN query below returns each meeting once.
        List<Long> meetingIds = keywordRels.stream().map(MeetingKeywordRel::getMeetingId).collect(Collectors.toList());

        // 直播间状态为进行中的 不允许删除
        MeetingCriteria meetingCriteria = new MeetingCriteria();
        // Meetings are looked up by id alone, without a biz filter.
        meetingCriteria.createCriteria().andIdIn(meetingIds);
        List<Meeting> meetings = meetingMapper.selectByExample(meetingCriteria);
        if (CollectionUtils.isEmpty(meetings)){
            return;
        }

        // The first meeting in MEETING status stops the whole delete with its title in the
        // message.
        for (Meeting meeting : meetings) {
            if (meeting.getStatus() == MeetingStatus.MEETING.getValue()) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前直播间关联的直播间： " + meeting.getTitle() + "正在进行中，无法删除" );
            }
        }
    }

    /**
     *      删除关键词
     *      同时 竞品关联直播间时，调用百家云接口去删除对应商户下的竞品关键词
     * @param keywords
     * @param currentUser
     */
    public void delKeywordByIds(List<MeetingKeyword> keywords, CurrentUserInfo currentUser) {
        // Soft-deletes the given keywords by setting status DELETED, then asks the remote API to
        // drop their copies in every room they are linked to.
        if (CollectionUtils.isEmpty(keywords)) return;
        List<Long> keywordIds = keywords.stream().map(MeetingKeyword::getId).collect(Collectors.toList());
        MeetingKeyword meetingKeyword = new MeetingKeyword();
        // Selective update: only status, update time and updater change, and only for rows of this
        // biz.
        meetingKeyword.setStatus(KeywordStatusEnum.DELETED.getValue());
        meetingKeyword.setUpdateTime(new Date());
        meetingKeyword.setUpdateBy(currentUser.getId());
        MeetingKeywordCriteria keywordCriteria = new MeetingKeywordCriteria();
        keywordCriteria.createCriteria().andBizIdEqualTo(currentUser.getBizId()).andIdIn(keywordIds);
        meetingKeywordMapper.updateByExampleSelective(meetingKeyword, keywordCriteria);

        // 关键词-room删除
        MeetingKeywordRelCriteria relCriteria = new MeetingKeywordRelCriteria();
        // Only relation rows with a room id can have a remote copy, so the rest are skipped; the
        // relation rows themselves are not changed here.
        relCriteria.createCriteria().andKeywordIdIn(keywordIds).andBizIdEqualTo(currentUser.getBizId()).andRoomIdIsNotNull();
        List<MeetingKeywordRel> meetingKeywordRels = meetingKeywordRelMapper.selectByExample(relCriteria);

        // Keywords never linked to a room need no remote call.
        if (CollectionUtils.isEmpty(meetingKeywordRels)) {
            log.info("当前关键词，未绑定直播间，直接删除 keywordIds:{}", JSON.toJSONString(keywordIds));
            return;
        }

        // 调用百家云接口
        TypeReference<RestfulResult<KeywordResp>> resultTypeToken = new TypeReference<RestfulResult<KeywordResp>>() {};
        // 按照RoomId分组 关键词调用百家云接口批量删除
        Map<String, List<MeetingKeywordRel>> groupByRoomIds = meetingKeywordRels.stream().collect(Collectors.groupingBy(MeetingKeywordRel::getRoomId));
        // One batch delete per room. Example: rows for room A with remote ids x and y, and room B
        // with z, give two calls: ids "x,y" for A and "z" for B.
        for (Map.Entry<String, List<MeetingKeywordRel>> entry : groupByRoomIds.entrySet()) {
            Map<String, String> param = buildButchDelBjyKeywords(entry.getValue(), entry.getKey());
            // A room whose rows all lack a remote id is logged and skipped.
            if (MapUtils.isEmpty(param)) {
                log.warn("调用百家云接口构建的参数为空：param:{}", JSON.toJSONString(entry));
                continue;
            }

            // The response is parsed into KeywordResp but not used.
            baijiacloudApiService.postBjyApi(resultTypeToken, placeHolderService.getBjyKeywordButchDelUrl(), param, currentUser.getCorpId(), "删除", "关键词操作");
        }
    }




    /**
     * Throws if an active group with this name already exists for the biz, otherwise inserts a new
     * active group with a number from idGen and the current user as creator.
     */
    private MeetingKeywordGroup addKeywordGroup(String groupName) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        MeetingKeywordGroup group = keywordGroupByName(groupName, currentUser.getBizId());
        if (Objects.nonNull(group)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "关键词组名：[" + groupName + "] 已存在");
        }


        // The inserted object is returned so add() can use its id, which depends on the mapper
        // filling in the generated key.
        MeetingKeywordGroup keywordGroup = new MeetingKeywordGroup();
        keywordGroup.setBizId(currentUser.getBizId());
        keywordGroup.setNum(idGen.getNum());
        keywordGroup.setName(groupName);
        keywordGroup.setCreateBy(currentUser.getId());
        keywordGroup.setStatus(YnEnum.YES.getValue());
        keywordGroup.setUpdateBy(currentUser.getId());
        keywordGroup.setUpdateTime(new Date());
        keywordGroup.setCreateTime(new Date());
        meetingKeywordGroupMapper.insert(keywordGroup);
        return keywordGroup;
    }

    /**
     * Only the name and update time change; the biz filter keeps another biz's group from being
     * renamed.
     */
    private void editKeywordGroup(Long groupId, String groupName) {
        MeetingKeywordGroup keywordGroup = new MeetingKeywordGroup();
        keywordGroup.setName(groupName);
        keywordGroup.setUpdateTime(new Date());
        MeetingKeywordGroupCriteria criteria = new MeetingKeywordGroupCriteria();
        criteria.createCriteria().andIdIn(Lists.newArrayList(groupId)).andBizIdEqualTo(LoginUtils.getCurrentUserBizId());
        meetingKeywordGroupMapper.updateByExampleSelective(keywordGroup, criteria);
    }


    /**
     * 关键词编辑  有关键词id为修改 没有关键词id为新增
     * @param keywordInfo
     * @return
     */
    private MeetingKeyword addOrModKeyword(MeetingKeywordInfo keywordInfo) {
        // An entry without an id is inserted as a new in-use keyword; an entry with an id updates
        // the existing row's name, update time and updater.
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(Objects.nonNull(keywordInfo.getName()), "关键词名不能为空");
        Preconditions.checkArgument(Objects.nonNull(keywordInfo.getGroupId()), "关键词组不能为空");
        MeetingKeyword keyword = new MeetingKeyword();
        // These fields are set only on insert, so an update never moves a keyword to another group
        // or changes its status.
        if (Objects.isNull(keywordInfo.getId())) {
            keyword.setNum(idGen.getNum());
            keyword.setGroupId(keywordInfo.getGroupId());
            keyword.setBizId(currentUser.getBizId());
            keyword.setCreateTime(new Date());
            keyword.setCreatorBy(currentUser.getId());
            keyword.setStatus(KeywordStatusEnum.IN_USED.getValue());
        }
        // The name is trimmed before saving, but the duplicate check in editParamCheck compares
        // names before trimming.
        keyword.setName(keywordInfo.getName().trim());
        keyword.setUpdateTime(new Date());
        keyword.setUpdateBy(currentUser.getId());

        // Inserts write the full entity; the else branch updates only the non-null fields.
        if (Objects.isNull(keywordInfo.getId())) {
            log.info("新增直播间关键词为：{}", JSON.toJSONString(keyword));
            meetingKeywordMapper.insert(keyword);
        } else {
            // A selective update by the keyword's id from keywordInfo, limited to the current biz.
            keyword.setId(keywordInfo.getId());
            MeetingKeywordCriteria updateCriteria = new MeetingKeywordCriteria();
            updateCriteria.createCriteria().andIdIn(Lists.newArrayList(keywordInfo.getId())).andBizIdEqualTo(currentUser.getBizId());
            meetingKeywordMapper.updateByExampleSelective(keyword, updateCriteria);
        }
        return keyword;
    }

    /**
     * Finds the active group of a biz with this exact name; selectOne returns null when none
     * exists.
     */
    private MeetingKeywordGroup keywordGroupByName(String groupName, Long bizId) {
        MeetingKeywordGroup queryCondition = new MeetingKeywordGroup();
        queryCondition.setBizId(bizId);
        queryCondition.setName(groupName);
        queryCondition.setStatus(YnEnum.YES.getValue());
        return meetingKeywordGroupMapper.selectOne(queryCondition);
    }

    /**
     *     批量添加关键词 以分组一把进行添加
     * @param keywordInfos
     * @param groupId
     */
    private List<MeetingKeyword> butchAddKeyword(List<MeetingKeywordInfo> keywordInfos, Long groupId) {
        // Assigns groupId to every entry before saving, so addOrModKeyword's group check always
        // passes here.
        if (CollectionUtils.isEmpty(keywordInfos)) {
            return Lists.newArrayList();
        }
        List<MeetingKeyword> result = Lists.newArrayList();
        // Keywords are saved one at a time; an exception on any entry rolls back the whole calling
        // transaction.
        for (MeetingKeywordInfo keywordInfo : keywordInfos) {
            keywordInfo.setGroupId(groupId);
            MeetingKeyword meetingKeyword = addOrModKeyword(keywordInfo);
            result.add(meetingKeyword);
        }
        return result;
    }

}
