/*
 * Carries the request for SMS task operations: creating a marketing task, listing tasks, and
 * querying details or statistics. validateAddParams or validateListParams checks input first. to
 * turns the filter fields into SmsTaskQueryParams, and backward builds a new SmsTask entity.
 * backward needs idGen to be set beforehand, because it draws the task number from it. It also
 * reads the logged-in user to fill in bizId, corpId and the operator.
 */
package com.syrizo.scrm.sms.dto;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.service.dto.CustomerDto;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.sms.dto.SmsTaskQueryParams;
import com.syrizo.scrm.dal.sms.entity.SmsTask;
import com.syrizo.scrm.sms.service.impl.SmsChannelEnum;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

/**
 * Descriptions: 短信任务req（创建任务、任务列表、明细、统计）
 */
@Data
public class SmsTaskReqDto {

    /** 任务编号（查询明细） */
    private String taskId;

    /** 为空时取当前登录用户的商户 */
    private Long bizId;

    private String corpId;

    /** 发送原因/任务名称 */
    private String reason;

    /** 短信签名 */
    private String signatureId;

    /** 发送用的签名，由 signatureId 确定 */
    private String signature;

    /** 内容类型 1-自定义内容 2-短信模板（content 为模板id） */
    private Integer contentType;

    private String content;

    /** 发送方式 0-立即发送 1-定时发送 */
    private Integer sendType;

    private Date sendTime;

    private List<String> phones;

    private List<CustomerDto> customers;

    /** 导入手机号的批次号 */
    private String batchId;

    /** 获客链接编号 */
    private List<String> acquisitionLinkIds;

    /** 部门编号 */
    private String nodeId;

    /** 员工编号 */
    private String userId;

    /** 明细发送状态 */
    private Integer status;

    private Date startTime;

    private Date endTime;

    private PageDto pageDto;

    /**
     * Set by the caller before backward, which calls idGen.getNum(); it is excluded from JSON and
     * from Java serialization.
     */
    @JsonIgnore
    private transient IdGen idGen;

    public void validateAddParams(CurrentUserInfo currentUser) {
        // A user with a bizId is required only when the request has no bizId, because backward
        // then falls back to the current user's bizId; with bizId given, currentUser may be null.
        if (bizId == null) {
            Preconditions.checkArgument(Objects.nonNull(currentUser), "当前用户信息不能为空");
            Preconditions.checkArgument(Objects.nonNull(currentUser.getBizId()), "当前用户所属商户id不能为空");
        }
        Preconditions.checkArgument(Objects.nonNull(contentType), "内容类型不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(content), "内容不能为空");
        Preconditions.checkArgument(Objects.nonNull(sendType), "发送方式不能为空");
        // Only sendType 1 needs sendTime: sendType 0 with a null sendTime passes, while sendType 1
        // with a null sendTime fails.
        Preconditions.checkArgument(sendType != 1 || Objects.nonNull(sendTime), "定时发送时间不能为空");
    }

    public void validateListParams(CurrentUserInfo currentUser) {
        // Listing always needs a logged-in user with bizId and corpId, plus a page object,
        // whatever bizId the request carries.
        Preconditions.checkArgument(Objects.nonNull(currentUser), "当前用户信息不能为空");
        Preconditions.checkArgument(Objects.nonNull(currentUser.getBizId()), "当前用户所属商户id不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(currentUser.getCorpId()), "当前用户所属企业id不能为空");
        Preconditions.checkArgument(Objects.nonNull(pageDto), "分页对象不能为空");
    }

    /**
     * 转换成查询参数对象
     */
    public SmsTaskQueryParams to(Long bizId) {
        // Scopes the query by the bizId argument rather than the field, so the caller picks the
        // business; taskId becomes the task-number filter.
        SmsTaskQueryParams params = new SmsTaskQueryParams();
        params.setBizId(bizId);
        params.setTaskNum(taskId);
        params.setStatus(status);
        params.setStartDate(startTime);
        params.setEndDate(endTime);
        params.setPageDto(pageDto);
        return params;
    }

    /**
     * 生成营销短信任务：商户、企业为空时取当前登录用户的；无登录用户（系统任务）时创建人为 -1
     */
    public SmsTask backward() {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Long operator = currentUser == null ? -1L : currentUser.getId();
        Date now = new Date();
        // bizId falls back to the current user's only when the field is null. corpId keeps the
        // field value when it is non-blank or when no one is logged in. The signatureId column
        // receives the signature field, not signatureId. A scheduled task (sendType 1) starts with
        // status 0 and any other with 1. totalCount counts customers, not phones, and the link ids
        // are stored as a JSON array string.
        return SmsTask.builder()
                .num(idGen.getNum())
                .bizId(bizId != null ? bizId : currentUser.getBizId())
                .corpId(StringUtils.isNotBlank(corpId) || currentUser == null ? corpId : currentUser.getCorpId())
                .reason(reason)
                .signatureId(signature)
                .contentType(contentType)
                .content(content)
                .channel(SmsChannelEnum.MARKETING.getValue())
                .sendType(sendType)
                .sendTime(sendTime)
                .status(sendType == 1 ? 0 : 1)
                .totalCount(customers == null ? 0 : customers.size())
                .successCount(0)
                .failCount(0)
                .weworkAcquisitionLinks(JSONObject.toJSONString(acquisitionLinkIds))
                .createBy(operator)
                .createTime(now)
                .updateBy(operator)
                .updateTime(now)
                .build();
    }
}
