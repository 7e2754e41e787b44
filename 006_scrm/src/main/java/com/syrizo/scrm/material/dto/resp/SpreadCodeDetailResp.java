/*
 * Carries one spread code's detail as a Lombok bean: its material and channel ids, department,
 * spread staff list and allocation rule id, with part-time agents held in a Set so duplicate names
 * collapse.
 */
package com.syrizo.scrm.material.dto.resp;

import com.syrizo.scrm.material.dto.SpreadStaffDto;
import lombok.Data;

import java.util.List;
import java.util.Set;

@Data
public class SpreadCodeDetailResp {

    /**
     * 推广码Id
     */
    private String channelSpreadCodeId;

    /**
     * 引流宝id
     */
    private String materialId;

    /**
     * 渠道id
     */
    private String channelId;

    /**
     * 渠道名称
     */
    private String channelName;

    /**
     * 兼职客服
     */
    private Set<String> partTimeJobPerson;

    /**
     *  添加员工设置 部门ID
     */
    private String deptId;

    /**
     *  添加员工设置 部门名称
     */
    private String deptName;

    /**
     * 推广人员设置列表
     */
    private List<SpreadStaffDto> spreadStaff;

    /**
     * 分配策略id
     */
    private String allocRuleId;

}
