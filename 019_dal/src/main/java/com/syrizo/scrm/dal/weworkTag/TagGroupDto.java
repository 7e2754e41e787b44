/*
 * Lombok @Data generates accessors, equals, hashCode and toString for this tag-group view, which
 * nests its WeworkTagDto tags.
 */
package com.syrizo.scrm.dal.weworkTag;

import java.util.List;

import lombok.Data;

@Data
public class TagGroupDto {

    /**
     * 标签组id
     */
    private String groupId;
    /**
     * 标签组名称
     */
    private String groupName;
    /**
     * 是否系统创建0:否1:是
     */
    private Integer isSysCreate;

    /**
     * 标签列表
     */
    private List<WeworkTagDto> weworkTags;
}
