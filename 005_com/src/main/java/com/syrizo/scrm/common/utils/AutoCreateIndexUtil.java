/*
 * Maps a time to a monthly Elasticsearch index name and makes sure that index exists before
 * returning it. getIndexName first checks an in-memory set of known names. Only on a miss does it
 * enter the synchronized createIfAbsent, which asks the cluster, creates the index with the shared
 * alias when it is missing, and records the name. The set is shared by all callers of this bean
 * and only grows.
 */
package com.syrizo.scrm.common.utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.elasticsearch.ElasticsearchStatusException;
import org.elasticsearch.action.admin.indices.alias.Alias;
import org.elasticsearch.action.admin.indices.create.CreateIndexRequest;
import org.elasticsearch.action.admin.indices.get.GetIndexRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 会话消息按月分索引：索引名为 基础名_yyyyMM，首次用到时自动创建，
 * 所有月索引挂在同一个别名下供查询。
 */
@Component
public class AutoCreateIndexUtil {
    private static final Logger log = LoggerFactory.getLogger(AutoCreateIndexUtil.class);

    /**
     * Holds names confirmed to exist, which saves a cluster round trip on every later call for the
     * same month.
     */
    private final Set<String> existIndices = ConcurrentHashMap.newKeySet();

    @Value("${scrm.elasticsearch.chatMessageIndex}")
    private String index;

    @Autowired
    private RestHighLevelClient restHighLevelClient;

    /** 基础索引名对应的查询别名 */
    public static String getIndexAlias(String index) {
        return index + "_alias";
    }

    /** 时间所在月份的索引名，不存在时创建 */
    public String getIndexName(Date time) {
        // A new SimpleDateFormat is made on each call because that class is not thread-safe. A
        // null time means the current month; the name is the base name, "_", a four-digit year and
        // a two-digit month.
        String name = index + "_" + new SimpleDateFormat("yyyyMM").format(time == null ? new Date() : time);
        if (!existIndices.contains(name)) {
            createIfAbsent(name);
        }
        return name;
    }

    private synchronized void createIfAbsent(String name) {
        // The name is checked again under the lock, so threads that queued behind a creation do
        // not repeat it.
        if (existIndices.contains(name)) {
            return;
        }
        try {
            if (!restHighLevelClient.indices().exists(new GetIndexRequest().indices(name), RequestOptions.DEFAULT)) {
                // The alias is added only when this code creates the index; an index that already
                // exists is recorded as it is.
                CreateIndexRequest request = new CreateIndexRequest(name).alias(new Alias(getIndexAlias(index)));
                restHighLevelClient.indices().create(request, RequestOptions.DEFAULT);
                log.info("created index:{}", name);
            }
            existIndices.add(name);
        } catch (ElasticsearchStatusException e) {
            // 并发创建时索引已存在
            log.warn("create index {} failed: {}", name, e.getMessage());
        } catch (IOException e) {
            // On either exception the name is not recorded, so a later call checks the cluster
            // again; the caller still gets the name back.
            log.error("check or create index {} failed", name, e);
        }
    }
}
