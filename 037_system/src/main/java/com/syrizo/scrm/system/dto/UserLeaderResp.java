/*
 * Carries one user's numeric id and string user id, the user's direct leader, and the leaders of
 * the user's department as a list of strings.
 */
package com.syrizo.scrm.system.dto;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * Lombok generates the accessors; userId is also public, so callers can read it directly.
 */
@Data
public class UserLeaderResp implements Serializable {
    /**
     * 用户id
     */
    public Long userId;

    /**
     * 用户微信id
     */
    private String weworkUserId;

    /**
     * 用户的直属领导
     */
    private String userDirectLeader;

    /**
     * 用户所在部门的领导
     */
    private List<String> userDeptLeaders;
}
