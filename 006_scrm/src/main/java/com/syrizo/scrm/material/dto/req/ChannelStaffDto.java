/*
 * Carries one channel's staff assignment for a spread-code request. validateParams both rejects
 * bad input with IllegalArgumentException and normalises deptId, so call it before reading the
 * fields.
 */
package com.syrizo.scrm.material.dto.req;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.enums.QrcodeConfigEnum;

import java.util.List;
import java.util.Set;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Data
public class ChannelStaffDto {

    /**
     * 渠道id
     */
    private List<String> channelIds;
    /**
     * 员工id
     */
    private Set<String> userIds;

    /**
     * 兼职人员
     */
    private Set<String> partTimeJobPerson;

    /**
     * 所属部门
     */
    private String deptId;

    /**
     * 分配规则id
     */
    private String allocRuleId;

    public void validateParams(Integer qrcodeConfig) {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(channelIds), "渠道不能为空");

        if (CollectionUtils.isNotEmpty(partTimeJobPerson)) {
            Preconditions.checkArgument(StringUtils.isNotBlank(deptId), "兼职隶属部门不能为空");
        } else {
            // With no part-time staff, any deptId sent is replaced by an empty string.
            deptId = "";
        }

        // Only the allocation-rule config needs a rule id. Every other config must leave it blank,
        // so a stray rule id is rejected rather than ignored.
        if (QrcodeConfigEnum.ALLOC_RULE.getValue() == qrcodeConfig) {
            Preconditions.checkArgument(StringUtils.isNotBlank(allocRuleId), "分配规则不能为空");
        } else {
            Preconditions.checkArgument(StringUtils.isBlank(allocRuleId), "该资料无需选择分配规则");
        }
    }
}
