package com.syrizo.scrm.dal.marketing.dto.sop;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.util.Collection;
import java.util.List;

import lombok.Data;

/**
 * SOP 客户列表的查询条件; 为 null 的条件不参与查询
 */
@Data
public class SopCustomerTaskQuery {
    private Long bizId;

    /** SOP 名称模糊匹配 */
    private String sopName;

    /** 客户编号/客户id 精确匹配, 或昵称/备注模糊匹配 */
    private String query;

    /**
     * A WeCom userid string, separate from the Long userIds below.
     */
    private String weworkUserId;

    /** 跟进员工 */
    private Collection<Long> userIds;

    /** 任务明细的执行状态 */
    private List<Integer> statusList;

    private PageDto pageDto;
}
