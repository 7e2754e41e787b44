/*
 * Request to add or edit a quick tag group and its tags; the modify check requires id and then
 * reruns every add check.
 */
package com.syrizo.scrm.reply.dto.request;

import com.google.common.base.Preconditions;

import java.util.List;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * A quick tag group and its tags; id is the group num, needed only to modify.
 */
@Data
public class QuickTagAddOrModReqDto {
    private String id;
    private String groupName;
    private List<QuickTagDto> tags;

    public void validateAddParams() {
        Preconditions.checkArgument(StringUtils.isNotBlank(groupName), "快捷标签组名不能为空");
        // Tags are optional; when present, each one is checked by its own validateAddParams.
        if (CollectionUtils.isNotEmpty(tags)) {
            for (QuickTagDto tag : tags) {
                tag.validateAddParams();
            }
        }
    }

    public void validateModParams() {
        // The id check runs first, so a missing id is reported before any name or tag error.
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "快捷标签组id不能为空");
        validateAddParams();
    }
}
