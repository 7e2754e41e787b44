/*
 * Maps members to departments through WeworkDepartmentUser rows. Reads go from department ids to
 * member ids, or from member ids to their department rows. Writes insert in batches, delete rows
 * by id, department or member, or replace a member id. The Set<String> results hold each member id
 * once, even when a member sits in several of the given departments, while the List results return
 * every row. Reads take corpId except selectByBizIdAndWeworkUserIds and queryDepartmentUserInfo,
 * which take bizId, and queryUserDeptInfo, which takes both.
 */
package com.syrizo.scrm.dal.wework.mapper;

import com.syrizo.scrm.dal.wework.dto.WeworkUserInfo;
import com.syrizo.scrm.dal.wework.entity.WeworkDepartmentUser;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface WeworkDepartmentUserMapper extends Mapper<WeworkDepartmentUser> {
    /** 在这些部门中的成员 */
    Set<String> selectWeworkUserId(@Param("corpId") String corpId, @Param("departmentIds") Collection<Integer> departmentIds);
    /**
     * Looks up by bizId; selectByCorpIdAndWwUserIds takes the same member-id collection scoped by
     * corpId instead.
     */
    List<WeworkDepartmentUser> selectByBizIdAndWeworkUserIds(@Param("bizId") Long bizId, @Param("weworkUserIds") Collection<String> weworkUserIds);
    /** 部门中成员的 weworkUserId；notContainDeleted 为 true 时不含已移出部门的 */
    Set<String> selectByCorpIdAndDepartmentIds(@Param("corpId") String corpId, @Param("departmentIds") Collection<Integer> departmentIds,
                                               @Param("notContainDeleted") boolean notContainDeleted);
    /** 部门中成员的 weworkUserId，含已离职的 */
    Set<String> selectUserIdContainDel(@Param("corpId") String corpId, @Param("departmentIds") Collection<Integer> departmentIds);
    /** 部门中有系统用户的成员，userId、userName 为系统用户的 */
    List<WeworkUserInfo> queryDepartmentUserInfo(@Param("bizId") Long bizId, @Param("departmentIds") Collection<Integer> departmentIds);
    /** 给定成员中已离职、曾在这些部门的 */
    Set<String> queryDimissionUserIds(@Param("corpId") String corpId, @Param("departmentIds") Collection<Integer> departmentIds,
                                      @Param("weworkUserIds") Collection<String> weworkUserIds);
    /**
     * Needs both corpId and bizId for the one member and returns a list, because that member can
     * have more than one department row.
     */
    List<WeworkDepartmentUser> queryUserDeptInfo(@Param("corpId") String corpId, @Param("bizId") Long bizId,
                                                 @Param("weworkUserId") String weworkUserId);
    List<WeworkDepartmentUser> selectByCorpIdAndWwUserIds(@Param("corpId") String corpId, @Param("weworkUserIds") Collection<String> weworkUserIds);
    /** 成员所在各部门的负责人 */
    List<WeworkDepartmentUser> queryDeptLeader(@Param("corpId") String corpId, @Param("weworkUserId") String weworkUserId);
    /** 成员所在的(未删除的)部门关系 */
    List<WeworkDepartmentUser> selectExistDepartmentUser(@Param("corpId") String corpId, @Param("weworkUserId") String weworkUserId);
    /** 企业未删除的部门成员关系 */
    java.util.List<com.syrizo.scrm.dal.wework.entity.WeworkDepartmentUser> selectByCorpId(@org.apache.ibatis.annotations.Param("corpId") String corpId);
    int batchInsert(java.util.List<com.syrizo.scrm.dal.wework.entity.WeworkDepartmentUser> list);
    /** 按 id 逻辑删除 */
    int delDepartmentUser(@org.apache.ibatis.annotations.Param("ids") java.util.Collection<Long> ids);
    /**
     * Removes by department ids and delDepartmentUserByUser below removes by member ids, both
     * within one corpId; delDepartmentUser instead takes row ids with no corpId.
     */
    int delDepartmentUserByDept(@org.apache.ibatis.annotations.Param("corpId") String corpId, @org.apache.ibatis.annotations.Param("deptIds") java.util.Collection<Integer> deptIds);
    int delDepartmentUserByUser(@org.apache.ibatis.annotations.Param("corpId") String corpId, @org.apache.ibatis.annotations.Param("weworkUserIds") java.util.Collection<String> weworkUserIds);
    /**
     * The old weworkUserId and newUserId are both Strings next to corpId, so swapped arguments
     * still compile. The same three-parameter method exists on WeworkContactRelationMapper and
     * WeworkUserMapper.
     */
    int updateWeworkUserId(@org.apache.ibatis.annotations.Param("corpId") String corpId, @org.apache.ibatis.annotations.Param("weworkUserId") String weworkUserId, @org.apache.ibatis.annotations.Param("newUserId") String newUserId);

    /** 这些部门下(未删除)成员的编号 */
    Set<String> queryUserNumByDeptIds(@Param("corpId") String corpId, @Param("deptIds") Collection<Integer> deptIds);
}
