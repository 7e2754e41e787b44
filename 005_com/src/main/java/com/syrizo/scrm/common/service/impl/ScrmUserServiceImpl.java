/*
 * Serves user lookups for a tenant, translating between internal user ids, user numbers,
 * identifiers, names, mobiles and wework user ids. Most methods check their arguments first and
 * return null or an empty collection instead of querying, then delegate to one mapper call. Richer
 * results are built in a few places: newUserSimpleInfo adds a node name to each user, and
 * getBelongSchoolOrHeadOffice climbs the organization tree. getWeworkUserIdsByUserIdAndRoleName
 * intersects the members of an organization with the holders of a role.
 * buildUserInfoListWithFullNodes uses getAllNode to turn each user's departments into ancestor
 * chains.
 */
package com.syrizo.scrm.common.service.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.syrizo.common.dto.resp.Node;
import com.syrizo.scrm.common.dto.NodeInfo;
import com.syrizo.scrm.common.enums.OrgTypeEnum;
import com.syrizo.scrm.common.service.NodeService;
import com.syrizo.scrm.common.service.ScrmUserService;
import com.syrizo.scrm.common.service.dto.resp.GetUserInfoListByPageResp;
import com.syrizo.scrm.common.service.dto.resp.OrgRespDto;
import com.syrizo.scrm.common.service.dto.resp.UserSimpleInfo;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.contactAnalyse.mapper.WeworkContactLogMapper;
import com.syrizo.scrm.dal.official.base.dto.UserQueryParam;
import com.syrizo.scrm.dal.permission.dto.UserQueryParams;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.RoleMapper;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.permission.mapper.UserRoleMapper;
import com.syrizo.scrm.dal.system.entity.Organization;
import com.syrizo.scrm.dal.system.mapper.OrganizationMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkDepartmentUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkDepartmentUserMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Registered under the bean name scrmUserService; apart from the injected mappers it holds no
 * state, and no method writes to its fields.
 */
@Service("scrmUserService")
public class ScrmUserServiceImpl implements ScrmUserService {

    private final static Logger log = LoggerFactory.getLogger(ScrmUserServiceImpl.class);

    @Autowired
    private UserMapper userMapper;
    @Autowired
    private RoleMapper roleMapper;
    @Autowired
    private OrganizationMapper organizationMapper;
    @Autowired
    private BusinessCustomerMapper businessCustomerMapper;
    @Autowired
    private UserRoleMapper userRoleMapper;
    @Autowired
    private NodeService nodeService;
    @Autowired
    private WeworkContactRelationMapper weworkContactRelationMapper;
    @Autowired
    private WeworkContactLogMapper weworkContactLogMapper;

    /**
     * Used only by buildUserInfoListWithFullNodes, to find which wework departments each user
     * belongs to.
     */
    @Resource
    private WeworkDepartmentUserMapper weworkDepartmentUserMapper;

    @Resource
    private WeworkUserMapper weworkUserMapper;

    /**
     * Maps each found user id to its name. Ids with no row are simply absent, and duplicate ids in
     * the input collapse to one key. Empty input or no match yields an immutable empty map.
     */
    @Override
    public Map<Long, String> getNameByIds(Collection<Long> ids) {
        if (CollectionUtils.isEmpty(ids)) {
            log.warn("user ids 为空");
            return Collections.emptyMap();
        }

        List<User> users = userMapper.getUserInfoByIds(ids);
        if (CollectionUtils.isEmpty(users)) {
            log.warn("根据user ids:{}未查询到记录", ids);
            return Collections.emptyMap();
        }

        Map<Long, String> map = Maps.newHashMap();
        for (User user : users) {
            map.put(user.getId(), user.getName());
        }
        return map;
    }

    /**
     * Unlike the map-returning lookups, this returns a fresh mutable list when nums is empty or
     * bizId is null; otherwise it returns the mapper's list directly.
     */
    @Override
    public List<Long> getIdsByNums(Long bizId, Collection<String> nums) {
        if (CollectionUtils.isEmpty(nums) || Objects.isNull(bizId)) {
            log.warn("user nums 为空");
            return Lists.newArrayList();
        } else {
            return userMapper.queryUserIdsByNums(bizId, nums);
        }
    }

    /**
     * Same guard as getIdsByNums, but the mapper's result is keyed by num within the tenant bizId.
     */
    @Override
    public Map<String, Long> getIdByNums(Long bizId, Collection<String> nums) {
        log.info("getIdByNums,bizId:{},nums:{}", bizId, nums);
        if (CollectionUtils.isEmpty(nums) || (bizId == null)) {
            return Collections.emptyMap();
        }

        return userMapper.selectIdByNums(bizId, nums);
    }

    /**
     * Not scoped to a tenant, unlike the lookups that take bizId. A null, empty or whitespace-only
     * num returns null without a query.
     */
    @Override
    public Long getIdByNum(String num) {
        if (StringUtils.isBlank(num)) {
            log.warn("user num is blank");
            return null;
        }

        return userMapper.getIdByNum(num);
    }

    @Override
    public String getNumById(Long id) {
        if (id == null) {
            log.warn("user id is null");
            return null;
        }

        return userMapper.getNumById(id);
    }

    /**
     * Ids of zero or below return null silently, without the warning that the not-found case logs.
     * A found user is enriched with its node name by newUserSimpleInfo.
     */
    @Override
    public UserSimpleInfo getById(Long id) {
        if (id == null || id <= 0) {
            return null;
        }

        User user = userMapper.selectByPrimaryKey(id);
        if (user == null) {
            log.warn("user not found, id={}", id);
            return null;
        }
        return newUserSimpleInfo(user);
    }

    /**
     * Converts each found user through newUserSimpleInfo, which issues one organization query per
     * user, so the cost grows with the number of rows returned.
     */
    @Override
    public List<UserSimpleInfo> getUserInfoByIds(Collection<Long> ids) {
        if (CollectionUtils.isEmpty(ids)){
            log.warn("user ids 为空");
            return Collections.emptyList();
        }

        List<User> users = userMapper.getUserInfoByIds(ids);
        if (CollectionUtils.isEmpty(users)) {
            log.warn("根据user ids:{}未查询到记录", ids);
            return Collections.emptyList();
        }

        List<UserSimpleInfo> result = Lists.newArrayListWithCapacity(users.size());
        for (User user : users){
            result.add(newUserSimpleInfo(user));
        }
        return result;
    }

    /**
     * Needs a tenant because the node chains come from that tenant's node map. Users are fetched
     * by id alone and then handed to buildUserInfoListWithFullNodes.
     */
    @Override
    public List<UserSimpleInfo> getUserInfoAndFullNodeInfoByIds(Long bizId, Collection<Long> ids) {
        log.info("getUserInfoAndFullNodeInfoByIds,bizId:{},ids:{}", bizId, ids);
        if ((bizId == null) || CollectionUtils.isEmpty(ids)) {
            return Collections.emptyList();
        }
        UserQueryParam param = new UserQueryParam();
        param.setIds(ids);
        List<User> users = userMapper.queryList(param);
        if (CollectionUtils.isEmpty(users)) {
            return Collections.emptyList();
        }
        return buildUserInfoListWithFullNodes(bizId, users);
    }

    /**
     * Appends the node nodeId and then, recursively, each ancestor reached through pid, so the
     * list runs from the starting node upward. Recursion stops at the first id that is not in
     * nodeMap. isMainNode marks the entry whose id equals mainOrgId. Example: with nodes 30→20→10
     * and the pid of 10 absent from the map, starting at 30 with mainOrgId 20 yields [30 false, 20
     * true, 10 false]. A start id that is not in the map leaves nodes unchanged.
     */
    private void getAllNode(List<NodeInfo> nodes, Map<Long, Node> nodeMap, Long nodeId, Long mainOrgId) {
        if (nodeMap.isEmpty() || !nodeMap.containsKey(nodeId)) {
            return;
        }

        // The entry is added before the recursive call, which keeps the list in child-to-parent
        // order.
        NodeInfo nodeInfo = new NodeInfo();
        nodes.add(nodeInfo);

        Node node = nodeMap.get(nodeId);
        nodeInfo.setId(node.getId());
        nodeInfo.setName(node.getName());
        nodeInfo.setPid(node.getPid());
        nodeInfo.setIsMainNode(nodeId.equals(mainOrgId));
        getAllNode(nodes, nodeMap, node.getPid(), mainOrgId);
    }

    /**
     * Looks users up by number with no tenant filter; null, empty and not-found input is handled
     * as in getUserInfoByIds.
     */
    @Override
    public List<UserSimpleInfo> getUserInfoByNums(Collection<String> nums) {
        if (CollectionUtils.isEmpty(nums)){
            log.warn("user nums 为空");
            return Collections.emptyList();
        }

        List<User> users = userMapper.getUserInfoByNums(nums);
        if (CollectionUtils.isEmpty(users)) {
            log.warn("根据user nums:{}未查询到记录", nums);
            return Collections.emptyList();
        }

        List<UserSimpleInfo> result = Lists.newArrayListWithCapacity(users.size());
        for (User user : users){
            result.add(newUserSimpleInfo(user));
        }
        return result;
    }

    /**
     * Passes the same false flag to the mapper as getWeworkUserIdsByUserIdAndRoleName does.
     */
    @Override
    public Set<Long> queryIdsByNodeIds(Collection<Long> nodeIds) {
        if (CollectionUtils.isEmpty(nodeIds)){
            log.warn("node ids 为空");
            return Collections.emptySet();
        }

        return userMapper.queryUserIdsByNodeIds(nodeIds, false);
    }

    /**
     * Delegates with no input check, so a null roleId reaches the mapper.
     */
    @Override
    public Integer getUserRoleOrgType(Long roleId) {
        return roleMapper.selectOrgTypeByRoleId(roleId);
    }

    /**
     * Zero and negative bizIds are rejected the same way as null. Blank identifiers are rejected
     * next, so neither reaches the query.
     */
    @Override
    public Long getIdByIdentifier(Long bizId, String identifier) {
        if (bizId == null || bizId < 1L) {
            log.warn("bizId is null");
            return null;
        }

        if (StringUtils.isBlank(identifier)) {
            log.warn("identifier is blank");
            return null;
        }

        return userMapper.getIdByIdentifier(bizId, identifier);
    }

    /**
     * Same guards as getIdByIdentifier; the mapper's result maps each identifier to a user id
     * within this tenant.
     */
    @Override
    public Map<String, Long> getIdByIdentifiers(Long bizId, Collection<String> identifiers) {
        if (bizId == null || bizId < 1L) {
            log.warn("bizId is null");
            return Collections.emptyMap();
        }

        if (CollectionUtils.isEmpty(identifiers)) {
            log.warn("identifiers is empty");
            return Collections.emptyMap();
        }

        return userMapper.getIdByIdentifiers(bizId, identifiers);
    }

    /**
     * Null comes back both for bad input and for no match, so only the log tells the two cases
     * apart.
     */
    @Override
    public UserSimpleInfo getUserInfoByIdentifier(Long bizId, String identifier) {
        if (bizId == null || bizId < 1L) {
            log.warn("bizId is null");
            return null;
        }

        if (StringUtils.isBlank(identifier)) {
            log.warn("identifier is blank");
            return null;
        }

        User user = userMapper.getUserInfoByIdentifier(bizId, identifier);
        if (user == null) {
            log.warn("user not found, bizId={}, identifier={}", bizId, identifier);
            return null;
        }

        return newUserSimpleInfo(user);
    }

    @Override
    public List<UserSimpleInfo> getUserInfoByIdentifiers(Long bizId, Collection<String> identifiers) {
        if (bizId == null || bizId < 1L) {
            log.warn("bizId is null");
            return Collections.emptyList();
        }

        if (CollectionUtils.isEmpty(identifiers)) {
            log.warn("identifiers is empty");
            return Collections.emptyList();
        }

        List<User> users = userMapper.getUserInfoByIdentifiers(bizId, identifiers);
        if (CollectionUtils.isEmpty(users)) {
            log.warn("根据user identifiers:{}未查询到记录", identifiers);
            return Collections.emptyList();
        }

        List<UserSimpleInfo> result = Lists.newArrayListWithCapacity(users.size());
        for (User user : users) {
            result.add(newUserSimpleInfo(user));
        }
        return result;
    }

    /**
     * Copies the user's fields and adds the name of the organization whose id is the user's
     * nodeId. If that lookup finds nothing, nodeName stays unset and no error is raised. A null
     * user gives null, and each call costs one organization query.
     */
    private UserSimpleInfo newUserSimpleInfo(User user) {
        if (user == null) {
            return null;
        }

        UserSimpleInfo dto = new UserSimpleInfo();
        dto.setId(user.getId());
        dto.setNum(user.getNum());
        dto.setName(user.getName());
        dto.setNodeId(user.getNodeId());
        dto.setWeworkUserId(user.getWeworkUserId());
        dto.setIdentifier(user.getIdentifier());

        Organization organization = organizationMapper.selectByPrimaryKey(user.getNodeId());
        if (organization != null) {
            dto.setNodeName(organization.getName());
        }
        return dto;
    }

    @Override
    public String getWeworkUserIdByUserId(Long userId){
        if (userId == null){
            log.warn("userId 为空");
            return null;
        }
        return userMapper.getWeworkUserIdByUserId(userId);
    }

    /**
     * Returns the mapper's map from user id to wework user id; queryUserQyNewContact also uses
     * this map to re-key its results.
     */
    @Override
    public Map<Long, String> getUserIdWeworkUserIdMap(Collection<Long> userIds){
        if (CollectionUtils.isEmpty(userIds)){
            log.warn("userIds 为空");
            return Collections.emptyMap();
        }

        return  userMapper.queryUserAndWeworkUserMap(userIds);
    }

    @Override
    public String getWeworkUserNumByUserId(Long userId) {
        if (userId == null) {
            log.warn("userId 为空");
            return null;
        }

        return userMapper.getWeworkUserNumByUserId(userId);
    }

    /**
     * Starting from the user's own node, climbs parent by parent until it reaches an organization
     * whose type is BRANCH_SCHOOL or a parent lookup finds nothing. Null is returned for a null
     * id, an unknown user, a user with no node, or an unknown node.
     */
    @Override
    public OrgRespDto getBelongSchoolOrHeadOffice(Long userId){
        log.info("getBelongSchoolOrHeadOffice,userId:{}", userId);
        if (Objects.isNull(userId)){
            return null;
        }

        User user = userMapper.selectByPrimaryKey(userId);
        if (Objects.isNull(user)){
            log.warn("根据userId:{}未查询到记录", userId);
            return null;
        }

        Long nodeId = user.getNodeId();
        if (Objects.isNull(nodeId)){
            log.warn("用户userId:{}所属部门id为空", userId);
            return null;
        }

        Organization organization = organizationMapper.selectByPrimaryKey(nodeId);
        if (Objects.isNull(organization)){
            log.warn("根据nodeId:{}未查询到记录", nodeId);
            return null;
        }

        // If the user's own node is already a branch school, the loop body never runs and that
        // node is returned. Example: the node's pid is 7 and organization 7 is a branch school, so
        // the loop loads organization 7 once and stops.
        Integer orgType = organization.getOrgType();
        Organization pOrg = null;
        Long pid = organization.getPid();
        while (!Objects.equals(OrgTypeEnum.BRANCH_SCHOOL.getValue(), orgType)){
            // Parents are always looked up in the corp of the user's own node, not in the corp of
            // each parent reached.
            Organization parentOrg = organizationMapper.selectByCorpIdAndId(organization.getCorpId(), pid);
            // A missing parent ends the climb. pOrg then holds the highest ancestor found, and
            // that ancestor is returned whatever its type.
            if (Objects.isNull(parentOrg)){
                break;
            }
            pOrg = parentOrg;

            orgType = pOrg.getOrgType();
            pid = pOrg.getPid();
        }

        // If no parent was ever loaded, the user's own node is returned.
        if (Objects.nonNull(pOrg)){
            organization = pOrg;
        }

        OrgRespDto orgRespDto = new OrgRespDto();
        orgRespDto.setId(organization.getId());
        orgRespDto.setName(organization.getName());
        orgRespDto.setOrgType(organization.getOrgType());
        return orgRespDto;
    }

    /**
     * Collects the wework user ids of users who sit anywhere under the user's branch-school-level
     * organization and also hold the named system role in the corp. Each step returns an empty set
     * as soon as it finds nothing, in this order: organization, descendant nodes, users in them,
     * role id, role holders, intersection.
     */
    @Override
    public Set<String> getWeworkUserIdsByUserIdAndRoleName(String corpId, Long userId, String roleName){
        log.info("getWeworkUserIdsByUserIdAndRoleName,corpId:{}, userId:{}, roleName:{}", corpId, userId, roleName);
        OrgRespDto orgRespDto = getBelongSchoolOrHeadOffice(userId);
        log.info("userId:{}, orgRespDto:{}", userId, orgRespDto);
        if (Objects.isNull(orgRespDto)){
            return Collections.emptySet();
        }
        Long orgId = orgRespDto.getId();
        // bizId is derived from corpId and scopes both the descendant-node query and the
        // role-holder query.
        Long bizId = businessCustomerMapper.getBizId(corpId);
        Set<Long> posterityNodeIds = nodeService.getPosterityIds(orgId, bizId);
        if (CollectionUtils.isEmpty(posterityNodeIds)){
            log.warn("根据bizId:{},orgId:{}未查询到记录", bizId, orgId);
            return Collections.emptySet();
        }

        Set<Long> userIds = userMapper.queryUserIdsByNodeIds(posterityNodeIds, false);
        if (CollectionUtils.isEmpty(userIds)){
            return Collections.emptySet();
        }

        Long roleId = roleMapper.getSystemRoleIdByCorpIdAndRoleName(corpId, roleName);
        if (Objects.isNull(roleId)){
            log.warn("根据corpId:{}, roleName:{}未查询到记录", corpId, roleName);
            return Collections.emptySet();
        }

        Set<Long> roleUserIds = userRoleMapper.selectUserIdsByRoleIdAndBizId(roleId, bizId);
        if (CollectionUtils.isEmpty(roleUserIds)){
            log.warn("根据bizId:{},roleId:{}未查询到记录", bizId, roleId);
            return Collections.emptySet();
        }

        // retainAll narrows the mapper's set in place to the role holders. For example, users
        // {1,2,3} and role holders {2,3,9} leave {2,3}.
        userIds.retainAll(roleUserIds);
        if (CollectionUtils.isEmpty(userIds)){
            log.warn("userIds与roleUserIds没有交集");
            return Collections.emptySet();
        }
        return userMapper.queryWeworkUserIdByCorpIdAndUserIds(corpId, userIds);
    }

    /**
     * Returns a fresh mutable map when corpId is empty (null or zero-length; whitespace still
     * passes) or when there are no role names.
     */
    @Override
    public Map<String, List<String>> getWeworkUserIdsByRoleName(String corpId, Set<String> roleNames){
        if (StringUtils.isEmpty(corpId) || CollectionUtils.isEmpty(roleNames)){
            return Maps.newHashMap();
        }

        return userRoleMapper.selectWeworkUserIdByRoleNames(corpId, roleNames);
    }

    /**
     * Like getWeworkUserIdsByRoleName, but the mapper query is limited to the user's own node.
     * Unknown users and users with no node get an empty map.
     */
    @Override
    public Map<String, List<String>> getRoleNameWeworkUserIdsByUserIdAndRoleNames(String corpId, Long userId, Set<String> roleNames){
        if (StringUtils.isEmpty(corpId) || Objects.isNull(userId) || CollectionUtils.isEmpty(roleNames)){
            return Maps.newHashMap();
        }

        User user = userMapper.selectByPrimaryKey(userId);
        if (Objects.isNull(user)){
            log.info("根据用户id:{}未查询到记录", userId);
            return Maps.newHashMap();
        }

        if (Objects.isNull(user.getNodeId())){
            log.info("用户id:{}所属部门为空", userId);
            return Maps.newHashMap();
        }

        return userRoleMapper.selectWeworkUserIdByRoleNamesAndNodeId(corpId, roleNames, user.getNodeId());
    }

    @Override
    public UserSimpleInfo getUserInfoByWeworkUserNum(Long bizId, String weworkUserNum) {
        if (bizId == null || bizId < 1L) {
            log.warn("bizId is null");
            return null;
        }

        if (StringUtils.isBlank(weworkUserNum)) {
            log.warn("weworkUserNum is blank");
            return null;
        }

        User user = userMapper.getUserInfoByWeworkUserNum(bizId, weworkUserNum);
        if (user == null) {
            log.warn("user not found, bizId={}, weworkUserNum={}", bizId, weworkUserNum);
            return null;
        }

        return newUserSimpleInfo(user);
    }

    @Override
    public Long getUserIdByWeworkUserId(Long bizId, String weworkUserId) {
        if (bizId == null || bizId < 1L) {
            log.warn("getUserIdByWeworkUserId: bizId is null");
            return null;
        }

        if (StringUtils.isBlank(weworkUserId)) {
            log.warn("getUserIdByWeworkUserId:weworkUserId is blank");
            return null;
        }

        return userMapper.getUserIdByWeworkUserId(bizId, weworkUserId);
    }

    /**
     * For each requested user, lists the wework contacts added within the date range, keeping only
     * those whose contact log count is at most one. User ids are first mapped to wework user ids
     * and contacts are fetched per wework user. The contact lists are then pruned and finally
     * re-keyed by internal user id.
     */
    @Override
    public Map<Long, List<String>> queryUserQyNewContact(Long bizId, List<Long> userIds, Date addFriendStart, Date addFriendEnd) {

        String corpId = businessCustomerMapper.getCorpIdById(bizId);
        Map<Long, String> userIdMap = userMapper.queryUserAndWeworkUserMap(userIds);

        List<String> weworkUserIds = Lists.newArrayList(userIdMap.values());
        Map<String, List<String>> weworkContactMap = weworkContactRelationMapper.queryWeworkUserContactMap(corpId, weworkUserIds, addFriendStart, addFriendEnd);
        // Pruning edits each contact list in place, so the re-keying loop below picks up the
        // filtered lists.
        for (Map.Entry<String, List<String>> entry : weworkContactMap.entrySet()){
            List<String> contactIds = entry.getValue();
            if (CollectionUtils.isNotEmpty(contactIds)) {
                // drop contacts that have more than one contact log entry
                Map<String, Integer> contactCountMap = weworkContactLogMapper.queryContactLogCountMap(corpId, contactIds);
                for (Map.Entry<String, Integer> contactEntry : contactCountMap.entrySet()) {
                    // A count of 1, a null count, or no count at all keeps the contact. For
                    // example, counts {a:1, b:3} keep a and drop b.
                    if(contactEntry.getValue() != null && contactEntry.getValue() > 1) {
                        contactIds.remove(contactEntry.getKey());
                    }
                }
            }
        }
        Map<Long, List<String>> result = Maps.newHashMap();
        // Users with no wework user id are left out. A user whose wework id has no entry in
        // weworkContactMap is still included, mapped to null.
        for (Long userId : userIds) {
            String weworkUserId = userIdMap.get(userId);
            if (StringUtils.isNotEmpty(weworkUserId)) {
                result.put(userId, weworkContactMap.get(weworkUserId));
            }
        }

        return result;
    }

    @Override
    public Long getUserIdByMobile(Long bizId, String mobile) {
        log.info("getUserIdByMobile bizId:{},mobile:{}", bizId, mobile);
        // Unlike the identifier lookups, a zero or negative bizId is not rejected here; only null
        // is.
        if (bizId == null) return null;
        if (StringUtils.isBlank(mobile)) return null;
        return userMapper.queryUserIdByMobile(bizId, mobile);
    }

    /**
     * Throws IllegalArgumentException through Preconditions when bizId is null or contactId is
     * blank, where the other methods return empty results instead. No result becomes a fresh empty
     * list.
     */
    @Override
    public List<String> getContactAddUser(Long bizId, String contactId) {
        Preconditions.checkArgument(bizId != null && StringUtils.isNotBlank(contactId), "参数不能为空");
        String corpId = businessCustomerMapper.getCorpIdById(bizId);
        List<String> list = weworkContactRelationMapper.queryValidWeworkUserIds(corpId,contactId);
        if(CollectionUtils.isEmpty(list)) return Lists.newArrayList();
        return list;
    }

    @Override
    public Map<String, Long> getUserIdByName(Long bizId, List<String> names) {
        if ((bizId == null) || CollectionUtils.isEmpty(names)) {
            return Collections.emptyMap();
        }

        return userMapper.selectIdByNames(bizId, names);
    }
    /**
     * Pages through all users of a tenant except notInIds, with permission control switched off.
     * The total comes from a separate count query. A null or zero count returns an empty list with
     * total 0 and skips the page query.
     */
    @Override
    public GetUserInfoListByPageResp getUserInfoListByPage(long bizId, int pageNum, int pageSize, Collection<Long> notInIds) {
        log.info("getUserInfoListByPage,bizId:{},pageNum:{},pageSize:{},notInIds:{}", bizId, pageNum, pageSize, notInIds);
        GetUserInfoListByPageResp resp = new GetUserInfoListByPageResp();
        resp.setList(Collections.emptyList());
        resp.setTotal(0);

        UserQueryParams params = new UserQueryParams();
        params.setBizId(bizId);
        params.setNotInUserIds(notInIds);
        params.setNeedPermissionControl(false);
        Integer count = userMapper.getCountByQueryParams(params);
        if (count == null || NumberUtils.INTEGER_ZERO.equals(count)){
            return resp;
        }

        resp.setTotal(count);
        // Pages start at 1: pageNum 3 with pageSize 20 gives offset 40, which is rows 41 to 60.
        // pageNum 1 gives offset 0.
        params.setOffset((pageNum - 1) * pageSize);
        params.setPageSize(pageSize);

        List<User> users = userMapper.queryUserByQueryParams(params);
        // A page past the end still reports the full total, with an empty list.
        if (CollectionUtils.isEmpty(users)){
            return resp;
        }
        resp.setList(buildUserInfoListWithFullNodes(bizId, users));
        return resp;
    }

    /**
     * Builds a UserSimpleInfo for each user; its fullNodeInfo holds one ancestor chain per wework
     * department the user belongs to. The department ids of all users are gathered first and
     * mapped to organization ids in one query, so the per-user loop makes no queries. Unlike
     * newUserSimpleInfo, it sets neither nodeName nor identifier.
     */
    private List<UserSimpleInfo> buildUserInfoListWithFullNodes(Long bizId, List<User> users) {
        Map<Long, Node> nodeMap = nodeService.getNodeMap(bizId);
        Set<String> weworkUserIds = users.stream().map(User::getWeworkUserId).collect(Collectors.toSet());
        Map<String, Set<Integer>> weworkUserIdNodeMap = new HashMap<>();
        Map<Integer, Long> orgIdAndWeworkUserIdMap = new HashMap<>();
        if(CollectionUtils.isNotEmpty(weworkUserIds)){
            List<WeworkDepartmentUser> weworkDepartmentUsers = weworkDepartmentUserMapper.selectByBizIdAndWeworkUserIds(bizId, weworkUserIds);
             if(CollectionUtils.isNotEmpty(weworkDepartmentUsers)){
                 Set<Integer> weworkDeptIds = new HashSet<>();
                 for(WeworkDepartmentUser weworkDepartmentUser:weworkDepartmentUsers){
                     String weworkUserId = weworkDepartmentUser.getWeworkUserId();
                     Integer departmentId = weworkDepartmentUser.getDepartmentId();
                     // getOrDefault followed by put collects the departments of each wework user.
                     // A user in departments 2 and 5 ends up with {2, 5}.
                     Set<Integer> orDefault = weworkUserIdNodeMap.getOrDefault(weworkUserId, new HashSet<>());
                     orDefault.add(departmentId);
                     weworkUserIdNodeMap.put(weworkUserId, orDefault);
                     weworkDeptIds.add(departmentId);
                 }
                 if(CollectionUtils.isNotEmpty(weworkDeptIds)){
                     // This map is keyed by wework department id, with organization ids as values,
                     // as the lookup in the per-user loop uses it.
                     orgIdAndWeworkUserIdMap = organizationMapper.queryOrgIdByWeworkDeptIds(bizId,weworkDeptIds);
                 }
             }
        }

        List<UserSimpleInfo> list = new ArrayList<>();
        for (User user : users){
            Long mainOrgId = user.getNodeId();
            UserSimpleInfo info = new UserSimpleInfo();
            info.setId(user.getId());
            info.setNum(user.getNum());
            info.setName(user.getName());
            info.setNodeId(mainOrgId);
            info.setWeworkUserId(user.getWeworkUserId());

            List<List<NodeInfo>> nodeInfos  = new ArrayList<>();
            // Users with wework departments get one chain for each department that maps to a known
            // organization, and empty chains are dropped. Users without any departments fall back
            // to a single chain from their own nodeId, added even if it is empty.
            Set<Integer> nodeIds = weworkUserIdNodeMap.get(user.getWeworkUserId());
            if(CollectionUtils.isNotEmpty(nodeIds)){
                for(Integer nodeId:nodeIds){
                     Long orgId = orgIdAndWeworkUserIdMap.get(nodeId);
                     // A department with no matching organization is skipped rather than producing
                     // an empty chain.
                     if(orgId == null) continue;
                     List<NodeInfo> nodeInfo = new ArrayList<>();
                     // mainOrgId flags the user's own node inside each chain; a chain built from a
                     // department may contain no flagged entry.
                     getAllNode(nodeInfo, nodeMap, orgId, mainOrgId);
                     if(CollectionUtils.isNotEmpty(nodeInfo)){
                         nodeInfos.add(nodeInfo);
                     }
                }
            }else{
                List<NodeInfo> nodeInfo = new ArrayList<>();
                getAllNode(nodeInfo, nodeMap, mainOrgId, mainOrgId);
                nodeInfos.add(nodeInfo);
            }
            info.setFullNodeInfo(nodeInfos);
            list.add(info);
        }
        return list;
    }



}
