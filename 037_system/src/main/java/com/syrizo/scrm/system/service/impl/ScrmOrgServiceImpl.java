/*
 * Loads a business's organizations, copies each into a response node, and links the nodes into a
 * forest by parent id. buildNodeTrees first attaches each node to its parent or records it as a
 * root, then walks down from every root to give each reached node the ids and names of its path.
 * Both passes mutate the same node objects, so the returned roots share them with the input list.
 */
package com.syrizo.scrm.system.service.impl;

import com.google.common.collect.Lists;
import com.syrizo.scrm.common.service.ScrmOrgService;
import com.syrizo.scrm.common.service.dto.resp.ScrmOrgRespDto;
import com.syrizo.scrm.dal.system.entity.Organization;
import com.syrizo.scrm.dal.system.mapper.OrganizationMapper;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class ScrmOrgServiceImpl implements ScrmOrgService {

    @Resource
    private OrganizationMapper organizationMapper;

    @Override
    public List<ScrmOrgRespDto> queryList(Long bizId) {
        log.info("queryList, bizId:{}", bizId);
        List<Organization> organizations = organizationMapper.findAll(bizId);
        List<ScrmOrgRespDto> nodeList = Lists.newArrayList();
        for (Organization org : organizations) {
            ScrmOrgRespDto scrmOrgResp = new ScrmOrgRespDto();
            scrmOrgResp.setId(org.getId());
            scrmOrgResp.setName(org.getName());
            scrmOrgResp.setPid(org.getPid());
            nodeList.add(scrmOrgResp);

        }
        // Only the roots are returned; the other nodes are reachable through their parents'
        // children lists.
        return buildNodeTrees(nodeList);
    }

    // 构造树形图
    public static List<ScrmOrgRespDto> buildNodeTrees(List<ScrmOrgRespDto> nodes){
        List<ScrmOrgRespDto> nodeTrees = Lists.newArrayList();
        if (CollectionUtils.isEmpty(nodes)){
            return nodeTrees;
        }
        // Collectors.toMap throws IllegalStateException if two nodes share an id.
        Map<Long, ScrmOrgRespDto> map = nodes.stream().collect(Collectors.toMap(ScrmOrgRespDto::getId, Function.identity()));
        for (ScrmOrgRespDto node : nodes) {
            // 获取当前节点的父节点
            if (!map.containsKey(node.getPid())){
                nodeTrees.add(node);
            }else {
                ScrmOrgRespDto parent = map.get(node.getPid());
                if (parent.getChildren() == null) {
                    parent.setChildren(Lists.newArrayList());
                }
                parent.getChildren().add(node);
            }
        }
        // 构造id和name的list
        for (ScrmOrgRespDto node : nodes){
            if (!map.containsKey(node.getPid())){
                buildIdAndNames(node, null, null);
            }
        }
        return nodeTrees;
    }

    /**
     * Each node gets fresh lists copied from its parent's, so siblings never share a list; for
     * root 1 "HQ" with child 2 "Sales", the child gets ids [1, 2] and names [HQ, Sales].
     */
    private static void buildIdAndNames(ScrmOrgRespDto node, List<Long> parentIds, List<String> parentNames){
        List<Long> ids = Lists.newArrayList();
        List<String> names = Lists.newArrayList();
        node.setIds(ids);
        node.setNames(names);
        if (parentIds != null){
            ids.addAll(parentIds);
            names.addAll(parentNames);
        }
        ids.add(node.getId());
        names.add(node.getName());
        if (CollectionUtils.isNotEmpty(node.getChildren())) {
            for (ScrmOrgRespDto child : node.getChildren()) {
                buildIdAndNames(child, ids, names);
            }
        }
    }
}
