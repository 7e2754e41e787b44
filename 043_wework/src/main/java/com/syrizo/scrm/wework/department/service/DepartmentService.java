package com.syrizo.scrm.wework.department.service;

import com.syrizo.common.dto.resp.IdAndNameDto;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 企业微信部门树
 */
public interface DepartmentService {

    /**
     * 部门的全部下级部门 id；containSelf 为 true 时含部门自身
     */
    Set<Integer> getChildDepartment(String corpId, Integer departmentId, boolean containSelf);

    /**
     * 多个部门各自下级部门 id 的并集
     */
    Set<Integer> getAllFlatDepartment(String corpId, Collection<Integer> departmentIds, boolean containSelf);

    /**
     * 部门（不含下级）中未删除成员的 weworkUserId
     */
    Set<String> getDepartmentOfUser(String corpId, Integer departmentId);

    /**
     * 部门 id -> 上级部门 id
     */
    Map<Integer, Integer> queryDepartMap(String corpId);

    /**
     * 部门 id -> 部门名称
     */
    Map<Integer, String> queryDepartNameMap(String corpId);

    /**
     * 成员编号 -> 所在地区 id（主部门对应的组织节点或其最近的上级节点所配的地区）；未配地区的成员不在其中
     */
    Map<String, Long> getWeworkUserRegionMap(String corpId, Collection<String> weworkUserNums);

    /**
     * 地区 id -> 所在该地区的成员编号（地区同 getWeworkUserRegionMap）；未配地区的成员不在其中
     */
    Map<Long, List<String>> getWeworkUserRegionGroup(String corpId, Collection<String> weworkUserNums);

    /**
     * 成员所在每个部门从本部门到根部门的路径
     */
    List<List<IdAndNameDto>> buildWeworkUser(Long bizId, String corpId, WeworkUser weworkUser,
                                             Map<Integer, Integer> departMap, Map<Integer, String> departNameMap);
}
