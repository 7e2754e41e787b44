/*
 * Holds the request data for adding a follow-up record, with Lombok generating getters, setters,
 * equals, hashCode and toString. Callers fill it and then call validateParams, which checks only
 * the member and contact ids. The stage, tag, remark, attachment, call and time fields are left
 * unchecked, so any of them may be null.
 */
package com.syrizo.scrm.follow.record.dto;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.follow.dto.UrlAndNameDto;

import java.util.Date;
import java.util.List;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 添加跟进记录请求dto
 * </p>
 *
 */
@Data
public class FollowInfoReqDto {

    /**
     * 成员唯一标识
     */
    private String weworkUserId;

    /**
     * 客户id
     */
    private String weworkContactId;

    /**
     * 当前阶段id
     */
    private Long stageId;

    /**
     * 最终阶段id
     */
    private Long finalStageId;

    /**
     * 阶段原因id
     */
    private Long stageReasonId;

    /**
     * 新增标签id列表
     */
    private List<String> addWeworkTagIds;

    /**
     * 删除标签id列表
     */
    private List<String> rmWeworkTagIds;

    /**
     * 备注
     */
    private String remark;

    /**
     * 附件信息列表
     */
    private List<UrlAndNameDto> attachments;

    /**
     * 通话录音号
     */
    private String callRecordNum;

    /**
     * Not checked by validateParams, so it may be null, empty or blank.
     */
    private String customerNum;

    /**
     * 预约时间
     */
    private Date appointmentTime;

    /**
     * 添加跟进记录参数验证
     */
    public void validateParams() {
        // isNotBlank fails on null, empty and whitespace-only input, so " " is rejected too;
        // checkArgument then throws IllegalArgumentException carrying this message.
        Preconditions.checkArgument(StringUtils.isNotBlank(weworkUserId), "\u6210\u5458\u4e0d\u80fd\u4e3a\u7a7a");
        // Runs only after the member id passes, so a request missing both ids reports only the
        // member id error.
        Preconditions.checkArgument(StringUtils.isNotBlank(weworkContactId), "\u5ba2\u6237id\u4e0d\u80fd\u4e3a\u7a7a");
    }
}
