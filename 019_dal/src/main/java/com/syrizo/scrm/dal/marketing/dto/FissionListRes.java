/*
 * Query parameters for the fission activity list, paged by pageDto.
 */
package com.syrizo.scrm.dal.marketing.dto;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.util.Set;

import lombok.Data;

/**
 * 裂变活动列表的查询参数；corpId、userIds 由服务填入
 */
@Data
public class FissionListRes {
    /** 活动名称 */
    private String name;
    /** 1=进行中，2=已结束 */
    private Integer status;
    /**
     * Page to return.
     */
    private PageDto pageDto;
    private String corpId;
    /** 能看到的创建人，空为不限 */
    private Set<Long> userIds;
}
