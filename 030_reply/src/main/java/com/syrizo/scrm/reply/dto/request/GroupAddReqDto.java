/*
 * Request body for creating a group, whose validate fails fast with IllegalArgumentException on a
 * null name, a name over ten chars, or missing departments.
 */
package com.syrizo.scrm.reply.dto.request;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;

@Data
public class GroupAddReqDto {
    private String groupName;
    private Integer visibleType;
    private List<Long> nodeIds;

    public void validate() {
        Preconditions.checkArgument(Objects.nonNull(groupName), "分组名不能为空");
        Preconditions.checkArgument(groupName.length() <= 10, "分组名不能超过10个字");
        // visible type 2 requires at least one department
        if (visibleType.intValue() == 2) {
            // Any visibleType other than 2 accepts a null or empty nodeIds.
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(nodeIds), "企业部门不能空");
        }
    }
}
