/*
 * Declares organisation-tree queries: a tree list shaped by request flags, node listings with
 * exclusions, mapping between node ids and integer department ids, plus positions and department
 * names.
 */
package com.syrizo.scrm.common.service;

import com.syrizo.common.dto.resp.Node;
import com.syrizo.scrm.common.service.dto.req.OrgListReqDto;
import com.syrizo.scrm.common.service.dto.resp.DeptNameRespDto;
import com.syrizo.scrm.common.service.dto.resp.OrgListRespDto;
import com.syrizo.scrm.common.service.dto.resp.PositionRespDto;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface OrgService {

	List<OrgListRespDto> treeList(OrgListReqDto req);

	/**
	 * 获取根节点或某nodeId下, 去除某些nodeId后所的所有子孙nodeId;
	 */
	List<Node> getNodeWithoutChildren(Long nodeId, Collection<Long> removeNodeIds);

	Set<Integer> getDepartmentIds(Set<Long> fromNodeIds);

	PositionRespDto getPositions();

	List<DeptNameRespDto> getDeptNames(List<Integer> departmentIds);

	/**
	 * The lookup is keyed by corp id as well as department id.
	 */
	Long getNodeIdByDepartmentId(String corpId, Integer deptId);

}
