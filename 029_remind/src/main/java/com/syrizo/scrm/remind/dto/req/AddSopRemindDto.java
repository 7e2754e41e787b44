/*
 * Carries the fields for creating one SOP reminder, checks and normalises them in validate, then
 * copies them into a new SopRemind entity in toSopRemind. validate rewrites remindContent and
 * turns a null sopContentId or sopTemplateId into 0, so it should run before toSopRemind, which
 * checks nothing and copies whatever the fields hold.
 */
package com.syrizo.scrm.remind.dto.req;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.common.enums.sop.SopRemindType;
import com.syrizo.scrm.dal.marketing.entity.SopRemind;

import java.util.Date;
import java.util.Optional;

import lombok.Data;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;

@Data
public class AddSopRemindDto {

    private Long bizId;

    private Integer remindType;

    private String remindContent;

    private Date remindTime;

    private Long userId;

    private String customerId;

    private Integer customerType;

    private String mainNum;

    private Long sopId;

    private Long sopContentId;

    private Long sopTemplateId;

    /**
     * Each failed check throws Guava's IllegalArgumentException with its message, so the first
     * missing field in this order is the one reported; remindContent is rewritten before the later
     * checks, so a failure further down leaves that field already changed.
     */
    public void validate() {
        Preconditions.checkArgument(bizId != null, "bizId不能为空");
        Preconditions.checkArgument(remindType != null, "提醒类型不能为空");
        if (SopRemindType.NO_TEMPLATE.getValue() == remindType) {
            remindContent = Optional.ofNullable(remindContent).orElse("");  //无模板时，内容可以为空
        } else {
            // For any other type the caller's text is discarded and replaced by the content held
            // on the matching enum constant; an unknown code yields null and fails the next check.
            SopRemindType anEnum = SopRemindType.get(remindType);
            Preconditions.checkArgument(anEnum != null, "提醒类型错误");
            remindContent = anEnum.getContent();
        }
        Preconditions.checkArgument(remindTime != null, "提醒时间不能为空");
        Preconditions.checkArgument(userId != null, "提醒对象不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(mainNum), "mainNum不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(customerId), "客户Id不能为空");
        Preconditions.checkArgument(customerType != null, "客户类型不能为空");
        Preconditions.checkArgument(sopId != null, "sopId不能为空");
        this.sopContentId = Optional.ofNullable(sopContentId).orElse(0L);
        this.sopTemplateId = Optional.ofNullable(sopTemplateId).orElse(0L);
    }

    public SopRemind toSopRemind() {
        SopRemind sopRemind = new SopRemind();
        sopRemind.setBizId(bizId);
        sopRemind.setRemindType(remindType);
        sopRemind.setRemindContent(remindContent);
        sopRemind.setRemindTime(remindTime);
        sopRemind.setUserId(userId);
        sopRemind.setCustomerId(customerId);
        sopRemind.setCustomerType(customerType);
        sopRemind.setSopId(sopId);
        sopRemind.setSopContentId(sopContentId);
        sopRemind.setSopTemplateId(sopTemplateId);
        // One timestamp serves as both create and update time, so the two are equal on a new
        // record.
        Date cTime = new Date();
        sopRemind.setCreateBy(-1L);
        sopRemind.setCreateTime(cTime);
        sopRemind.setUpdateBy(-1L);
        sopRemind.setUpdateTime(cTime);
        sopRemind.setIsDeleted(NumberUtils.INTEGER_ZERO);
        sopRemind.setSendStatus(NumberUtils.INTEGER_ZERO);
        sopRemind.setFailReason("");
        sopRemind.setMainNum(mainNum);
        return sopRemind;
    }
}
