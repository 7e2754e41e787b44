/*
 * Help-detail query for one helped customer, extending the plan statistics filter with the contact
 * id and an optional help type.
 */
package com.syrizo.scrm.friendfission.dto;

import com.google.common.base.Preconditions;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;

/**
 * 客户助力详情的查询参数
 */
@Data
@EqualsAndHashCode(callSuper = false)
@ToString(callSuper = true)
public class ContactHelpDetailReq extends PlanStatisticsReq {
    /** 被助力的客户id */
    private String contactId;
    /** 助力类型：1=有效助力，2=已失效（流失）的助力，空=全部 */
    private Integer type;

    @Override
    public void validate() {
        // Runs the parent checks first, so a blank plan id or reversed times are reported before a
        // missing contactId; type is not validated.
        super.validate();
        Preconditions.checkArgument(StringUtils.isNotBlank(contactId), "客户id不能为空");
    }
}
