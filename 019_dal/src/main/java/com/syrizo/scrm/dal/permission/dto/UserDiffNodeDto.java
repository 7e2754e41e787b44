package com.syrizo.scrm.dal.permission.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A user whose node differs from its member's main department's node. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UserDiffNodeDto {
    /**
     * Field order sets the all-args constructor order: id, nodeId, newNodeId.
     */
    private Long id;
    private Long nodeId;
    private Long newNodeId;
}
