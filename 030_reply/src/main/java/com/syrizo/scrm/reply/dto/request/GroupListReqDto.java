package com.syrizo.scrm.reply.dto.request;

import lombok.Data;

/**
 * A null groupName lists every group.
 */
@Data
public class GroupListReqDto {
    /**
     * Nothing checks this request, so any groupName is accepted.
     */
    private String groupName;
}
