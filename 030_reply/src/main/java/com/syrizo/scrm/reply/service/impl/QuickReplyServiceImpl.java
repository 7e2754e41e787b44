/*
 * Manages quick-reply scripts stored as MySQL rows, with a searchable copy of each kept in an
 * Elasticsearch index under the row's database id. Listing first gets the caller's visible groups
 * from the group service. With a query string it runs a paged wildcard search in the index to
 * collect ids and loads those rows from MySQL; without one it pages MySQL directly. Either way
 * each row is then marked with the user's favorite state. Add, mod, del and mvList change MySQL
 * first and then mirror the change into the index, where errors are only logged, so the two stores
 * can drift apart.
 */
package com.syrizo.scrm.reply.service.impl;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.dto.StopWatchDto;
import com.syrizo.scrm.common.dto.jsmsg.UniformMsgDto;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.JacksonUtils;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.quickreply.dto.QuickReplyModDto;
import com.syrizo.scrm.dal.quickreply.entity.QuickReply;
import com.syrizo.scrm.dal.quickreply.entity.QuickReplyRelation;
import com.syrizo.scrm.dal.quickreply.mapper.QuickReplyMapper;
import com.syrizo.scrm.dal.quickreply.mapper.QuickReplyRelationMapper;
import com.syrizo.scrm.reply.dto.entity.ReplyContentEntity;
import com.syrizo.scrm.reply.dto.request.GroupListReqDto;
import com.syrizo.scrm.reply.dto.request.ReplyAddReqDto;
import com.syrizo.scrm.reply.dto.request.ReplyDelReqDto;
import com.syrizo.scrm.reply.dto.request.ReplyListReqDto;
import com.syrizo.scrm.reply.dto.request.ReplyModReqDto;
import com.syrizo.scrm.reply.dto.request.ReplyMvListReqDto;
import com.syrizo.scrm.reply.dto.response.GroupListRespDto;
import com.syrizo.scrm.reply.dto.response.ReplyListRespDto;
import com.syrizo.scrm.reply.service.QuickReplyService;
import com.syrizo.scrm.reply.service.ReplyContentHandleService;
import com.syrizo.scrm.reply.service.ReplyGroupService;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.DocWriteResponse;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.action.update.UpdateResponse;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class QuickReplyServiceImpl implements QuickReplyService {

    private static final Logger log = LoggerFactory.getLogger(QuickReplyServiceImpl.class);

    /**
     * Supplies the num that becomes a reply's external identifier; callers address replies by num,
     * while the index is keyed by the database id.
     */
    @Autowired
    private IdGen idGen;

    @Autowired
    private QuickReplyMapper mapper;

    @Autowired
    private QuickReplyRelationMapper relationMapper;

    @Autowired
    private RestHighLevelClient restHighLevelClient;

    @Autowired
    private ReplyContentHandleService replyContentHandleService;

    @Autowired
    private ReplyGroupService replyGroupService;

    /**
     * Name of the Elasticsearch index that holds one document per reply, used by every search,
     * index and update request here.
     */
    @Value("${scrm.elasticsearch.replyIndex}")
    private String replyIndex;

    /**
     * Mapping type passed with every search, index and update request so all of them address the
     * same documents.
     */
    private static final String TYPE = "doc";

    /**
     * Returns an empty list only when the user has no groups; a failed search, zero hits or no
     * matching rows yield null instead. When the search path runs, the page DTO's count is set
     * from the total hits; the MySQL path sets it from a separate count query.
     */
    @Override
    public List<ReplyListRespDto> getReplyList(ReplyListReqDto reqDto) {
        // 根据当前用户所在的组，查询对应的话术内容
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("groupList reqDto: {}, operateId: {}, bizId: {}", reqDto,
                userInfo.getId(), userInfo.getBizId());
        reqDto.validate();
        // 先获取当前用户所在的分组
        GroupListReqDto groupListReqDto = new GroupListReqDto();
        List<GroupListRespDto> groupList = replyGroupService.groupList(groupListReqDto);
        // With no visible groups neither store is queried.
        if (CollectionUtils.isEmpty(groupList)) {
            return Lists.newArrayList();
        }
        // 获取当前用户所在的组，再进行筛选
        Set<String> groupIds = groupList.stream().map(GroupListRespDto::getId).collect(Collectors.toSet());
        // 筛选选中的分组，在组当中
        String selectGroupId = reqDto.getGroupId();
        // Narrows the visible set to the chosen group: with visible {a, b}, choosing b leaves {b},
        // while choosing c, which is not visible, leaves an empty set. An empty terms clause in
        // the search matches no documents.
        if (StringUtils.isNotEmpty(selectGroupId)) {
            if (groupIds.contains(selectGroupId)) {
                groupIds = Sets.newHashSet(selectGroupId);
            } else {
                groupIds = Sets.newHashSet();
            }
        }
        List<QuickReply> list = null;
        // Only a non-null, non-empty query takes the search path; a query of only spaces still
        // does.
        if (!Objects.isNull(reqDto.getQuery()) && !reqDto.getQuery().equals("")) {
            BoolQueryBuilder queries = QueryBuilders.boolQuery();
            // This term is on the raw requested groupId; the terms clause on the checked groupIds
            // set below limits the search to the groups the user may see.
            if (StringUtils.isNotBlank(reqDto.getGroupId())) {
                queries.must(QueryBuilders.termQuery("groupId.keyword", reqDto.getGroupId()));
            }
            queries.must(QueryBuilders.termQuery("corpId.keyword", userInfo.getCorpId()));
            queries.must(QueryBuilders.termsQuery("groupId.keyword", groupIds));
            // Documents soft-deleted by del carry isDelete 1 and are filtered out here.
            queries.must(QueryBuilders.termQuery("isDelete", 0));
            // The query is wrapped for a contains-match, so "hi" becomes "*hi*"; any * or ? the
            // user types also acts as a wildcard.
            String wildQuery = "*" + reqDto.getQuery() + "*";
            queries.should(QueryBuilders.wildcardQuery("contentList.content.keyword", wildQuery))
                    .should(QueryBuilders.wildcardQuery("keyword.keyword", wildQuery))
                    .should(QueryBuilders.wildcardQuery("title.keyword", wildQuery));
            // Because the bool query has must clauses, the should clauses would otherwise only
            // affect scoring; requiring one makes at least one of content, keyword or title match.
            queries.minimumShouldMatch(1);
            SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
            searchSourceBuilder.query(queries);
            // Paging is applied in Elasticsearch. The count on the page DTO is set from the total
            // hits, like the MySQL path.
            searchSourceBuilder.from(reqDto.getPageDto().getOffset());
            searchSourceBuilder.size(reqDto.getPageDto().getPageSize());
            SearchRequest request = new SearchRequest(replyIndex);
            request.types(TYPE);
            request.source(searchSourceBuilder);
            SearchResponse response = null;

            try {
                log.info("search request : {}", request);
                // Blocking call; an IOException is logged and leaves response null, which turns
                // into a null result just below.
                response = restHighLevelClient.search(request);
            } catch (IOException e) {
                log.error("Search query quick reply failed, searchRequest={}", request, e);
            }
            if (Objects.isNull(response)) {
                return null;
            }
            SearchHits hits = response.getHits();
            // The count is recorded before the zero-hit check, so a search with no hits still
            // reports 0 to the caller.
            reqDto.getPageDto().setCount((int) hits.getTotalHits());
            if (hits.getTotalHits() <= 0) {
                return null;
            }
            // Capacity is sized from the total hit count, but only the hits of the requested page
            // are read below.
            List<Long> replyIdsList = Lists.newArrayListWithExpectedSize(Long.valueOf(hits.getTotalHits()).intValue());
            Stream.of(hits.getHits()).forEach(hit -> {
                String sourceAsString = hit.getSourceAsString();
                // Only the id is taken from each hit's source; the rows themselves come from
                // MySQL, filtered again by bizId and the visible groups.
                ReplyContentEntity replyContentEntity = JSON.parseObject(sourceAsString, ReplyContentEntity.class);
                replyIdsList.add(replyContentEntity.getId());
            });
            if (CollectionUtils.isNotEmpty(replyIdsList)) {
                list = mapper.getReplyListByIds(replyIdsList, userInfo.getBizId(), groupIds);
            }

        } else {
            // Paging and total count come from two separate mapper calls over the same bizId and
            // group set.
            list = mapper.getReplyList(reqDto.getPageDto(), userInfo.getBizId(), groupIds);
            Integer count = mapper.getCountByReplyList(userInfo.getBizId(), groupIds);
            reqDto.getPageDto().setCount(count);
        }

        //获取个人收藏列表
        if (CollectionUtils.isNotEmpty(list)) {
            // Nums of all listed rows are gathered so favorites are fetched in one query rather
            // than one per reply.
            List<String> replyNums = list.stream().map(QuickReply::getNum).collect(Collectors.toList());
            List<QuickReplyRelation> relations = relationMapper.getRelationsByUserIdAndNums(replyNums, userInfo.getId(), userInfo.getCorpId());
            log.info("get relations size: {}", relations.size());
            Set<QuickReplyRelation> replyRelationSet = new HashSet<>(relations);
            // Favorites are matched by the reply num held in the relation's corp reply num.
            Set<String> relationNums = replyRelationSet.stream().map(QuickReplyRelation::getCorpReplyNum).collect(Collectors.toSet());
            log.info("get favorite  reply nums : {}", relationNums);
            List<ReplyListRespDto> respDtos = Lists.newArrayList();
            for (QuickReply replyCorp : list) {
                ReplyListRespDto respDto = new ReplyListRespDto();
                // The response id is the num, not the database id, so later mod, del and move
                // calls identify replies by this value.
                respDto.setId(replyCorp.getNum());
                respDto.setGroupId(replyCorp.getQuickReplyGroupId());
                // Stored content is the JSON of the content list written by add or mod, parsed
                // back into message DTOs here.
                List<UniformMsgDto> contentList = replyContentHandleService.getMsgList(replyCorp.getContent());
                replyContentHandleService.handleMsgMediaId(userInfo.getBizId(), userInfo.getCorpId(), contentList);
                respDto.setContentList(contentList);
                respDto.setTitle(replyCorp.getTitle());
                String keyword = replyCorp.getKeyword();
                if (StringUtils.isNotEmpty(keyword)) {
                    // Reverses the comma join done in add and mod: "a,b" becomes [a, b]. A keyword
                    // that itself contains a comma comes back as two.
                    List<String> keywords = Arrays.asList(keyword.split(","));
                    respDto.setKeywords(keywords);
                }
                respDto.setCreatorName(replyCorp.getCreator());
                // 1 when the current user has a relation for this num, otherwise 0.
                Integer favorite = relationNums.contains(replyCorp.getNum()) ? 1 : 0;
                respDto.setIsFavorite(favorite);
                respDtos.add(respDto);
            }
            return respDtos;
        }
        return null;
    }

    /**
     * Inserts the row, then indexes the document asynchronously; the method returns without
     * waiting for indexing, and indexing failures never reach the caller.
     */
    @Override
    public void add(ReplyAddReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("add ReplyAddReqDto: {}, operateId: {}", reqDto, userInfo.getId());
        reqDto.validate();
        //写入es
        ReplyContentEntity entity = new ReplyContentEntity();
        //写入mysql
        QuickReply reply = new QuickReply();
        reply.setNum(idGen.getNum());
        reply.setQuickReplyGroupId(reqDto.getGroupId());
        // A null or empty keyword list leaves keyword unset in both the row and the document;
        // otherwise the keywords are joined with commas, e.g. [a, b] becomes "a,b".
        if (Objects.nonNull(reqDto.getKeywords()) && reqDto.getKeywords().size() > 0) {
            String keywordsStr = Joiner.on(",").join(reqDto.getKeywords());
            reply.setKeyword(keywordsStr);
            entity.setKeyword(keywordsStr);
        }
        if (Objects.nonNull(reqDto.getTitle())) {
            reply.setTitle(reqDto.getTitle());
            entity.setTitle(reqDto.getTitle());
        }
        // The whole content list is stored as one JSON string in the row, while the document keeps
        // it as a structured list.
        String content = JacksonUtil.obj2Str(reqDto.getContentList());
        reply.setContent(content);
        reply.setBizId(userInfo.getBizId());
        reply.setCreateBy(userInfo.getId());
        reply.setCreateTime(new Date());
        reply.setUpdateTime(new Date());
        reply.setCorpId(userInfo.getCorpId());
        reply.setCreator(userInfo.getName());
        mapper.insertSelective(reply);

        // The id read back from the inserted row becomes both the document field and the index
        // document id, so the insert must run before this point.
        entity.setId(reply.getId());
        entity.setGroupId(reqDto.getGroupId());
        entity.setContentList(reqDto.getContentList());
        // New documents start as not deleted so the search path's isDelete 0 clause finds them.
        entity.setIsDelete(0);
        entity.setBizId(userInfo.getBizId());
        entity.setCorpId(userInfo.getCorpId());
        IndexRequest indexRequest = new IndexRequest(
                replyIndex,
                TYPE,
                String.valueOf(entity.getId()));
        try {
            indexRequest.source(JacksonUtils.getInstance().writeValueAsString(entity), XContentType.JSON);
        } catch (JsonProcessingException e) {
            log.error("生成json失败", e);
        }
        // The listener only logs the outcome with the reply id.
        restHighLevelClient.indexAsync(indexRequest, new ActionListener<IndexResponse>() {

            @Override
            public void onResponse(IndexResponse indexResponse) {
                log.info("insert success:{}", entity.getId());
            }

            @Override
            public void onFailure(Exception e) {
                log.info("insert fail:{}", entity.getId(), e);
            }
        });
        replyContentHandleService.handleMsgMediaId(userInfo.getBizId(), userInfo.getCorpId(), reqDto.getContentList());
    }

    /**
     * Updates the row by num, looks up its database id, reads the current document from the index,
     * overlays the edited fields and sends it as a partial update. The index step is skipped when
     * no row matches the num and bizId.
     */
    @Override
    public void mod(ReplyModReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("mod ReplyModReqDto: {}, operateId: {}, bizId: {}", reqDto, userInfo.getId(), userInfo.getBizId());
        reqDto.validate();
        //更新mysql
        String keywordsStr = "";
        if (Objects.nonNull(reqDto.getKeywords()) && reqDto.getKeywords().size() > 0) {
            keywordsStr = Joiner.on(",").join(reqDto.getKeywords());
        }
        String title = "";
        if (Objects.nonNull(reqDto.getTitle())) {
            title = reqDto.getTitle();
        }

        // Records how long each named step takes; print at the end logs the collected timings.
        StopWatchDto timer = new StopWatchDto("quick reply mod", true, log);
        timer.start("mod quick reply");
        String content = JacksonUtil.obj2Str(reqDto.getContentList());
        QuickReplyModDto modDto = new QuickReplyModDto();
        modDto.setNum(reqDto.getId());
        modDto.setGroupId(reqDto.getGroupId());
        modDto.setKeyword(keywordsStr);
        modDto.setContent(content);
        modDto.setUpdateBy(userInfo.getId());
        modDto.setUpdater(userInfo.getName());
        modDto.setTitle(title);
        modDto.setBizId(userInfo.getBizId());
        mapper.updateQuickReply(modDto);
        timer.stop();

        // The row is re-read after the update only to obtain its database id.
        QuickReply reply = mapper.getIdByNum(reqDto.getId(), userInfo.getBizId());
        if (Objects.nonNull(reply)) {
            Long id = reply.getId();
            //更新es
            timer.start("query reply from es by id");
            ReplyContentEntity entity = getReplyFromEsById(id);
            // When the index has no document for this id, a new entity is built with id, bizId and
            // corpId. An update request without upsert fails for a missing document, and that
            // failure is caught and logged below.
            if (Objects.isNull(entity)) {
                entity = new ReplyContentEntity();
                entity.setId(id);
                entity.setBizId(userInfo.getBizId());
                entity.setCorpId(userInfo.getCorpId());
            }
            timer.stop();

            entity.setTitle(title);
            entity.setContentList(reqDto.getContentList());
            entity.setKeyword(keywordsStr);
            entity.setGroupId(reqDto.getGroupId());
            // The full entity is sent as the partial document, so every field it carries
            // overwrites the stored value.
            String entityJson = JSON.toJSONString(entity);
            timer.start("update reply of es");
            UpdateRequest request = new UpdateRequest(
                    replyIndex,
                    TYPE,
                    String.valueOf(id)).doc(entityJson, XContentType.JSON);
            timer.stop();

            try {
                UpdateResponse response = restHighLevelClient.update(request);
                // Any result other than UPDATED, including NOOP when the document already held the
                // same values, is logged as a failure.
                if (response.getResult() == DocWriteResponse.Result.UPDATED) {
                    log.info("update reply success id: {}", id);
                } else {
                    log.info("update reply failure id: {}", id);
                }
            } catch (Exception e) {
                log.error("sync ex error: " + e);
            }
        }
        timer.start("get mediaId");
        replyContentHandleService.handleMsgMediaId(userInfo.getBizId(), userInfo.getCorpId(), reqDto.getContentList());
        timer.stop();
        timer.print();
    }

    /**
     * Soft-deletes the rows by num in MySQL, then marks each matching index document with isDelete
     * 1 so search stops returning it. All index updates are sent together as one bulk request.
     */
    @Override
    public void del(ReplyDelReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("del ReplyDelReqDto: {}, operateId: {},bizId: {}", reqDto, userInfo.getId(), userInfo.getBizId());
        reqDto.validate();
        //删除mysql
        mapper.delQuickReply(reqDto.getNums(), userInfo.getId(), userInfo.getName(), userInfo.getBizId());
        //更新es
        BulkRequest bulkRequest = new BulkRequest();
        // Database ids are resolved from the nums, within the caller's bizId, after the delete
        // call has run.
        List<Long> replyCorpIds = mapper.getReplyListByNums(reqDto.getNums(), userInfo.getBizId());
        if (CollectionUtils.isNotEmpty(replyCorpIds)) {
            for (Long id : replyCorpIds) {
                ReplyContentEntity entity = getReplyFromEsById(id);
                // Ids with no document in the index are skipped, since there is nothing to hide
                // from search.
                if (Objects.nonNull(entity)) {
                    entity.setIsDelete(1);
                    String entityJson = JSON.toJSONString(entity);
                    UpdateRequest request = new UpdateRequest(
                            replyIndex,
                            TYPE,
                            String.valueOf(id)).doc(entityJson, XContentType.JSON);
                    bulkRequest.add(request);
                }
            }
        }
        // Elasticsearch rejects a bulk request that holds no actions, so the call is made only
        // when at least one update was queued.
        if (bulkRequest.requests().size() > 0) {
            bulkToEs(bulkRequest, "del");
        }
    }

    /**
     * Sends the bulk updates. Item failures are logged one by one; the MySQL change stays in effect
     * no matter what happens here.
     */
    private void bulkToEs(BulkRequest bulkRequest, String action) {
        try {
            // Per-item failures do not throw; each item response carries its own status and is
            // logged with the action label.
            BulkResponse response = restHighLevelClient.bulk(bulkRequest);
            for (BulkItemResponse itemResponse : response) {
                if (itemResponse.isFailed()) {
                    log.error("{} quickReply to es error:{}", action, itemResponse.getId(), itemResponse.getFailure().getCause());
                } else {
                    log.info("{} quickReply to es success:{}", action, itemResponse.getId());
                }
            }
        } catch (IOException e) {
            // Covers failure of the whole request; the caller is not told.
            log.error(action + " quickReply ex error: " + e);
        }
    }

    /**
     * Moves the given replies to another group, in MySQL first and then in their index documents.
     */
    @Override
    public void mvList(ReplyMvListReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("mvList ReplyMvListReqDto: {}, operateId: {}, bizId: {}", reqDto, userInfo.getId(), userInfo.getBizId());
        reqDto.validate();

        // MySQL is updated first, then the groupId stored in Elasticsearch is updated for the
        // moved replies.
        mapper.mvGroup(reqDto.getNums(), reqDto.getGroupId(), userInfo.getId(), userInfo.getName(), userInfo.getBizId());
        // Ids are resolved from the nums within the caller's bizId; with none found, no bulk
        // request is built.
        List<Long> replyIds = mapper.getReplyListByNums(reqDto.getNums(), userInfo.getBizId());
        if (CollectionUtils.isNotEmpty(replyIds)) {
            BulkRequest bulkRequest = new BulkRequest();
            for (Long id : replyIds) {
                // Unlike del, no document is read first: the partial update sets only the groupId
                // field and leaves every other field as stored.
                bulkRequest.add(new UpdateRequest(replyIndex, TYPE, String.valueOf(id))
                        .doc("groupId", reqDto.getGroupId()));
            }
            bulkToEs(bulkRequest, "mv");
        }
    }

    /**
     * Finds a document by a term query on its id field and returns the first hit's source parsed
     * into an entity. Returns null when the search throws or finds nothing, which mod and del
     * treat as the document not being in the index.
     */
    private ReplyContentEntity getReplyFromEsById(Long id) {
        BoolQueryBuilder queries = QueryBuilders.boolQuery();
        queries.must(QueryBuilders.termQuery("id", id));
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(queries);
        SearchRequest request = new SearchRequest(replyIndex);
        request.types(TYPE);
        request.source(searchSourceBuilder);
        SearchResponse response = null;
        try {
            response = restHighLevelClient.search(request);
        } catch (IOException e) {
            log.error("Search query reply failed, searchRequest={}", request, e);
        }
        if (Objects.isNull(response)) {
            return null;
        }
        SearchHits hits = response.getHits();
        SearchHit[] searchHits = hits.getHits();
        if (searchHits.length > 0) {
            SearchHit hit = searchHits[0];
            String sourceStr = hit.getSourceAsString();
            return JSON.parseObject(sourceStr,ReplyContentEntity.class);
        }
        return null;
    }
}
