/*
 * Provides shared helpers for call services: working out which user ids a caller may see and
 * building slash-joined organisation paths from node ids. Both helpers depend on the three public
 * service fields, which a subclass or container has to fill before either method runs.
 * getManageUserIds checks each requested node or user against the caller's managed sets from
 * userRoleCommonService and returns an empty list when the check fails. nodePName loads the whole
 * node map for a business once and walks parent links in memory.
 */
package com.syrizo.scrm.call.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.common.dto.resp.Node;
import com.syrizo.scrm.common.perm.service.UserRoleCommonService;
import com.syrizo.scrm.common.service.NodeService;
import com.syrizo.scrm.common.service.ScrmUserService;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

/**
 * Abstract base class, so it is only used through subclasses that inherit these fields and
 * helpers.
 */
public abstract class CallCommonService {

    public UserRoleCommonService userRoleCommonService;
    public ScrmUserService scrmUserService;
    public NodeService nodeService;


    /**
     * Returns the user ids to query, narrowed by nodeId, by userId, or by both, and always limited
     * to what the caller manages. An empty collection means there is nothing visible, whether
     * because a requested node or user is outside the caller's scope or because no ids matched.
     */
    public Collection<Long> getManageUserIds(Long bizId, String nodeId, String userId) {
        Set<Long> userIds = Sets.newHashSet();
        // 未指定组织和员工，查询全部
        if (StringUtils.isEmpty(nodeId) && StringUtils.isEmpty(userId)) {
            userIds = userRoleCommonService.getManageUserIds();
            // A -1 entry is added next to the managed ids only when no filter was given.
            userIds.add(-1L);
        }
        // 指定了组织，查询该组织下所有的员工
        if (!StringUtils.isEmpty(nodeId)) {
            Long nodeIdDb = nodeService.getIdByNum(bizId, nodeId);
            Set<Long> manageNodeIds = userRoleCommonService.getManageNodeIds();
            // Returns at once if the requested node is not among the caller's managed nodes, so no
            // users outside scope are returned.
            if (!manageNodeIds.contains(nodeIdDb)) {
                return Collections.emptyList();
            }
            // The single node id is swapped for the set that getPosterityIds returns for it, and
            // users are then looked up across that whole set.
            manageNodeIds = nodeService.getPosterityIds(nodeIdDb, bizId);
            userIds = scrmUserService.queryIdsByNodeIds(manageNodeIds);
        }
        // 指定了员工，查询该员工
        if (!StringUtils.isEmpty(userId)) {
            Long userIdDb = scrmUserService.getIdByNum(userId);
            Set<Long> manageUserIds = userRoleCommonService.getManageUserIds();
            if (!manageUserIds.contains(userIdDb)) {
                return Collections.emptyList();
            }
            // When both nodeId and userId are given, the user is added to the set found for the
            // node rather than replacing it.
            userIds.add(userIdDb);
        }
        return CollectionUtils.isEmpty(userIds) ? Collections.emptyList() : userIds;
    }

    /**
     * Maps each node id to a path of at most three names joined with "/", from the highest
     * ancestor down to the node. For example, C (pid B), B (pid A) and A (pid 0) become "A/B/C".
     */
    public Map<Long,String> nodePName(Long bizId, List<Long> nodeIds){

        Map<Long,String> nodeNameMap= Maps.newHashMap();

        Map<Long, Node> nodeMap = nodeService.getNodeMap(bizId);

        for (Long nodeId : nodeIds) {
            // Skips ids that are repeated in the input and ids that are not in the node map, so
            // those ids get no entry in the result.
            if(nodeNameMap.containsKey(nodeId) || !nodeMap.containsKey(nodeId)){
                continue;
            }
            List<String> nodeName= Lists.newArrayList();
            Long curId=nodeId;
            Node node = nodeMap.get(curId);
            nodeName.add(node.getName());
            // 向上最多取三级组织名称
            while(node!=null && node.getPid()!=null && node.getPid()!=0){
                curId=node.getPid();
                node=nodeMap.get(curId);
                // A parent id missing from the map adds an empty segment, and the loop then ends
                // because node is null.
                nodeName.add(node==null?"":node.getName());
                // The limit counts the node itself, so at most two ancestors are added.
                if(nodeName.size()>=3){
                    break;
                }
            }
            // Names were collected from the node upward, so reversing them puts the topmost
            // ancestor first.
            Collections.reverse(nodeName);
            String orgName = StringUtils.join(nodeName.toArray(),"/");
            nodeNameMap.put(nodeId,orgName);
        }
        return nodeNameMap;
    }

}
