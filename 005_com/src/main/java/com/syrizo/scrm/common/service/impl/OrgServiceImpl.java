/*
 * Builds organization (department) trees and lookups for the merchant of the logged-in user, whose
 * bizId and corpId come from LoginUtils. Organization rows are turned into OrgListRespDto nodes by
 * from, which decides each node's disabled flag from a set of permitted node ids. They are then
 * linked into parent/child trees by buildNodeTrees or buildPartOrgNodeTrees, which also fill each
 * node's root-to-node id and name paths through buildIdAndNames. orgList turns these trees into
 * items keyed by organization num. Other methods turn comma-separated department nums into node
 * ids, descendant sets or user ids, walk parent chains, and read or write an organization's net
 * school id.
 */
package com.syrizo.scrm.common.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Functions;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.common.dto.resp.Node;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.common.dto.BDataValueDto;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.perm.service.UserRoleCommonService;
import com.syrizo.scrm.common.service.NodeService;
import com.syrizo.scrm.common.service.OrgService;
import com.syrizo.scrm.common.service.dto.req.OrgListReqDto;
import com.syrizo.scrm.common.service.dto.req.OrgNetSchoolReqDto;
import com.syrizo.scrm.common.service.dto.resp.DeptNameRespDto;
import com.syrizo.scrm.common.service.dto.resp.OrgListItemDto;
import com.syrizo.scrm.common.service.dto.resp.OrgListRespDto;
import com.syrizo.scrm.common.service.dto.resp.OrgNetSchoolRespDto;
import com.syrizo.scrm.common.service.dto.resp.PositionRespDto;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.system.dto.OrgQueryParams;
import com.syrizo.scrm.dal.system.entity.Organization;
import com.syrizo.scrm.dal.system.mapper.OrganizationMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkDepartment;
import com.syrizo.scrm.dal.wework.mapper.WeworkDepartmentMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@Primary
public class OrgServiceImpl implements OrgService {

    /**
     * Supplies the permission node ids of the current user, the scope used by treeList and
     * getBDataOption.
     */
    @Autowired
    private UserRoleCommonService userRoleCommonService;

    /**
     * Resolves nums to node ids, expands node ids to their posterity ids and supplies the node map
     * for getNodeWithoutChildren.
     */
    @Autowired
    private NodeService nodeService;

    @Autowired
    private OrganizationMapper organizationMapper;

    @Autowired
    private UserMapper userMapper;

    @Autowired
    private WeworkUserMapper weworkUserMapper;

    @Autowired
    private WeworkDepartmentMapper weworkDepartmentMapper;

    @Autowired
    private BusinessCustomerMapper businessCustomerMapper;

    /**
     * Returns the organization forest for the current merchant, or for the merchant in reqDto when
     * that differs. needPermissionControl limits it to the permitted nodes; otherwise orgId limits
     * it to one subtree, and with neither every department is loaded. Both preconditions throw
     * IllegalArgumentException when there is no login user or it has no bizId.
     */
    @Override
    public List<OrgListRespDto> treeList(OrgListReqDto reqDto) {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(Objects.nonNull(currentUserInfo), "当前操作用户信息不能为空");
        Preconditions.checkArgument(Objects.nonNull(currentUserInfo.getBizId()), "当前登录用户所属商户信息不能空");
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        log.info("treeList,reqDto:{}, operatorId:{},bizId:{},corpId:{}", reqDto, currentUserInfo.getId(), bizId, corpId);
        // 请求其他商户时，查询该商户的全部部门
        if (reqDto.getBizId() != null && !Objects.equals(bizId, reqDto.getBizId())) {
            // For another merchant the corpId is looked up by that merchant's id, every node comes
            // back enabled because from gets true for its flag, and no permission set is applied.
            corpId = businessCustomerMapper.getCorpIdById(reqDto.getBizId());
            List<Organization> organizations = organizationMapper.selectByBizIdAndCorpId(reqDto.getBizId(), corpId);
            List<OrgListRespDto> nodeList = Lists.newArrayList();
            for (Organization org : organizations) {
                nodeList.add(from(org, null, true));
            }
            return buildNodeTrees(nodeList);
        }

        //查询权限部门列表
        Set<Long> manageNodeIds = userRoleCommonService.getManageNodeIds();
        User user = userMapper.selectByPrimaryKey(currentUserInfo.getId());
        // An empty or null permission set becomes a mutable HashSet, so the user's own node can
        // still be added below; descendant expansion runs only when there is something to expand.
        if (CollectionUtils.isEmpty(manageNodeIds)) {
            manageNodeIds = new HashSet<>();
        }
        if(CollectionUtils.isNotEmpty(manageNodeIds)){
            manageNodeIds = nodeService.getPosterityIds(manageNodeIds, bizId);
        }
        // The user's own node is added after the expansion, so it counts as permitted but its
        // descendants are not added through it.
        if (Objects.nonNull(user.getNodeId())) {
            manageNodeIds.add(user.getNodeId());
        }

        List<Organization> organizations;

        // needPermissionControl takes precedence over orgId; orgId is used only when permission
        // control is off.
        if (reqDto.isNeedPermissionControl()) {
            //需要权限，查询本部门和下级部门
            OrgQueryParams queryParams = new OrgQueryParams();
            queryParams.setBizId(bizId);
            queryParams.setCorpId(corpId);
            queryParams.setIds(manageNodeIds);
            organizations = organizationMapper.selectOrgsByParams(queryParams);
        } else if (reqDto.getOrgId() != null) {
            //不需要权限,查询输入部门及其下级
            manageNodeIds = nodeService.getPosterityIds(Lists.newArrayList(reqDto.getOrgId()), bizId);
            // manageNodeIds now holds the requested org's posterity set instead of the permission
            // set, so it is both the query filter and the set from uses for the disabled flag.
            OrgQueryParams queryParams = new OrgQueryParams();
            queryParams.setBizId(bizId);
            queryParams.setCorpId(corpId);
            queryParams.setIds(manageNodeIds);
            organizations = organizationMapper.selectOrgsByParams(queryParams);
        } else {
            //不需要权限，查询所有部门
            organizations = organizationMapper.selectByBizIdAndCorpId(bizId, corpId);
        }

        // In the load-all branch manageNodeIds is still the permission set, so e.g. with {5, 7}
        // org 7 is enabled and org 9 disabled, unless isNotNeedControlDisabled enables all.
        List<OrgListRespDto> nodeList = Lists.newArrayList();
        for (Organization org : organizations) {
            nodeList.add(from(org, manageNodeIds, reqDto.isNotNeedControlDisabled()));
        }
        List<OrgListRespDto> result;
        // With permission control the loaded set can have gaps, so buildPartOrgNodeTrees is used;
        // a node whose parent was filtered out becomes a root.
        if (reqDto.isNeedPermissionControl()) {
            result = buildPartOrgNodeTrees(nodeList);
        } else {
            result = buildNodeTrees(nodeList);
        }
        return result;
    }

    /**
     * Links flat nodes into a forest in place and returns the roots in input order. Example: A(id
     * 1, pid 0), B(id 2, pid 1), C(id 3, pid 2) give one root A with children [B], B with children
     * [C], and C ends with ids [1, 2, 3]. Children keep input order.
     */
    public static List<OrgListRespDto> buildNodeTrees(List<OrgListRespDto> nodes) {
        List<OrgListRespDto> nodeTrees = Lists.newArrayList();
        if (CollectionUtils.isEmpty(nodes)) {
            return nodeTrees;
        }
        // Collectors.toMap throws IllegalStateException if two nodes share an id, so each id must
        // be unique in the input.
        Map<Long, OrgListRespDto> map = nodes.stream().collect(Collectors.toMap(OrgListRespDto::getId, Function.identity()));
        for (OrgListRespDto node : nodes) {
            // A node becomes a root when its pid matches no id in the list, which covers a null
            // pid, a pid of 0 or a parent that was not loaded.
            if (!map.containsKey(node.getPid())) {
                nodeTrees.add(node);
                continue;
            }
            OrgListRespDto parent = map.get(node.getPid());
            if (parent.getChildren() == null) {
                parent.setChildren(Lists.newArrayList());
            }
            parent.getChildren().add(node);
        }
        // 根据根节点进行遍历，设置所有子树的idPaths
        for (OrgListRespDto node : nodes) {
            // Paths are set in a second pass after all links exist, so a child listed before its
            // parent still gets the full path.
            if (!map.containsKey(node.getPid())) {
                buildIdAndNames(node, null, null);
            }
        }
        return nodeTrees;
    }

    /**
     * Gives the same forest as buildNodeTrees for the same input, and is used for
     * permission-filtered lists where parents may be missing; such subtrees appear as separate
     * roots.
     */
    public static List<OrgListRespDto> buildPartOrgNodeTrees(List<OrgListRespDto> nodes) {
        List<OrgListRespDto> nodeTrees = Lists.newArrayList();
        if (CollectionUtils.isEmpty(nodes)) {
            return nodeTrees;
        }
        Map<Long, OrgListRespDto> map = nodes.stream().collect(Collectors.toMap(OrgListRespDto::getId, Function.identity()));
        for (OrgListRespDto node : nodes) {
            if (!map.containsKey(node.getPid())) {
                nodeTrees.add(node);
                continue;
            }
            OrgListRespDto parent = map.getOrDefault(node.getPid(), null);
            if (parent != null) {
                if (parent.getChildren() == null) {
                    parent.setChildren(Lists.newArrayList());
                }

                parent.getChildren().add(node);
            }
        }
        // 根据根节点进行遍历，设置所有子树的idPaths
        for (OrgListRespDto node : nodes) {
            if (!map.containsKey(node.getPid())) {
                buildIdAndNames(node, null, null);
            }
        }
        return nodeTrees;
    }

    /**
     * Sets ids and names on node and its whole subtree by recursion, each holding the path from
     * the root down to the node inclusive. Example: root "HQ"(1) with child "Sales"(4) gives Sales
     * ids [1, 4] and names [HQ, Sales]. Recursion depth equals tree depth.
     */
    private static void buildIdAndNames(OrgListRespDto node, List<Long> parentIds, List<String> parentNames) {
        List<Long> ids = Lists.newArrayList();
        List<String> names = Lists.newArrayList();
        // Each node gets its own new lists and copies the parent's path into them, so appending
        // the node's id never alters a sibling's or parent's path.
        node.setIds(ids);
        node.setNames(names);
        if (parentIds != null) {
            ids.addAll(parentIds);
            names.addAll(parentNames);
        }
        ids.add(node.getId());
        names.add(node.getName());
        if (CollectionUtils.isNotEmpty(node.getChildren())) {
            for (OrgListRespDto child : node.getChildren()) {
                buildIdAndNames(child, ids, names);
            }
        }
    }

    /**
     * Returns one Node per id in manageNodeIds, in the collection's iteration order, each built by
     * Node.getNodeWithoutChildren from the merchant's node map. Throws IllegalArgumentException on
     * a null bizId or an empty id collection.
     */
    @Override
    public List<Node> getNodeWithoutChildren(Long bizId, Collection<Long> manageNodeIds) {
        log.info("getNodeWithoutChildren,bizId:{}, manageNodeIds:{}", bizId, manageNodeIds);
        Preconditions.checkArgument(Objects.nonNull(bizId), "商户id不能为空");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(manageNodeIds), "管理的部门id不能为空");
        Map<Long, Node> nodeMap = nodeService.getNodeMap(bizId);
        // With no nodes for the merchant there is nothing to build from, so an empty immutable
        // list is returned.
        if (MapUtils.isEmpty(nodeMap)) {
            return Collections.emptyList();
        }
        List<Node> nodes = Lists.newArrayListWithCapacity(manageNodeIds.size());
        for (Long nodeId : manageNodeIds) {
            nodes.add(Node.getNodeWithoutChildren(nodeId, nodeMap));
        }
        return nodes;
    }

    /**
     * Maps organization node ids to department ids; empty or null input returns a new mutable
     * empty set and skips the query.
     */
    @Override
    public Set<Integer> getDepartmentIds(Set<Long> nodeIds) {
        if (CollectionUtils.isEmpty(nodeIds)) {
            return Sets.newHashSet();
        }
        return organizationMapper.queryDepartmentIds(nodeIds);
    }

    /**
     * Returns the position values of the current corp's users, read by corpId, wrapped in
     * PositionRespDto.
     */
    @Override
    public PositionRespDto getPositions() {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(Objects.nonNull(currentUserInfo), "当前操作用户信息不能为空");
        Preconditions.checkArgument(Objects.nonNull(currentUserInfo.getBizId()), "当前登录用户所属商户信息不能空");
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        log.info("getPositions, operatorId:{},bizId:{},corpId:{}", currentUserInfo.getId(), bizId, corpId);
        List<String> positions = weworkUserMapper.selectPositionsByCorpId(currentUserInfo.getCorpId());
        PositionRespDto positionRespDto = new PositionRespDto();
        positionRespDto.setPositions(positions);
        return positionRespDto;
    }

    /**
     * Returns deptId/name pairs for the given department ids within the current user's corp. The
     * login checks run before the deptIds check, so a missing login is reported first; an empty
     * deptIds list throws IllegalArgumentException.
     */
    @Override
    public List<DeptNameRespDto> getDeptNames(List<Integer> deptIds) {
        log.info("getDeptNames: list:{}", JSONObject.toJSONString(deptIds));
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(Objects.nonNull(currentUserInfo), "当前操作用户信息不能为空");
        Preconditions.checkArgument(Objects.nonNull(currentUserInfo.getBizId()), "当前登录用户所属商户信息不能空");
        Preconditions.checkArgument(StringUtils.isNotBlank(currentUserInfo.getCorpId()), "当前用户所属企业id不能为空");
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();

        log.info("getDeptNames: operatorId:{},bizId:{},corpId:{}", currentUserInfo.getId(), bizId, corpId);

        Preconditions.checkArgument(CollectionUtils.isNotEmpty(deptIds), "输入部门id不能为空");

        List<WeworkDepartment> deptNames = weworkDepartmentMapper.queryDeptNames(currentUserInfo.getCorpId(), deptIds);
        // When no department matches, an empty immutable list is returned.
        if (CollectionUtils.isEmpty(deptNames)) {
            log.info("getDeptNames: no result");
            return Collections.emptyList();
        }
        List<DeptNameRespDto> respDtos = Lists.newArrayList();
        for (WeworkDepartment dept : deptNames) {
            DeptNameRespDto dto = new DeptNameRespDto();
            dto.setDeptId(dept.getDepartmentId());
            dto.setDeptName(dept.getName());
            respDtos.add(dto);
        }
        return respDtos;
    }


    /**
     * Converts one Organization row to a tree node with no children yet. disabled starts true and
     * becomes false when the flag is set or the org id is in manageNodeIds; a null or empty
     * manageNodeIds with the flag false leaves every node disabled.
     */
    private OrgListRespDto from(Organization org, Set<Long> manageNodeIds, boolean isNotNeedControlDisabled) {
        OrgListRespDto orgListRespDto = new OrgListRespDto();
        orgListRespDto.setId(org.getId());
        orgListRespDto.setName(org.getName());
        orgListRespDto.setPid(org.getPid());
        orgListRespDto.setDisabled(true);
        if (isNotNeedControlDisabled || (CollectionUtils.isNotEmpty(manageNodeIds) && manageNodeIds.contains(org.getId()))) {
            orgListRespDto.setDisabled(false);
        }
        orgListRespDto.setWeworkOrgId(org.getWeworkDepartmentId());
        return orgListRespDto;
    }

    /**
     * Translates a corp's department id into the organization node id; both arguments are required
     * and checked first.
     */
    @Override
    public Long getNodeIdByDepartmentId(String corpId, Integer deptId) {
        Preconditions.checkArgument(StringUtils.isNotBlank(corpId), "corpId为空");
        Preconditions.checkArgument(deptId != null, "deptId为空");
        return organizationMapper.selectNodeIdByCorpIdAndWeworkDepartmentId(corpId, deptId);
    }

    /**
     * Builds the same forest as treeList but with every id, pid and path entry replaced by the
     * organization's num string. Any id without a num becomes null in the output.
     */
    @Override
    public List<OrgListItemDto> orgList(OrgListReqDto reqDto) {
        List<OrgListRespDto> list = treeList(reqDto);
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();

        Set<Long> orgIds = Sets.newHashSet();
        if (CollectionUtils.isEmpty(list)) {
            return Lists.newArrayList();
        }
        // Collects ids and pids across all trees, so a root's pid, which is not itself in the
        // tree, still gets its num looked up.
        for (OrgListRespDto dto : list) {
            getOrgIds(dto, orgIds);
        }
        if (CollectionUtils.isEmpty(orgIds)) {
            return Lists.newArrayList();
        }
        // The reqDto bizId overrides the user's, matching the cross-merchant branch in treeList,
        // so nums are read from the merchant the tree came from.
        Long bizId = userInfo.getBizId();
        if (Objects.nonNull(reqDto.getBizId())) {
            bizId = reqDto.getBizId();
        }
        Map<Long, String> numByIds = organizationMapper.getNumByIds(bizId, orgIds);

        List<OrgListItemDto> result = Lists.newArrayListWithCapacity(list.size());
        for (OrgListRespDto dto : list) {
            OrgListItemDto itemDto = buildResult(dto, numByIds);
            result.add(itemDto);
        }
        return result;
    }

    @Override
    public WeworkDepartment getDepById(String corpId, Integer depId) {
        Preconditions.checkArgument(StringUtils.isNotBlank(corpId), "corp 不能为空");
        Preconditions.checkArgument(Objects.nonNull(depId), "depId 不能为空");
        return weworkDepartmentMapper.getDepartment(corpId, depId);
    }

    /**
     * Returns value/label options, num and name, for the organizations in the current user's
     * permission set, narrowed by query. When pageDto is given it supplies offset and page size
     * and receives the total count and the size of this page.
     */
    @Override
    public List<BDataValueDto> getBDataOption(String query, PageDto pageDto) {
        Long userId = LoginUtils.getCurrentUserId();
        Long bizId = LoginUtils.getCurrentUserBizId();
        log.info("query dept list, bizId={}, userId={}, query={}, pageDto={}", bizId, userId, query, pageDto);
        Preconditions.checkArgument(userId != null, "用户未登录");
        List<BDataValueDto> result = Lists.newArrayList();
        Set<Long> manageNodeIds = userRoleCommonService.getManageNodeIds();

        OrgQueryParams queryParams = new OrgQueryParams();
        queryParams.setIds(manageNodeIds);
        queryParams.setBizId(bizId);
        queryParams.setQuery(query);
        if (pageDto != null) {
            queryParams.setOffset(pageDto.getOffset());
            queryParams.setPageSize(pageDto.getPageSize());
        }
        List<Organization> list = organizationMapper.selectOrgsByParams(queryParams);
        // The count runs only for paged calls; curPageCount is the number of rows this page
        // returned.
        if (pageDto != null) {
            int count = organizationMapper.countOrgsByParams(queryParams);
            pageDto.setCount(count);
            pageDto.setCurPageCount(list.size());
        }

        // An empty page returns an immutable empty list, after pageDto has been filled.
        if (CollectionUtils.isEmpty(list)) {
            return Collections.emptyList();
        }
        if (CollectionUtils.isNotEmpty(list)) {
            for (Organization it : list) {
                BDataValueDto dto = new BDataValueDto();
                dto.setValue(it.getNum());
                dto.setLabel(it.getName());
                result.add(dto);
            }
        }
        return result;
    }

    /**
     * Returns value/label options for a comma-separated list of organization nums. Example: "A01,
     * A02, ,A01" splits into tokens, drops the blank one, trims and deduplicates to {A01, A02}, so
     * each organization appears once.
     */
    @Override
    public List<BDataValueDto> getBDataValues(String values) {
        Long userId = LoginUtils.getCurrentUserId();
        Long bizId = LoginUtils.getCurrentUserBizId();
        log.info("query dept list, bizId={}, userId={}, values={}", bizId, userId, values);
        Preconditions.checkArgument(userId != null, "用户未登录");

        List<BDataValueDto> result = Lists.newArrayList();
        String[] args = StringUtils.split(values, ",");
        Set<String> nums = Sets.newHashSet();
        for (String it : args) {
            if (StringUtils.isNotBlank(it)) {
                nums.add(it.trim());
            }
        }
        List<Organization> list = organizationMapper.selectOrgByNums(nums);
        if (CollectionUtils.isNotEmpty(list)) {
            for (Organization it : list) {
                BDataValueDto dto = new BDataValueDto();
                dto.setValue(it.getNum());
                dto.setLabel(it.getName());
                result.add(dto);
            }
        }
        return result;
    }

    /**
     * Turns a comma-separated num list into one combined set of node ids holding the posterity ids
     * of every matched organization; a blank query or no valid num gives an empty immutable set.
     */
    @Override
    public Set<Long> getDeptChildrenNodeIds(String query) {
        Long userId = LoginUtils.getCurrentUserId();
        Long bizId = LoginUtils.getCurrentUserBizId();
        log.info("query dept children, bizId={}, userId={}, query={}", bizId, userId, query);
        Preconditions.checkArgument(userId != null, "用户未登录");

        Set<String> nodeNumSet = distinctQueryNum(query);
        if (CollectionUtils.isEmpty(nodeNumSet)) {
            log.info("nodeNumSet is empty");
            return Collections.emptySet();
        }
        return getChildrenNodeIds(bizId, nodeNumSet);
    }

    /**
     * Like getDeptChildrenNodeIds, but keeps each matched organization apart: the result maps its
     * node id, not its num, to the user ids found across its posterity ids.
     */
    @Override
    public Map<Long, Set<Long>> getDeptChildrenUserIds(String query) {
        Long userId = LoginUtils.getCurrentUserId();
        Long bizId = LoginUtils.getCurrentUserBizId();
        log.info("query dept children, bizId={}, userId={}, query={}", bizId, userId, query);
        Preconditions.checkArgument(userId != null, "用户未登录");
        Set<String> nodeNumSet = distinctQueryNum(query);
        if (CollectionUtils.isEmpty(nodeNumSet)) {
            log.info("nodeNumSet is empty");
            return Maps.newHashMap();
        }
        Map<Long,Set<Long>> childrenNodeIdsMap = getChildrenNodeIdsMap(bizId,nodeNumSet );
        if (MapUtils.isEmpty(childrenNodeIdsMap)){
            return Maps.newHashMap();
        }
        Map<Long, Set<Long>> result = Maps.newHashMap();
        for (Map.Entry<Long, Set<Long>> entry : childrenNodeIdsMap.entrySet()) {
            Set<Long> userIds =  userMapper.queryUserIdsByNodeIds(entry.getValue(),true);
            // Organizations whose subtree has no users are left out of the map, so a missing key
            // means no users, not an unknown num.
            if(CollectionUtils.isNotEmpty(userIds)){
                result.put(entry.getKey(),userIds);
            }
        }
        return result;

    }

    /**
     * Splits on commas, trims and deduplicates. Example: " A01 ,A02,A01" gives {A01, A02}. Blank
     * input returns an immutable empty set.
     */
    private Set<String> distinctQueryNum(String query) {
        if (StringUtils.isBlank(query)) {
            log.info("query is empty");
            return Collections.emptySet();
        }

        String[] array = StringUtils.split(query, ",");

        Set<String> set = new HashSet<>();
        for (String nodeNum : array) {
            if (StringUtils.isNotBlank(nodeNum)) {
                set.add(nodeNum.trim());
            }
        }
        return set;
    }

    /**
     * Nums that match no node are dropped, because only the values of the num-to-id map are
     * expanded.
     */
    private Set<Long> getChildrenNodeIds(Long bizId, Set<String> nodeNumSet) {
        Map<String, Long> nodeIdMap = nodeService.getIdByNums(bizId, nodeNumSet);
        if (MapUtils.isEmpty(nodeIdMap)) {
            log.info("nodeIds is empty");
            return Collections.emptySet();
        }
        return nodeService.getPosterityIds(nodeIdMap.values(), bizId);
    }

    /**
     * Expands each matched node on its own so the caller can tell subtrees apart; two nums that
     * resolve to the same id share one entry.
     */
    private Map<Long, Set<Long>> getChildrenNodeIdsMap(Long bizId, Set<String> nodeNumSet) {
        Map<String, Long> nodeIdMap = nodeService.getIdByNums(bizId, nodeNumSet);
        if (MapUtils.isEmpty(nodeIdMap)) {
            log.info("nodeIds is empty");
            return Maps.newHashMap();
        }
        Map<Long, Set<Long>> result = Maps.newHashMap();
        for (Map.Entry<String, Long> entry : nodeIdMap.entrySet()) {
            result.put(entry.getValue(),nodeService.getPosterityIds(entry.getValue(), bizId));
        }
        return result;
    }


    /**
     * Flattens a forest level by level: the given nodes first, then all their children, then
     * grandchildren, by recursing on each level. Example: [A{B{C}}, D] gives [A, D, B, C]. Nodes
     * keep their children lists.
     */
    @Override
    public List<OrgListRespDto> getWeworkOrgId(List<OrgListRespDto> orgListRespDtos){
        if(CollectionUtils.isEmpty(orgListRespDtos)){
            return Lists.newArrayList();
        }

        List<OrgListRespDto> result = Lists.newArrayList();
        result.addAll(orgListRespDtos);

        List<OrgListRespDto> collect = orgListRespDtos.stream()
                .map(OrgListRespDto::getChildren)
                .filter(CollectionUtils::isNotEmpty)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());

        if(CollectionUtils.isEmpty(collect)){
            return result;
        }

        List<OrgListRespDto> weworkOrgId = getWeworkOrgId(collect);
        if(CollectionUtils.isEmpty(weworkOrgId)){
            return result;
        }

        result.addAll(weworkOrgId);

        return result;
    }

    /**
     * Returns the ancestor ids of nodeId, nearest parent first, by walking pid links over all
     * organizations of the merchant loaded once into a map. Example: 3 to 2 to 1 to 0 gives [2,
     * 1]. The start node is not included, and an unknown nodeId gives an empty list.
     */
    @Override
    public List<Long> getParentNodeIdsByBizIdAndNodeId(Long bizId, Long nodeId) {
        if (Objects.isNull(bizId) || Objects.isNull(nodeId)) {
            log.warn("bizId:{},nodeId:{}都不能为空", bizId, nodeId);
            return Collections.emptyList();
        }
        List<Long> pidIds = Lists.newArrayList();
        List<Organization> organizations = organizationMapper.selectByBizId(bizId);
        if (CollectionUtils.isEmpty(organizations)) {
            log.info("根据bizId:{}未查询到记录", bizId);
            return pidIds;
        }
        Map<Long, Organization> orgId2OrgMap = organizations.stream().collect(Collectors.toMap(Organization::getId, Functions.identity()));
        Organization organization = orgId2OrgMap.get(nodeId);
        while (Objects.nonNull(organization)) {
            Long pidId = organization.getPid();
            // Only positive pids are collected; the walk ends when a pid has no organization in
            // the map, such as 0 at the top.
            if (pidId > 0) {
                pidIds.add(pidId);
            }
            organization = orgId2OrgMap.get(pidId);
        }
        return pidIds;
    }

    /**
     * Loads the organizations with the given nums plus all their posterity nodes inside bizId and
     * corpId, and returns them as a forest with paths set.
     */
    @Override
    public List<OrgListRespDto> selectOrgByNums(List<String> orgNums, Long bizId, String corpId){

        if(CollectionUtils.isEmpty(orgNums)){
            return Lists.newArrayList();
        }

        List<Organization> organizations = organizationMapper.selectOrgByNums(orgNums);

        Set<Long> manageNodeIds = organizations.stream().map(Organization::getId).collect(Collectors.toSet());
        manageNodeIds = nodeService.getPosterityIds(manageNodeIds, bizId);
        OrgQueryParams queryParams = new OrgQueryParams();
        queryParams.setBizId(bizId);
        queryParams.setCorpId(corpId);
        queryParams.setIds(manageNodeIds);
        organizations = organizationMapper.selectOrgsByParams(queryParams);

        List<OrgListRespDto> nodeList = Lists.newArrayList();
        for (Organization org : organizations) {
            // A null permission set and a false flag make from mark every node in this forest
            // disabled.
            nodeList.add(from(org, null, false));
        }

        List<OrgListRespDto> result = buildNodeTrees(nodeList);
        return result;

    }

    /**
     * Adds the node's id and pid, then does the same for every descendant by recursion.
     */
    private void getOrgIds(OrgListRespDto dto, Set<Long> orgIds) {
        orgIds.add(dto.getId());
        orgIds.add(dto.getPid());
        List<OrgListRespDto> childrenList = dto.getChildren();
        if (CollectionUtils.isNotEmpty(childrenList)) {
            for (OrgListRespDto children : childrenList) {
                getOrgIds(children, orgIds);
            }
        }
    }

    /**
     * Copies one node and its subtree into OrgListItemDto, turning the id, pid and each ids path
     * entry into nums. dto.getIds() must already be set, as buildNodeTrees and
     * buildPartOrgNodeTrees do for every node under a root.
     */
    private OrgListItemDto buildResult(OrgListRespDto dto, Map<Long, String> numByIds) {
        OrgListItemDto itemDto = new OrgListItemDto();
        itemDto.setId(numByIds.get(dto.getId()));
        List<String> nums = Lists.newArrayListWithCapacity(dto.getIds().size());
        for(Long id: dto.getIds()){
            nums.add(numByIds.get(id));
        }
        itemDto.setIds(nums);
        itemDto.setName(dto.getName());
        itemDto.setWeworkOrgId(dto.getWeworkOrgId());
        itemDto.setPid(numByIds.get(dto.getPid()));
        itemDto.setDisabled(dto.getDisabled());
        List<OrgListRespDto> childrenList = dto.getChildren();
        if (CollectionUtils.isNotEmpty(childrenList)) {
            List<OrgListItemDto> orgChildrens = Lists.newArrayListWithCapacity(childrenList.size());
            for (OrgListRespDto children : childrenList) {
                orgChildrens.add(buildResult(children, numByIds));
            }
            itemDto.setChildren(orgChildrens);
        }
        itemDto.setCount(dto.getCount());
        return itemDto;
    }

    /**
     * Maps department ids to organization ids and returns those ids together with all their
     * ancestors, deduplicated. Each org id loads the merchant's organizations again inside
     * getParentNodeIdsByBizIdAndNodeId.
     */
    @Override
    public Set<Long> toParentOrgIds(Long bizId, Set<Integer> deptIds) {
        if(CollectionUtils.isEmpty(deptIds)){
            return Sets.newHashSet();
        }
        Set<Long> resultSet = Sets.newHashSet();
        List<Long> orgIds = organizationMapper.queryOrgIdByDepartmentIds(bizId,deptIds);
        if(CollectionUtils.isEmpty(orgIds)){
            log.info("toParentOrgIds: orgIds为空, bizId:{}, deptIds:{}",bizId, deptIds);
            return Sets.newHashSet();
        }
        for(Long orgId: orgIds){
            resultSet.add(orgId);
            List<Long> parentOrgIds = getParentNodeIdsByBizIdAndNodeId(bizId, orgId);
            if(CollectionUtils.isNotEmpty(parentOrgIds)){
                resultSet.addAll(parentOrgIds);
            }
        }
        return resultSet;
    }

    /**
     * Returns the net school ids for the given organization ids; empty or null input returns a new
     * empty list without a query.
     */
    @Override
    public List<Long> getNetSchoolIdsByIds(Set<Long> ids) {
        if (CollectionUtils.isEmpty(ids)) {
            return Lists.newArrayList();
        }
        return organizationMapper.getNetSchoolIdsByIds(ids);
    }

    /**
     * Validates the request before the update, so invalid params reach no query; the current
     * user's id is passed to the update as operator.
     */
    @Override
    public void setNetSchool(OrgNetSchoolReqDto params) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("setNetSchool: params:{}, operatorId:{}", params, userInfo.getId());
        params.validate();
        organizationMapper.updateNetSchoolId(params.getId(), params.getNetSchoolId(), userInfo.getId());
    }

    /**
     * Always returns a DTO holding orgId and the current bizId; netSchoolId is filled only when
     * the organization exists and has one.
     */
    @Override
    public OrgNetSchoolRespDto getNetSchool(Long orgId) {
        OrgNetSchoolRespDto orgNetSchoolRespDto = new OrgNetSchoolRespDto();
        orgNetSchoolRespDto.setId(orgId);
        orgNetSchoolRespDto.setBizId(LoginUtils.getCurrentUser().getBizId());
        Organization organization = organizationMapper.selectByPrimaryKey(orgId);
        if (Objects.isNull(organization) || Objects.isNull(organization.getNetSchoolId())) {
            return orgNetSchoolRespDto;
        }
        orgNetSchoolRespDto.setNetSchoolId(organization.getNetSchoolId());
        return orgNetSchoolRespDto;
    }
}
