/*
 * Polls the transfer client for the progress of customer handovers and writes each reported
 * customer status back into local records. It covers two kinds of handover: from staff still in
 * the job, and from staff who have left. Both public methods load the pending rows, group them by
 * corpId and start one thread per corp. Each thread resolves user numbers to user ids and follows
 * the result pages by cursor, matching every reported customer to its local row; a newly finished
 * handover gets a follow record through addSaveFollowRecord, and any changed status is stored. The
 * caller blocks on a CountDownLatch until every corp thread is done.
 */
package com.syrizo.scrm.tranfer.service.impl;

import cn.mirevo.wework.sdk.api.external.TransferClient;
import cn.mirevo.wework.sdk.entity.external.transfer.TransferResult;
import cn.mirevo.wework.sdk.exception.WeworkException;

import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.FollowRecordType;
import com.syrizo.scrm.common.enums.TakeoverStatus;
import com.syrizo.scrm.dal.transfer.entity.DimissionWeworkUserCustomer;
import com.syrizo.scrm.dal.transfer.entity.InJobAllocateRecord;
import com.syrizo.scrm.dal.transfer.mapper.DimissionAllocateRecordMapper;
import com.syrizo.scrm.dal.transfer.mapper.DimissionWeworkUserCustomerMapper;
import com.syrizo.scrm.dal.transfer.mapper.DimissionWeworkUserMapper;
import com.syrizo.scrm.dal.transfer.mapper.InJobAllocateRecordMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.follow.dto.AllocateInfo;
import com.syrizo.scrm.follow.dto.FollowReqDto;
import com.syrizo.scrm.follow.service.FollowService;
import com.syrizo.scrm.tranfer.service.TransferService;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class TransferServiceImpl implements TransferService {

    /**
     * The only remote dependency: both polling methods page through it with a corp id, the
     * handover user id, the takeover user id and a cursor.
     */
    @Autowired
    private TransferClient transferClient;

    @Autowired
    private FollowService followService;

    @Autowired
    private InJobAllocateRecordMapper inJobAllocateRecordMapper;

    @Autowired
    private DimissionWeworkUserMapper dimissionWeworkUserMapper;

    @Autowired
    private DimissionWeworkUserCustomerMapper dimissionWeworkUserCustomerMapper;

    @Autowired
    private DimissionAllocateRecordMapper dimissionAllocateRecordMapper;

    @Autowired
    private WeworkUserMapper weworkUserMapper;

    /**
     * Loads every waiting in-job record and polls the remote result for each one, corp by corp in
     * parallel. The call returns only after all corp threads have finished.
     */
    @Override
    public void queryInJobTransferStatus() {
        List<InJobAllocateRecord> allocateRecords = inJobAllocateRecordMapper.selectWaitAllocateRecords();
        if (CollectionUtils.isEmpty(allocateRecords)) {
            log.info("没有处于分配中的记录");
            return;
        }
        // Grouping by corpId sets how many threads run. For example, five waiting records spread
        // over two corps give two groups, so the latch starts at 2 and two threads are started.
        Map<String, List<InJobAllocateRecord>> corpId2RecordsMap =
                allocateRecords.stream().collect(Collectors.groupingBy(InJobAllocateRecord::getCorpId));
        CountDownLatch countDownLatch = new CountDownLatch(corpId2RecordsMap.size());
        log.info("countDownLatch:{}", countDownLatch);
        for (Map.Entry<String, List<InJobAllocateRecord>> entry : corpId2RecordsMap.entrySet()) {
            String corpId = entry.getKey();
            List<InJobAllocateRecord> inJobAllocateRecords = entry.getValue();
            // Each thread handles the records of one corp in order. Records within one corp are
            // never polled at the same time.
            new Thread(() -> {
                try {
                for (InJobAllocateRecord inJobAllocateRecord : inJobAllocateRecords) {
                    String weworkUserNum = inJobAllocateRecord.getWeworkUserNum();
                    // The local records store user numbers, but the remote call needs user ids, so
                    // both ends of the handover are looked up before paging.
                    String weworkUserId = weworkUserMapper.queryWeworkUserIdByNum(weworkUserNum);
                    String takeoverUserNum = inJobAllocateRecord.getTakeoverUserNum();
                    String takeoverUserId = weworkUserMapper.queryWeworkUserIdByNum(takeoverUserNum);
                    // The cursor is reset for each record, so every record pages its own result
                    // from the first page.
                    String cursor = null;
                    boolean flag = true;
                    try {
                        log.info("corpId:{}, weworkUserId:{}, takeoverUserId:{}, cursor:{}",
                                corpId, weworkUserId, takeoverUserId, cursor);
                        // The loop always makes at least one call, starting with a null cursor,
                        // and ends after the page whose next cursor is blank. That last page is
                        // still processed.
                        while (flag) {
                            TransferResult transferResult =
                                    transferClient.getTransferResult(corpId, weworkUserId, takeoverUserId, cursor);
                            log.info("transferResult:{}", transferResult);
                            cursor = transferResult.getNextCursor();
                            if (StringUtils.isBlank(transferResult.getNextCursor())) {
                                flag = false;
                            }
                            List<TransferResult.Customer> customers = transferResult.getCustomerList();
                            // A reported customer is matched on corp, both user numbers and the
                            // external user id. Customers with no local row are logged and
                            // skipped.
                            for (TransferResult.Customer customer : customers) {
                                // 查询本地是否存在
                                InJobAllocateRecord jobAllocateRecord =
                                        inJobAllocateRecordMapper.selectByParams(corpId, weworkUserNum, takeoverUserNum, customer.getExternalUserId());
                                if (Objects.isNull(jobAllocateRecord)) {
                                    log.info("根据corpId:{}, weworkUserId:{}, takeoverUserId:{}, contactId:{}未查询到记录",
                                            corpId, weworkUserId, takeoverUserId, customer.getExternalUserId());
                                    continue;
                                }
                                // 分配成功时添加跟进记录
                                if (TakeoverStatus.FINISH.getValue() == customer.getStatus() &&
                                        jobAllocateRecord.getStatus() != TakeoverStatus.FINISH.getValue()) {
                                    // The follow record is written only when the remote status is
                                    // FINISH and the local row is not yet FINISH. Once the update
                                    // below stores FINISH, a later poll will not add a second
                                    // follow record. The row's creator is used as the operator.
                                    addSaveFollowRecord(1, weworkUserNum,
                                            customer.getExternalUserId(), takeoverUserNum, corpId,
                                            jobAllocateRecord.getBizId(), jobAllocateRecord.getCreateBy());
                                }
                                // 更新转交状态
                                if (!jobAllocateRecord.getStatus().equals(customer.getStatus())) {
                                    // The row is written only when the status differs, so
                                    // customers whose status has not changed cause no database
                                    // write.
                                    inJobAllocateRecordMapper.updateStatus(corpId, weworkUserNum, takeoverUserNum,
                                            customer.getStatus(), customer.getExternalUserId());
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any failure, from the remote call or from a database step, ends paging
                        // for this record only. The thread then moves on to the next record in the
                        // same corp.
                        log.error("查询在职继承状态时发生异常:", e);
                        if (e instanceof WeworkException) {
                            WeworkException weworkException = (WeworkException)e;
                            int errorCode = weworkException.getErrorCode();
                            // For this one remote error code, every record between the two users
                            // is marked FAIL and given the error code and message, instead of
                            // staying in the waiting state.
                            if (errorCode == 40003) {
                                // 无效的员工userId, 更新对应的转交记录
                                inJobAllocateRecordMapper.batchUpdateStatus(corpId, weworkUserNum, takeoverUserNum,
                                        TakeoverStatus.FAIL.getValue(), errorCode, weworkException.getErrorMsg());
                            }
                        }
                    }
                }
                } finally {
                    // Counting down in finally means the waiting caller is released even if this
                    // thread fails outside the per-record catch.
                    countDownLatch.countDown();
                }
            }).start();
        }
        try {
            // Blocks the caller until every per-corp thread has counted down; each thread counts
            // down in a finally block, so a thread that dies from an uncaught error still
            // releases this wait.
            countDownLatch.await();
        } catch (InterruptedException e) {
            log.error("countDownLatch await 发生异常");
            // Restores the interrupt flag so the caller can see it. The corp threads already
            // started keep running without being waited for.
            Thread.currentThread().interrupt();
        }
    }


    /**
     * The departed-staff version of the in-job poll. It reads the departed user's customer rows
     * and calls the dimission result endpoint. Along with each status change it updates the
     * allocation record, and it keeps a per-row count of newly finished customers.
     */
    @Override
    public void queryDimissionTransferStatus() {
        List<DimissionWeworkUserCustomer> userCustomers = dimissionWeworkUserCustomerMapper.selectWaitAllocateRecords();
        if (CollectionUtils.isEmpty(userCustomers)) {
            log.info("没有处于分配中的记录");
            return;
        }
        Map<String, List<DimissionWeworkUserCustomer>> corpId2RecordsMap =
                userCustomers.stream().collect(Collectors.groupingBy(DimissionWeworkUserCustomer::getCorpId));
        CountDownLatch countDownLatch = new CountDownLatch(corpId2RecordsMap.size());
        for (Map.Entry<String, List<DimissionWeworkUserCustomer>> entry : corpId2RecordsMap.entrySet()) {
            String corpId = entry.getKey();
            List<DimissionWeworkUserCustomer> corpUserCustomers = entry.getValue();
            new Thread(() -> {
                try {
                for (DimissionWeworkUserCustomer userCustomer : corpUserCustomers) {
                    String weworkUserNum = userCustomer.getWeworkUserNum();
                    String weworkUserId = weworkUserMapper.queryWeworkUserIdByNum(weworkUserNum);
                    String takeoverUserNum = userCustomer.getTakeoverUserNum();
                    String takeoverUserId = weworkUserMapper.queryWeworkUserIdByNum(takeoverUserNum);
                    String cursor = null;
                    boolean flag = true;
                    // Counts the customers that move to FINISH while this row is being processed.
                    // The total is written once, after paging ends.
                    int successCount = 0;
                    try {
                        log.info("corpId:{}, weworkUserId:{}, takeoverUserId:{}, cursor:{}",
                                corpId, weworkUserNum, takeoverUserNum, cursor);
                        while (flag) {
                            TransferResult transferResult =
                                    transferClient.getTransferResultOfDimission(corpId, weworkUserId, takeoverUserId, cursor);
                            log.info("queryDimissionTransferStatus,transferResult:{}", transferResult);
                            cursor = transferResult.getNextCursor();
                            // 下次请求没有更多的分配记录
                            if (StringUtils.isBlank(cursor)) {
                                flag = false;
                            }
                            List<TransferResult.Customer> customers = transferResult.getCustomerList();
                            for (TransferResult.Customer customer : customers) {
                                // 查询本地是否存在
                                DimissionWeworkUserCustomer weworkUserCustomer = dimissionWeworkUserCustomerMapper.selectByParams(corpId, weworkUserNum,
                                        takeoverUserNum, customer.getExternalUserId());
                                if (Objects.isNull(weworkUserCustomer)) {
                                    log.info("根据corpId:{},weworkUserNum:{},takeoverUserNum:{},contactId:{}未查询到记录",
                                            corpId, weworkUserNum, takeoverUserNum, customer.getExternalUserId());
                                    continue;
                                }
                                // 分配成功时添加跟进记录
                                if (TakeoverStatus.FINISH.getValue() == customer.getStatus() &&
                                        TakeoverStatus.FINISH.getValue() != weworkUserCustomer.getStatus()) {
                                    // Uses allocate type 2, where the in-job path uses 1, and
                                    // records the row's updater as the operator rather than its
                                    // creator.
                                    addSaveFollowRecord(2, weworkUserNum,
                                            customer.getExternalUserId(), takeoverUserNum, corpId,
                                            weworkUserCustomer.getBizId(), weworkUserCustomer.getUpdateBy());
                                }
                                // Both the allocation record and the customer row are updated
                                // together, so the two tables agree on the status reported by the
                                // remote call.
                                if (!weworkUserCustomer.getStatus().equals(customer.getStatus())) {
                                    // 更新分配记录
                                    dimissionAllocateRecordMapper.updateStatus(corpId, weworkUserNum,
                                            takeoverUserNum, customer.getExternalUserId(), customer.getStatus());
                                    dimissionWeworkUserCustomerMapper.updateStatus(corpId, weworkUserNum,
                                            takeoverUserNum, customer.getExternalUserId(), customer.getStatus());
                                }
                                // This tests the status held by weworkUserCustomer, which was
                                // loaded before the update above. So a customer that has just been
                                // moved to FINISH is still counted. For example, a page with three
                                // customers, two of them newly FINISH, adds 2.
                                if (TakeoverStatus.FINISH.getValue() == customer.getStatus() &&
                                        weworkUserCustomer.getStatus() != TakeoverStatus.FINISH.getValue()) {
                                    successCount ++;
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Unlike the in-job path, no error code is examined here. Any failure
                        // simply stops paging for this row.
                        log.error("查询离职继承状态时发生异常:", e);
                    }
                    // 更新转交成功任务数
                    if (successCount > 0) {
                        dimissionWeworkUserMapper.updateCustomerCount(corpId, weworkUserNum, successCount);
                    }
                }
                } finally {
                    countDownLatch.countDown();
                }
            }).start();
        }
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            log.error("countDownLatch await 发生异常");
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Builds a transfer-type follow record for the takeover user on the given contact and saves it
     * on behalf of a user built from corpId, bizId and operatorId.
     */
    private void addSaveFollowRecord(int allocateType, String handoverUserNum, String contactId,
                                     String takeoverUserNum, String corpId, Long bizId, Long operatorId) {
        FollowReqDto followReqDto = new FollowReqDto();
        followReqDto.setType(FollowRecordType.TRANSFER_CONTACT.getValue());
        followReqDto.setWeworkUserNum(takeoverUserNum);
        followReqDto.setContactId(contactId);
        AllocateInfo allocateInfo = new AllocateInfo();
        followReqDto.setAllocateInfo(allocateInfo);
        allocateInfo.setAllocateType(allocateType);
        // Both handover fields are filled with user numbers, not the remote user ids.
        allocateInfo.setHandoverUserId(handoverUserNum);
        allocateInfo.setTakeoverUserId(takeoverUserNum);
        CurrentUserInfo currentUserInfo = new CurrentUserInfo();
        currentUserInfo.setCorpId(corpId);
        currentUserInfo.setBizId(bizId);
        currentUserInfo.setId(operatorId);
        // Any failure is logged and swallowed, so a failed follow record never stops the status
        // update that the caller makes next.
        try {
            followService.saveFollowRecord(followReqDto, currentUserInfo);
        } catch (Exception e) {
            log.error("allocateType:{}, handoverUserNum:{}, contactId:{}, takeoverUserNum:{}",
                    allocateType, handoverUserNum, contactId, takeoverUserNum);
            log.error("转交成功后添加跟进记录发生异常:", e);
        }
    }
}
