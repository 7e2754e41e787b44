package com.syrizo.scrm.common.service;

import com.syrizo.common.dto.resp.Node;
import com.syrizo.scrm.common.service.dto.req.OrgListReqDto;
import com.syrizo.scrm.common.service.dto.req.OrgNetSchoolReqDto;
import com.syrizo.scrm.common.service.dto.resp.DeptNameRespDto;
import com.syrizo.scrm.common.service.dto.resp.OrgListItemDto;
import com.syrizo.scrm.common.service.dto.resp.OrgListRespDto;
import com.syrizo.scrm.common.service.dto.resp.OrgNetSchoolRespDto;
import com.syrizo.scrm.common.service.dto.resp.PositionRespDto;
import com.syrizo.scrm.dal.wework.entity.WeworkDepartment;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Organisation tree queries. Nodes are rooted at bizId, and each node maps to a department.
 */
public interface OrgService extends BDataOptionService {

    /**
     * 渲染组织树，第一级是bizId根节点
     * @param req {@link OrgListReqDto}
     * @return 元素 {@link OrgListRespDto}
     */
    List<OrgListRespDto> treeList(OrgListReqDto req);

    /**
     * 获取节点集合，不包含子节点（返回结果不递归查询）
     * @param bizId 企业 id
     * @param nodeIds 节点ids
     * @return 元素{@link Node}
     */
    List<Node> getNodeWithoutChildren(Long bizId, Collection<Long> nodeIds);

    /**
     * 获取节点集合对应的部门信息
     * @param nodeIds 节点id列表
     * @return 部门id列表
     */
    Set<Integer> getDepartmentIds(Set<Long> nodeIds);

    /**
     * 获取当前用户所属商户 根节点 对应的主营业务和主要角色
     * @return 元素 {@link PositionRespDto}
     */
    PositionRespDto getPositions();

    /**
     * 通过部门id列表查询对应部门信息（名称，和父节点部门id）
     * @param departmentIds 列表
     * @return 元素 {@link DeptNameRespDto}
     */
    List<DeptNameRespDto> getDeptNames(List<Integer> departmentIds);

    /**
     * 根据部门id查询节点id
     * @param corpId 企业id
     * @param initParentOrgId 部门id
     * @return 指定部门id对应的节点id
     */
    Long getNodeIdByDepartmentId(String corpId, Integer initParentOrgId);

    /**
     * 获取当前企业组织架构树
     * @param req {@link OrgListReqDto}
     * @return 元素{@link OrgListItemDto}
     */
    List<OrgListItemDto> orgList(OrgListReqDto req);

    /**
     * 获取指定部门id
     * @param userCorpId 企业id
     * @param departmentId 部门id
     * @return 获取部门id对应的部门对象
     */
    WeworkDepartment getDepById(String userCorpId, Integer departmentId);
    
    /**
     * 通过职位编号，业务员编号查询职位/商户信息
     * @param nums 列表
     * @param userId 业务id
     * @return 元素{@link OrgListRespDto}
     */
    List<OrgListRespDto> selectOrgByNums(List<String> nums, Long userId, String userCorpId);

    /**
     * 获取当前corpId所有严格子类部门id列表
     * @param corpId 企业id
     * @return 节点id列表
     */
    Set<Long> getDeptChildrenNodeIds(String corpId);
    
    /**
     * 获取当前corpId所有严格子类部门用户列表
     * @param corpId 企业id
     * @return 部门id，其子部门用户列表
     */
    Map<Long, Set<Long>> getDeptChildrenUserIds(String corpId);

    /**
     * 填充 {@link OrgListRespDto#orgIds}
     * @param orgs {@link OrgListRespDto}
     * @return {@link OrgListRespDto} 列表
     */
    List<OrgListRespDto> getWeworkOrgId(List<OrgListRespDto> orgs);

    /**
     * 获取节点所有父节点
     * @param bizId 商户id
     * @param nodeId 节点id
     * @return id列表
     */
    List<Long> getParentNodeIdsByBizIdAndNodeId(Long bizId, Long nodeId);

    /**
     * 将部门id转换为bizId或 agencyNode
     * @param bizId bizId
     * @param toBizId 待转换部门id
     * @return 指定部门id对应的主节点，orgId(bizId)或agencyNode
     */
    Set<Long> toParentOrgIds(Long bizId, Set<Integer> toBizId);

    /**
     * 获取网校id列表
     * @param userIds id集合
     * @return 网校id列表
     */
    List<Long> getNetSchoolIdsByIds(Set<Long> userIds);

    /**
     * 机构自定义设置
     * @param dto {@link OrgNetSchoolReqDto}
     */
    void setNetSchool(OrgNetSchoolReqDto dto);

    /**
     * 获取机构自定义的设置
     * @param bizId 企业 id
     * @return {@link OrgNetSchoolRespDto}
     */
    OrgNetSchoolRespDto getNetSchool(Long bizId);
}
