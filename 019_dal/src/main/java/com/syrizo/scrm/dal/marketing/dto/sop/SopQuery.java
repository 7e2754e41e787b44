package com.syrizo.scrm.dal.marketing.dto.sop;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.util.Collection;

import lombok.Data;

/**
 * SOP 策略列表的查询条件; 为 null 的条件不参与查询
 */
@Data
public class SopQuery {
    private Long bizId;

    /** 营销名称模糊匹配 */
    private String name;

    /** 可管理的员工: 只查他们创建的 SOP; 为 null 时不限, 为空时查不到 */
    private Collection<Long> managerUserIds;

    private PageDto pageDto;
}
