package com.syrizo.scrm.reply.dto.response;

import java.util.List;

import lombok.Data;

/**
 * A corp reply group; id is the group num, nodeIds are set for visible type 2 only.
 */
@Data
public class GroupListRespDto {
    /**
     * This is a string num, unlike the Long groupId of personal groups.
     */
    private String id;
    private String groupName;
    private Integer visibleType;
    private Integer isDefault;
    private List<Long> nodeIds;
}
