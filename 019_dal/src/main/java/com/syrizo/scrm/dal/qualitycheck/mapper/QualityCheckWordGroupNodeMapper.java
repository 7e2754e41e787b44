/*
 * MyBatis mapper for the department nodes attached to quality-check word groups. It lists,
 * bulk-inserts and deletes node rows within a corpId. A default method groups node ids by word
 * group id for many groups in one query.
 */
package com.syrizo.scrm.dal.qualitycheck.mapper;

import com.syrizo.scrm.dal.qualitycheck.entity.QualityCheckWordGroupNode;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface QualityCheckWordGroupNodeMapper extends Mapper<QualityCheckWordGroupNode> {

    List<QualityCheckWordGroupNode> getGroupNodeList(@Param("groupId") Long groupId, @Param("corpId") String corpId);

    int delGroupNode(@Param("ids") List<Long> ids, @Param("corpId") String corpId, @Param("updateBy") Long updateBy);

    int addGroupNodeList(@Param("list") List<QualityCheckWordGroupNode> list);

    List<QualityCheckWordGroupNode> queryByGroupIds(@Param("groupIds") Collection<Long> groupIds, @Param("corpId") String corpId);

    List<QualityCheckWordGroupNode> queryAll();

    List<QualityCheckWordGroupNode> queryByCorpId(@Param("corpId") String corpId);

    /**
     * 敏感词组id到其部门节点id列表
     */
    default Map<Long, List<Long>> queryNodeIds(Collection<Long> groupIds, String corpId) {
        // Returns a new empty map for null or empty input without querying the database.
        if (groupIds == null || groupIds.isEmpty()) {
            return new java.util.HashMap<>();
        }
        // Groups node ids by groupId in query order. For example, rows (1,10),(1,11),(2,10) give
        // {1=[10,11], 2=[10]}. A requested group with no rows has no key rather than an empty
        // list, and a row with a null groupId makes groupingBy throw.
        return queryByGroupIds(groupIds, corpId).stream().collect(Collectors.groupingBy(QualityCheckWordGroupNode::getGroupId,
                Collectors.mapping(QualityCheckWordGroupNode::getNodeId, Collectors.toList())));
    }
}
