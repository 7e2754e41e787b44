/*
 * Carries the id of a group-send detail to mark. validate rejects a null id.
 */
package com.syrizo.scrm.groupsend.dto.request;

import com.google.common.base.Preconditions;

import lombok.Data;

@Data
public class GroupSendMarkReq {
    /**
     * 群发详情Id
     */
    private Long detailId;

    public void validate() {
        Preconditions.checkArgument(detailId != null, "detailId is null");
    }
}
