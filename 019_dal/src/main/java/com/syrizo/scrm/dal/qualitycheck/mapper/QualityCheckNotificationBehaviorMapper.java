/*
 * A MyBatis mapper for a notification rule's watched items. Two default methods load the items for
 * a set of rule numbers in one query and group them per rule, one method keeping the word group
 * numbers and the other the behavior numbers. Both go through group, which runs the query only for
 * a non-empty input.
 */
package com.syrizo.scrm.dal.qualitycheck.mapper;

import com.syrizo.scrm.dal.qualitycheck.entity.QualityCheckNotificationBehavior;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface QualityCheckNotificationBehaviorMapper extends Mapper<QualityCheckNotificationBehavior> {

    List<QualityCheckNotificationBehavior> queryNotificationBehavior(@Param("corpId") String corpId,
            @Param("notificationNum") String notificationNum);

    List<QualityCheckNotificationBehavior> queryByNotificationNums(@Param("corpId") String corpId,
            @Param("notificationNums") Collection<String> notificationNums);

    int batchInsert(@Param("list") List<QualityCheckNotificationBehavior> list);

    /**
     * The method removes the listed rows and records updateBy. It returns the affected row count.
     */
    int batchDel(@Param("ids") Collection<Long> ids, @Param("updateBy") Long updateBy);

    /**
     * 通知编号到其敏感词组编号列表
     */
    default Map<String, List<String>> queryNotificationWordMap(String corpId, Collection<String> notificationNums) {
        // Rows whose wordNum is null are behavior rows, and group drops them.
        return group(corpId, notificationNums, QualityCheckNotificationBehavior::getWordNum);
    }

    /**
     * 通知编号到其行为编号列表
     */
    default Map<String, List<String>> queryNotificationBehaviorMap(String corpId, Collection<String> notificationNums) {
        // Rows whose behaviorNum is null are word rows, and group drops them.
        return group(corpId, notificationNums, QualityCheckNotificationBehavior::getBehaviorNum);
    }

    default Map<String, List<String>> group(String corpId, Collection<String> notificationNums,
            Function<QualityCheckNotificationBehavior, String> value) {
        // A null or empty input returns an empty map without running queryByNotificationNums.
        if (notificationNums == null || notificationNums.isEmpty()) {
            return new java.util.HashMap<>();
        }
        // For example, rows (N1,w1,null), (N1,null,b1) and (N2,w2,null) with getWordNum give
        // {N1=[w1], N2=[w2]}. A rule that has no item of the chosen kind is left out of the map
        // and does not appear as an empty list.
        return queryByNotificationNums(corpId, notificationNums).stream().filter(it -> value.apply(it) != null)
                .collect(Collectors.groupingBy(QualityCheckNotificationBehavior::getNotificationNum,
                        Collectors.mapping(value, Collectors.toList())));
    }
}
