/*
 * Records which encrypted parameter number belongs to a given business, meeting, contact and
 * channel, and stores each combination once. The single insert path takes a distributed lock keyed
 * on all five values around a lookup followed by an insert. The batch path checks each DTO against
 * the table and writes the new rows in one batch insert, without a lock. Both paths use
 * relationExist, which fills an example entity with the five values and asks the mapper for one
 * matching row. Each new row gets its number from IdGen.
 */
package com.syrizo.scrm.service.impl;

import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.component.DistributedLock;
import com.syrizo.scrm.common.service.dto.resp.MeetingEncryRespDto;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.TransactionCallbacks;
import com.syrizo.scrm.dal.meeting.entity.MeetingCustomerParamEncryRelation;
import com.syrizo.scrm.dal.meeting.mapper.MeetingCustomerParamEncryRelationMapper;
import com.syrizo.scrm.service.MeetingCusParamEncryRelService;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class MeetingCusParamEncryRelServiceImpl implements MeetingCusParamEncryRelService {

    private static final Logger log = LoggerFactory.getLogger(MeetingCusParamEncryRelServiceImpl.class);

    @Resource
    private MeetingCustomerParamEncryRelationMapper meetingCustomerParamEncryRelationMapper;

    @Resource
    private IdGen idGen;

    @Resource
    private DistributedLock lock;

    @Override
    public void insertWhenInsertParamEncry(Long bizId, String encryNum, Long meetingId, String contactId,
        Long channelId) {
        log.info("insertWhenInsertParamEncry bizId:{} encryNum:{} meetingId:{} contactId:{} channelId:{}", bizId,
                encryNum, meetingId, contactId, channelId);
        // The existence check and the insert run under a lock on the five values, so concurrent
        // calls with the same values insert one row; within a transaction the lock is released
        // once it completes.
        String key = "insertWhenInsertParamEncry-" + bizId + "-" + meetingId + "-" + contactId + "-" + channelId + "-" + encryNum;
        try {
            // The lock is taken inside the try, so the finally block registers the unlock even
            // when waiting for the lock is interrupted.
            lock.lock(key);
            // 幂等校验
            if (relationExist(bizId, meetingId, contactId, channelId, encryNum)){
                log.info("insertWhenInsertParamEncry exist");
                return;
            }
            MeetingCustomerParamEncryRelation relation = new MeetingCustomerParamEncryRelation();
            relation.setNum(idGen.getNum());
            relation.setBizId(bizId);
            relation.setEncryNum(encryNum);
            relation.setMeetingId(meetingId);
            relation.setContactId(contactId);
            relation.setChannelId(channelId);
            meetingCustomerParamEncryRelationMapper.insertSelective(relation);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before the exception is turned into a BusinessException,
            // so code further up can still see that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "获取锁被中断");
        } finally {
            TransactionCallbacks.afterCompletion(() -> lock.unlock(key));
        }
    }

    @Override
    public void batchInsertWhenGroupTaskFillExtField(Long bizId, List<MeetingEncryRespDto> list) {
        log.info("batchInsertWhenGroupTaskFillExtField list:{}", list);
        List<MeetingCustomerParamEncryRelation> insertList = new ArrayList<>();
        for (MeetingEncryRespDto meetingEncryRespDto : list){
            // replace removes every occurrence of "&customstr=", not only a leading one, so
            // "&customstr=abc" is stored as "abc" and compared as "abc".
            String encryNum = meetingEncryRespDto.getEncryParam().replace("&customstr=", "");
            // 幂等校验
            if (relationExist(bizId, meetingEncryRespDto.getMeetingId(), meetingEncryRespDto.getTargetId(), meetingEncryRespDto.getChannelId(), encryNum)){
                log.info("batchInsertWhenGroupTaskFillExtField exist meetingEncryRespDto:{}", meetingEncryRespDto);
                continue;
            }
            MeetingCustomerParamEncryRelation relation = new MeetingCustomerParamEncryRelation();
            relation.setNum(idGen.getNum());
            relation.setBizId(bizId);
            relation.setEncryNum(encryNum);
            relation.setMeetingId(meetingEncryRespDto.getMeetingId());
            relation.setContactId(meetingEncryRespDto.getTargetId());
            relation.setChannelId(meetingEncryRespDto.getChannelId());
            insertList.add(relation);
        }
        // Skips the mapper call when the input list is empty or every entry already exists.
        if(CollectionUtils.isNotEmpty(insertList)){
            meetingCustomerParamEncryRelationMapper.batchInsert(insertList);
        }

    }

    private boolean relationExist(Long bizId, Long meetingId, String contactId, Long channelId, String encryNum) {
        MeetingCustomerParamEncryRelation select = new MeetingCustomerParamEncryRelation();
        select.setBizId(bizId);
        select.setMeetingId(meetingId);
        select.setContactId(contactId);
        select.setChannelId(channelId);
        select.setEncryNum(encryNum);
        // selectOne expects at most one match; the single insert path takes a lock so that
        // concurrent calls do not add duplicate rows.
        MeetingCustomerParamEncryRelation exist = meetingCustomerParamEncryRelationMapper.selectOne(select);
        return exist != null;
    }
}
