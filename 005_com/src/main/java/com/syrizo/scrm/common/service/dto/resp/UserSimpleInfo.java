/*
 * Serializable staff summary with internal id, number, name, identifier, weworkUserId, and one
 * node id and name; GetUserInfoListByPageResp carries pages of these, and fullNodeInfo holds a
 * list of node chains.
 */
package com.syrizo.scrm.common.service.dto.resp;

import com.syrizo.scrm.common.dto.NodeInfo;
import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 员工
 */
@Data
public class UserSimpleInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String num;

    private String name;

    private String identifier;

    private String weworkUserId;

    private Long nodeId;

    private String nodeName;

    /** 所在各部门到根的节点链 */
    private List<List<NodeInfo>> fullNodeInfo;
}
