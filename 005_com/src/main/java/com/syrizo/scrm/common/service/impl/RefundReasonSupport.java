/*
 * Saves and reads a business's refund-reason settings together with its refund approval type.
 * addRefundReason stores the approval type first, then sorts the submitted reasons by id and
 * status into deletions, renames and inserts. listRefundReason reads back the approval type and
 * the first page of matching reasons as id-name pairs. Both methods take the business from the
 * logged-in user through LoginUtils.
 */
package com.syrizo.scrm.common.service.impl;

import com.github.pagehelper.PageHelper;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.dto.IdName;
import com.syrizo.scrm.common.dto.RefundReasonDto;
import com.syrizo.scrm.common.enums.SettingEnum;
import com.syrizo.scrm.common.service.SettingService;
import com.syrizo.scrm.common.service.dto.req.RefundReasonReq;
import com.syrizo.scrm.common.service.dto.req.SettingReqDto;
import com.syrizo.scrm.common.service.dto.resp.RefundOrderConfigDto;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.system.entity.Setting;
import com.syrizo.scrm.dal.system.mapper.SettingMapper;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RefundReasonSupport {

    @Autowired
    private SettingService settingService;

    @Autowired
    private SettingMapper settingMapper;

    public void addRefundReason(RefundReasonReq req) {
        List<RefundReasonDto> refundReasons = req.getRefundReasons();
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        // The approval type is saved before the empty check, so a request with no reasons still
        // updates it.
        saveApprovalConfig(req.getApprovalType());
        if (CollectionUtils.isEmpty(refundReasons)) {
            return ;
        }
        for (RefundReasonDto refundReason : refundReasons) {
            // Validation runs on every reason before any delete, update or insert.
            refundReason.validate();
        }
        // A reason with an id but a null status, or a status other than 0 or 1, lands in none of
        // the three sets and is ignored; for example, id 7 with status 2 is skipped.
        Set<RefundReasonDto> toAdd = refundReasons.stream().filter(item -> Objects.isNull(item.getId())).collect(Collectors.toSet());
        Set<RefundReasonDto> toUpdate = refundReasons.stream().filter(item -> Objects.nonNull(item.getId()) && Objects.nonNull(item.getStatus()) && item.getStatus() == 1).collect(Collectors.toSet());
        Set<Long> toDel = refundReasons.stream().filter(item -> Objects.nonNull(item.getId()) && Objects.nonNull(item.getStatus()) && item.getStatus() == 0).map(RefundReasonDto::getId).collect(Collectors.toSet());

        if (CollectionUtils.isNotEmpty(toDel)) {
            // Deletion is limited to refund-reason settings of the current user's business.
            settingMapper.deleteByIds(toDel, SettingEnum.REFUND_REASON.getId(), currentUser.getBizId());
        }

        for (RefundReasonDto rr : toUpdate) {
            settingMapper.updateSettingById(rr.getName(), rr.getId(), currentUser.getId(), currentUser.getBizId());
        }

        // New reasons go through modSetting with the refund-reason type and name, and only the
        // reason's name as the value.
        for (RefundReasonDto refundReasonDto : toAdd) {
            SettingReqDto settingReqDto = new SettingReqDto();
            settingReqDto.setSettingType(SettingEnum.REFUND_REASON);
            settingReqDto.setParamValue(refundReasonDto.getName());
            settingReqDto.setParamName(SettingEnum.REFUND_REASON.getName());
            settingService.modSetting(settingReqDto);
        }
    }

    private void saveApprovalConfig(Integer approvalType) {
        // A missing approval type is stored as "0".
        if (approvalType == null) {
            approvalType = 0;
        }
        SettingReqDto req = new SettingReqDto();
        req.setParamName(SettingEnum.APPROVAL_TYPE.getName());
        req.setSettingType(SettingEnum.APPROVAL_TYPE);
        req.setParamValue(String.valueOf(approvalType));
        settingService.modSetting(req);
    }


    public RefundOrderConfigDto listRefundReason(RefundReasonDto req) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        // Without a bizId in the request, the current user's business is used.
        if (Objects.isNull(req.getBizId())) {
            req.setBizId(currentUser.getBizId());
        }
        // PageHelper limits the query to page 1 with a size of 20, so at most 20 reasons come
        // back.
        List<Setting> listByValue = PageHelper.startPage(1, 20).doSelectPage(() -> settingMapper.getListByValue(
                req.getBizId(),
                SettingEnum.REFUND_REASON.getId(),
                req.getName())
        );
        RefundOrderConfigDto configDto = new RefundOrderConfigDto();
        // The approval type is set even when no reasons match, so the early return still carries
        // it.
        Integer approvalType = settingService.getInteger(req.getBizId(), SettingEnum.APPROVAL_TYPE.getName());
        configDto.setApprovalType(approvalType);
        if (CollectionUtils.isEmpty(listByValue)) {
            return configDto;
        }
        List<IdName> list = listByValue.stream().map(item -> {
            IdName<Long> idName = new IdName<>();
            idName.setName(item.getParamValue());
            idName.setId(item.getId());
            return idName;
        }).distinct().collect(Collectors.toList());
        configDto.setReasons(list);
        return configDto;
    }

}
