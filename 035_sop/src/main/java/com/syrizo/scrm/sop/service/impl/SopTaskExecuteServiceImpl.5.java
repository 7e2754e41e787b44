package com.syrizo.scrm.sop.service.impl;
import com.syrizo.scrm.common.component.DistributedLock;
import com.syrizo.scrm.common.dto.OperatorResult;
import com.syrizo.scrm.common.dto.OperatorResultItemDto;
import com.syrizo.scrm.common.enums.OperatorResultStatus;
import com.syrizo.scrm.dal.marketing.entity.SopContent;
import com.syrizo.scrm.dal.marketing.entity.SopFinalCustomer;
import com.syrizo.scrm.dal.marketing.entity.SopStageCalculate;
import com.syrizo.scrm.dal.marketing.mapper.SopContentMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopFinalCustomerMapper;
import com.syrizo.scrm.sop.service.OperatorResultService;
import com.syrizo.scrm.sop.service.SopTaskExecuteService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SopTaskExecuteServiceImpl implements SopTaskExecuteService {

    private static final Logger log = LoggerFactory.getLogger(SopTaskExecuteServiceImpl.class);

    @Resource
    private SopContentMapper sopContentMapper;
    @Resource
    private SopFinalCustomerMapper sopFinalCustomerMapper;

    @Resource
    private OperatorResultService operatorResultService;

    @Autowired
    private DistributedLock lock;

    /**
     * 当客户继续输出到了下一首阶段, 删除上一阶段计算出的自身
     */
    private void delCurrentCustomersWhenCustomerInHigherStage(SopStageCalculate sopStageCalculate,
                                                       List<SopFinalCustomer> currentCalculateSopFinalCustomerList) {
        log.info("delCurrentCustomersWhenCustomerInHigherStage,sopStageCalculateId:{}", sopStageCalculate.getId());
        if (CollectionUtils.isEmpty(currentCalculateSopFinalCustomerList)) {
            return;
        }
        Set<String> currentCustomerIds = new HashSet<>();
        Map<String, Set<Long>> currentCustomerIdMap = new HashMap<>();
        Set<Long> currentCustomerDbIds = new HashSet<>();
        for (SopFinalCustomer sopFinalCustomer : currentCalculateSopFinalCustomerList) {
            currentCustomerIds.add(sopFinalCustomer.getCustomerId());
            // One customer can have several rows, one per member, so all their row ids are
            // gathered under the customerId.
            Set<Long> ids = currentCustomerIdMap.getOrDefault(sopFinalCustomer.getCustomerId(), new HashSet<>());
            ids.add(sopFinalCustomer.getId());
            currentCustomerIdMap.put(sopFinalCustomer.getCustomerId(), ids);
            currentCustomerDbIds.add(sopFinalCustomer.getId());
        }
        log.info("delLowerStageSeqFinalCustomers,sopStageCalculateId:{}, currentCustomerDbIds:{}", sopStageCalculate.getId(), currentCustomerDbIds);
        SopContent selectContent = new SopContent();
        selectContent.setIsDeleted(0);
        selectContent.setSopId(sopStageCalculate.getSopId());
        List<SopContent> sopContentList = sopContentMapper.select(selectContent);
        if (CollectionUtils.isEmpty(sopContentList)) {
            log.info("delCurrentCustomersWhenCustomerInHigherStage,sopStageCalculateId:{},sopContentList is empty", sopStageCalculate.getId());
            return;
        }
        Set<Long> higherSopContentId = new HashSet<>();
        for (SopContent sopContent : sopContentList) {
            // The current content is skipped even if it has a higher stageSeq. Only other contents
            // with a strictly greater stageSeq count as higher stages.
            if (sopContent.getId().equals(sopStageCalculate.getSopContentId())) {
                continue;
            }
            // Contents with an equal stageSeq are neither higher nor lower, so a customer can stay
            // in two contents that share a stage.
            if (sopContent.getStageSeq() <= sopStageCalculate.getStageSeq()) {
                continue;
            }
            higherSopContentId.add(sopContent.getId());
        }

        if (CollectionUtils.isEmpty(higherSopContentId)) {
            log.info("delCurrentCustomersWhenCustomerInHigherStage,sopStageCalculateId:{},higherSopContentId is empty", sopStageCalculate.getId());
            return;
        }

        // This returns the customer ids from the current batch that already sit in a higher stage.
        // It looks at customerId only, whatever the member.
        Set<String> higherCustomerIds = sopFinalCustomerMapper.selectCustomerIdBySopIdAndCustomerIds(
                sopStageCalculate.getSopId(), currentCustomerIds, higherSopContentId);
        if (CollectionUtils.isEmpty(higherCustomerIds)) {
            log.info("delCurrentCustomersWhenCustomerInHigherStage,sopStageCalculateId:{},higherCustomerIds is empty", sopStageCalculate.getId());
            return;
        }
        Set<Long> needDelCurrentCustomerIds = new HashSet<>();
        for (String higherCustomerId : higherCustomerIds) {
            // Every row of a customer is removed, one row per member, because the map groups all
            // current row ids under their customerId.
            needDelCurrentCustomerIds.addAll(currentCustomerIdMap.get(higherCustomerId));
        }
        if (CollectionUtils.isEmpty(needDelCurrentCustomerIds)) {
            log.info("delCurrentCustomersWhenCustomerInHigherStage,sopStageCalculateId:{},needDelCurrentCustomerIds is empty", sopStageCalculate.getId());
            return;
        }
        log.info("delCurrentCustomersWhenCustomerInHigherStage,sopStageCalculateId:{},higherSopContentId:{},higherCustomerIds:{},needDelCurrentCustomerIds:{}", sopStageCalculate.getId(), higherSopContentId, higherCustomerIds, needDelCurrentCustomerIds);
        sopFinalCustomerMapper.batchDelByIds(needDelCurrentCustomerIds);
    }

    /**
     * 上一阶段的结果输入到数据库后，比其stageSeq小的阶段如果查出该客户，则需要删除
     */
    private void delLowerStageSeqFinalCustomers(SopStageCalculate sopStageCalculate, List<SopFinalCustomer> currentCalculateSopFinalCustomerList) {
        log.info("delLowerStageSeqFinalCustomers,sopStageCalculateId:{}", sopStageCalculate.getId());
        if (CollectionUtils.isEmpty(currentCalculateSopFinalCustomerList)) {
            return;
        }
        Set<String> currentCustomerIds = new HashSet<>();
        Map<String, Set<Long>> currentCustomerIdMap = new HashMap<>();
        Set<Long> currentCustomerDbIds = new HashSet<>();
        for (SopFinalCustomer sopFinalCustomer : currentCalculateSopFinalCustomerList) {
            currentCustomerIds.add(sopFinalCustomer.getCustomerId());
            Set<Long> ids = currentCustomerIdMap.getOrDefault(sopFinalCustomer.getCustomerId(), new HashSet<>());
            ids.add(sopFinalCustomer.getId());
            currentCustomerIdMap.put(sopFinalCustomer.getCustomerId(), ids);
            currentCustomerDbIds.add(sopFinalCustomer.getId());
        }
        log.info("delLowerStageSeqFinalCustomers,sopStageCalculateId:{}, currentCustomerDbIds:{}", sopStageCalculate.getId(), currentCustomerDbIds);
        SopContent selectContent = new SopContent();
        selectContent.setIsDeleted(0);
        selectContent.setSopId(sopStageCalculate.getSopId());
        List<SopContent> sopContentList = sopContentMapper.select(selectContent);
        if (CollectionUtils.isEmpty(sopContentList)) {
            log.info("delLowerStageSeqFinalCustomers,sopStageCalculateId:{},sopContentList is empty", sopStageCalculate.getId());
            return;
        }
        Set<Long> lowerSopContentId = new HashSet<>();
        for (SopContent sopContent : sopContentList) {
            if (sopStageCalculate.getSopContentId().equals(sopContent.getId())) {
                continue;
            }
            // This mirrors the rule above: only contents with a strictly lower stageSeq are
            // cleaned, and equal stages are left alone.
            if (sopContent.getStageSeq() >= sopStageCalculate.getStageSeq()) {
                continue;
            }
            lowerSopContentId.add(sopContent.getId());
        }

        if (CollectionUtils.isEmpty(lowerSopContentId)) {
            log.info("delLowerStageSeqFinalCustomers,sopStageCalculateId:{},lowerSopContentId is empty", sopStageCalculate.getId());
            return;
        }

        // Unlike the higher-stage case, this deletes the rows that belong to the lower stages, not
        // the current rows.
        Set<Long> lowerIds = sopFinalCustomerMapper.selectIdBySopIdAndCustomerIds(
                sopStageCalculate.getSopId(), currentCustomerIds, lowerSopContentId);
        if (CollectionUtils.isEmpty(lowerIds)) {
            log.info("delLowerStageSeqFinalCustomers,sopStageCalculateId:{},lowerIds is empty", sopStageCalculate.getId());
            return;
        }
        log.info("delLowerStageSeqFinalCustomers,sopStageCalculateId:{},lowerSopContentId:{},lowerIds:{}", sopStageCalculate.getId(), lowerSopContentId, lowerIds);
        sopFinalCustomerMapper.batchDelByIds(lowerIds);
    }

    private List<SopFinalCustomer> handleCalculateByReqId(String reqId, Long sopId, Long sopContentId) {
        log.info("handleCalculateByReqId,reqId:{},sopId:{},sopContentId:{}", reqId, sopId, sopContentId);
        // The lock is taken per sopContentId, so two runs for the same content cannot interleave
        // their delete, insert and select steps. Runs for different contents of one SOP are not
        // serialized against each other by this lock.
        String key = "batchInsertSopFinalCustomer:" + sopContentId;
        try {
            lock.lock(key);
            return queryCalculateByReqId(reqId, sopId, sopContentId);
        } catch (Exception e) {
            log.error("handleCalculateByReqId,reqId:{},sopId:{},sopContentId:{},queryCalculateByReqId error", reqId,
                    sopId, sopContentId, e);
        } finally {
            // The unlock is in finally, so the lock is released even when the query throws.
            lock.unlock(key);
        }
        return Collections.emptyList();
    }

    private List<SopFinalCustomer> queryCalculateByReqId(String reqId, Long sopId, Long sopContentId) {
        log.info("queryCalculateByReqId,reqId:{},sopId:{},sopContentId:{}", reqId, sopId, sopContentId);
        OperatorResult operatorResult = operatorResultService.queryByRequestId(reqId);
        if (operatorResult == null) {
            log.info("handleCalculateByReqId,reqId:{},sopId:{},sopContentId:{},查询计算结果为空", reqId, sopId, sopContentId);
            return Collections.emptyList();
        }
        // Only a FINISH status is used. A missing or unfinished result leaves the stored rows
        // untouched and returns an empty list.
        if (!OperatorResultStatus.FINISH.getStatus().equals(operatorResult.getStatus())) {
            log.info("handleCalculateByReqId,reqId:{},sopId:{},sopContentId:{},计算状态不是成功,operatorResult:{}", reqId, sopId, sopContentId, operatorResult.getStatus());
            return Collections.emptyList();
        }
        log.info("queryCalculateByReqId,reqId:{},sopId:{},sopContentId:{},operatorResult:{}", reqId, sopId, sopContentId, operatorResult);
        List<OperatorResultItemDto> list = operatorResult.getList();
        List<SopFinalCustomer> insertFinalCustomerList = new ArrayList<>();
        Date now = new Date();
        if (CollectionUtils.isNotEmpty(list)) {
            // Duplicate result items are dropped here: the TreeSet compares items by customerId +
            // ";" + memberId, so only the first item for each pair is kept, in the order the
            // source list gives them.
            list = list.stream().collect(Collectors.collectingAndThen(Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(o -> o.getCustomerId() + ";" + o.getMemberId()))), ArrayList::new));
        }

        SopFinalCustomer selectFinalCustomer = new SopFinalCustomer();
        selectFinalCustomer.setIsDeleted(0);
        selectFinalCustomer.setSopId(sopId);
        selectFinalCustomer.setSopContentId(sopContentId);
        List<SopFinalCustomer> sopFinalCustomerList = sopFinalCustomerMapper.select(selectFinalCustomer);
        if (CollectionUtils.isNotEmpty(sopFinalCustomerList)) {
            // An empty finished result still means the stage now matches nobody, so every stored
            // row for this content is deleted.
            if (CollectionUtils.isEmpty(list)) {
                Set<Long> ids = sopFinalCustomerList.stream().map(SopFinalCustomer::getId).collect(Collectors.toSet());
                sopFinalCustomerMapper.batchDelByIds(ids);
                log.info("handleCalculateByReqId,reqId:{},sopId:{},sopContentId:{},查出的集合为空,将之前查出的数据删除,ids:{}", reqId, sopId, sopContentId, ids);
                return Collections.emptyList();
            }
            Map<String, Set<Long>> oldSopFinalCustomerMap = new HashMap<>();
            for (SopFinalCustomer sopFinalCustomer : sopFinalCustomerList) {
                // Old rows are keyed as userId + "$" + customerId, and new items as memberId + "$"
                // + customerId, so memberId lines up with userId. Both sides must be built the
                // same way, or every row would be deleted and inserted again on each run.
                String key = sopFinalCustomer.getUserId() + "$" + sopFinalCustomer.getCustomerId();
                Set<Long> ids = oldSopFinalCustomerMap.getOrDefault(key, new HashSet<>());
                ids.add(sopFinalCustomer.getId());
                oldSopFinalCustomerMap.put(key, ids);
            }
            Set<String> newSopFinalCustomer = new HashSet<>();
            for (OperatorResultItemDto operatorResultItemDto : list) {
                newSopFinalCustomer.add(operatorResultItemDto.getMemberId() + "$" + operatorResultItemDto.getCustomerId());
            }
            // The diff against the stored rows works like this. Say the stored keys are {1$a, 2$b}
            // and the new keys are {2$b, 3$c}. Then 1$a is deleted, 3$c is inserted, and 2$b keeps
            // its row and its id.
            Set<String> needDelOldSopFinalCustomer = new HashSet<>(oldSopFinalCustomerMap.keySet());
            needDelOldSopFinalCustomer.removeAll(newSopFinalCustomer);
            if (CollectionUtils.isNotEmpty(needDelOldSopFinalCustomer)) {
                Set<Long> ids = new HashSet<>();
                for (String key : needDelOldSopFinalCustomer) {
                    ids.addAll(oldSopFinalCustomerMap.get(key));
                }
                if (CollectionUtils.isNotEmpty(ids)) {
                    sopFinalCustomerMapper.batchDelByIds(ids);
                    log.info("handleCalculateByReqId,reqId:{},sopId:{},sopContentId:{},将不在新查询结果中 之前查出的数据删除,ids:{}", reqId, sopId, sopContentId, ids);
                }
            }
            Set<String> needInsertSopFinalCustomer  = new HashSet<>(newSopFinalCustomer);
            needInsertSopFinalCustomer.removeAll(oldSopFinalCustomerMap.keySet());
            if (CollectionUtils.isNotEmpty(needInsertSopFinalCustomer)) {
                for (String key : needInsertSopFinalCustomer) {
                    // The key is split on the first "$" in this loop. A customerId that holds "$"
                    // would be cut short, since only split[1] is used. A memberId that is not a
                    // number makes Long.parseLong throw, and the caller then returns an empty
                    // list.
                    String[] split = key.split("\\$");
                    // Rows built here, like those below, all take bizId and customerType from the
                    // operator result, not from each item.
                    SopFinalCustomer sopFinalCustomer = buildFinalCustomerByOperatorResultItemDto(operatorResult.getBizId(), sopId, sopContentId, Long.parseLong(split[0]), split[1], operatorResult.getCustomerType(), now);
                    insertFinalCustomerList.add(sopFinalCustomer);
                }
            }
        } else {
            if (CollectionUtils.isEmpty(list)) {
                return Collections.emptyList();
            }
            for (OperatorResultItemDto operatorResultItemDto : list) {
                SopFinalCustomer sopFinalCustomer = buildFinalCustomerByOperatorResultItemDto(operatorResult.getBizId(), sopId, sopContentId, Long.parseLong(operatorResultItemDto.getMemberId()), operatorResultItemDto.getCustomerId(), operatorResult.getCustomerType(), now);
                insertFinalCustomerList.add(sopFinalCustomer);
            }
        }
        if (CollectionUtils.isNotEmpty(insertFinalCustomerList)) {
            sopFinalCustomerMapper.batchInsert(insertFinalCustomerList);
            log.info("handleCalculateByReqId,reqId:{},sopId:{},sopContentId:{},插入新查筛选出的客户,size:{}", reqId, sopId, sopContentId, insertFinalCustomerList.size());
        }
        // This re-reads the table, so the returned list holds both the kept rows and the newly
        // inserted rows with their ids. The delete-by-id calls in the stage methods need those
        // ids.
        return sopFinalCustomerMapper.select(selectFinalCustomer);
    }

    private SopFinalCustomer buildFinalCustomerByOperatorResultItemDto(Long bizId, Long sopId, Long sopContentId, Long userId, String customerId, Integer customerType, Date now) {
        SopFinalCustomer insert = new SopFinalCustomer();
        insert.setBizId(bizId);
        insert.setSopId(sopId);
        insert.setSopContentId(sopContentId);
        insert.setUserId(userId);
        insert.setCustomerId(customerId);
        insert.setCustomerType(customerType);
        // New rows start with tmpStep 0. createBy and updateBy are set to -1.
        insert.setTmpStep(0L);
        insert.setCreateBy(-1L);
        insert.setCreateTime(now);
        insert.setUpdateBy(-1L);
        insert.setUpdateTime(now);
        insert.setIsDeleted(0);
        return insert;
    }
}
