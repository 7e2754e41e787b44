/*
 * Request for adding reminders, built through one of two constructors by whether the linked record
 * id is numeric or text. validate checks the required fields, adds a meetingType rule for business
 * type 1, then hands each detail to its own validateParam. The first failed check throws
 * IllegalArgumentException and stops validation.
 */
package com.syrizo.scrm.remind.dto.req;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Objects;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

/**
 * 添加到期通知请求Dto
 */
@Data
public class AddRemindReqDto{

    /**
     * 业务类型 1 -会议
     */
    private Integer bizType;
    /**
     * 提醒类型
     */
    private Integer remindType;
    /**
     * 提醒媒体类容
     */
    private String content;
    /**
     * 关联表数据Id
     * */
    private Long fkId;
    /**
     * 关联表数据Id(字符串形式)
     * */
    private String fkIdStr;
    /**
     * 业务关联表创建人
     * */
    private Long fkCreateBy;
    /**
     * 会议类型
     * */
    private Integer meetingType;
    /**
     * 提醒详情
     */
    private List<RemindDetailReqDto> remindDetailReqDtos;
    /**
     * 操作人
     * */
    private Long operatorId;
    /**
     * 业务Id
     * */
    private Long bizId;
    /**
     * CorpId
     * */
    private String corpId;

   public void validate(){
        Preconditions.checkArgument(Objects.nonNull(bizType),"业务类型不能为空");
        Preconditions.checkArgument(Objects.nonNull(remindType),"提醒类型不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(content),"提醒内容不能为空");
        // At least one id form must be present: a non-null fkId or a non-blank fkIdStr.
        Preconditions.checkArgument(Objects.nonNull(fkId)||StringUtils.isNotBlank(fkIdStr),"业务数据ID不能为空");
        Preconditions.checkArgument(Objects.nonNull(fkCreateBy),"业务关联表创建人不能为空");
       // bizType is already known non-null here, so comparing with 1 unboxes without error; only
       // type 1 needs meetingType.
       if (bizType==1){
           Preconditions.checkArgument(Objects.nonNull(meetingType),"会议类型不能为空");

       }
        // Rejects both a null list and an empty one.
        Preconditions.checkArgument(Objects.nonNull(remindDetailReqDtos)&&remindDetailReqDtos.size()>0,"提醒详情不能为空");

        // Details are checked in list order; the first failing one throws and later ones are not
        // checked.
        for (RemindDetailReqDto reqDto : remindDetailReqDtos) {
            reqDto.validateParam();
        }
    }

    /**
     * Numeric-id form: fkIdStr is set to an empty string, so only fkId can satisfy the id check.
     */
    public AddRemindReqDto(Long operatorId, Long bizId, String corpId, Integer bizType, Integer remindType, String content, Long fkId, Long fkCreateBy,Integer meetingType,
                           List<RemindDetailReqDto> remindDetailReqDtos) {
        this.operatorId = operatorId;
        this.bizId = bizId;
        this.corpId = corpId;
        this.bizType = bizType;
        this.remindType = remindType;
        this.content = content;
        this.fkId = fkId;
        this.fkIdStr = "";
        this.fkCreateBy = fkCreateBy;
        this.meetingType = meetingType;
        this.remindDetailReqDtos = remindDetailReqDtos;
    }

    /**
     * Text-id form: fkId is fixed to -1 instead of being left null.
     */
    public AddRemindReqDto(Long operatorId, Long bizId, String corpId, Integer bizType, Integer remindType, String content, String fkIdStr, Long fkCreateBy,Integer meetingType,
                           List<RemindDetailReqDto> remindDetailReqDtos) {
        this.operatorId = operatorId;
        this.bizId = bizId;
        this.corpId = corpId;
        this.bizType = bizType;
        this.remindType = remindType;
        this.content = content;
        this.fkId = -1L;
        this.fkIdStr = fkIdStr;
        this.fkId = -1L;
        this.fkCreateBy = fkCreateBy;
        this.meetingType = meetingType;
        this.remindDetailReqDtos = remindDetailReqDtos;
    }

    /**
     * Leaves every field null until setters fill them.
     */
    public AddRemindReqDto() {
    }
}
