/*
 * One tag entry, with its group, parsed from a customer-tag condition's param JSON.
 */
package com.syrizo.scrm.sop.dto.req;

import lombok.Data;

/**
 * 客户标签条件中的一个标签
 */
@Data
public class SopTagParseDto {

    private String tagId;

    /** 标签组id */
    private String groupId;

    private String name;
}
