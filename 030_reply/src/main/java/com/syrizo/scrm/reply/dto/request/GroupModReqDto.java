/*
 * Request body for editing a group; validate stops at the first broken rule with
 * IllegalArgumentException.
 */
package com.syrizo.scrm.reply.dto.request;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;

@Data
public class GroupModReqDto {
    private String id;
    private String groupName;
    private Integer visibleType;
    private List<Long> nodeIds;

    public void validate() {
        // Only null is rejected here, so an empty id string passes.
        Preconditions.checkArgument(Objects.nonNull(id), "分组ID不能为空");
        Preconditions.checkArgument(Objects.nonNull(groupName), "分组名不能为空");
        // The length is read only after the null check above has passed, and the limit counts Java
        // chars.
        Preconditions.checkArgument(groupName.length() <= 10, "分组名不能超过10个字");
        // visible type 2 requires at least one department
        if (visibleType.intValue() == 2) {
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(nodeIds), "企业部门不能空");
        }
    }
}
