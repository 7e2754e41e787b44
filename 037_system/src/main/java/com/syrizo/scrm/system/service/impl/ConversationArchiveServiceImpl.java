/*
 * Creates, edits and pages through conversation-archive records for the logged-in user. Both add
 * and apply build a ConversationArchive and insert it through
 * ConversationArchiveMapper.insertSelective, stamping creator, user and timestamps from
 * LoginUtils.getCurrentUser. add copies its fields from a validated request, while apply takes the
 * corp name from WeworkCorpMapper and fixes the status to CONFIRM. edit sends a ConArchiveModDto
 * to updateArchive. getList queries one page and writes the total count back into the request's
 * page object.
 */
package com.syrizo.scrm.system.service.impl;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.ConversationArchiveStatusEnum;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.MobileUtils;
import com.syrizo.scrm.dal.biz.dto.ConArchiveListDto;
import com.syrizo.scrm.dal.biz.dto.ConArchiveModDto;
import com.syrizo.scrm.dal.biz.entity.ConversationArchive;
import com.syrizo.scrm.dal.biz.mapper.ConversationArchiveMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkCorp;
import com.syrizo.scrm.dal.wework.mapper.WeworkCorpMapper;
import com.syrizo.scrm.system.dto.request.ConversationArchiveAddReqDto;
import com.syrizo.scrm.system.dto.request.ConversationArchiveApplyReqDto;
import com.syrizo.scrm.system.dto.request.ConversationArchiveEditReqDto;
import com.syrizo.scrm.system.dto.request.ConversationArchiveListReqDto;
import com.syrizo.scrm.system.service.ConversationArchiveService;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ConversationArchiveServiceImpl implements ConversationArchiveService {

    private static final Logger log = LoggerFactory.getLogger(ConversationArchiveServiceImpl.class);

    @Autowired
    private WeworkCorpMapper weworkCorpMapper;
    @Autowired
    private ConversationArchiveMapper conversationArchiveMapper;

    @Override
    public void add(ConversationArchiveAddReqDto conversationArchiveAddReqDto) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        log.info("get userID = #{}, and bizId = #{}, and corpId = #{}", currentUser.getId(), currentUser.getBizId(), currentUser.getCorpId());

        // 参数校验
        conversationArchiveAddReqDto.validate();

        ConversationArchive conversationArchive = new ConversationArchive();
        // The business id comes from the logged-in user, while corp id and corp name are taken
        // from the request as given.
        conversationArchive.setBizId(currentUser.getBizId());
        conversationArchive.setCorpId(conversationArchiveAddReqDto.getCorpId());
        conversationArchive.setCorpName(conversationArchiveAddReqDto.getCorpName());
        conversationArchive.setApplyName(conversationArchiveAddReqDto.getApplyName());
        conversationArchive.setMobile(conversationArchiveAddReqDto.getMobile());
        conversationArchive.setApplyCount(conversationArchiveAddReqDto.getApplyCount());
        conversationArchive.setDealAmount(conversationArchiveAddReqDto.getDealAmount());
        conversationArchive.setRemark(conversationArchiveAddReqDto.getRemark());
        conversationArchive.setStatus(conversationArchiveAddReqDto.getStatus());
        // The stored description is looked up from the enum by the request's status id, so the
        // status and statusDesc columns agree; what an unknown id does depends on getEnumBy.
        conversationArchive.setStatusDesc(ConversationArchiveStatusEnum.getEnumBy(conversationArchiveAddReqDto.getStatus()).getName());
        conversationArchive.setAttachments(conversationArchiveAddReqDto.getAttachments());
        conversationArchive.setRealOpenCount(conversationArchiveAddReqDto.getRealOpenCount());

        // 注册操作
        conversationArchive.setCreatorId(currentUser.getId());
        // Create and update time come from two separate Date objects, so they can differ by a
        // millisecond.
        conversationArchive.setCreateTime(new Date());
        conversationArchive.setUpdateTime(new Date());
        // userId is set to the same id as creatorId, tying the record to the user who created it.
        conversationArchive.setUserId(currentUser.getId());

        // Following the usual MyBatis generator convention for insertSelective, null fields such
        // as unset optional request values are left out of the insert.
        conversationArchiveMapper.insertSelective(conversationArchive);
    }

    @Override
    public void apply(ConversationArchiveApplyReqDto archiveApplyReqDto) {

        // A null body is logged and ignored rather than rejected, so the caller gets no error and
        // nothing is stored.
        if (Objects.isNull(archiveApplyReqDto)) {
            log.info(" reqDto body is null");
            return;
        }

        // 校验参数
        Preconditions.checkArgument(Objects.nonNull(archiveApplyReqDto.getMobile()),"手机号不能为空");
        // Preconditions throws IllegalArgumentException with the given message when a check fails;
        // the null check runs first, so isPhone is never called with null.
        Preconditions.checkArgument(MobileUtils.isPhone(archiveApplyReqDto.getMobile()),"手机号不合法");

        log.info("get mobile: {}", archiveApplyReqDto.getMobile());
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        log.info("get userID = #{}, and bizId = #{}, and corpId = #{}", currentUser.getId(), currentUser.getBizId(), currentUser.getCorpId());
        // The corp is resolved from the user's own corp id, not from the request; if no WeworkCorp
        // row exists, nothing is inserted and the method returns silently.
        WeworkCorp existCorp = weworkCorpMapper.getByCorpId(currentUser.getCorpId());
        if(Objects.nonNull(existCorp)){
            ConversationArchive conversationArchive = new ConversationArchive();
            conversationArchive.setBizId(currentUser.getBizId());
            conversationArchive.setCorpId(currentUser.getCorpId());
            conversationArchive.setCorpName(existCorp.getCorpName());
            // The applicant name is the logged-in user's name, not a request field.
            conversationArchive.setApplyName(currentUser.getName());
            conversationArchive.setMobile(archiveApplyReqDto.getMobile());
            // Applications always start in the CONFIRM status, with the description taken from the
            // same enum constant.
            conversationArchive.setStatus(ConversationArchiveStatusEnum.CONFIRM.getId());
            conversationArchive.setStatusDesc(ConversationArchiveStatusEnum.CONFIRM.getName());

            // 注册操作
            conversationArchive.setCreatorId(currentUser.getId());
            conversationArchive.setCreateTime(new Date());
            conversationArchive.setUpdateTime(new Date());
            conversationArchive.setUserId(currentUser.getId());

            conversationArchiveMapper.insertSelective(conversationArchive);
        }
    }

    @Override
    public void edit(ConversationArchiveEditReqDto conversationArchiveEditReqDto) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        log.info("get userID = #{}, and bizId = #{}, and corpId = #{}", currentUser.getId(), currentUser.getBizId(), currentUser.getCorpId());

        // 校验参数
        conversationArchiveEditReqDto.validate();
        // 获取参数
        ConArchiveModDto editDto = new ConArchiveModDto(conversationArchiveEditReqDto.getId(), conversationArchiveEditReqDto.getApplyName(),
                conversationArchiveEditReqDto.getStatus(), ConversationArchiveStatusEnum.getEnumBy(conversationArchiveEditReqDto.getStatus()).getName(),
                conversationArchiveEditReqDto.getApplyCount(), conversationArchiveEditReqDto.getDealAmount(),
                conversationArchiveEditReqDto.getRemark(), conversationArchiveEditReqDto.getAttachments(),
                conversationArchiveEditReqDto.getRealOpenCount(), currentUser.getId());

        // The DTO carries the record id, the editable fields, a status description derived from
        // the enum as in add, and the current user's id; corp, mobile and creator are not passed,
        // so edit leaves them as stored.
        conversationArchiveMapper.updateArchive(editDto);
    }

    @Override
    public List<ConversationArchive> getList(ConversationArchiveListReqDto conversationArchiveListReqDto) {

        // 校验数据合法性
        conversationArchiveListReqDto.validate();

        // 获取数据
        ConArchiveListDto archiveListDto =new ConArchiveListDto(conversationArchiveListReqDto.getCorpName(),
        conversationArchiveListReqDto.getMobile(), conversationArchiveListReqDto.getStatus(),
                conversationArchiveListReqDto.getStartTime(), conversationArchiveListReqDto.getEndTime());

        //查询记录
        List<ConversationArchive> conversationArchiveList = conversationArchiveMapper.getArchiveList(archiveListDto, conversationArchiveListReqDto.getPageDto());

        // On an empty page the method returns before counting, so the page object's count is not
        // set in that case.
        if(CollectionUtils.isEmpty(conversationArchiveList)){
            log.warn("根据查询条件:{}未获取到记录", archiveListDto);
            // 数据为空，直接返回空列表
            return Collections.emptyList();
        }
        // 设置数据总数
        Integer total = conversationArchiveMapper.getCountByArchiveList(archiveListDto);
        // The total comes from a separate count query with the same filter and is written into the
        // same page DTO used for the list query, so the caller reads it from the request after the
        // call.
        conversationArchiveListReqDto.getPageDto().setCount(total);
        return conversationArchiveList;
    }

}
