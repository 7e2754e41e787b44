/*
 * Request to change one channel spread code of a material: its staff, part-time staff, department
 * or allocation rule. validate takes the qrcode config and does not run the inherited material id
 * check.
 */
package com.syrizo.scrm.material.dto.req;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.enums.QrcodeConfigEnum;

import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Data
@EqualsAndHashCode(callSuper = false)
public class SpreadCodeModReq extends MaterialBaseReq{

    /**
     * 渠道推广码id
     */
    private String channelSpreadCodeId;
    /**
     * 渠道id
     */
    private String channelId;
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

    public void validate(Integer qrcodeConfig) {
        Preconditions.checkArgument(StringUtils.isNotBlank(channelSpreadCodeId), "渠道推广码记录id不能为空");
        // Unlike ChannelStaffDto, a deptId sent without part-time staff is kept as given, not
        // cleared.
        if (CollectionUtils.isNotEmpty(partTimeJobPerson)) {
            Preconditions.checkArgument(StringUtils.isNotBlank(deptId), "兼职隶属部门不能为空");
        }

        if (QrcodeConfigEnum.ALLOC_RULE.getValue() == qrcodeConfig) {
            Preconditions.checkArgument(StringUtils.isNotBlank(allocRuleId), "分配规则不能为空");
        } else {
            Preconditions.checkArgument(StringUtils.isBlank(allocRuleId), "该资料无需选择分配规则");
            // A null rule id passes the blank check and is stored as an empty string, so later
            // code always sees a non-null value here.
            this.allocRuleId = "";
        }
    }
}
