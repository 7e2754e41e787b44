package com.syrizo.scrm.follow.record.service.impl;

import com.syrizo.scrm.common.enums.ContactStageStatus;
import com.syrizo.scrm.common.enums.FollowRecordType;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.follow.record.dto.StageReq;
import com.syrizo.scrm.follow.record.service.FollowRecordService;
import com.syrizo.scrm.wework.contactstage.dto.request.ContactStageModEndReqDto;
import com.syrizo.scrm.wework.contactstage.dto.request.ContactStageModReqDto;
import com.syrizo.scrm.wework.contactstage.service.ContactStageService;

import java.util.Objects;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 阶段变更交给客户阶段服务（它取当前登录用户作操作人）
 */
@Service
public class FollowRecordServiceImpl implements FollowRecordService {

    private static final Logger log = LoggerFactory.getLogger(FollowRecordServiceImpl.class);

    @Resource
    private ContactStageService contactStageService;

    @Resource
    private WeworkContactMapper weworkContactMapper;

    @Override
    public void handleStage(Long bizId, String corpId, String weworkUserNum, String contactId, StageReq reqDto,
                            FollowRecordType followRecordType) {
        // Null request, or neither stage id set: nothing to change, so return before any lookup.
        if (Objects.isNull(reqDto) || (Objects.isNull(reqDto.getStageId()) && Objects.isNull(reqDto.getFinalStageId()))) {
            log.info("handleStage: no stage to set, bizId:{}, contactId:{}", bizId, contactId);
            return;
        }
        // A missing contact is not an error; customerNum stays null and the stage call still runs.
        WeworkContact contact = weworkContactMapper.queryContactByContactId(corpId, contactId);
        String customerNum = Objects.isNull(contact) ? null : contact.getCustomerNum();
        // finalStageId wins when both are set, and stageId is then ignored.
        if (Objects.nonNull(reqDto.getFinalStageId())) {
            ContactStageModEndReqDto endReq = new ContactStageModEndReqDto();
            endReq.setContactId(contactId);
            endReq.setCustomerNum(customerNum);
            // The member number goes into the weworkUserId field of the request.
            endReq.setWeworkUserId(weworkUserNum);
            endReq.setFinalStageId(reqDto.getFinalStageId());
            endReq.setStageReasonId(reqDto.getStageReasonId());
            // Passed through unchanged; per the interface, null means a stage change record is
            // written.
            endReq.setFollowRecordType(followRecordType);
            contactStageService.modEnd(endReq);
        } else {
            ContactStageModReqDto modReq = new ContactStageModReqDto();
            modReq.setContactId(contactId);
            modReq.setCustomerNum(customerNum);
            modReq.setWeworkUserId(weworkUserNum);
            modReq.setStageId(reqDto.getStageId());
            // Always the flowing status here; ending a follow goes only through modEnd.
            modReq.setStatus(ContactStageStatus.FLOWING.getValue());
            modReq.setFollowRecordType(followRecordType);
            contactStageService.modFlowing(modReq);
        }
    }
}
