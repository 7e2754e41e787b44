/*
 * Organisation-node lookups scoped by merchant id: descendants, nodes by id, and conversions
 * between node id, number and name. clearCache is per merchant, so the lookups can serve cached
 * data until it is called.
 */
package com.syrizo.scrm.common.service;

import com.syrizo.common.dto.resp.Node;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * 组织架构节点查询
 */
public interface NodeService {

    /**
     * 一批节点的所有后代节点id
     */
    Set<Long> getPosterityIds(Collection<Long> nodeIds, Long bizId);

    /**
     * Single-node form of the batch descendant lookup above. It takes the same merchant id, in the
     * same trailing position.
     */
    Set<Long> getPosterityIds(Long nodeId, Long bizId);

    /**
     * 商户的所有节点，节点id到节点
     */
    Map<Long, Node> getNodeMap(Long bizId);

    /**
     * 商户的一个节点，没有时为 null
     */
    Node getNode(Long nodeId, Long bizId);

    /**
     * 商户的一批节点，节点id到节点（不存在的不返回）
     */
    Map<Long, Node> getNodeByIds(Collection<Long> nodeIds, Long bizId);

    /**
     * 节点编号到节点id
     */
    Map<String, Long> getIdByNums(Long bizId, Collection<String> nums);

    /**
     * 节点编号对应的节点id，没有时为 null
     */
    Long getIdByNum(Long bizId, String num);

    /**
     * 节点id到节点编号
     */
    Map<Long, String> getNumByIds(Long bizId, Collection<Long> ids);

    /**
     * 节点id到节点名称
     */
    Map<Long, String> getNameByIds(Long bizId, Collection<Long> ids);

    /**
     * 清理组织架构缓存
     */
    void clearCache(Long bizId);
}
