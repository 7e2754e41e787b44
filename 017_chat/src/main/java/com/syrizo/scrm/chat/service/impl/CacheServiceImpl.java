/*
 * Answers per-corp lookups through the injected MyBatis mappers. These are a user's number from a
 * WeWork user id, the department ids a user belongs to, every department under given nodes, and a
 * corp's bizId. Each method runs its query on every call and keeps no state between calls. The
 * department lookup loads all of the corp's departments once per call, builds a parent-to-children
 * map and walks it. Callers pass top nodes and get those nodes plus all their descendants back.
 */
package com.syrizo.scrm.chat.service.impl;

import com.syrizo.scrm.chat.service.CacheService;
import com.syrizo.scrm.dal.wework.entity.WeworkCorp;
import com.syrizo.scrm.dal.wework.entity.WeworkDepartment;
import com.syrizo.scrm.dal.wework.entity.WeworkDepartmentUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkCorpMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkDepartmentMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkDepartmentUserMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CacheServiceImpl implements CacheService {

    @Autowired
    private WeworkUserMapper weworkUserMapper;

    @Autowired
    private WeworkDepartmentUserMapper weworkDepartmentUserMapper;

    @Autowired
    private WeworkDepartmentMapper weworkDepartmentMapper;

    @Autowired
    private WeworkCorpMapper weworkCorpMapper;

    @Override
    public String queryUserNum(String corpId, String weworkUserId) {
        // A null user id returns null without touching the database.
        if (weworkUserId == null) {
            return null;
        }
        // Queries with a one-element set and reads the map back by the same id, so a user with no
        // row gives null.
        Map<String, String> map = weworkUserMapper.selectWeworkUserIdAndNumByWeworkUserIds(corpId, Collections.singleton(weworkUserId));
        return map == null ? null : map.get(weworkUserId);
    }

    @Override
    public Set<Integer> queryUserNode(String corpId, String weworkUserId) {
        // Relies on the mapper returning a non-null list; a user with no department rows gives an
        // empty set.
        List<WeworkDepartmentUser> list = weworkDepartmentUserMapper.selectExistDepartmentUser(corpId, weworkUserId);
        return list.stream().map(WeworkDepartmentUser::getDepartmentId).collect(Collectors.toSet());
    }

    @Override
    public Set<Integer> queryAllDepartment(String corpId, Set<Integer> nodeIds) {
        Set<Integer> result = new HashSet<>();
        // A null or empty nodeIds returns an empty mutable set before any query runs.
        if (CollectionUtils.isEmpty(nodeIds)) {
            return result;
        }
        // Departments with a null parentId are left out of the map, so a root is never listed as
        // anyone's child. Example: departments 1 (root), 2 (parent 1) and 3 (parent 2) give
        // {1:[2], 2:[3]}.
        Map<Integer, List<Integer>> children = weworkDepartmentMapper.selectByCorpId(corpId).stream()
                .filter(d -> d.getParentId() != null)
                .collect(Collectors.groupingBy(WeworkDepartment::getParentId,
                        Collectors.mapping(WeworkDepartment::getDepartmentId, Collectors.toList())));
        // The queue starts with the caller's ids. Ids that exist in no department row are still
        // added to the result, because they are placed in result when polled.
        Deque<Integer> todo = new ArrayDeque<>(nodeIds);
        while (!todo.isEmpty()) {
            Integer id = todo.poll();
            // add returns false for an id already seen, so duplicate input ids or a cycle in the
            // parent links are expanded only once and the loop always ends. Example with the map
            // above and nodeIds {2}: poll 2, add it, queue 3; poll 3, add it, no children; the
            // result is {2, 3}.
            if (result.add(id)) {
                todo.addAll(children.getOrDefault(id, Collections.emptyList()));
            }
        }
        return result;
    }

    @Override
    public Long queryBizId(String corpId) {
        WeworkCorp corp = weworkCorpMapper.getByCorpId(corpId);
        // Gives null when no corp row matches, so callers must handle a missing bizId.
        return corp == null ? null : corp.getBizId();
    }
}
