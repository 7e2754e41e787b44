/*
 * Request parameters for ending a contact's stage change, carrying the final stage plus an
 * optional remark, reason id and follow-up record type. Lombok generates the accessors with no
 * checks, so a well-formed request depends on calling validate.
 */
package com.syrizo.scrm.wework.contactstage.dto.request;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.common.enums.FollowRecordType;

import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 联系人阶段变化结束request dto
 */
@Data
public class ContactStageModEndReqDto {
    /**
     * 联系人主键id
     */
    private String contactId;
    /**
     * 联系人唯一标识id
     */
    private String customerNum;
    /**
     * 员工唯一标识
     */
    private String weworkUserId;
    /**
     * 最终动作阶段id
     */
    private Long finalStageId;

    /**
     * 备注
     */
    private String remark;

    /**
     * 阶段原因id
     */
    private Long stageReasonId;

    /**
     * @see FollowRecordType 跟进记录类型
     */
    private FollowRecordType followRecordType;

    /**
     * Checks run in order and stop at the first failure with IllegalArgumentException; contactId,
     * remark, stageReasonId and followRecordType are not checked, so null values pass.
     */
    public void validate(){
        Preconditions.checkArgument(StringUtils.isNotBlank(customerNum), "customerNum不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(weworkUserId), "成员唯一标识不能为空");
        Preconditions.checkArgument(Objects.nonNull(finalStageId), "阶段id不能为空");
    }
}
