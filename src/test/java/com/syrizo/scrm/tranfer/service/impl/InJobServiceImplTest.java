/*
 * Runs the in-job transfer service inside a Spring Boot context built from Main, using the member,
 * customer and page helpers of TransferTestBase. Each test creates members and customers and hands
 * customers over through allocate with a request from request. It then checks the stored
 * InJobAllocateRecord rows, fetched with record, or the lists that contactList and allocateRecords
 * return. In these checks a started transfer has status 2 and a failed one has status 0. The limit
 * test writes rows with status 1 by hand to stand for earlier finished takeovers.
 */
package com.syrizo.scrm.tranfer.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.dal.transfer.entity.InJobAllocateRecord;
import com.syrizo.scrm.dal.transfer.mapper.InJobAllocateRecordMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.tranfer.dto.request.ContactReqDto;
import com.syrizo.scrm.tranfer.dto.request.InJobAllocateRecordReqDto;
import com.syrizo.scrm.tranfer.dto.request.InJobAllocateReqDto;
import com.syrizo.scrm.tranfer.dto.request.TransferListReqDto;
import com.syrizo.scrm.tranfer.dto.response.AllocateResultRespDto;
import com.syrizo.scrm.tranfer.dto.response.ContactRespDto;
import com.syrizo.scrm.tranfer.dto.response.InJobAllocateRecordRespDto;
import com.syrizo.scrm.tranfer.service.InJobService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** Transfers of in-job members' customers: the member's customer list, the transfer through WeChat Work and its records. */
@SpringBootTest(classes = Main.class)
class InJobServiceImplTest extends TransferTestBase {
    /**
     * The service under test; recordMapper beside it reads records back and plants the earlier
     * takeovers that allocate must see.
     */
    @Autowired InJobService inJobService;
    @Autowired InJobAllocateRecordMapper recordMapper;

    /**
     * Builds one allocate request that hands every listed contact from handover to takeover, both
     * given by num, with each contact as its own list item. An empty contactIds gives an empty
     * list. It is static so the polling tests in the other class can start transfers the same way.
     */
    static InJobAllocateReqDto request(WeworkUser handover, WeworkUser takeover, String... contactIds) {
        InJobAllocateReqDto req = new InJobAllocateReqDto();
        req.setTakeoverUserId(takeover.getNum());
        List<TransferListReqDto> list = new ArrayList<>();
        for (String contactId : contactIds) {
            TransferListReqDto item = new TransferListReqDto();
            item.setWeworkUserId(handover.getNum());
            item.setWeworkContactId(contactId);
            list.add(item);
        }
        req.setList(list);
        return req;
    }

    /**
     * Returns the first record stored for this member and customer, and throws if there is none,
     * so calling it also checks that a row was written. Where two rows exist, which one comes
     * first depends on the mapper's query.
     */
    InJobAllocateRecord record(WeworkUser handover, String contactId) {
        return recordMapper.selectByCorpIdWeworkUserNumAndContactId(corpId, handover.getNum(), contactId).get(0);
    }

    /**
     * Of two customers, only the one passed to give is expected to start, so the counts are 1
     * success and 1 failure. The started row has status 2 and names bob and the test's bizId. The
     * failed row has status 0 and keeps WeChat Work's error code and message.
     */
    @Test
    void allocateStartsTheTransferOfTheCustomersWeChatWorkKnows() throws Exception {
        WeworkUser alice = member("alice"), bob = member("bob");
        // The third argument of customer is the remark; null leaves the customer without one.
        String known = customer(alice, "Li Lei", null), unknown = customer(alice, "Han Meimei", null);
        give(alice, known);

        AllocateResultRespDto result = inJobService.allocate(request(alice, bob, known, unknown));
        assertEquals(1, result.getContactSuccessCount());
        assertEquals(1, result.getContactFailCount());
        InJobAllocateRecord started = record(alice, known);
        assertEquals(2, started.getStatus());
        assertEquals(bob.getNum(), started.getTakeoverUserNum());
        assertEquals(bizId, started.getBizId());
        InJobAllocateRecord failed = record(alice, unknown);
        assertEquals(0, failed.getStatus());
        assertEquals("84061", failed.getErrorCode());
        assertNotNull(failed.getErrorMsg());
    }

    @Test
    void contactListShowsTheMembersCustomersExceptThoseBeingTransferred() throws Exception {
        WeworkUser alice = member("alice"), bob = member("bob");
        String lilei = customer(alice, "Li Lei", "Lei from the fair"), han = customer(alice, "Han Meimei", null);
        customer(bob, "Bob's own", null);
        String tagId = tag(alice, han, "gold");

        ContactReqDto req = new ContactReqDto();
        req.setWeworkUserId(alice.getNum());
        req.setPageDto(page());
        List<ContactRespDto> list = inJobService.contactList(req);
        // contactList reports the total through the pageDto of the request it was given, so the
        // count is read from req after the call.
        assertEquals(2, req.getPageDto().getCount());
        assertEquals(Arrays.asList(han, lilei).stream().sorted().collect(Collectors.toList()),
                list.stream().map(ContactRespDto::getContactId).sorted().collect(Collectors.toList()));
        ContactRespDto first = list.stream().filter(c -> c.getContactId().equals(han)).findFirst().get();
        assertEquals(alice.getNum(), first.getWeworkUserId());
        assertEquals("alice", first.getWeworkUserName());
        assertEquals("Han Meimei", first.getName());
        // Tag names come back per contact; han carries only the "gold" tag added by tag.
        assertEquals(Collections.singletonList("gold"), first.getTagNames());

        // The same request is reused, so each filter is reset to null before the next is tried,
        // keeping one filter active at a time.
        req.setTagIds(Collections.singleton(tagId));
        assertEquals(Collections.singletonList(han), ids(inJobService.contactList(req)));
        req.setTagIds(null);
        req.setQuery("fair");
        // "fair" appears only in lilei's remark and in no name, so this shows the query also
        // searches remarks.
        assertEquals(Collections.singletonList(lilei), ids(inJobService.contactList(req)));

        req.setQuery(null);
        give(alice, lilei);
        // Once lilei's transfer has started, lilei drops out of alice's list and the count falls
        // from 2 to 1.
        inJobService.allocate(request(alice, bob, lilei));
        assertEquals(Collections.singletonList(han), ids(inJobService.contactList(req)));
        assertEquals(1, req.getPageDto().getCount());
    }

    /**
     * Keeps contact ids in the order returned; the callers expect at most one id, so order does
     * not matter there.
     */
    static List<String> ids(List<ContactRespDto> list) {
        return list.stream().map(ContactRespDto::getContactId).collect(Collectors.toList());
    }

    /**
     * Checks the refusals in turn: same handover and takeover, a takeover with isAgentAuth 0, a
     * takeover within 90 days, a transfer already in progress, and a third takeover. Messages are
     * matched by Chinese fragments, so changing the service's wording breaks these asserts.
     */
    @Test
    void allocateKeepsWeChatWorksLimits() throws Exception {
        WeworkUser alice = member("alice"), bob = member("bob");
        String lilei = customer(alice, "Li Lei", "Lei from the fair");
        give(alice, lilei);

        BusinessException same = assertThrows(BusinessException.class, () -> inJobService.allocate(request(alice, alice, lilei)));
        // The message must name the customer by its remark, "Lei from the fair", and say that the
        // handover and takeover members are the same.
        assertTrue(same.getMessage().contains("Lei from the fair") && same.getMessage().contains("原跟进人与接替者相同"), same.getMessage());
        WeworkUser outside = member("outside");
        // isAgentAuth 0 puts outside beyond the visible range that the expected message mentions;
        // the selective update writes only the fields set on the entity.
        outside.setIsAgentAuth(0);
        weworkUserMapper.updateByPrimaryKeySelective(outside);
        assertTrue(assertThrows(BusinessException.class, () -> inJobService.allocate(request(alice, outside, lilei)))
                .getMessage().contains("可见范围"));

        // Taken over today: again only after 90 days, and twice at most.
        InJobAllocateRecord done = new InJobAllocateRecord();
        done.setCorpId(corpId);
        done.setBizId(bizId);
        done.setWeworkUserNum(alice.getNum());
        done.setWeworkContactId(lilei);
        done.setTakeoverUserNum(bob.getNum());
        done.setStatus(1);
        done.setAllocateTime(new Date());
        // The planted row has status 1 and today's time, so allocate sees one finished takeover
        // within 90 days and refuses.
        recordMapper.insertSelective(done);
        assertTrue(assertThrows(BusinessException.class, () -> inJobService.allocate(request(alice, bob, lilei)))
                .getMessage().contains("90天内"));
        // Moving the planted row 91 days back clears the 90-day rule, so the transfer starts and a
        // second row with status 2 is written. The call after it is refused as already in
        // progress.
        done.setAllocateTime(DateUtil.getDateAddDay(new Date(), -91));
        recordMapper.updateByPrimaryKeySelective(done);
        assertEquals(1, inJobService.allocate(request(alice, bob, lilei)).getContactSuccessCount());
        assertTrue(assertThrows(BusinessException.class, () -> inJobService.allocate(request(alice, bob, lilei)))
                .getMessage().contains("正在转接中"));
        InJobAllocateRecord second = record(alice, lilei);
        // Marking the second row finished gives two finished takeovers, the stated maximum, so a
        // third allocate is refused.
        second.setStatus(1);
        recordMapper.updateByPrimaryKeySelective(second);
        assertTrue(assertThrows(BusinessException.class, () -> inJobService.allocate(request(alice, bob, lilei)))
                .getMessage().contains("最多被分配2次"));
    }

    /**
     * Only alice's two transfers are listed, started and failed alike, so the count is 2. Carol's
     * record stays hidden even when asked for by her num.
     */
    @Test
    void allocateRecordsShowTheManagedMembersTransfers() throws Exception {
        WeworkUser alice = member("alice"), bob = member("bob");
        String lilei = customer(alice, "Li Lei", "Lei from the fair"), han = customer(alice, "Han Meimei", null);
        give(alice, lilei);
        inJobService.allocate(request(alice, bob, lilei, han));
        // A member outside the managed department, whose records stay hidden.
        WeworkUser carol = member("carol", false);
        String carols = customer(carol, "Carol's", null);
        inJobService.allocate(request(carol, bob, carols));

        InJobAllocateRecordReqDto req = new InJobAllocateRecordReqDto();
        req.setPageDto(page());
        List<InJobAllocateRecordRespDto> records = inJobService.allocateRecords(req);
        assertEquals(2, req.getPageDto().getCount());
        InJobAllocateRecordRespDto started = records.stream().filter(r -> r.getWeworkContactId().equals(lilei)).findFirst().get();
        assertEquals("Li Lei", started.getNickname());
        assertEquals("Lei from the fair", started.getRemark());
        assertEquals(alice.getNum(), started.getWeworkUserId());
        assertEquals("alice", started.getWeworkUserName());
        assertEquals("bob", started.getTakeoverUserName());
        // Status 2 is shown as "接替中" (taking over).
        assertEquals("接替中", started.getStatusDesc());
        // The first node path of the handover member lists department names in order, HQ then
        // Sales.
        assertEquals(Arrays.asList("HQ", "Sales"), started.getNodes().get(0).stream().map(n -> n.getName()).collect(Collectors.toList()));

        // "Han" matches han's name, since han has no remark.
        req.setQuery("Han");
        assertEquals(Collections.singletonList(han),
                inJobService.allocateRecords(req).stream().map(InJobAllocateRecordRespDto::getWeworkContactId).collect(Collectors.toList()));
        req.setQuery(null);
        req.setWeworkUserId(carol.getNum());
        // Filtering by carol's num returns nothing rather than her record, because her department
        // is outside the managed scope.
        assertTrue(inJobService.allocateRecords(req).isEmpty());
    }
}
