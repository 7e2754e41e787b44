package com.syrizo.scrm.dal.weworkTag.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 标签组与标签的 id 及名称
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class TagGroupPairInfo extends TagGroupPair {
    /**
     * Names also count in equality, so a renamed tag compares unequal.
     */
    private String groupName;
    private String tagName;
}
