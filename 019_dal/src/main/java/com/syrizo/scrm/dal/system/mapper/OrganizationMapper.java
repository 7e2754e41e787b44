/*
 * Resolves and maintains a merchant's organization nodes. It covers lookups by id, num, company
 * and WeWork department id in both directions, id and num maps to names or ids, paged search
 * through OrgQueryParams, net-school and pay-group lookups, batch insert, and logical deletes.
 * Many methods translate between the three keys a node carries (id, num and weworkDepartmentId),
 * so a caller holding one kind of key can fetch another.
 */
package com.syrizo.scrm.dal.system.mapper;

import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.system.dto.OrgQueryParams;
import com.syrizo.scrm.dal.system.entity.Organization;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface OrganizationMapper extends Mapper<Organization> {
    /**
     * These three merchant listings differ only in the extra argument they take: none, corpId, or
     * isDeleted.
     */
    List<Organization> selectByBizId(@Param("bizId") Long bizId);
    List<Organization> selectByBizIdAndCorpId(@Param("bizId") Long bizId, @Param("corpId") String corpId);
    List<Organization> selectByBizIdAndIsDeleted(@Param("bizId") Long bizId, @Param("isDeleted") Integer isDeleted);
    Organization selectByCorpIdAndId(@Param("corpId") String corpId, @Param("id") Long id);
    List<Organization> selectOrgByNums(@Param("nums") Collection<String> nums);
    /**
     * With offset and pageSize null the list is unpaged; countOrgsByParams gives the total for the
     * same params.
     */
    List<Organization> selectOrgsByParams(OrgQueryParams params);
    int countOrgsByParams(OrgQueryParams params);
    @MapF2F
    Map<Long, String> getNumByIds(@Param("bizId") Long bizId, @Param("ids") Collection<Long> ids);
    List<Long> getNetSchoolIdsByIds(@Param("ids") Collection<Long> ids);
    /**
     * Returns a Set, so nodes that share a WeWork department id collapse into one entry.
     */
    Set<Integer> queryDepartmentIds(@Param("ids") Collection<Long> ids);
    /**
     * Inverse direction of queryDepartmentIds: WeWork department ids go in and organization ids
     * come out, with bizId passed along.
     */
    List<Long> queryOrgIdByDepartmentIds(@Param("bizId") Long bizId, @Param("deptIds") Collection<Integer> deptIds);
    /** weworkDepartmentId -> 组织节点 id */
    @MapF2F
    Map<Integer, Long> queryOrgIdByWeworkDeptIds(@Param("bizId") Long bizId, @Param("deptIds") Collection<Integer> deptIds);
    /**
     * Boxed Long return: null when the company has no node for that department.
     */
    Long selectNodeIdByCorpIdAndWeworkDepartmentId(@Param("corpId") String corpId, @Param("deptId") Integer deptId);
    int updateNetSchoolId(@Param("id") Long id, @Param("netSchoolId") Long netSchoolId, @Param("updateBy") Long updateBy);
    Organization getByNum(@Param("num") String num);
    /** 商户下该网校校区的节点所配的支付商户 */
    String selectPayGroupKeyByBizIdAndSchoolId(@Param("bizId") Long bizId, @Param("netSchoolId") Long netSchoolId);
    /** 组织编号 -> 名称 */
    @MapF2F
    Map<String, String> getOrgNameByIds(@Param("bizId") Long bizId, @Param("nums") Collection<String> nums);
    /** 组织编号对应的企微部门 id */
    Set<Integer> queryDepartmentIdsByNum(@Param("bizId") Long bizId, @Param("nums") Collection<String> nums);
    List<Organization> queryOrgByDepartmentIds(@Param("bizId") Long bizId, @Param("deptIds") Collection<Integer> deptIds);
    /**
     * This method returns a Set while queryWeworkDepartmentIdsByOrgNums returns a List, so only
     * the latter can keep duplicate ids.
     */
    Set<Integer> queryWeworkDepartmentIdsByOrgIds(@Param("ids") Collection<Long> ids);
    List<Integer> queryWeworkDepartmentIdsByOrgNums(@Param("nums") Collection<String> nums);
    List<Organization> selectOrgByIds(@Param("ids") Collection<Long> ids);
    /** 商户未删除的机构 */
    List<Organization> findAll(@Param("bizId") Long bizId);
    /** 企业下是否有这个未删除的节点 */
    boolean checkNodeIsExist(@Param("id") Long id, @Param("corpId") String corpId);
    /**
     * Null when no row matches, since the return is a boxed Long.
     */
    Long selectRootNodeIdByBizIdAndCorpId(@Param("bizId") Long bizId, @Param("corpId") String corpId);
    /** 节点编号 -> 节点 id */
    @MapF2F
    Map<String, Long> getIdByNums(@Param("bizId") Long bizId, @Param("nums") Collection<String> nums);
    List<Organization> queryByIds(@Param("ids") Collection<Long> ids);
    /**
     * Lists ids only, whereas getIdByNums keeps each num paired with its id.
     */
    List<Long> queryIdsByNums(@Param("bizId") Long bizId, @Param("nums") Collection<String> nums);

    /** 组织(id)的名称 */
    String getNameByBizIdAndOrgId(@Param("bizId") Long bizId, @Param("orgId") Long orgId);

    Long getIdByNum(@Param("bizId") Long bizId, @Param("num") String num);

    /**
     * Names come back as a bare list and cannot be matched to ids; queryIdNameMapByIds keeps the
     * pairing.
     */
    List<String> queryNameByIds(@Param("bizId") Long bizId, @Param("ids") Collection<Long> ids);

    /** 组织节点 id 到名称 */
    @MapF2F
    Map<Long, String> queryIdNameMapByIds(@Param("ids") Collection<Long> ids);
    /** 插入，id 已有时更新 */
    int batchInsert(java.util.List<com.syrizo.scrm.dal.system.entity.Organization> list);
    /**
     * updateBy is a primitive long, so passing a null Long fails on unboxing before the statement
     * runs.
     */
    int logicDeleteByIds(@org.apache.ibatis.annotations.Param("ids") java.util.Collection<Long> ids, @org.apache.ibatis.annotations.Param("updateBy") long updateBy);
    /** 逻辑删除企业微信部门对应的组织 */
    int logicDeleteByDeptIds(@org.apache.ibatis.annotations.Param("corpId") String corpId, @org.apache.ibatis.annotations.Param("deptIds") java.util.Collection<Integer> deptIds);
    /** 企业根部门的企业微信部门id */
    Integer queryRootDepartment(@org.apache.ibatis.annotations.Param("corpId") String corpId);
    /** 按企业微信部门id（params.ids）查组织 */
    List<Organization> selectOrgsByParamDepartIds(OrgQueryParams params);
}
