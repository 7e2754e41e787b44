/*
 * Carries what is needed to create a reminder: its business and reminder types, the text, the
 * linked record and that record's creator, detail entries, and who created it, for which business
 * and enterprise.
 */
package com.syrizo.scrm.common.service.dto.req;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok supplies accessors, equals, hashCode, toString and a no-argument constructor, so unset
 * fields stay null, and a null remindDetailReqDtos differs from an empty list.
 */
@Data
@NoArgsConstructor
public class ScrmAddRemindReqDto implements Serializable {

    /**
     * 业务类型
     * 待办业务类型
     */
    private Integer bizType;

    /**
     * 提醒类型
     * 和日程待办业务类型关联，如当前业务类型为会议，则提醒类型有1-会议提醒到参与人；当前业务类型为手机号待办，则提醒类型有1-手机号待办
     */
    private Integer remindType;

    /**
     * 提醒内容
     */
    private String content;

    /**
     * 提醒业务主体关联Id
     * 若业务类型为日程：通过关联channel_schedule.id，
     * 若业务类型为手机号：关联客户添加表的id
     */
    private Long fkId;

    /**
     * 日程创建者
     */
    private Long fkCreateBy;

    /**
     * 会议类型
     * 只当业务类型为会议时使用
     */
    private Integer meetingType;

    /**
     * 添加提醒详情信息
     */
    private List<ScrmRemindDetailReqDto> remindDetailReqDtos;

    /**
     * 创建者
     */
    private Long operatorId;

    /**
     * 业务Id
     */
    private Long bizId;

    /**
     * 企业Id
     */
    private String corpId;
}
