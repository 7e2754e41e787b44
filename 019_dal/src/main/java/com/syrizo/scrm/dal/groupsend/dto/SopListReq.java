/*
 * Filter object for the SOP group-send list; Lombok @Data generates the accessors the list query
 * reads.
 */
package com.syrizo.scrm.dal.groupsend.dto;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.util.Collection;

import lombok.Data;

/**
 * SOP 群发列表的查询条件；为空的条件不参与查询
 */
@Data
public class SopListReq {
    private String corpId;

    /** 可见的创建人；null 不限，空集合查不到 */
    private Collection<Long> manageUserIds;

    /** 标题，模糊 */
    private String title;

    private PageDto pageDto;
}
