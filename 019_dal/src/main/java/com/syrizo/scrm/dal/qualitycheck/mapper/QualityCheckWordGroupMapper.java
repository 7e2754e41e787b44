/*
 * MyBatis mapper for quality-check word groups, scoped by corpId and mostly addressed by group
 * num. It adds named queries to the generic tk.mybatis Mapper CRUD. Three default methods run
 * queryByIds or queryByNums and fold the rows into lookup maps. Each returns a new empty HashMap
 * for empty input without querying, and keeps the first row returned when two rows share a key.
 */
package com.syrizo.scrm.dal.qualitycheck.mapper;

import com.syrizo.scrm.dal.qualitycheck.entity.QualityCheckWordGroup;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface QualityCheckWordGroupMapper extends Mapper<QualityCheckWordGroup> {

    List<QualityCheckWordGroup> queryAll();

    List<QualityCheckWordGroup> queryByCorpId(@Param("corpId") String corpId);

    QualityCheckWordGroup getWordGroup(@Param("num") String num, @Param("corpId") String corpId);

    List<String> queryAllGroupNames(@Param("corpId") String corpId, @Param("senderType") Integer senderType);

    int updateWordGroup(@Param("num") String num, @Param("groupName") String groupName, @Param("corpId") String corpId,
                        @Param("updateBy") Long updateBy, @Param("visibleType") Integer visibleType);

    int delWordGroup(@Param("num") String num, @Param("corpId") String corpId, @Param("updateBy") Long updateBy);

    /**
     * Takes the same filters as getWordGroupCount. Passing identical senderType, queryName,
     * createByIds and corpId to both keeps a page and its total consistent, with offset and
     * pageSize choosing the page.
     */
    List<QualityCheckWordGroup> getWordGroupList(@Param("senderType") Integer senderType, @Param("queryName") String queryName,
                                                 @Param("createByIds") Set<Long> createByIds, @Param("corpId") String corpId,
                                                 @Param("offset") Integer offset, @Param("pageSize") Integer pageSize);

    Integer getWordGroupCount(@Param("senderType") Integer senderType, @Param("queryName") String queryName,
                              @Param("createByIds") Set<Long> createByIds, @Param("corpId") String corpId);

    /**
     * Returns bare ids, so the num-to-id pairing is lost. queryGroupIdByNums keeps that pairing,
     * but it filters by creator instead of senderType.
     */
    List<Long> queryGroupIdsByNums(@Param("nums") List<String> nums, @Param("corpId") String corpId,
                                   @Param("senderType") Integer senderType);

    /** 词组 id 对应的编号 */
    List<String> queryGroupNumByIds(@Param("corpId") String corpId, @Param("ids") Collection<Long> ids);

    List<QualityCheckWordGroup> queryByIds(@Param("ids") Collection<Long> ids, @Param("corpId") String corpId);

    List<QualityCheckWordGroup> queryByNums(@Param("corpId") String corpId, @Param("nums") Collection<String> nums,
                                            @Param("createByIds") Collection<Long> createByIds);

    /** 词组 id 到词组名；ids 为 null 时为商户的全部词组 */
    default Map<Long, String> queryGroupNames(List<Long> ids, String corpId) {
        // Only an empty list returns early. A null list goes on to queryByIds unchanged, which is
        // the all-groups case in the doc above.
        if (ids != null && ids.isEmpty()) {
            return new HashMap<>();
        }
        // When two rows share an id, the first name wins. For example, rows (7,'A') and (7,'B')
        // give {7='A'}. A row with a null group name makes Collectors.toMap throw
        // NullPointerException.
        return queryByIds(ids, corpId).stream().collect(Collectors.toMap(QualityCheckWordGroup::getId,
                QualityCheckWordGroup::getGroupName, (a, b) -> a));
    }

    /** 词组编号到词组 id，只取 createByIds 所建的（为空时不限） */
    default Map<String, Long> queryGroupIdByNums(String corpId, Set<String> nums, Set<Long> createByIds) {
        // Unlike queryGroupNames, a null set also returns an empty map here, so no query is sent.
        if (nums == null || nums.isEmpty()) {
            return new HashMap<>();
        }
        // Passes createByIds through unchanged. When two rows share a num, the first id is kept.
        return queryByNums(corpId, nums, createByIds).stream().collect(Collectors.toMap(QualityCheckWordGroup::getNum,
                QualityCheckWordGroup::getId, (a, b) -> a));
    }

    /** 词组编号到词组名 */
    default Map<String, String> queryGroupMapByNums(String corpId, Set<String> nums) {
        if (nums == null || nums.isEmpty()) {
            return new HashMap<>();
        }
        // Passes null createByIds, the unfiltered case described on queryGroupIdByNums, so rows
        // from any creator count.
        return queryByNums(corpId, nums, null).stream().collect(Collectors.toMap(QualityCheckWordGroup::getNum,
                QualityCheckWordGroup::getGroupName, (a, b) -> a));
    }
}
