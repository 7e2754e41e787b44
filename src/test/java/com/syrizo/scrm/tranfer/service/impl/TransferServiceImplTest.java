/*
 * Tests the polling of started transfers against a Spring Boot context built from Main. Each test
 * starts in-job or dimission transfers, gives chosen customers a settle answer through stub, and
 * calls queryInJobTransferStatus or queryDimissionTransferStatus. It then checks the stored record
 * statuses, the dimission allocated count and the follow records written for finished takeovers.
 * Two of the tests poll a second time to show that a finished transfer is neither counted nor
 * logged again.
 */
package com.syrizo.scrm.tranfer.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.follow.entity.FollowRecord;
import com.syrizo.scrm.dal.follow.mapper.FollowRecordMapper;
import com.syrizo.scrm.dal.transfer.entity.DimissionAllocateRecord;
import com.syrizo.scrm.dal.transfer.entity.InJobAllocateRecord;
import com.syrizo.scrm.dal.transfer.mapper.DimissionAllocateRecordMapper;
import com.syrizo.scrm.dal.transfer.mapper.InJobAllocateRecordMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.tranfer.dto.request.CustomerReqDto;
import com.syrizo.scrm.tranfer.dto.response.CustomerRespDto;
import com.syrizo.scrm.tranfer.service.DimissionService;
import com.syrizo.scrm.tranfer.service.InJobService;
import com.syrizo.scrm.tranfer.service.TransferService;
import java.util.Date;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** Polling WeChat Work for the end of started transfers: records, takeover counters and follow records. */
@SpringBootTest(classes = Main.class)
class TransferServiceImplTest extends TransferTestBase {
    /**
     * The services that start transfers sit beside the polling service, and the mappers read back
     * what polling writes.
     */
    @Autowired TransferService transferService;
    @Autowired InJobService inJobService;
    @Autowired DimissionService dimissionService;
    @Autowired InJobAllocateRecordMapper inJobRecordMapper;
    @Autowired DimissionAllocateRecordMapper dimissionRecordMapper;
    @Autowired FollowRecordMapper followRecordMapper;

    /**
     * Returns the status of the first record for this member and customer, and throws if none
     * exists.
     */
    int inJobStatus(WeworkUser handover, String contactId) {
        return inJobRecordMapper.selectByCorpIdWeworkUserNumAndContactId(corpId, handover.getNum(), contactId).get(0).getStatus();
    }

    /**
     * Selects the follow records for this corpId and contact id, whichever member owns them.
     */
    List<FollowRecord> follows(String contactId) {
        FollowRecord f = new FollowRecord();
        f.setCorpId(corpId);
        f.setWeworkContactId(contactId);
        return followRecordMapper.select(f);
    }

    /**
     * Three started transfers end three ways: taken is reported 1, refused is reported 3, and
     * waiting gets no answer and stays at 2. Only taken gets a follow record, of type 5, owned by
     * bob.
     */
    @Test
    void inJobTransfersEndAsWeChatWorkReports() throws Exception {
        WeworkUser alice = member("alice"), bob = member("bob");
        String taken = customer(alice, "Li Lei", null), refused = customer(alice, "Han Meimei", null),
                waiting = customer(alice, "Jim", null);
        give(alice, taken, refused, waiting);
        inJobService.allocate(InJobServiceImplTest.request(alice, bob, taken, refused, waiting));
        // stub answers the settle call for one external_userid with the given status; waiting gets
        // no answer here.
        stub("settle", "external_userid", taken, "status", 1);
        stub("settle", "external_userid", refused, "status", 3);

        transferService.queryInJobTransferStatus();
        assertEquals(1, inJobStatus(alice, taken));
        assertEquals(3, inJobStatus(alice, refused));
        assertEquals(2, inJobStatus(alice, waiting));
        List<FollowRecord> follows = follows(taken);
        assertEquals(1, follows.size());
        assertEquals(bob.getNum(), follows.get(0).getWeworkUserNum());
        assertEquals(5, follows.get(0).getType());
        // The follow content names the handover member first and then the takeover member, each in
        // 「」 quotes.
        assertEquals("由「alice」转交给「bob」", follows.get(0).getContent());
        assertTrue(follows(refused).isEmpty());

        // Polled again: nothing more is written.
        transferService.queryInJobTransferStatus();
        assertEquals(1, follows(taken).size());
    }

    @Test
    void inJobTransfersOfAMemberNoLongerKnownFail() throws Exception {
        WeworkUser bob = member("bob");
        InJobAllocateRecord r = new InJobAllocateRecord();
        r.setCorpId(corpId);
        r.setBizId(bizId);
        // The handover num is built from uid and matches no member created in this test.
        r.setWeworkUserNum("gone-" + uid);
        r.setWeworkContactId("wm-" + uid);
        r.setTakeoverUserNum(bob.getNum());
        r.setStatus(2);
        r.setAllocateTime(new Date());
        inJobRecordMapper.insertSelective(r);

        transferService.queryInJobTransferStatus();
        InJobAllocateRecord failed = inJobRecordMapper.selectByPrimaryKey(r.getId());
        assertEquals(0, failed.getStatus());
        assertEquals("40003", failed.getErrorCode());
    }

    /**
     * Dora, a departed member, hands two waiting customers to tom, and only taken gets a settle
     * answer. After polling, taken's customer row and dimission record are 1 and waiting stays at
     * 2. Dora's allocated count becomes 1 and tom owns the follow record.
     */
    @Test
    void dimissionTransfersEndAsWeChatWorkReports() throws Exception {
        WeworkUser dora = departed("dora", true), tom = member("tom");
        String taken = waitingCustomer(dora, "Li Lei"), waiting = waitingCustomer(dora, "Han Meimei");
        dimissionService.allocateContact(contacts(dora, tom, taken, waiting));
        stub("settle", "external_userid", taken, "status", 1);

        transferService.queryDimissionTransferStatus();
        assertEquals(1, customerRow(taken).getStatus());
        assertEquals(2, customerRow(waiting).getStatus());
        DimissionAllocateRecord record = new DimissionAllocateRecord();
        record.setCorpId(corpId);
        record.setTargetId(taken);
        assertEquals(1, dimissionRecordMapper.selectOne(record).getStatus());
        assertEquals(1, dimission(dora).getAllocatedCustomerCount());
        assertEquals(tom.getNum(), follows(taken).get(0).getWeworkUserNum());
        assertEquals("由「dora」转交给「tom」", follows(taken).get(0).getContent());

        // allocatedCustomerList lists only the finished takeover, with tom's name and the status
        // "接替完毕" (takeover complete).
        CustomerReqDto req = new CustomerReqDto();
        req.setWeworkUserId(dora.getNum());
        req.setPageDto(page());
        List<CustomerRespDto> allocated = dimissionService.allocatedCustomerList(req);
        assertEquals(1, allocated.size());
        assertEquals(taken, allocated.get(0).getWeworkContactId());
        assertEquals("tom", allocated.get(0).getTakeoverUserName());
        assertEquals("接替完毕", allocated.get(0).getStatusDesc());

        // Polled again: the customer counts once.
        transferService.queryDimissionTransferStatus();
        // The settle answer is still in place, so counting taken a second time would show 2 here.
        assertEquals(1, dimission(dora).getAllocatedCustomerCount());
        assertEquals(1, follows(taken).size());
    }
}
