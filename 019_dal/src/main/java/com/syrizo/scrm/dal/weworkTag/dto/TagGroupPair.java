package com.syrizo.scrm.dal.weworkTag.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 标签组id与标签id的一对；equals/hashCode 按两者，放进 Set 可去重
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TagGroupPair {
    /**
     * Lombok equality treats null fields as equal, so such pairs also dedupe.
     */
    private String groupId;
    private String tagId;
}
