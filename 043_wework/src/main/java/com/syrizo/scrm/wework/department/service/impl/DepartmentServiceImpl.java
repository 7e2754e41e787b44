/*
 * Answers questions about a corp's department tree using its undeleted WeworkDepartment rows. For
 * descendant searches, the child-to-parent map from queryDepartMap is inverted into a
 * parent-to-children map and searched breadth-first. For a member's department paths, the tree is
 * walked upward. Region lookup uses undeleted Organization rows instead, climbing through pid from
 * the node of the member's main department. Every call reloads rows from the mappers, and nothing
 * is cached between calls.
 */
package com.syrizo.scrm.wework.department.service.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.common.dto.resp.IdAndNameDto;
import com.syrizo.scrm.dal.system.entity.Organization;
import com.syrizo.scrm.dal.system.mapper.OrganizationMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkDepartment;
import com.syrizo.scrm.dal.wework.entity.WeworkDepartmentUser;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkDepartmentMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkDepartmentUserMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.wework.department.service.DepartmentService;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class DepartmentServiceImpl implements DepartmentService {

    @Resource
    private WeworkDepartmentMapper weworkDepartmentMapper;

    @Resource
    private WeworkDepartmentUserMapper weworkDepartmentUserMapper;

    @Resource
    private WeworkUserMapper weworkUserMapper;

    @Resource
    private OrganizationMapper organizationMapper;

    @Override
    public Set<Integer> getChildDepartment(String corpId, Integer departmentId, boolean containSelf) {
        if (StringUtils.isBlank(corpId) || departmentId == null) {
            return Sets.newHashSet();
        }
        // Wraps the id in a one-element set so both methods share the same traversal.
        return getAllFlatDepartment(corpId, Collections.singleton(departmentId), containSelf);
    }

    @Override
    public Set<Integer> getAllFlatDepartment(String corpId, Collection<Integer> departmentIds, boolean containSelf) {
        Set<Integer> result = Sets.newHashSet();
        if (StringUtils.isBlank(corpId) || CollectionUtils.isEmpty(departmentIds)) {
            return result;
        }
        // Inverts child-to-parent into parent-to-children. Departments whose parent id is null are
        // grouped under the null key, which HashMap allows.
        Map<Integer, List<Integer>> children = Maps.newHashMap();
        for (Map.Entry<Integer, Integer> entry : queryDepartMap(corpId).entrySet()) {
            children.computeIfAbsent(entry.getValue(), k -> Lists.newArrayList()).add(entry.getKey());
        }
        Deque<Integer> queue = new ArrayDeque<>();
        // Null ids are skipped. The start departments are added only when containSelf is true, but
        // their children are queued either way.
        for (Integer departmentId : departmentIds) {
            if (departmentId == null) {
                continue;
            }
            if (containSelf) {
                result.add(departmentId);
            }
            queue.addAll(children.getOrDefault(departmentId, Collections.emptyList()));
        }
        // result also serves as the visited set, so a department is expanded only once. This lets
        // a cycle in parent ids or overlapping start departments end. For example, with 2 under 1
        // and 3 under 2, starting from 1 without self, the search adds 2, then 3, and returns {2,
        // 3}.
        while (!queue.isEmpty()) {
            Integer id = queue.poll();
            if (result.add(id)) {
                queue.addAll(children.getOrDefault(id, Collections.emptyList()));
            }
        }
        return result;
    }

    @Override
    public Set<String> getDepartmentOfUser(String corpId, Integer departmentId) {
        if (StringUtils.isBlank(corpId) || departmentId == null) {
            return Sets.newHashSet();
        }
        // Returns only the department's own members, not those of child departments.
        return weworkDepartmentUserMapper.selectByCorpIdAndDepartmentIds(corpId, Collections.singleton(departmentId), true);
    }

    @Override
    public Map<Integer, Integer> queryDepartMap(String corpId) {
        Map<Integer, Integer> result = Maps.newHashMap();
        for (WeworkDepartment department : departments(corpId)) {
            result.put(department.getDepartmentId(), department.getParentId());
        }
        return result;
    }

    @Override
    public Map<Integer, String> queryDepartNameMap(String corpId) {
        Map<Integer, String> result = Maps.newHashMap();
        for (WeworkDepartment department : departments(corpId)) {
            result.put(department.getDepartmentId(), department.getName());
        }
        return result;
    }

    @Override
    public Map<String, Long> getWeworkUserRegionMap(String corpId, Collection<String> weworkUserNums) {
        Map<String, Long> result = Maps.newHashMap();
        if (StringUtils.isBlank(corpId) || CollectionUtils.isEmpty(weworkUserNums)) {
            return result;
        }
        // Loads the corp's undeleted organization nodes in one query and indexes them by id and by
        // linked department.
        Organization query = new Organization();
        query.setCorpId(corpId);
        query.setIsDeleted(0);
        Map<Long, Organization> orgById = Maps.newHashMap();
        Map<Integer, Organization> orgByDepartment = Maps.newHashMap();
        for (Organization org : organizationMapper.select(query)) {
            orgById.put(org.getId(), org);
            if (org.getWeworkDepartmentId() != null) {
                orgByDepartment.put(org.getWeworkDepartmentId(), org);
            }
        }
        for (WeworkUser weworkUser : weworkUserMapper.queryWeworkUsersByNums(corpId, weworkUserNums)) {
            // Members whose main department has no linked node get no entry.
            Organization org = orgByDepartment.get(weworkUser.getMainDepartment());
            Set<Long> seen = Sets.newHashSet();
            // Climbs through pid until a node has a region. seen ends a pid cycle, and a pid
            // pointing to a missing node ends with null. For example, node A with no region under
            // B with region 7 maps the member to 7.
            while (org != null && org.getRegionInfoId() == null && seen.add(org.getId())) {
                org = orgById.get(org.getPid());
            }
            // After a cycle stop, org is non-null but has no region, so this check is needed as
            // well as the null check.
            if (org != null && org.getRegionInfoId() != null) {
                result.put(weworkUser.getNum(), org.getRegionInfoId());
            }
        }
        return result;
    }

    @Override
    public Map<Long, List<String>> getWeworkUserRegionGroup(String corpId, Collection<String> weworkUserNums) {
        Map<Long, List<String>> result = Maps.newHashMap();
        getWeworkUserRegionMap(corpId, weworkUserNums)
                .forEach((weworkUserNum, regionInfoId) -> result.computeIfAbsent(regionInfoId, k -> Lists.newArrayList()).add(weworkUserNum));
        return result;
    }

    @Override
    public List<List<IdAndNameDto>> buildWeworkUser(Long bizId, String corpId, WeworkUser weworkUser,
                                                    Map<Integer, Integer> departMap, Map<Integer, String> departNameMap) {
        List<List<IdAndNameDto>> nodes = Lists.newArrayList();
        if (weworkUser == null || StringUtils.isBlank(weworkUser.getWeworkUserId())) {
            return nodes;
        }
        // Loads the member's department links for the business id. Links belonging to other corps
        // are then skipped by the corpId check.
        List<WeworkDepartmentUser> departmentUsers = weworkDepartmentUserMapper.selectByBizIdAndWeworkUserIds(bizId,
                Collections.singleton(weworkUser.getWeworkUserId()));
        for (WeworkDepartmentUser departmentUser : departmentUsers) {
            if (!StringUtils.equals(corpId, departmentUser.getCorpId())) {
                continue;
            }
            List<IdAndNameDto> path = Lists.newArrayList();
            Integer departmentId = departmentUser.getDepartmentId();
            Set<Integer> seen = Sets.newHashSet();
            // Starts at the member's own department and stops at a null parent, at a department
            // not in departNameMap, or on revisiting a department. For example, 5 under 2 under 1
            // gives [5, 2, 1] when 1's parent is absent or has no name.
            while (departmentId != null && departNameMap.containsKey(departmentId) && seen.add(departmentId)) {
                IdAndNameDto node = new IdAndNameDto();
                node.setId(departmentId.longValue());
                node.setName(departNameMap.get(departmentId));
                path.add(node);
                departmentId = departMap.get(departmentId);
            }
            // An empty path is still added when the first department has no name, so there is one
            // list for each matching link.
            nodes.add(path);
        }
        return nodes;
    }

    /**
     * Shared loader for the two tree maps. A blank corp id gives an empty list without a query.
     */
    private List<WeworkDepartment> departments(String corpId) {
        if (StringUtils.isBlank(corpId)) {
            return Collections.emptyList();
        }
        WeworkDepartment query = new WeworkDepartment();
        query.setCorpId(corpId);
        query.setIsDeleted(0);
        return weworkDepartmentMapper.select(query);
    }
}
