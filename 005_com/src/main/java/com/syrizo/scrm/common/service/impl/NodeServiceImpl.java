/*
 * Plugs the organisation table into AbstractNodeService: getAllNodeFromDb turns a merchant's rows
 * into Node objects, and each lookup method reads getNodeMap from the base class and filters it in
 * memory. Each lookup returns an immutable empty map for empty input and a new HashMap otherwise,
 * leaving out keys that match no node.
 */
package com.syrizo.scrm.common.service.impl;

import com.syrizo.common.dto.resp.Node;
import com.syrizo.scrm.common.service.AbstractNodeService;
import com.syrizo.scrm.dal.system.entity.Organization;
import com.syrizo.scrm.dal.system.mapper.OrganizationMapper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 组织架构节点：商户未删除的机构，经 AbstractNodeService 缓存
 */
@Service
public class NodeServiceImpl extends AbstractNodeService {

    @Autowired
    private OrganizationMapper organizationMapper;

    @Override
    protected List<Node> getAllNodeFromDb(Long bizId) {
        // Only rows whose isDeleted equals 0 are read; each becomes a Node with id, pid, num and
        // name copied and no other fields set.
        List<Organization> organizations = organizationMapper.selectByBizIdAndIsDeleted(bizId, 0);
        return organizations.stream().map(org -> {
            Node node = new Node();
            node.setId(org.getId());
            node.setPid(org.getPid());
            node.setNum(org.getNum());
            node.setName(org.getName());
            return node;
        }).collect(Collectors.toList());
    }

    /**
     * 节点编号到节点id，未知的编号不在结果里
     */
    @Override
    public Map<String, Long> getIdByNums(Long bizId, Collection<String> nums) {
        if (CollectionUtils.isEmpty(nums)) {
            return Collections.emptyMap();
        }
        Map<String, Long> result = new HashMap<>();
        // This is a linear scan over every node with a contains check each time, so a List of nums
        // costs nodes times nums, while a Set keeps it close to linear.
        for (Node node : getNodeMap(bizId).values()) {
            if (nums.contains(node.getNum())) {
                // If two nodes share a num, the one visited later in the map's iteration
                // overwrites the earlier id.
                result.put(node.getNum(), node.getId());
            }
        }
        return result;
    }

    @Override
    public Long getIdByNum(Long bizId, String num) {
        // Reuses the batch path with a one-element set, so an unknown num gives null.
        return getIdByNums(bizId, Collections.singleton(num)).get(num);
    }

    /**
     * 节点id到节点编号，未知的id不在结果里
     */
    @Override
    public Map<Long, String> getNumByIds(Long bizId, Collection<Long> ids) {
        if (CollectionUtils.isEmpty(ids)) {
            return Collections.emptyMap();
        }
        Map<Long, String> result = new HashMap<>();
        // This is the same scan as getIdByNums in the reverse direction; ids are matched with
        // equals on Long, so boxed values compare correctly.
        for (Node node : getNodeMap(bizId).values()) {
            if (ids.contains(node.getId())) {
                result.put(node.getId(), node.getNum());
            }
        }
        return result;
    }

    /**
     * 节点id到节点名称，未知的id不在结果里
     */
    @Override
    public Map<Long, String> getNameByIds(Long bizId, Collection<Long> ids) {
        if (CollectionUtils.isEmpty(ids)) {
            return Collections.emptyMap();
        }
        Map<Long, String> result = new HashMap<>();
        // A node with no name is still included, mapped to null, because HashMap accepts null
        // values.
        for (Node node : getNodeMap(bizId).values()) {
            if (ids.contains(node.getId())) {
                result.put(node.getId(), node.getName());
            }
        }
        return result;
    }
}
