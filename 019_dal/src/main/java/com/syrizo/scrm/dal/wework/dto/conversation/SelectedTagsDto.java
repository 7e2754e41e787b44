/*
 * Holds one chosen tag group id and the tag ids picked inside that group.
 */
package com.syrizo.scrm.dal.wework.dto.conversation;

import java.util.List;

import lombok.Data;

/**
 * 所选的一个标签组及其标签
 */
@Data
public class SelectedTagsDto {
    private String tagGroupId;
    private List<String> tagIds;
}
