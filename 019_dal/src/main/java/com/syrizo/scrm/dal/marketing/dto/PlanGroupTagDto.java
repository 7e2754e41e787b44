/*
 * Id and name of one tag on a group.
 */
package com.syrizo.scrm.dal.marketing.dto;

import lombok.Data;

/**
 * 分组的标签：标签 id 和名称
 */
@Data
public class PlanGroupTagDto {
    private String tagId;

    private String tagName;
}
