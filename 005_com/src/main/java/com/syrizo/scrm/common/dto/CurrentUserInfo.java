/*
 * Serializable snapshot of the logged-in user that is cached in Redis after login. It holds
 * identity, business and expiry data, the user's wework ids, and the roles with the current role's
 * menu codes and managed nodes.
 */
package com.syrizo.scrm.common.dto;

import com.syrizo.common.dto.resp.Node;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import lombok.Data;

/**
 * 当前登录用户，登录后缓存在redis中
 */
@Data
public class CurrentUserInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String num;
    private String name;
    private String mobile;
    private String avatar;
    private String identifier;
    private Integer enabled;
    /** 所属组织节点 */
    private Long userNodeId;
    private String corpId;
    private Long bizId;
    private String bizName;
    private Integer bizStatus;
    /** 商户到期日0点的毫秒数 */
    private Long expireDate;
    private Integer openNetSchool;
    private String weworkUserId;
    private String weworkUserNum;
    /** 当前角色 */
    private UserRoleRespDto curRole;
    /**
     * All roles the user holds; curRole is the active one, and nodeIds and nodes belong to it.
     */
    private List<UserRoleRespDto> roles;
    private Set<String> menuCodes;
    /** 当前角色管理的节点及其后代 */
    private List<Long> nodeIds;
    /** 当前角色管理的节点 */
    private List<Node> nodes;
}
