/*
 * Serializable holder for a node id, pNodeId and pNodeIsRoot flag, with Lombok-generated
 * accessors.
 */
package com.syrizo.scrm.common.service.dto.resp;

import java.io.Serializable;

import lombok.Data;

@Data
public class NodeSimpleInfoRespDto implements Serializable {

    private Long nodeId;
    private Long pNodeId;
    private Boolean pNodeIsRoot;
}
