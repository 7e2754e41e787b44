/*
 * A MyBatis mapper for roles. It adds batch insert, lookups of system roles by corpId plus name or
 * type, and lookups of a role's org type. It also has filtered listing through RoleQueryParams and
 * the write-back of a role's network-school id once that role has been synced.
 */
package com.syrizo.scrm.dal.permission.mapper;

import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.permission.dto.RoleQueryParams;
import com.syrizo.scrm.dal.permission.entity.Role;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface RoleMapper extends Mapper<Role> {
    int batchInsert(@Param("list") List<Role> list);
    /**
     * This method matches on both id and bizId, so a role of another merchant gives null.
     */
    Role selectRoleById(@Param("id") Long id, @Param("bizId") Long bizId);
    Integer selectOrgTypeByRoleId(@Param("id") Long id);
    Integer getOrgTypeByCorpIdAndRoleName(@Param("corpId") String corpId, @Param("name") String name);
    /**
     * The method returns null when no role matches. MyBatis throws an error when more than one row
     * matches.
     */
    Long getSystemRoleIdByCorpIdAndRoleName(@Param("corpId") String corpId, @Param("name") String name);
    /** 角色名 -> 系统角色 id */
    @MapF2F
    Map<String, Long> getSystemRoleIdByRoleNames(@Param("corpId") String corpId, @Param("names") Collection<String> names);
    /** 商户企业下未删除的这些角色 */
    List<Role> selectByIds(@Param("ids") Collection<Long> ids, @Param("bizId") Long bizId, @Param("corpId") String corpId);
    /** 商户下还未同步到网校的角色 */
    List<Role> selectAllNetSchoolUnFetchRole(@Param("bizId") Long bizId);
    /**
     * The method returns the affected row count, which is 0 when the id does not exist.
     */
    int updateNetSchoolRoleIdById(@Param("netSchoolRoleId") Integer netSchoolRoleId, @Param("id") Long id);
    /** 未删除的角色: 商户、企业、id、角色名为条件, pageDto 为空时不分页 */
    List<Role> queryList(RoleQueryParams params);
    /** 企业该类型(SystemRoleType)的系统角色 id */
    Long selectSystemRoleIdByCorpIdAndType(@Param("corpId") String corpId, @Param("type") int type);
}
