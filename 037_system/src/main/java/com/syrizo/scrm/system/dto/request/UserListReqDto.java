package com.syrizo.scrm.system.dto.request;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.util.Set;

import lombok.Data;

@Data
public class UserListReqDto {

    private Long bizId;

    // 部门id, 支持查询一个部门以及所有子部门的员工
    private Long nodeId;

    // 部门id列表
    private Set<Long> nodeIds;

    // 部门编号列表
    private Set<String> nodeNums;

    // 角色id
    private Long roleId;

    // 根据员工名称模糊搜索
    private String query;

    private PageDto pageDto;

    // 是否是已开放会员  1-是  0-否
    private Integer isOpen;

    // 试用成员  1-是  0-否
    private Integer isCallMember;

    // 员工状态 null查全部
    private Integer licenseStatus;

    // 不包括已删除的 默认true
    private Boolean notContainDeleted = true;

    /**
     * Does nothing, so no field is checked; callers get no validation from it.
     */
    public void validateParams() {
    }
}
