/*
 * Reads and changes the sales stage of one contact for the logged-in user, stored as
 * WeworkContactStage rows looked up by corp id, wework user id and contact id. detail, modFlowing
 * and modEnd each start with baseValidate and fetch the current row through
 * selectCurrentStageByParams. When no row is found, detail creates a first-stage row through
 * initContactStage. The two mod methods map the customer number to a contact id, may write a
 * follow record comparing the old row with the request, and then update the matching row or insert
 * a new one. Every row written is then handed to CustomerCenterService.pushCustomerStage.
 */
package com.syrizo.scrm.wework.contactstage.service.impl;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.ContactStageStatus;
import com.syrizo.scrm.common.enums.FollowRecordType;
import com.syrizo.scrm.common.service.CustomerCenterService;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.contactstage.entity.WeworkContactStage;
import com.syrizo.scrm.dal.contactstage.mapper.WeworkContactStageMapper;
import com.syrizo.scrm.dal.system.entity.CustomerStage;
import com.syrizo.scrm.dal.system.mapper.CustomerStageMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.follow.dto.CustomerStageInfo;
import com.syrizo.scrm.follow.dto.FollowReqDto;
import com.syrizo.scrm.follow.service.FollowService;
import com.syrizo.scrm.wework.contactstage.dto.request.ContactBaseReqDto;
import com.syrizo.scrm.wework.contactstage.dto.request.ContactStageModEndReqDto;
import com.syrizo.scrm.wework.contactstage.dto.request.ContactStageModReqDto;
import com.syrizo.scrm.wework.contactstage.dto.response.ContactStageRespDto;
import com.syrizo.scrm.wework.contactstage.service.ContactStageService;

import java.util.Collections;
import java.util.Date;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ContactStageServiceImpl implements ContactStageService {

    private static final Logger log = LoggerFactory.getLogger(ContactStageServiceImpl.class);

    @Autowired
    private WeworkContactStageMapper weworkContactStageMapper;

    @Autowired
    private FollowService followService;

    @Autowired
    private CustomerStageMapper customerStageMapper;

    @Autowired
    private WeworkContactMapper contactMapper;

    /**
     * Receives every stage row this class writes, from initContactStage, modFlowing and modEnd,
     * right after the database write.
     */
    @Autowired
    private CustomerCenterService customerCenterService;

    @Override
    public ContactStageRespDto detail(ContactBaseReqDto req) {
        log.info("detail req:{}", req);
        // The login checks run before the request check, so login problems are reported before
        // req.validate runs.
        CurrentUserInfo currentUserInfo = baseValidate();
        log.info("detail: bizId:{}, corpId:{}, id:{}", currentUserInfo.getBizId(), currentUserInfo.getCorpId(), currentUserInfo.getId());
        ContactStageRespDto respDto = null;
        req.validate();
        WeworkContactStage contactStage = weworkContactStageMapper.selectCurrentStageByParams(currentUserInfo.getCorpId(),
                req.getWeworkUserId(), req.getContactId());
        if (Objects.isNull(contactStage)) {
            log.info("getContactStageList : contactStages is null");
            // With no current row, one is created at the first configured stage for this biz id
            // and corp id; that call also inserts and pushes the row.
            contactStage = initContactStage(currentUserInfo.getBizId(), currentUserInfo.getCorpId(), req.getWeworkUserId(), req.getContactId());
        }
        // The row is still null only when no first stage is configured, and the caller then gets
        // null rather than an exception.
        if (Objects.isNull(contactStage)) {
            return respDto;
        }
        respDto = buildRespDto(contactStage);
        log.info("detail: respDto :{}", respDto);
        return respDto;
    }


    @Override
    public void modFlowing(ContactStageModReqDto reqDto) {
        log.info("modFlowing reqDto:{}", reqDto);
        CurrentUserInfo currentUserInfo = baseValidate();
        log.info("modFlowing: bizId:{}, corpId:{}, id:{}", currentUserInfo.getBizId(), currentUserInfo.getCorpId(), currentUserInfo.getId());

        //客户的自增id转换成企业微信客户id
        WeworkContact contact = contactMapper.queryContact(currentUserInfo.getCorpId(), reqDto.getCustomerNum());
        // If no contact matches the customer number, the DTO's contactId is left as the caller
        // sent it, and only the log shows an empty string.
        String contactId = "";
        if (Objects.nonNull(contact)) {
            contactId = contact.getContactId();
            reqDto.setContactId(contactId);
        }

        log.info("modFlowing get contactId: {}, customerNum: {}", contactId, reqDto.getCustomerNum());
        // Validation runs after the contact id has been filled in from the customer number, so it
        // checks the resolved id.
        reqDto.validate();

        WeworkContactStage oldContactStage = weworkContactStageMapper.selectCurrentStageByParams(currentUserInfo.getCorpId(),
                reqDto.getWeworkUserId(), reqDto.getContactId());
        log.info("modFlowing: oldContactStage:{}", oldContactStage);
        // A follow record is written only when the request carries no follow record type and a
        // previous row exists; it describes the old row before that row is updated or superseded
        // below.
        if (Objects.isNull(reqDto.getFollowRecordType()) && Objects.nonNull(oldContactStage)) {
            addSaveFollowRecord(reqDto, oldContactStage);
        }

        WeworkContactStage stage;
        // With the same stage id as the current row, that row is updated in place. For example, a
        // current stageId of 3 with a request stageId of 3 updates, while a request stageId of 4
        // inserts a new row instead. Having no previous row always takes the insert path.
        if (Objects.nonNull(oldContactStage) && reqDto.getStageId().equals(oldContactStage.getStageId())) {
            stage = buildContactStage(reqDto, currentUserInfo);
            weworkContactStageMapper.updateByStageId(stage);
        } else {
            stage = buildContactStage(reqDto, currentUserInfo);
            weworkContactStageMapper.batchInsert(Collections.singletonList(stage));
        }
        // The push happens after the write on both branches and sends the object built from the
        // request, carrying the create and update times of this call.
        customerCenterService.pushCustomerStage(stage);
    }

    @Override
    public void modEnd(ContactStageModEndReqDto reqDto) {
        log.info("modEnd reqDto:{}", reqDto);
        CurrentUserInfo currentUserInfo = baseValidate();
        log.info("modEnd: bizId:{}, corpId:{}, id:{}", currentUserInfo.getBizId(), currentUserInfo.getCorpId(), currentUserInfo.getId());

        // Unlike modFlowing, validation here runs before contactId is filled in from the customer
        // number, so it sees the contactId as sent by the caller.
        reqDto.validate();



        //客户的自增id转换成企业微信客户id
        WeworkContact contact = contactMapper.queryContact(currentUserInfo.getCorpId(), reqDto.getCustomerNum());
        String contactId = "";
        if (Objects.nonNull(contact)) {
            contactId = contact.getContactId();
            reqDto.setContactId(contactId);
        }
        log.info("modFlowing get contactId: {}, customerNum: {}", contactId, reqDto.getCustomerNum());

        WeworkContactStage oldContactStage = weworkContactStageMapper.selectCurrentStageByParams(currentUserInfo.getCorpId(),
                reqDto.getWeworkUserId(), reqDto.getContactId());
        log.info("modEnd: oldContactStage:{}", oldContactStage);

        // This value is kept so that a newly inserted end row carries the flowing stage id of the
        // row it replaces; it stays null when there was no previous row.
        Long oldStageId = null;
        if (Objects.nonNull(oldContactStage)) {
            oldStageId = oldContactStage.getStageId();
        }
        if (Objects.isNull(reqDto.getFollowRecordType()) && Objects.nonNull(oldContactStage)) {
            addSaveEndRecord(reqDto, oldContactStage);
        }

        WeworkContactStage stage;
        // The row is updated only when the current row already has the same final stage id. For
        // example, a current finalStageId of 7 with a request of 7 updates via
        // updateByFinalStageId. A current flowing row with stageId 3 and a null finalStageId,
        // given a request of 7, instead inserts a row with stageId 3 and finalStageId 7.
        if (Objects.nonNull(oldContactStage) && reqDto.getFinalStageId().equals(oldContactStage.getFinalStageId())) {
            stage = buildContactStage(reqDto, currentUserInfo);
            weworkContactStageMapper.updateByFinalStageId(stage);
        } else {
            stage = buildContactStage(reqDto, currentUserInfo);
            //新插入的结束记录沿用原流转阶段id
            stage.setStageId(oldStageId);
            weworkContactStageMapper.batchInsert(Collections.singletonList(stage));
        }
        // The row is pushed exactly as built, so on the update path its stage id is null.
        customerCenterService.pushCustomerStage(stage);
    }

    /**
     * Public and called by detail. It returns the inserted row, or returns null without writing
     * anything when queryFirstStage finds nothing for this biz id and corp id. Unlike the mod
     * methods, it sets the creator and updater to -1 instead of a user id, and sets status to 0
     * directly.
     */
    public WeworkContactStage initContactStage(Long bizId, String corpId, String weworkUserNum, String contactId) {
        log.info("initContactStage: bizId:{}, corpId:{}, weworkUserNum:{}, contactId:{}", bizId, corpId, weworkUserNum, contactId);

        CustomerStage firstStage = customerStageMapper.queryFirstStage(bizId, corpId);
        if (Objects.isNull(firstStage)) {
            log.error("initContactStage: firstStage is null");
            return null;
        }

        WeworkContactStage stage = new WeworkContactStage();
        stage.setBizId(bizId);
        stage.setCorpId(corpId);
        stage.setContactId(contactId);
        stage.setWeworkUserNum(weworkUserNum);
        stage.setStageId(firstStage.getId());
        stage.setRemark(null);
        stage.setStageReasonId(null);
        stage.setIsDeleted(NumberUtils.INTEGER_ZERO);
        stage.setStatus(0);
        stage.setFinalStageId(null);
        stage.setUpdateBy(-1L);
        stage.setCreateBy(-1L);
        stage.setCreateTime(new Date());
        stage.setUpdateTime(new Date());

        // The row is inserted with insertSelective and then pushed; the same object is returned to
        // detail, which builds the response from it.
        weworkContactStageMapper.insertSelective(stage);
        customerCenterService.pushCustomerStage(stage);
        return stage;
    }


    /**
     * 构建结束状态阶段数据
     */
    private WeworkContactStage buildContactStage(ContactStageModEndReqDto req, CurrentUserInfo currentUserInfo) {
        // The stage id is left unset here, and modEnd sets it only on the insert path. Remark and
        // reason come from the request, unlike the flowing builder.
        WeworkContactStage contactStage = new WeworkContactStage();
        contactStage.setContactId(req.getContactId());
        contactStage.setWeworkUserNum(req.getWeworkUserId());
        contactStage.setRemark(req.getRemark());
        contactStage.setStageReasonId(req.getStageReasonId());
        contactStage.setStatus(ContactStageStatus.END.getValue());
        contactStage.setFinalStageId(req.getFinalStageId());
        contactStage.setCreateBy(currentUserInfo.getId());
        contactStage.setCreateTime(new Date());
        contactStage.setUpdateBy(currentUserInfo.getId());
        contactStage.setUpdateTime(new Date());
        contactStage.setCorpId(currentUserInfo.getCorpId());
        contactStage.setBizId(currentUserInfo.getBizId());
        contactStage.setIsDeleted(NumberUtils.INTEGER_ZERO);
        return contactStage;
    }

    /**
     * 构建流转状态阶段数据
     */
    private WeworkContactStage buildContactStage(ContactStageModReqDto req, CurrentUserInfo currentUserInfo) {
        WeworkContactStage stage = new WeworkContactStage();
        stage.setContactId(req.getContactId());
        stage.setWeworkUserNum(req.getWeworkUserId());
        stage.setStageId(req.getStageId());
        stage.setStatus(req.getStatus());
        stage.setCreateBy(currentUserInfo.getId());
        stage.setCreateTime(new Date());
        stage.setUpdateBy(currentUserInfo.getId());
        stage.setUpdateTime(new Date());
        stage.setCorpId(currentUserInfo.getCorpId());
        stage.setBizId(currentUserInfo.getBizId());
        stage.setIsDeleted(NumberUtils.INTEGER_ZERO);
        // The final stage id is cleared and remark and stage reason are never set, so the built
        // object carries none of the end data.
        stage.setFinalStageId(null);
        return stage;
    }

    /**
     * Only stage, remark, reason, status and final stage id are copied; contact and user ids are
     * not returned.
     */
    private ContactStageRespDto buildRespDto(WeworkContactStage stage) {
        ContactStageRespDto dto = new ContactStageRespDto();
        dto.setStageId(stage.getStageId());
        dto.setRemark(stage.getRemark());
        dto.setStageReasonId(stage.getStageReasonId());
        dto.setStatus(stage.getStatus());
        dto.setFinalStageId(stage.getFinalStageId());
        return dto;
    }



    /**
     * Each failed check throws IllegalArgumentException from Guava Preconditions with its message.
     * The checks run in the order user, biz id, corp id, so a null user never reaches the getter
     * calls.
     */
    private CurrentUserInfo baseValidate() {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(Objects.nonNull(currentUserInfo), "当前操作用户信息不能为空");
        Preconditions.checkArgument(Objects.nonNull(currentUserInfo.getBizId()), "当前登录用户所属商户信息不能空");
        Preconditions.checkArgument(StringUtils.isNotBlank(currentUserInfo.getCorpId()), "当前用户所属企业id不能为空");
        return currentUserInfo;
    }


    /**
     * Called only by modFlowing, with the row read before the write. The new side records only the
     * new stage id, while reason and remark are taken from the old row whatever its status.
     */
    private void addSaveFollowRecord(ContactStageModReqDto newStageDto, WeworkContactStage contactStage) {
        log.info("addSaveFollowRecord, 跟进阶段：newStageDto:{}, contactStage:{}", newStageDto, contactStage);

        FollowReqDto followReqDto = new FollowReqDto();
        followReqDto.setType(FollowRecordType.UPDATE_CONTACT_STAGE.getValue());
        followReqDto.setWeworkUserNum(newStageDto.getWeworkUserId());
        followReqDto.setContactId(newStageDto.getContactId());

        CustomerStageInfo customerStageInfo = new CustomerStageInfo();
        customerStageInfo.setNewStageId(newStageDto.getStageId());
        followReqDto.setCustomerStageInfo(customerStageInfo);

        //旧阶段为结束时取结束阶段id
        Long stageId = contactStage.getStageId();
        // For example, an old row with stageId 3, status END and finalStageId 9 gives an
        // oldStageId of 9, while a non-end row with stageId 3 gives 3.
        if (ContactStageStatus.END.getValue() == contactStage.getStatus()) {
            stageId = contactStage.getFinalStageId();
        }
        customerStageInfo.setOldStageId(stageId);
        customerStageInfo.setOldStageReasonId(contactStage.getStageReasonId());
        customerStageInfo.setOldRemark(contactStage.getRemark());

        log.info("addSaveFollowRecord:, 跟进阶段 customerStageInfo{}", customerStageInfo);

        // Re-reads the current user from LoginUtils rather than receiving the one checked in
        // baseValidate.
        followService.saveFollowRecord(followReqDto, LoginUtils.getCurrentUser());
    }

    /**
     * Called only by modEnd, with a non-null previous row. The new side records the final stage
     * id, reason and remark, while the old reason and remark are copied only when the previous row
     * was ended.
     */
    private void addSaveEndRecord(ContactStageModEndReqDto newStageDto, WeworkContactStage contactStage) {
        log.info("addSaveEndRecord, 结束阶段：newStageDto:{}, contactStage:{}", newStageDto, contactStage);

        FollowReqDto followReqDto = new FollowReqDto();
        followReqDto.setType(FollowRecordType.UPDATE_CONTACT_STAGE.getValue());
        followReqDto.setWeworkUserNum(newStageDto.getWeworkUserId());
        followReqDto.setContactId(newStageDto.getContactId());

        CustomerStageInfo customerStageInfo = new CustomerStageInfo();
        customerStageInfo.setNewStageId(newStageDto.getFinalStageId());
        customerStageInfo.setNewStageReasonId(newStageDto.getStageReasonId());
        customerStageInfo.setNewRemark(newStageDto.getRemark());
        followReqDto.setCustomerStageInfo(customerStageInfo);

        // With a null row, the old-side fields stay unset and the record is still saved.
        if (Objects.nonNull(contactStage)) {
            Long oldStageId;
            if (contactStage.getStatus() == ContactStageStatus.END.getValue()) {
                //上次为结束时
                oldStageId = contactStage.getFinalStageId();
                customerStageInfo.setOldStageReasonId(contactStage.getStageReasonId());
                customerStageInfo.setOldRemark(contactStage.getRemark());
            } else {
                oldStageId = contactStage.getStageId();
            }
            customerStageInfo.setOldStageId(oldStageId);
        }

        log.info("addSaveFollowRecord:, 结束阶段 customerStageInfo{}", customerStageInfo);

        // Uses the same follow record type as the flowing case, so both kinds of change are saved
        // as UPDATE_CONTACT_STAGE.
        followService.saveFollowRecord(followReqDto, LoginUtils.getCurrentUser());
    }

}
