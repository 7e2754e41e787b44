/*
 * Manages a user's quick tag groups, each a named group holding references to WeWork tags, through
 * create, modify, delete and two read paths. Group rows go through QuickTagGroupMapper and their
 * tag rows through QuickTagMapper, linked by the group's database id, while callers only ever see
 * the generated num. Every public method first reads the current user from LoginUtils, then stamps
 * new rows with that user's id and bizId and filters reads by that user's id. Modifying a group
 * replaces its tags wholesale, and deleting one marks the group deleted and removes its tags. Both
 * read paths page through groups via one shared helper.
 */
package com.syrizo.scrm.reply.service.impl;

import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.quickreply.entity.QuickTag;
import com.syrizo.scrm.dal.quickreply.entity.QuickTagGroup;
import com.syrizo.scrm.dal.quickreply.mapper.QuickTagGroupMapper;
import com.syrizo.scrm.dal.quickreply.mapper.QuickTagMapper;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkTagMapper;
import com.syrizo.scrm.reply.dto.request.QuickTagAddOrModReqDto;
import com.syrizo.scrm.reply.dto.request.QuickTagDto;
import com.syrizo.scrm.reply.dto.request.QuickTagListReqDto;
import com.syrizo.scrm.reply.dto.response.QuickTagGroupRespDto;
import com.syrizo.scrm.reply.dto.response.QuickTagRespDto;
import com.syrizo.scrm.reply.service.QuickTagService;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class QuickTagServiceImpl implements QuickTagService {

    private static final Logger log = LoggerFactory.getLogger(QuickTagServiceImpl.class);

    @Resource
    private QuickTagMapper quickTagMapper;

    @Resource
    private QuickTagGroupMapper quickTagGroupMapper;

    @Resource
    private WeworkTagMapper weworkTagMapper;

    /**
     * Supplies the num of every new group and tag; these nums, not database ids, are what
     * responses expose and what mod and del look groups up by.
     */
    @Resource
    private IdGen idGen;

    @Override
    public void add(QuickTagAddOrModReqDto req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("quick tag add req:{}, operatorId:{}", req, userInfo.getId());
        req.validateAddParams();

        // The name check is scoped to this bizId and creator id, so two users may each own a group
        // with the same name.
        int count = quickTagGroupMapper.queryCountByGroupName(userInfo.getBizId(), userInfo.getId(), req.getGroupName());
        if (count > 0) {
            log.info("quick tag add groupName:{}已存在", req.getGroupName());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "快捷标签组名已存在");
        }

        Date curTime = new Date();
        QuickTagGroup quickTagGroup = buildQuickTagGroup(userInfo, req.getGroupName(), curTime);
        // The tag rows built below read quickTagGroup.getId() after this insert, so they rely on
        // the insert filling in the group's generated id.
        quickTagGroupMapper.insertSelective(quickTagGroup);

        // A null or empty tag list still leaves the new group saved, just with no tags.
        if (CollectionUtils.isEmpty(req.getTags())) {
            log.info("quick tag add tags is empty");
            return;
        }
        // The tags reuse curTime, so their create and update times match the group's exactly.
        List<QuickTag> quickTags = buildQuickTags(userInfo, quickTagGroup.getId(), req.getTags(), curTime);
        quickTagMapper.batchInsert(quickTags);
    }

    @Override
    public void mod(QuickTagAddOrModReqDto req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("quick tag mod req:{}, operatorId:{}", req, userInfo.getId());
        req.validateModParams();
        // req.getId() carries the group's num, the value that list and getTagGroups return as id.
        QuickTagGroup quickTagGroup = quickTagGroupMapper.selectByNum(req.getId());
        // A group owned by another biz or creator is reported with the same error as a missing one,
        // so a caller cannot tell them apart.
        if (quickTagGroup == null || !Objects.equals(quickTagGroup.getBizId(), userInfo.getBizId())
                || !Objects.equals(quickTagGroup.getCreateBy(), userInfo.getId())) {
            log.info("根据num:{}未查询到快捷标签组", req.getId());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请求参数不合法");
        }

        // The uniqueness check only runs when the name actually changes, so resubmitting the
        // current name cannot be rejected by matching the group's own row.
        if (!req.getGroupName().equals(quickTagGroup.getGroupName())) {
            int count = quickTagGroupMapper.queryCountByGroupName(userInfo.getBizId(), userInfo.getId(), req.getGroupName());
            if (count > 0) {
                log.info("groupName:{}已存在", req.getGroupName());
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, "快捷标签组名已存在");
            }
            quickTagGroup.setGroupName(req.getGroupName());
            quickTagGroup.setUpdateBy(userInfo.getId());
            quickTagGroup.setUpdateTime(new Date());
            quickTagGroupMapper.updateByPrimaryKey(quickTagGroup);
        }

        // Tags are replaced wholesale rather than diffed: with stored tags A and B and a request
        // of A and C, both old rows are removed and new rows for A and C are inserted with fresh
        // nums. An empty request list leaves the group with no tags.
        quickTagMapper.deleteByQuickTagGroupId(quickTagGroup.getId());
        if (CollectionUtils.isEmpty(req.getTags())) {
            return;
        }
        List<QuickTag> quickTags = buildQuickTags(userInfo, quickTagGroup.getId(), req.getTags(), new Date());
        quickTagMapper.batchInsert(quickTags);
    }

    @Override
    public void del(String id) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("quick tag del id:{}, operatorId:{}", id, userInfo.getId());

        QuickTagGroup quickTagGroup = quickTagGroupMapper.selectByNum(id);
        if (quickTagGroup == null || !Objects.equals(quickTagGroup.getBizId(), userInfo.getBizId())
                || !Objects.equals(quickTagGroup.getCreateBy(), userInfo.getId())) {
            log.info("根据num:{}未查询到快捷标签组", id);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请求参数不合法");
        }

        // The group row is kept and flagged with isDeleted = 1 instead of being removed, and the
        // update also records who deleted it and when.
        quickTagGroup.setIsDeleted(NumberUtils.INTEGER_ONE);
        quickTagGroup.setUpdateBy(userInfo.getId());
        quickTagGroup.setUpdateTime(new Date());
        quickTagGroupMapper.updateByPrimaryKey(quickTagGroup);

        quickTagMapper.deleteByQuickTagGroupId(quickTagGroup.getId());
    }

    @Override
    public List<QuickTagRespDto> list(QuickTagListReqDto req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("quick tag list req:{}, operatorId:{}", req, userInfo.getId());
        // Listing is filtered by creator id only, while mod and del check both bizId and creator id.
        List<QuickTagGroup> quickTagGroups = getQuickTagGroupList(req.getPageDto(), req.getGroupName(), userInfo.getId());
        if (CollectionUtils.isEmpty(quickTagGroups)) {
            return Collections.emptyList();
        }

        List<Long> quickTagGroupIds = quickTagGroups.stream().map(QuickTagGroup::getId).collect(Collectors.toList());
        // All tags for the page's groups are fetched in one query and grouped in memory, rather
        // than queried group by group.
        List<QuickTag> quickTags = quickTagMapper.selectByQuickTagGroupIds(quickTagGroupIds);
        Map<Long, List<QuickTag>> quickTagGroupId2TagsMap = null;
        Map<String, String> weworkTagId2NameMap = null;
        // Both maps stay null when no group on the page has tags; the loop below checks for that
        // before using them.
        if (CollectionUtils.isNotEmpty(quickTags)) {
            quickTagGroupId2TagsMap = quickTags.stream().collect(Collectors.groupingBy(QuickTag::getQuickTagGroupId));
            List<String> weworkTagIds = quickTags.stream().map(QuickTag::getWeworkTagId).collect(Collectors.toList());
            // Names are looked up by the user's corpId. A stored tag whose id is absent from this
            // map is dropped from the response.
            weworkTagId2NameMap = weworkTagMapper.queryTagIdAndName(userInfo.getCorpId(), weworkTagIds);
        }
        List<QuickTagRespDto> respDtos = Lists.newArrayList();

        for (QuickTagGroup quickTagGroup : quickTagGroups) {
            QuickTagRespDto quickTagResp = new QuickTagRespDto();
            respDtos.add(quickTagResp);
            // The response id is the group's num, which callers later pass back to mod and del.
            quickTagResp.setId(quickTagGroup.getNum());
            quickTagResp.setGroupName(quickTagGroup.getGroupName());
            quickTagResp.setCreateTime(quickTagGroup.getCreateTime());

            // A group without tags keeps tags unset (null) instead of an empty list, so callers
            // must handle both.
            if (MapUtils.isEmpty(quickTagGroupId2TagsMap) || !quickTagGroupId2TagsMap.containsKey(quickTagGroup.getId())) {
                continue;
            }
            List<QuickTagDto> tags = Lists.newArrayList();
            quickTagResp.setTags(tags);
            for (QuickTag quickTag : quickTagGroupId2TagsMap.get(quickTagGroup.getId())) {
                // Example: with stored tags t1 and t2 and a name found only for t1, the group
                // lists t1 alone; if neither is found, tags is an empty list rather than null.
                if (weworkTagId2NameMap == null || !weworkTagId2NameMap.containsKey(quickTag.getWeworkTagId())) {
                    continue;
                }
                QuickTagDto quickTagDto = new QuickTagDto();
                tags.add(quickTagDto);
                quickTagDto.setId(quickTag.getNum());
                quickTagDto.setWeworkTagId(quickTag.getWeworkTagId());
                quickTagDto.setWeworkTagGroupId(quickTag.getWeworkTagGroupId());
                quickTagDto.setWeworkTagName(weworkTagId2NameMap.get(quickTag.getWeworkTagId()));
            }
        }
        return respDtos;
    }

    /**
     * Returns only each group's num and name, with no tag lookup, and applies no name filter.
     */
    @Override
    public List<QuickTagGroupRespDto> getTagGroups(PageDto pageDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        List<QuickTagGroup> quickTagGroups = getQuickTagGroupList(pageDto, null, userInfo.getId());

        if (CollectionUtils.isEmpty(quickTagGroups)) {
            return Collections.emptyList();
        }
        List<QuickTagGroupRespDto> respDtos = Lists.newArrayList();
        for (QuickTagGroup quickTagGroup : quickTagGroups) {
            QuickTagGroupRespDto respDto = new QuickTagGroupRespDto();
            respDtos.add(respDto);
            respDto.setId(quickTagGroup.getNum());
            respDto.setGroupName(quickTagGroup.getGroupName());
        }
        return respDtos;
    }

    /**
     * Creator and updater are both the current user, both timestamps share curTime, and isDeleted
     * starts at 0.
     */
    private QuickTagGroup buildQuickTagGroup(CurrentUserInfo userInfo, String groupName, Date curTime) {
        QuickTagGroup quickTagGroup = new QuickTagGroup();
        quickTagGroup.setNum(idGen.getNum());
        quickTagGroup.setBizId(userInfo.getBizId());
        quickTagGroup.setGroupName(groupName);
        quickTagGroup.setCreateBy(userInfo.getId());
        quickTagGroup.setCreateTime(curTime);
        quickTagGroup.setUpdateBy(userInfo.getId());
        quickTagGroup.setUpdateTime(curTime);
        quickTagGroup.setIsDeleted(NumberUtils.INTEGER_ZERO);
        return quickTagGroup;
    }

    /**
     * Builds one row per request entry in order, each with its own num; duplicate entries become
     * duplicate rows.
     */
    private List<QuickTag> buildQuickTags(CurrentUserInfo userInfo, Long quickTagGroupId, List<QuickTagDto> tags, Date curTime) {
        List<QuickTag> quickTags = Lists.newArrayList();
        for (QuickTagDto tagDto : tags) {
            QuickTag quickTag = new QuickTag();
            quickTags.add(quickTag);
            quickTag.setNum(idGen.getNum());
            quickTag.setBizId(userInfo.getBizId());
            quickTag.setQuickTagGroupId(quickTagGroupId);
            quickTag.setWeworkTagGroupId(tagDto.getWeworkTagGroupId());
            quickTag.setWeworkTagId(tagDto.getWeworkTagId());
            quickTag.setCreateBy(userInfo.getId());
            quickTag.setCreateTime(curTime);
            quickTag.setUpdateBy(userInfo.getId());
            quickTag.setUpdateTime(curTime);
            quickTag.setIsDeleted(NumberUtils.INTEGER_ZERO);
        }
        return quickTags;
    }

    /**
     * When pageDto is given, the total count is written back into it as a side effect so the
     * caller can return it. Offset is (pageNum - 1) * pageSize, e.g. page 3 of size 20 gives
     * offset 40. Without pageDto no count query runs and offset and pageSize are passed to
     * queryList as null.
     */
    private List<QuickTagGroup> getQuickTagGroupList(PageDto pageDto, String groupName, Long createBy) {
        Integer offset = null;
        Integer pageSize = null;
        if (pageDto != null) {
            int count = quickTagGroupMapper.queryCountByCreateBy(createBy, groupName);
            pageDto.setCount(count);
            pageSize = pageDto.getPageSize();
            offset = (pageDto.getPageNum()-1) * pageSize;
        }
        return quickTagGroupMapper.queryList(offset, pageSize, createBy, groupName);
    }
}
