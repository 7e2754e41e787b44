/*
 * One row of the user list. It combines the system's Long id and num with WeChat Work member
 * state, where each status code sits beside its text description. It also holds license state, the
 * department path, and the linked net-school user id and schools.
 */
package com.syrizo.scrm.system.dto.response;

import com.syrizo.common.dto.resp.IdAndNameDto;

import java.util.List;
import java.util.Set;

import lombok.Data;

/**
 * 用户列表的一行
 */
@Data
public class UserRespDto {

    private Long id;

    private String num;

    private String name;

    private String mobile;

    private String email;

    private String avatar;

    /**
     * 1-启用 0-禁用
     */
    private Integer enable;

    private String identifier;

    /**
     * This is a Set, so each role name appears once per user.
     */
    private Set<String> roleNames;

    private String weworkUserId;

    /**
     * 企微成员的激活状态
     */
    private Integer activeStatus;

    private String activeStatusDesc;

    /**
     * 企微成员的应用授权状态
     */
    private Integer authStatus;

    private String authStatusDesc;

    /**
     * 所属部门, 从根部门起
     */
    private List<IdAndNameDto> nodes;

    /**
     * 是否企业的申请人 1-是
     */
    private Integer isApplyUser;

    private Integer isOpen;

    private Integer isOpenTrade;

    private Integer isDeptLeader;

    private String directLeader;

    private Integer licenseStatus;

    private String licenseStatusStr;

    private Integer netSchoolUserId;

    private List<SchoolInfo> netSchoolSchoolInfos;
}
