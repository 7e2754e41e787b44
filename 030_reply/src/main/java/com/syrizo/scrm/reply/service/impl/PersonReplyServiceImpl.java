/*
 * Manages a signed-in user's personal quick replies: their groups, the reply entries, the keywords
 * linked to each reply, and links from company reply numbers to personal reply numbers. Each
 * public method first obtains the current user through baseValidate and passes that user's id and
 * corp id into its mapper calls. The four write methods are transactional and roll back on any
 * exception, while listGroup and list only read. The private builders give every new row the user
 * as creator and updater, current timestamps, corp and biz ids, isDeleted 0 and a fresh num from
 * idGen.
 */
package com.syrizo.scrm.reply.service.impl;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.dto.jsmsg.UniformMsgDto;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.quickreply.dto.PersonReplyQueryParams;
import com.syrizo.scrm.dal.quickreply.entity.PersonQuickReply;
import com.syrizo.scrm.dal.quickreply.entity.PersonQuickReplyKeywordRelation;
import com.syrizo.scrm.dal.quickreply.entity.PersonQuickReplyOrg;
import com.syrizo.scrm.dal.quickreply.entity.QuickReplyRelation;
import com.syrizo.scrm.dal.quickreply.mapper.PersonQuickReplyKeywordRelationMapper;
import com.syrizo.scrm.dal.quickreply.mapper.PersonQuickReplyMapper;
import com.syrizo.scrm.dal.quickreply.mapper.PersonQuickReplyOrgMapper;
import com.syrizo.scrm.dal.quickreply.mapper.QuickReplyRelationMapper;
import com.syrizo.scrm.reply.dto.request.PersonAddReqDto;
import com.syrizo.scrm.reply.dto.request.PersonDelReqDto;
import com.syrizo.scrm.reply.dto.request.PersonGroupModReqDto;
import com.syrizo.scrm.reply.dto.request.PersonListReqDto;
import com.syrizo.scrm.reply.dto.request.PersonModReqDto;
import com.syrizo.scrm.reply.dto.response.PersonGroupListRespDto;
import com.syrizo.scrm.reply.dto.response.PersonListRespDto;
import com.syrizo.scrm.reply.service.PersonReplyService;
import com.syrizo.scrm.reply.service.ReplyContentHandleService;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service bean whose only fields are injected collaborators, so per-call state lives in
 * locals and the current-user lookup.
 */
@Service
public class PersonReplyServiceImpl implements PersonReplyService {

    private static final Logger log = LoggerFactory.getLogger(PersonReplyServiceImpl.class);

    /**
     * Supplies the num value that each built row receives; reply nums are what mod, del and the
     * company-reply links refer to.
     */
    @Autowired
    private IdGen idGen;

    @Autowired
    private PersonQuickReplyMapper personQuickReplyMapper;

    @Autowired
    private PersonQuickReplyOrgMapper personQuickReplyOrgMapper;

    /**
     * Keyword rows point at a reply by its database id (personReplyId), not by its num.
     */
    @Autowired
    private PersonQuickReplyKeywordRelationMapper relationMapper;

    /**
     * Holds pairs of company reply num and personal reply num, written by add and read and removed
     * by del.
     */
    @Autowired
    private QuickReplyRelationMapper quickReplyRelationMapper;

    /**
     * Turns the stored content string back into a message list and processes media ids in it.
     */
    @Autowired
    private ReplyContentHandleService replyContentHandleService;

    @Override
    public List<PersonGroupListRespDto> listGroup() {

        CurrentUserInfo userInfo = baseValidate();

        log.info("listGroup: bizId:{}, corpId:{}, id:{}" , userInfo.getBizId(), userInfo.getCorpId(), userInfo.getId());

        // 根据userId 获取分组
        List<PersonQuickReplyOrg> personQuickReplyOrgs = personQuickReplyOrgMapper.queryByUserId(userInfo.getCorpId(), userInfo.getId());
        if (CollectionUtils.isEmpty(personQuickReplyOrgs)) {
            log.info("listGroup: 查询无分组，userId:{}", userInfo.getId());
            return Collections.emptyList();
        }

        List<PersonGroupListRespDto> respDtos = Lists.newArrayList();
        for (PersonQuickReplyOrg org : personQuickReplyOrgs) {
            PersonGroupListRespDto respDto = new PersonGroupListRespDto();
            respDto.setGroupName(org.getGroupName());
            respDto.setOrder(org.getOrder());
            respDto.setGroupId(org.getId());
            respDto.setIsDefault(org.getIsDefault());
            respDtos.add(respDto);
        }

        return respDtos;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void addOrModGroup(List<PersonGroupModReqDto> reqDtoList) {
        log.info("addOrModGroup reqDtoList:{}" , JSON.toJSONString(reqDtoList));

        CurrentUserInfo userInfo = baseValidate();

        log.info("addOrModGroup: bizId:{}, corpId:{}, id:{}" , userInfo.getBizId(), userInfo.getCorpId(), userInfo.getId());

        // Rejects a null list or repeated names in the request; an empty list passes, and the
        // delete step then removes every existing group of the user.
        validate(reqDtoList);

        // If two entries share a group id the later one is kept in this map, but both still reach
        // the loop below.
        Map<Long, PersonGroupModReqDto> dtoMap = reqDtoList.stream().collect(Collectors.toMap(PersonGroupModReqDto::getGroupId, a -> a, (k1, k2) -> k2));

        // 根据userId 获取分组
        List<PersonQuickReplyOrg> personQuickReplyOrgs = personQuickReplyOrgMapper.queryByUserId(userInfo.getCorpId(), userInfo.getId());

        Map<Long, PersonQuickReplyOrg> replyOrgMap = personQuickReplyOrgs.stream().collect(Collectors.toMap(PersonQuickReplyOrg::getId, a -> a, (k1, k2) -> k2));
        // The name map is consulted only for entries whose id is not an existing one, so an entry
        // that keeps its id goes to update whatever its name is.
        Map<String, PersonQuickReplyOrg> replyOrgNameMap = personQuickReplyOrgs.stream().collect(Collectors.toMap(PersonQuickReplyOrg::getGroupName, a -> a, (k1, k2) -> k2));

        List<PersonQuickReplyOrg> insertList = Lists.newArrayList();
        List<PersonQuickReplyOrg> updateList = Lists.newArrayList();
        Set<Long> deleteList = new HashSet<>();

        // 遍历已有的分组，请求中没有的分组id视为已被删除
        for (PersonQuickReplyOrg org : personQuickReplyOrgs) {
            if (!dtoMap.containsKey(org.getId())) {
                deleteList.add(org.getId());
            }
        }
        //遍历请求数据 如果id已经存在则修改，否则判断名字是否存在，如果存在则跳过，如果不存在，则新增
        for (PersonGroupModReqDto dto : reqDtoList) {
            // Update rows come from the same builder as inserts, so they also carry a new num,
            // fresh create fields and isDefault 0.
            if (replyOrgMap.containsKey(dto.getGroupId())) {
                updateList.add(buildReplyOrg(dto, userInfo));
                continue;
            }

            if (!replyOrgNameMap.containsKey(dto.getGroupName())) {
                insertList.add(buildReplyOrg(dto, userInfo));
                continue;
            }
            log.warn("addOrModGroup: 分组名已存在，groupName:{},userId:{}", dto.getGroupName(), userInfo.getId());
        }

        // 新增
        if (CollectionUtils.isNotEmpty(insertList)) {
            // Inserts run first, then updates, then deletes; deleteList holds only ids read from
            // this user's own rows.
            personQuickReplyOrgMapper.batchInsert(insertList);
        }

        // 修改
        if (CollectionUtils.isNotEmpty(updateList)) {
            personQuickReplyOrgMapper.batchUpdate(updateList);
        }

        // 删除
        if (CollectionUtils.isNotEmpty(deleteList)) {
            personQuickReplyOrgMapper.batchDelete(userInfo.getId(), userInfo.getId(), userInfo.getCorpId(), deleteList);
        }

    }

    @Override
    public List<PersonListRespDto> list(PersonListReqDto reqDto) {
        log.info("list: reqDto:{}", reqDto);

        CurrentUserInfo userInfo = baseValidate();

        log.info("list: bizId:{}, corpId:{}, id:{}" , userInfo.getBizId(), userInfo.getCorpId(), userInfo.getId());

        // 构造查询条件
        PersonReplyQueryParams params = reqDto.convertToQueryCondition(userInfo.getId(), userInfo.getCorpId(), reqDto.getGroupId(), reqDto.getQuery());
        List<PersonQuickReply> personQuickReplys = personQuickReplyMapper.queryListByCondition(params);

        // This count is kept unless the keyword fallback finds at least one relation, in which
        // case the keyword count replaces it.
        int count = personQuickReplyMapper.getCountByCondition(params);

        if (CollectionUtils.isEmpty(personQuickReplys)) {
            // 关键词搜索

            List<PersonQuickReplyKeywordRelation> relations = relationMapper.queryListByCondition(params);
            if (CollectionUtils.isNotEmpty(relations)) {
                count = relationMapper.getCountByKeyword(params);
                log.info("list: 关键词搜索 count :{}" , count);

                // Matching keyword rows are reduced to distinct reply ids, so a reply hit by
                // several keywords is fetched once.
                Set<Long> replyIds = relations.stream().map(PersonQuickReplyKeywordRelation::getPersonReplyId).collect(Collectors.toSet());
                if (CollectionUtils.isNotEmpty(replyIds)) {
                    log.info("list: 关键词搜索 replyIds.size :{} " , replyIds.size());

                    personQuickReplys = personQuickReplyMapper.getListByIds(replyIds, userInfo.getId(), userInfo.getCorpId());

                }

            }

        }

        if (CollectionUtils.isEmpty(personQuickReplys)) {
            log.warn("list: 根据查询条件:{}未获取到记录", params);
            return Collections.emptyList();
        }

        // 处理分页
        if (Objects.nonNull(reqDto.getPageDto())) {
            reqDto.getPageDto().setCount(count);
            reqDto.getPageDto().setCurPageCount(personQuickReplys.size());
        }

        List<PersonListRespDto> respDtos = Lists.newArrayList();
        for (PersonQuickReply reply : personQuickReplys) {
            PersonListRespDto respDto = new PersonListRespDto();

            respDto.setCount(reply.getCount());

            // Content is stored as a JSON string by add and mod, so it is parsed back here and its
            // media ids processed using the user's biz and corp id, once per reply.
            List<UniformMsgDto> contentList = replyContentHandleService.getMsgList(reply.getContent());
            replyContentHandleService.handleMsgMediaId(userInfo.getBizId(), userInfo.getCorpId(), contentList);

            respDto.setContentList(contentList);
            respDto.setTitle(reply.getTitle());
            respDto.setLastTime(reply.getLastTime());
            respDto.setNum(reply.getNum());
            respDto.setGroupId(reply.getGroupId());
            respDto.setIsTop(reply.getIsTop());

            // 查询关键词
            List<PersonQuickReplyKeywordRelation> relations = relationMapper.queryByReplyId(reply.getId(), userInfo.getCorpId(), userInfo.getId());
            if (CollectionUtils.isNotEmpty(relations)) {
                Set<String> keywords = Sets.newHashSet();
                for (PersonQuickReplyKeywordRelation relation : relations) {
                    keywords.add(relation.getKeyword());
                }
                respDto.setKeywords(keywords);
            }

            respDtos.add(respDto);
        }

        return respDtos;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void add(PersonAddReqDto reqDto) {
        log.info("add: reqDto:{}", reqDto);

        CurrentUserInfo userInfo = baseValidate();

        log.info("add: bizId:{}, corpId:{}, id:{}" , userInfo.getBizId(), userInfo.getCorpId(), userInfo.getId());

        // 基础校验
        reqDto.validate();

        // 内容校验是否存在
        String content = JacksonUtil.obj2Str(reqDto.getContentList());
        boolean isExist = personQuickReplyMapper.checkContentIsExist(content, reqDto.getGroupId(), userInfo.getId(), userInfo.getCorpId());
        // This check sits before the try, so its IllegalArgumentException reaches the caller as
        // is, not wrapped in BusinessException.
        Preconditions.checkArgument(!isExist, "该分组下话术内容已存在，请勿重复添加");

        PersonQuickReply reply = buildReply(reqDto, userInfo);

        try {
            // The log line after the insert reads reply.getId(), and the keyword rows below need
            // that id as personReplyId.
            personQuickReplyMapper.insertReply(reply);
            log.info("add: 插入后 id:{}", reply.getId());

            // 公有话术与私有话术添加映射关系

            if (StringUtils.isNotBlank(reqDto.getCorpReplyNum())) {
                // The check uses only the company reply num for this user, so once that company
                // reply is linked to any personal reply, a later add creates no second link.
                boolean isCorpReplyNumExist = quickReplyRelationMapper.checkCorpReplyNumExist(userInfo.getCorpId(), userInfo.getId(), reqDto.getCorpReplyNum());
                log.info("add: isCorpReplyNumExist{} corpReplyNum:{}", isCorpReplyNumExist, reqDto.getCorpReplyNum());

                // 公有话术关联私有话术已存在映射关系，则不添加映射关系
                if (!isCorpReplyNumExist) {
                    // The link stores the num given by buildReply, not the database id.
                    QuickReplyRelation replyRelation = buildReplyRelation(reqDto.getCorpReplyNum(), reply.getNum(), userInfo);
                    quickReplyRelationMapper.insertSelective(replyRelation);
                }
            }

            if (CollectionUtils.isNotEmpty(reqDto.getKeywords())) {

                // Existing keywords for the new reply are loaded so that only keywords not already
                // linked are inserted.
                Map<String, PersonQuickReplyKeywordRelation> relationMap = relationMapper.queryByReplyId(reply.getId(), userInfo.getCorpId(), userInfo.getId())
                        .stream().collect(Collectors.toMap(PersonQuickReplyKeywordRelation::getKeyword, a -> a, (k1, k2) -> k2));

                List<PersonQuickReplyKeywordRelation> insertList = Lists.newArrayList();
                for (String keyword : reqDto.getKeywords()) {
                    if(!relationMap.containsKey(keyword)){
                        PersonQuickReplyKeywordRelation relation = buildKeyword(keyword, reply.getId(), userInfo);
                        insertList.add(relation );
                    }
                }

                if(CollectionUtils.isNotEmpty(insertList)){
                    relationMapper.batchInsert(insertList);
                }

            }
        } catch (Exception ex) {
            log.error("add:新增个人话术失败,异常信息:", ex);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "新增个人话术失败,请稍后重试");
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void mod(PersonModReqDto reqDto) {
        log.info("mod: reqDto:{}", reqDto);

        CurrentUserInfo userInfo = baseValidate();

        log.info("mod: bizId:{}, corpId:{}, id:{}" , userInfo.getBizId(), userInfo.getCorpId(), userInfo.getId());

        // 基础校验
        reqDto.validate();

        PersonQuickReply reply = personQuickReplyMapper.queryByNum(reqDto.getNum(), userInfo.getId(), userInfo.getCorpId());
        Preconditions.checkArgument(Objects.nonNull(reply), "唯一标识不合法");
        log.info("mod: reply:{}", reply);

        reply.setUpdateBy(userInfo.getId());
        reply.setUpdateTime(new Date());

        // 如果没有调整分组，则使用次数+1
        if(reqDto.getGroupId().equals(reply.getGroupId())){
            reply.setCount(reply.getCount()+1);
            reply.setLastTime(new Date());
        }

        String content = JacksonUtil.obj2Str(reqDto.getContentList());

        // 成员内容填入
        reply.setGroupId(reqDto.getGroupId());
        reply.setContent(content);
        reply.setTitle(reqDto.getTitle());
        reply.setIsTop(reqDto.getIsTop());
        // isDeleted is set back to 0 on the loaded row before the whole row is written by primary
        // key.
        reply.setIsDeleted(NumberUtils.INTEGER_ZERO);

        int rowId = personQuickReplyMapper.updateByPrimaryKey(reply);
        log.info("mod: rowId:{}", rowId);

        // 更新关键词
        List<PersonQuickReplyKeywordRelation> relations = relationMapper.queryByReplyId(reply.getId(), userInfo.getCorpId(), userInfo.getId());
        if (CollectionUtils.isEmpty(reqDto.getKeywords())) {
            relationMapper.updateKeywordByReplyId(reply.getId(), userInfo.getCorpId(), userInfo.getId());
        } else {

            Set<String> insertKeywords = Sets.newHashSet();
            Set<String> deleteKeywords = Sets.newHashSet();

            // 遍历已有的关键词，如果reqDto中没有，则加入到删除列表中
            for (PersonQuickReplyKeywordRelation relation : relations) {
                if (!reqDto.getKeywords().contains(relation.getKeyword())) {
                    deleteKeywords.add(relation.getKeyword());
                }
            }

            // Keyword rows with the same keyword collapse to the last one, which is enough because
            // only key presence is tested.
            Map<String, PersonQuickReplyKeywordRelation> replyMap = relations.stream().collect(Collectors.toMap(PersonQuickReplyKeywordRelation::getKeyword, a -> a, (u, v) -> v));

            // 遍历请求的关键词， 若已有数据中没有，则加入到新增关键词列表中
            for (String keyword : reqDto.getKeywords()) {
                if(!replyMap.containsKey(keyword)){
                    insertKeywords.add(keyword);
                }
            }

            if(CollectionUtils.isNotEmpty(insertKeywords)){

               List<PersonQuickReplyKeywordRelation> insertRelations = Lists.newArrayList();
               for(String keyword : insertKeywords){
                   PersonQuickReplyKeywordRelation relation = buildKeyword(keyword, reply.getId(), userInfo);
                   insertRelations.add(relation);
               }
                if(CollectionUtils.isNotEmpty(insertRelations)){
                    relationMapper.batchInsert(insertRelations);
                }
            }

            if(CollectionUtils.isNotEmpty(deleteKeywords)){
                // Removal goes by reply id, corp, user and keyword text, after the new keywords
                // are inserted.
                relationMapper.batchDelete(reply.getId(), userInfo.getCorpId(), userInfo.getId(), userInfo.getId(), deleteKeywords);
            }

        }

    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void del(PersonDelReqDto reqDto) {
        log.info("del: reqDto:{}", reqDto);

        CurrentUserInfo userInfo = baseValidate();

        log.info("del: bizId:{}, corpId:{}, id:{}" , userInfo.getBizId(), userInfo.getCorpId(), userInfo.getId());

        reqDto.validate();

        Set<String> deletePersonNums = Sets.newHashSet();

        if(StringUtils.isNotBlank(reqDto.getCorpReplyNum())){
            // Linked nums must be read before delByCorpReplyNum runs, since the links are the only
            // source of them.
            List<String> personReplyNums = quickReplyRelationMapper.queryPersonNumsByCorpNum(userInfo.getCorpId(), userInfo.getId(), reqDto.getCorpReplyNum());
            deletePersonNums.addAll(personReplyNums);

            quickReplyRelationMapper.delByCorpReplyNum(userInfo.getCorpId(), userInfo.getId(), userInfo.getId(), reqDto.getCorpReplyNum());
        }

        if(CollectionUtils.isNotEmpty(reqDto.getNums())){
            deletePersonNums.addAll(reqDto.getNums());
        }

        if(CollectionUtils.isNotEmpty(deletePersonNums)){

            List<PersonQuickReply> personQuickReplies = personQuickReplyMapper.queryByNums(deletePersonNums, userInfo.getId(), userInfo.getCorpId());

            if(CollectionUtils.isNotEmpty(personQuickReplies)){
                // Keyword rows point at database ids, so the nums are first resolved to reply ids.
                Set<Long> replyIds = personQuickReplies.stream().map(PersonQuickReply::getId).collect(Collectors.toSet());

                if(CollectionUtils.isNotEmpty(replyIds)){
                    relationMapper.delByReplyIds(replyIds, userInfo.getCorpId(), userInfo.getId(), userInfo.getId());
                }
            }

            // Runs for the whole num set even when queryByNums returned no rows.
            personQuickReplyMapper.delByNum(deletePersonNums, userInfo.getId(), userInfo.getCorpId(), userInfo.getId());

        }
    }

    /**
     * 基础校验
     */
    private CurrentUserInfo baseValidate() {
        // Requires a current user, a biz id and a non-blank corp id, each failing with Guava's
        // IllegalArgumentException; the user id itself is not checked here.
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(Objects.nonNull(currentUserInfo), "当前操作用户信息不能为空");
        Preconditions.checkArgument(Objects.nonNull(currentUserInfo.getBizId()), "当前登录用户所属商户信息不能空");
        Preconditions.checkArgument(StringUtils.isNotBlank(currentUserInfo.getCorpId()), "当前用户所属企业id不能为空");
        return currentUserInfo;
    }

    private PersonQuickReplyOrg buildReplyOrg(PersonGroupModReqDto reqDto, CurrentUserInfo userInfo) {
        PersonQuickReplyOrg org = new PersonQuickReplyOrg();

        // The id is copied only when present, so an entry without a group id goes to the mapper
        // with a null id.
        if (Objects.nonNull(reqDto.getGroupId())) {
            org.setId(reqDto.getGroupId());
        }

        org.setUserId(userInfo.getId());
        org.setGroupName(reqDto.getGroupName());
        org.setOrder(reqDto.getOrder());
        org.setCreateBy(userInfo.getId());
        org.setCreateTime(new Date());
        org.setUpdateBy(userInfo.getId());
        org.setUpdateTime(new Date());
        org.setCorpId(userInfo.getCorpId());
        org.setBizId(userInfo.getBizId());
        org.setIsDeleted(NumberUtils.INTEGER_ZERO);
        org.setNum(idGen.getNum());
        org.setIsDefault(NumberUtils.INTEGER_ZERO);

        return org;
    }

    /**
     * A new reply starts unpinned with count 0 and lastTime set to now; the content is serialized
     * the same way as in the duplicate check in add.
     */
    private PersonQuickReply buildReply(PersonAddReqDto reqDto, CurrentUserInfo userInfo) {
        PersonQuickReply reply = new PersonQuickReply();

        String content = JacksonUtil.obj2Str(reqDto.getContentList());
        reply.setGroupId(reqDto.getGroupId());
        reply.setContent(content);
        reply.setTitle(reqDto.getTitle());

        reply.setCount(NumberUtils.INTEGER_ZERO);
        reply.setLastTime(new Date());
        reply.setIsTop(NumberUtils.INTEGER_ZERO);

        reply.setUserId(userInfo.getId());
        reply.setCreateBy(userInfo.getId());
        reply.setCreateTime(new Date());
        reply.setUpdateBy(userInfo.getId());
        reply.setUpdateTime(new Date());
        reply.setCorpId(userInfo.getCorpId());
        reply.setBizId(userInfo.getBizId());
        reply.setIsDeleted(NumberUtils.INTEGER_ZERO);
        reply.setNum(idGen.getNum());

        return reply;
    }


    /**
     * Builds a link row joining a company reply num to a personal reply num for the current user,
     * with a fresh num of its own.
     */
    private QuickReplyRelation buildReplyRelation(String corpReplyNum, String personReplyNum, CurrentUserInfo userInfo) {
        QuickReplyRelation replyRelation = new QuickReplyRelation();

        replyRelation.setPersonReplyNum(personReplyNum);
        replyRelation.setCorpReplyNum(corpReplyNum);

        replyRelation.setUserId(userInfo.getId());
        replyRelation.setCreateBy(userInfo.getId());
        replyRelation.setCreateTime(new Date());
        replyRelation.setUpdateBy(userInfo.getId());
        replyRelation.setUpdateTime(new Date());
        replyRelation.setCorpId(userInfo.getCorpId());
        replyRelation.setBizId(userInfo.getBizId());
        replyRelation.setIsDeleted(NumberUtils.INTEGER_ZERO);
        replyRelation.setNum(idGen.getNum());

        return replyRelation;
    }

    /**
     * Builds a keyword row tied to the reply's database id, stamped with the current user, tenant
     * ids and a fresh num.
     */
    private PersonQuickReplyKeywordRelation buildKeyword(String keyword, Long quickReplyId, CurrentUserInfo userInfo) {
        PersonQuickReplyKeywordRelation relation = new PersonQuickReplyKeywordRelation();

        relation.setKeyword(keyword);
        relation.setPersonReplyId(quickReplyId);

        relation.setUserId(userInfo.getId());
        relation.setCreateBy(userInfo.getId());
        relation.setCreateTime(new Date());
        relation.setUpdateBy(userInfo.getId());
        relation.setUpdateTime(new Date());
        relation.setCorpId(userInfo.getCorpId());
        relation.setBizId(userInfo.getBizId());
        relation.setIsDeleted(NumberUtils.INTEGER_ZERO);
        relation.setNum(idGen.getNum());

        return relation;
    }

    /**
     * 校验
     *
     * @param reqDtoList 参数
     */
    private void validate(List<PersonGroupModReqDto> reqDtoList) {

        // A null list is rejected; an empty list passes every check and reaches the caller
        // unchanged.
        Preconditions.checkArgument(Objects.nonNull(reqDtoList), "输入参数为空");

        if (CollectionUtils.isNotEmpty(reqDtoList)) {
            for (PersonGroupModReqDto dto : reqDtoList) {
                dto.validate();
            }

            // The set of names must be at least as large as the list, which holds only when no
            // name repeats. Example: ["A","B","A"] gives a set of 2 against a size of 3 and fails;
            // null names also collapse into one value.
            Preconditions.checkArgument(reqDtoList.stream().map(PersonGroupModReqDto::getGroupName)
                    .collect(Collectors.toSet()).size() >= reqDtoList.size(), "分组名不能重复");
        }
    }


}
