package com.syrizo.scrm.remind.dto.req;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Objects;

import lombok.Data;

/**
 * 修改提醒请求Dto: 删除业务数据原有的提醒, 再按新的提醒详情添加
 */
@Data
public class ModRemindReqDto {

    /**
     * 业务类型 1 -会议
     */
    private Integer bizType;

    /**
     * 提醒类型
     */
    private Integer remindType;

    /**
     * 提醒内容
     */
    private String content;

    /**
     * 关联表数据Id
     */
    private Long fkId;

    /**
     * 业务关联表创建人
     */
    private Long fkCreateBy;

    /**
     * 会议类型
     */
    private Integer meetingType;

    /**
     * 提醒详情
     */
    private List<RemindDetailReqDto> remindDetailReqDtos;

    /**
     * Declaring the full constructor hides the implicit one, so the no-arg constructor is declared
     * again.
     */
    public ModRemindReqDto() {
    }

    /**
     * The detail list reference is stored as given, so later changes to the caller's list show
     * here.
     */
    public ModRemindReqDto(Integer bizType, Integer remindType, String content, Long fkId, Long fkCreateBy,
                           Integer meetingType, List<RemindDetailReqDto> remindDetailReqDtos) {
        this.bizType = bizType;
        this.remindType = remindType;
        this.content = content;
        this.fkId = fkId;
        this.fkCreateBy = fkCreateBy;
        this.meetingType = meetingType;
        this.remindDetailReqDtos = remindDetailReqDtos;
    }

    /**
     * Only the keys of the existing remind are checked here; the new details are checked when they are added.
     */
    public void validate() {
        // remindType, content, fkCreateBy, meetingType and the details are not checked here and
        // may be null.
        Preconditions.checkArgument(Objects.nonNull(fkId), "业务数据ID不能为空");
        Preconditions.checkArgument(Objects.nonNull(bizType), "业务类型不能为空");
    }
}
