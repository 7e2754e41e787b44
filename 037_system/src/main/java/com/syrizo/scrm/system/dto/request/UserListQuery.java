package com.syrizo.scrm.system.dto.request;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.util.List;

import lombok.Data;

import org.apache.commons.compress.utils.Lists;

/**
 * Lombok generates accessors, equals and hashCode; nodeIds starts as an empty mutable list, so it
 * is never null unless a setter replaces it.
 */
@Data
public class UserListQuery {

    private Long bizId;

    // 部门编号, 支持查询一个部门以及所有子部门的员工
    private String nodeId;

    // 部门编号列表,支持查询多个部门员工
    private List<String> nodeIds = Lists.newArrayList();

    // 角色id
    private Long roleId;

    // 根据员工名称前缀模糊搜索
    private String query;

    /**
     * Paging settings; nothing here supplies a default when it is null.
     */
    private PageDto pageDto;

    // 是否查询所有子员工 1-查询所有,0-不查
    private Integer fullChildUser;

    // 是否是已开放会员  1-是  0-否
    private Integer isOpen;
    // 试用成员  1-是  0-否
    private Integer isCallMember;

    // 是否需要做权限过滤
    private Boolean needPermissionControl;

    // 是否离职 null-全部 1-离职 0非离职
    private Integer isDeleted;
}
