/*
 * Stores archived chat messages in Elasticsearch and reads back the highest stored sequence number
 * for a corp. Reads go to the alias of the configured index, so a search covers every index behind
 * that alias. Writes pick a concrete index for each message from its msgTime through
 * AutoCreateIndexUtil. Writes run on one background thread, so batches are indexed one at a time
 * in submission order. A write failure is only logged and never reaches the caller.
 */
package com.syrizo.scrm.chat.service.impl;

import cn.mirevo.wework.sdk.entity.chat.ChatMsg;

import com.alibaba.fastjson.JSON;
import com.syrizo.scrm.chat.service.StoreMessageService;
import com.syrizo.scrm.common.utils.AutoCreateIndexUtil;
import com.syrizo.scrm.common.utils.NamedThreadFactory;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.http.Header;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class StoreMessageServiceImpl implements StoreMessageService {
    private static final Logger log = LoggerFactory.getLogger(StoreMessageServiceImpl.class);

    /**
     * The mapping type passed with every IndexRequest.
     */
    private static final String TYPE = "doc";

    @Value("${scrm.elasticsearch.chatMessageIndex}")
    private String index;

    @Autowired
    private RestHighLevelClient restHighLevelClient;

    @Autowired
    private AutoCreateIndexUtil indexUtil;

    /**
     * A single worker thread, so bulk writes never overlap and batches are written in the order
     * they are submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("StoreMessage"));

    @Override
    public long findLastMsg(String corpId) {
        // The top hit sorted by seq descending with size 1 gives the corp's maximum seq. The term
        // query uses corpId.keyword so the id is matched exactly rather than analyzed.
        SearchSourceBuilder source = new SearchSourceBuilder()
                .query(QueryBuilders.termQuery("corpId.keyword", corpId))
                .sort("seq", SortOrder.DESC).size(1);
        SearchRequest request = new SearchRequest(AutoCreateIndexUtil.getIndexAlias(index)).source(source);
        try {
            SearchResponse response = restHighLevelClient.search(request, new Header[0]);
            // A hit whose seq is missing or not a Number is skipped. With size 1 that means
            // falling through to 0.
            for (SearchHit hit : response.getHits().getHits()) {
                Object seq = hit.getSourceAsMap().get("seq");
                if (seq instanceof Number) {
                    return ((Number) seq).longValue();
                }
            }
        } catch (IOException | RuntimeException e) {
            // no message index yet
            log.warn("findLastMsg corpId:{} error:{}", corpId, e.getMessage());
        }
        // 0 covers no hits, a non-numeric seq and any IO or runtime failure during the search, so
        // a caller cannot tell an empty corp from an error.
        return 0L;
    }

    @Override
    public void batchWriteMsgAsync(List<ChatMsg> chatMsgList) {
        // A null or empty list returns before anything is queued, so no empty bulk request is
        // sent.
        if (CollectionUtils.isEmpty(chatMsgList)) {
            return;
        }
        // The list is read later on the worker thread, so the caller should not change it after
        // this method returns.
        executor.execute(() -> {
            BulkRequest bulkRequest = new BulkRequest();
            for (ChatMsg chatMsg : chatMsgList) {
                // A missing msgTime falls back to the current time. That only affects which index
                // the message lands in.
                Date msgTime = chatMsg.getMsgTime() == null ? new Date() : new Date(chatMsg.getMsgTime());
                // The message id is the document id, so writing the same message again replaces
                // the earlier document instead of adding a duplicate.
                bulkRequest.add(new IndexRequest(indexUtil.getIndexName(msgTime), TYPE, chatMsg.getMsgId())
                        .source(JSON.toJSONString(chatMsg), XContentType.JSON));
            }
            try {
                BulkResponse response = restHighLevelClient.bulk(bulkRequest, new Header[0]);
                // Item failures inside the bulk response do not throw; they are logged, and the
                // items that succeeded stay written.
                if (response.hasFailures()) {
                    log.error("batchWriteMsg failures:{}", response.buildFailureMessage());
                }
            } catch (IOException e) {
                // An IOException is logged with the batch size only; nothing is retried, so that
                // batch is not stored.
                log.error("batchWriteMsg error, size:{}", chatMsgList.size(), e);
            }
        });
    }
}
