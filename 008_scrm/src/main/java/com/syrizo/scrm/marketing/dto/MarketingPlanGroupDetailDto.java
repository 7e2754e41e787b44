/*
 * Read-side view of one plan group, filled by getMarketingGroupDetail with the group's members,
 * departments and tags; id holds the group's num, not its database id.
 */
package com.syrizo.scrm.marketing.dto;

import com.syrizo.scrm.common.dto.LongIdAndNameDto;
import com.syrizo.scrm.dal.wework.dto.WeworkUserDto;
import com.syrizo.scrm.dal.weworkTag.WeworkTagDto;

import java.util.List;

import lombok.Data;

/**
 * 计划分组详情：成员（带权重）、部门（带权重）、标签和分配方式
 */
@Data
public class MarketingPlanGroupDetailDto {
    /** 分组编号 */
    private String id;

    private String name;

    private Integer allocType;

    private List<WeworkUserDto> weworkUserList;

    private List<LongIdAndNameDto> deptList;

    private List<WeworkTagDto> weworkTagList;
}
