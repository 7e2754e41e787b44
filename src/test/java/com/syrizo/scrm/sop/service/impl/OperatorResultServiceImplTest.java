/*
 * Tests the operator result store against Elasticsearch with real saves and reads, keyed by
 * request id. Each result gets a random dashless UUID as its request id and business 1, so tests
 * can share the index without clashing. Reads by a single id are expected to see a saved document
 * at once. The multi-id and zombie queries are searches that see documents only after a refresh,
 * so they run through eventually(), which polls until enough hits arrive.
 */
package com.syrizo.scrm.sop.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.OperatorResult;
import com.syrizo.scrm.common.dto.OperatorResultItemDto;
import com.syrizo.scrm.common.enums.OperatorResultCustomerType;
import com.syrizo.scrm.common.enums.OperatorResultStatus;
import com.syrizo.scrm.sop.service.OperatorResultService;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** OperatorResultServiceImpl: operator results in Elasticsearch (index scrm_sop_operator_result), one a request id. */
@SpringBootTest(classes = Main.class)
class OperatorResultServiceImplTest {
    @Autowired OperatorResultService service;

    /**
     * Creation time and update time both take the given time, which the zombie query compares with
     * its cutoff.
     */
    static OperatorResult result(OperatorResultStatus status, Date updateTime) {
        OperatorResult r = new OperatorResult();
        r.setRequestId(UUID.randomUUID().toString().replace("-", ""));
        r.setBizId(1L);
        r.setStatus(status.getStatus());
        r.setCustomerType(OperatorResultCustomerType.CUSTOMER_NUM.getType());
        OperatorResultItemDto item = new OperatorResultItemDto();
        item.setCustomerId("c1");
        item.setMemberId("m1");
        r.setList(Collections.singletonList(item));
        r.setCreateTime(updateTime);
        r.setUpdateTime(updateTime);
        return r;
    }

    @Test
    void savedResultIsReadAndUpdatedByRequestId() {
        OperatorResult r = result(OperatorResultStatus.WAITING, new Date());
        service.saveResult(r);
        // The whole result is compared, so every saved field must survive the round trip.
        assertEquals(r, service.queryByRequestId(r.getRequestId()));

        r.setStatus(OperatorResultStatus.FINISH.getStatus());
        r.setList(Collections.emptyList());
        // The update replaces both the status and the list, here with an empty list.
        service.updateResult(r);
        OperatorResult read = service.queryByRequestId(r.getRequestId());
        assertEquals(OperatorResultStatus.FINISH.getStatus(), read.getStatus());
        assertEquals(Collections.emptyList(), read.getList());

        // An unknown id answers null, while a blank id throws.
        assertNull(service.queryByRequestId("absent" + r.getRequestId()));
        assertThrows(IllegalArgumentException.class, () -> service.queryByRequestId(" "));
        r.setBizId(null);
        // Saving requires a bizId.
        assertThrows(IllegalArgumentException.class, () -> service.saveResult(r));
    }

    /** Of the given ids: the ended ones (finished or failed), and the ones still executing and not updated since a time. */
    @Test
    void endedAndZombieResults() {
        long now = System.currentTimeMillis();
        OperatorResult finished = result(OperatorResultStatus.FINISH, new Date());
        OperatorResult failed = result(OperatorResultStatus.FAIL, new Date());
        // stale is executing and was last updated ten minutes ago, before the one-minute cutoff,
        // so it is a zombie. fresh is executing but was updated now, after the cutoff. waiting is
        // old but not executing.
        OperatorResult stale = result(OperatorResultStatus.EXECUTING, new Date(now - 600_000));
        OperatorResult fresh = result(OperatorResultStatus.EXECUTING, new Date(now));
        OperatorResult waiting = result(OperatorResultStatus.WAITING, new Date(now - 600_000));
        List<OperatorResult> all = Arrays.asList(finished, failed, stale, fresh, waiting);
        all.forEach(service::saveResult);
        List<String> ids = all.stream().map(OperatorResult::getRequestId).collect(Collectors.toList());

        // Polls until both ended results appear; the expected set pairs each request id with its
        // stored status value.
        List<OperatorResult> ended = eventually(() -> service.queryByRequestIds(ids), 2);
        assertEquals(new HashSet<>(Arrays.asList(finished.getRequestId() + "/2", failed.getRequestId() + "/3")),
                ended.stream().map(e -> e.getRequestId() + "/" + e.getStatus()).collect(Collectors.toSet()));
        assertEquals(Collections.singletonList(stale.getRequestId()),
                eventually(() -> service.queryZombieRequestId(ids, now - 60_000), 1));
        // An empty id list answers an empty list, but ids with no ended result answer null.
        assertTrue(service.queryByRequestIds(Collections.emptyList()).isEmpty());
        assertNull(service.queryByRequestIds(Collections.singletonList(fresh.getRequestId())));
    }

    /** Searches see a new document after the index refreshes (once a second). */
    static <T> List<T> eventually(Supplier<List<T>> query, int size) {
        List<T> found = null;
        // Tries up to 50 times, 200 ms apart (about ten seconds), and stops once it has at least
        // size hits. It answers whatever the last query gave, possibly null or too short, so the
        // caller's assertion reports the failure.
        for (int i = 0; i < 50 && (found == null || found.size() < size); i++) {
            found = query.get();
            if (found == null || found.size() < size) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and keeps polling.
                    Thread.currentThread().interrupt();
                }
            }
        }
        return found;
    }
}
