/*
 * MyBatis mapper for the keywords of quality-check word groups. It lists, bulk-inserts and deletes
 * rows within a corpId. A default method gathers each group's keyword strings from one query.
 */
package com.syrizo.scrm.dal.qualitycheck.mapper;

import com.syrizo.scrm.dal.qualitycheck.entity.QualityCheckWords;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface QualityCheckWordsMapper extends Mapper<QualityCheckWords> {

    List<QualityCheckWords> getCheckWordList(@Param("groupId") Long groupId, @Param("corpId") String corpId);

    int delCheckWordList(@Param("ids") List<Long> ids, @Param("corpId") String corpId, @Param("updateBy") Long updateBy);

    int addCheckWordsList(@Param("list") List<QualityCheckWords> list);

    List<QualityCheckWords> queryByGroupIds(@Param("groupIds") Collection<Long> groupIds, @Param("corpId") String corpId);

    List<QualityCheckWords> queryAll();

    List<QualityCheckWords> queryByCorpId(@Param("corpId") String corpId);

    /**
     * 敏感词组id到其关键词列表
     */
    default Map<Long, List<String>> queryWordList(Collection<Long> groupIds, String corpId) {
        // Returns a new empty map for null or empty input without querying the database.
        if (groupIds == null || groupIds.isEmpty()) {
            return new java.util.HashMap<>();
        }
        // Collects words per groupId in query order. For example, rows (3,'a'),(3,'b') give
        // {3=['a','b']}. Repeated words stay repeated, groups without words get no key, and a null
        // groupId makes groupingBy throw.
        return queryByGroupIds(groupIds, corpId).stream().collect(Collectors.groupingBy(QualityCheckWords::getGroupId,
                Collectors.mapping(QualityCheckWords::getWord, Collectors.toList())));
    }
}
