/*
 * Request parameters for moving a contact to a new stage. status holds the integer value of a
 * ContactStageStatus and must not be END, since the end case has its own request that carries a
 * final stage id.
 */
package com.syrizo.scrm.wework.contactstage.dto.request;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.common.enums.ContactStageStatus;
import com.syrizo.scrm.common.enums.FollowRecordType;

import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 联系人阶段名称变化request dto
 */

@Data
public class ContactStageModReqDto {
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
     * 阶段id
     */
    private Long stageId;
    /**
     * @see ContactStageStatus 联系人阶段状态
     */
    private Integer status;

    /**
     * @see FollowRecordType 跟进记录类型
     */
    private FollowRecordType followRecordType;

    public void validate(){
        Preconditions.checkArgument(StringUtils.isNotBlank(customerNum), "customerNum不能为空");
        Preconditions.checkArgument(Objects.nonNull(status), "阶段类型不能为空");
        // The non-null check on status comes first, so this equals call cannot throw
        // NullPointerException; a status equal to END's value fails here with "阶段参数错误".
        Preconditions.checkArgument(!status.equals(ContactStageStatus.END.getValue()), "阶段参数错误");
        Preconditions.checkArgument(Objects.nonNull(stageId), "阶段id不能为空");
    }
}
