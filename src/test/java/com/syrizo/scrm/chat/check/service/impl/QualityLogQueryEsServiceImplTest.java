/*
 * Indexes three quality-check log documents for a random corp straight into Elasticsearch and
 * checks the log total and the per-behavior counts that QualityLogQueryEsService returns. The
 * documents are made searchable before the queries run. Later asserts narrow the same request by
 * sender type and then by start time.
 */
package com.syrizo.scrm.chat.check.service.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.chat.check.dto.req.QualityCheckEsDto;
import com.syrizo.scrm.chat.check.service.QualityLogQueryEsService;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = Main.class)
class QualityLogQueryEsServiceImplTest {

    @Autowired
    private QualityLogQueryEsService qualityLogQueryEsService;
    @Autowired
    private RestHighLevelClient es;
    @Value("${scrm.elasticsearch.qualityCheckLogIndex}")
    private String index;

    private IndexRequest doc(String corpId, int senderType, int behavior, long time) {
        Map<String, Object> source = new HashMap<>();
        source.put("corpId", corpId);
        source.put("senderType", senderType);
        source.put("triggerBehavior", behavior);
        source.put("msgId", UUID.randomUUID().toString());
        source.put("createTime", time);
        // "doc" is the mapping type the documents are indexed under.
        return new IndexRequest(index, "doc").source(source);
    }

    @Test
    void logsOfOneCorpAreListedAndCountedByBehavior() throws Exception {
        String corpId = "corp-" + UUID.randomUUID();
        long now = System.currentTimeMillis();
        // The three logs are at now-2000, now-1000 and now; IMMEDIATE refresh makes them
        // searchable once bulk returns.
        es.bulk(new BulkRequest().add(doc(corpId, 1, 3, now - 2000)).add(doc(corpId, 1, 3, now - 1000))
                .add(doc(corpId, 2, 4, now)).setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE),
                RequestOptions.DEFAULT);

        QualityCheckEsDto dto = new QualityCheckEsDto();
        dto.setCorpId(corpId);
        // The random corp id limits the totals to these three documents.
        assertEquals(3, qualityLogQueryEsService.queryCheckLogList(dto).getTotal());
        Map<Integer, Integer> counts = qualityLogQueryEsService.queryBehaviorCount(dto);
        // Behavior 3 occurs in two documents and behavior 4 in one.
        assertEquals(2, counts.get(3));
        assertEquals(1, counts.get(4));

        dto.setSenderType(1);
        // Sender type 1 keeps the first two documents.
        assertEquals(2, qualityLogQueryEsService.queryCheckLogList(dto).getTotal());
        dto.setSenderType(null);
        dto.setStartTime(new java.util.Date(now - 1500));
        // A start time of now-1500 drops the now-2000 document and keeps now-1000 and now, two in
        // all.
        assertEquals(2, qualityLogQueryEsService.queryCheckLogList(dto).getTotal());
    }
}
