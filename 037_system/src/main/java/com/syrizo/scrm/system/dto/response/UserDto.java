/*
 * The outbound user view. It holds profile fields, enabled state, role names, the WeChat Work
 * identity and activation status, license status, a leaver flag, and departments as string id and
 * name pairs.
 */
package com.syrizo.scrm.system.dto.response;

import com.syrizo.scrm.common.dto.StrIdAndNameDto;

import java.util.List;
import java.util.Set;

import lombok.Data;

/**
 * 对外的用户信息: id 为用户编号, 部门 id 为部门编号
 */
@Data
public class UserDto {

    private String id;

    private String name;

    private String mobile;

    private String email;

    private String avatar;

    private Integer enable;

    private String identifier;

    /**
     * This is a Set, so duplicate role names collapse into one.
     */
    private Set<String> roleNames;

    private String weworkUserId;

    private Integer activeStatus;

    private String activeStatusDesc;

    private Integer isOpen;

    private String directLeader;

    private Integer licenseStatus;

    /**
     * 1-已离职
     */
    private Integer isDeleted;

    private List<StrIdAndNameDto> nodes;
}
