/*
 * Serializable department id and name with its members, the element type that
 * ScrmWeworkUserService.getOrgOfWeworkUser returns.
 */
package com.syrizo.scrm.common.service.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * 组织及其成员
 */
@Data
public class OrgUserDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long deptId;

    private String deptName;

    private List<WeworkUserInfo> members;
}
