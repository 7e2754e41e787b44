/*
 * Holds one node of an organisation tree and builds that tree in memory from a flat collection.
 * buildNodeMap must run first. It hangs each node under its parent by pid and fills in each node's
 * id path. getPosterityIds and getNodeWithoutChildren then read the map it returns. Equality and
 * hashing leave out children and ids, so two nodes compare by id, pid, num and name alone.
 */
package com.syrizo.common.dto.resp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 组织架构节点
 */
@Data
@EqualsAndHashCode(exclude = {"children", "ids"})
@ToString(exclude = "children")
public class Node implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private Long pid;
    private String num;
    private String name;
    private List<Node> children;
    /** 从根节点到本节点的id路径（含本节点） */
    private List<Long> ids;

    /**
     * 节点id到节点的映射，并把每个节点挂到其父节点的children下、计算其id路径
     */
    public static Map<Long, Node> buildNodeMap(Collection<Node> nodes) {
        Map<Long, Node> map = new HashMap<>();
        if (nodes == null) {
            return map;
        }
        for (Node node : nodes) {
            // Children are reset before linking, so running this again on the same nodes does not
            // add a child twice. With duplicate ids, the later node wins the map entry.
            node.setChildren(new ArrayList<>());
            map.put(node.getId(), node);
        }
        for (Node node : nodes) {
            Node parent = node.getPid() == null ? null : map.get(node.getPid());
            // A node whose pid equals its own id is not made its own child. A pid that is not in
            // the map leaves the node as a root.
            if (parent != null && parent != node) {
                parent.getChildren().add(node);
            }
        }
        for (Node node : nodes) {
            LinkedList<Long> path = new LinkedList<>();
            Set<Long> seen = new HashSet<>();
            // Walks up by pid and stops at a missing parent or an id already seen, so a cycle such
            // as 1→2→1 ends instead of looping. For example, the chain 3→2→1 gives ids [1, 2, 3].
            for (Node n = node; n != null && seen.add(n.getId()); n = n.getPid() == null ? null : map.get(n.getPid())) {
                path.addFirst(n.getId());
            }
            node.setIds(new ArrayList<>(path));
        }
        return map;
    }

    /**
     * 节点自身及其所有后代节点id
     */
    public static Set<Long> getPosterityIds(Long nodeId, Map<Long, Node> nodeMap) {
        Set<Long> ids = new LinkedHashSet<>();
        Node node = nodeId == null || nodeMap == null ? null : nodeMap.get(nodeId);
        if (node != null) {
            collect(node, ids);
        }
        return ids;
    }

    private static void collect(Node node, Set<Long> ids) {
        // A false result from ids.add means this id was already collected, which stops recursion
        // on a repeated node or a cycle among children.
        if (!ids.add(node.getId()) || node.getChildren() == null) {
            return;
        }
        for (Node child : node.getChildren()) {
            collect(child, ids);
        }
    }

    /**
     * 不带子节点的节点副本，节点不存在时返回null
     */
    public static Node getNodeWithoutChildren(Long nodeId, Map<Long, Node> nodeMap) {
        Node node = nodeId == null || nodeMap == null ? null : nodeMap.get(nodeId);
        if (node == null) {
            return null;
        }
        Node copy = new Node();
        copy.setId(node.getId());
        copy.setPid(node.getPid());
        copy.setNum(node.getNum());
        copy.setName(node.getName());
        // The copy shares the same ids list object as the stored node, so changing one list
        // changes the other.
        copy.setIds(node.getIds());
        return copy;
    }
}
