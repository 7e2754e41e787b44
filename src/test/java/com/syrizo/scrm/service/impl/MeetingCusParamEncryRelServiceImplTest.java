/*
 * Integration tests that run the relation service in the full Spring context and read back what it
 * wrote. Each test instance draws its own random business and meeting ids, so `rows()` sees only
 * that test's writes. Each test calls the service and then loads every row for the business id
 * through the mapper, sorted by id. The tests expect one row per customer, channel and parameter
 * number, whether the same values are repeated, sent from eight threads at once, or come again
 * through the group-task batch.
 */
package com.syrizo.scrm.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.service.dto.MeetingParams;
import com.syrizo.scrm.common.service.dto.resp.MeetingEncryRespDto;
import com.syrizo.scrm.dal.meeting.entity.MeetingCustomerParamEncryRelation;
import com.syrizo.scrm.dal.meeting.mapper.MeetingCustomerParamEncryRelationMapper;
import com.syrizo.scrm.service.MeetingCusParamEncryRelService;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** MeetingCusParamEncryRelServiceImpl: which customer and channel an invitation's parameters were made for. */
@SpringBootTest(classes = Main.class)
class MeetingCusParamEncryRelServiceImplTest {
    @Autowired MeetingCusParamEncryRelService service;
    @Autowired MeetingCustomerParamEncryRelationMapper mapper;

    /**
     * Drawn from [2^40, 2^50) for each test instance, so rows left by other tests or earlier runs
     * are unlikely to share the business id that `rows()` filters on.
     */
    final long bizId = ThreadLocalRandom.current().nextLong(1L << 40, 1L << 50);
    final long meetingId = ThreadLocalRandom.current().nextLong(1L << 40, 1L << 50);

    @Test
    void aRelationIsWrittenOncePerCustomerChannelAndParameters() {
        String encryNum = "cs" + MeetingTestSupport.uid();
        service.insertWhenInsertParamEncry(bizId, encryNum, meetingId, "wmA", 3L);
        // The repeat with equal values is expected to add nothing, and the call with channel 4
        // adds the second row, so the test expects 2 rows.
        service.insertWhenInsertParamEncry(bizId, encryNum, meetingId, "wmA", 3L);
        service.insertWhenInsertParamEncry(bizId, encryNum, meetingId, "wmA", 4L);

        List<MeetingCustomerParamEncryRelation> rows = rows();
        assertEquals(2, rows.size());
        // Index 0 holds the first write because `rows()` sorts by ascending id.
        assertEquals(encryNum, rows.get(0).getEncryNum());
        assertEquals("wmA", rows.get(0).getContactId());
        assertEquals(3L, rows.get(0).getChannelId());
    }

    @Test
    void concurrentCallsWithTheSameValuesWriteOneRelation() {
        String encryNum = "cs" + MeetingTestSupport.uid();
        // Every task waits on this latch, so all eight reach the service together once `countDown`
        // runs.
        CountDownLatch start = new CountDownLatch(1);
        // With no executor given, `runAsync` runs the tasks on the common fork-join pool.
        List<CompletableFuture<Void>> calls = IntStream.range(0, 8).mapToObj(i -> CompletableFuture.runAsync(() -> {
            try {
                start.await();
            } catch (InterruptedException e) {
                // A `Runnable` cannot throw a checked exception, so an interrupt is rethrown
                // unchecked and then surfaces through `join`.
                throw new IllegalStateException(e);
            }
            service.insertWhenInsertParamEncry(bizId, encryNum, meetingId, "wmA", 3L);
        })).collect(Collectors.toList());
        start.countDown();
        // `join` waits for every call and rethrows any failure wrapped in a `CompletionException`,
        // so an exception inside a call fails the test.
        calls.forEach(CompletableFuture::join);
        assertEquals(1, rows().size());
    }

    @Test
    void groupTaskParametersAreStoredWithoutTheirPrefixAndOnlyOnce() {
        String first = "cs" + MeetingTestSupport.uid();
        String second = "cs" + MeetingTestSupport.uid();
        // Writing `first` directly first means the batch's first entry repeats it, and the test
        // expects the batch to skip it.
        service.insertWhenInsertParamEncry(bizId, first, meetingId, "wmA", 0L);
        // Both DTOs carry "&customstr=" in front of the number, yet the rows must hold the bare
        // number: 2 rows in all, the second being `second` for wmB.
        service.batchInsertWhenGroupTaskFillExtField(bizId, Arrays.asList(encrypted(first, "wmA"), encrypted(second, "wmB")));

        List<MeetingCustomerParamEncryRelation> rows = rows();
        assertEquals(2, rows.size());
        assertEquals(second, rows.get(1).getEncryNum());
        assertEquals("wmB", rows.get(1).getContactId());
    }

    private MeetingEncryRespDto encrypted(String num, String contactId) {
        MeetingEncryRespDto dto = new MeetingEncryRespDto(new MeetingParams(meetingId, "gs1", "wu1", contactId, 1, 0L));
        // The prefix is attached here, so a stored `encryNum` equal to `num` shows that the
        // service removed it.
        dto.setEncryParam("&customstr=" + num);
        return dto;
    }

    private List<MeetingCustomerParamEncryRelation> rows() {
        MeetingCustomerParamEncryRelation r = new MeetingCustomerParamEncryRelation();
        r.setBizId(bizId);
        List<MeetingCustomerParamEncryRelation> rows = mapper.select(r);
        // The mapper's result order is not relied on; the test sorts by id so that index 0 is the
        // earliest row.
        rows.sort((a, b) -> a.getId().compareTo(b.getId()));
        return rows;
    }
}
