package com.syrizo.scrm.reply.dto.request;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * A null groupId adds a new group; an existing id renames or reorders that group.
 */
@Data
public class PersonGroupModReqDto {
    private Long groupId;
    private String groupName;
    private Integer order;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(groupName), "分组名不能为空");
        // The blank check runs first, so groupName is non-null here. Length counts UTF-16 units,
        // so ten Chinese characters fit.
        Preconditions.checkArgument(groupName.length() <= 10, "分组名不能超过10个字");
    }
}
