/*
 * A MyBatis mapper for user-role assignments. It lists the users who hold a role, maps role names
 * to the member ids of those who hold them, and returns the roles of a set of users. It also
 * replaces a user's assignments by deleting them and then batch inserting new ones, and records
 * when a role was last used.
 */
package com.syrizo.scrm.dal.permission.mapper;

import com.syrizo.scrm.dal.annotations.MapF2L;
import com.syrizo.scrm.dal.permission.entity.Role;
import com.syrizo.scrm.dal.permission.entity.UserRole;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface UserRoleMapper extends Mapper<UserRole> {
    /**
     * This method and selectUserIdsByCorpIdAndRoleId differ only in scope, one by merchant and one
     * by enterprise. Both return a Set, so each user appears once.
     */
    Set<Long> selectUserIdsByRoleIdAndBizId(@Param("roleId") Long roleId, @Param("bizId") Long bizId);
    Set<Long> selectUserIdsByCorpIdAndRoleId(@Param("corpId") String corpId, @Param("roleId") Long roleId);
    /** 角色名 -> 拥有该角色的成员 weworkUserId */
    @MapF2L
    Map<String, List<String>> selectWeworkUserIdByRoleNames(@Param("corpId") String corpId, @Param("roleNames") Collection<String> roleNames);
    /** 同上, 只取管理范围包含 nodeId 的角色 */
    @MapF2L
    Map<String, List<String>> selectWeworkUserIdByRoleNamesAndNodeId(@Param("corpId") String corpId, @Param("roleNames") Collection<String> roleNames, @Param("nodeId") Long nodeId);
    /** 这些用户的角色, Role.userId 为所属用户 */
    List<Role> selectRolesByUserIdsAndBizId(@Param("userIds") Collection<Long> userIds, @Param("bizId") Long bizId);
    /** 删除用户的所有角色关联 */
    int deleteByUserId(@Param("userId") Long userId, @Param("bizId") Long bizId, @Param("corpId") String corpId);
    /**
     * This is the batch insert for assignments, named insertBatch rather than batchInsert as in
     * the other mappers. It returns the affected row count.
     */
    int insertBatch(@Param("list") List<UserRole> list);
    /**
     * The call passes no time value, so the SQL sets latestUseTime itself.
     */
    int updateLatestUseTime(@Param("userId") Long userId, @Param("roleId") Long roleId, @Param("bizId") Long bizId);
    /** 用户在商户下该角色的未删除关联 */
    List<UserRole> queryUserRoles(@Param("bizId") Long bizId, @Param("roleId") Long roleId, @Param("userId") Long userId);
}
