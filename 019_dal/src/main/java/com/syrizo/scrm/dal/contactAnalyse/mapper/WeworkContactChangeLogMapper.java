/*
 * Aggregates the daily added and lost contact counts of a set of members over a list of days, and
 * lists a merchant's raw daily rows. The two map queries carry MapF2F and return day strings
 * mapped to summed counts.
 */
package com.syrizo.scrm.dal.contactAnalyse.mapper;

import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.contactAnalyse.entity.WeworkContactChangeLog;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface WeworkContactChangeLogMapper extends Mapper<WeworkContactChangeLog> {
    /** 日期 -> 成员们当天新增客户数之和 */
    @MapF2F
    Map<String, Integer> queryContactAddCount(@Param("corpId") String corpId, @Param("weworkUserNums") Collection<String> weworkUserNums,
                                              @Param("dayList") Collection<String> dayList);

    /** 日期 -> 成员们当天流失客户数之和 */
    @MapF2F
    Map<String, Integer> queryContactDelCount(@Param("corpId") String corpId, @Param("weworkUserNums") Collection<String> weworkUserNums,
                                              @Param("dayList") Collection<String> dayList);

    /**
     * Returns whole rows selected by bizId, whereas the map queries are scoped by corpId and
     * member numbers.
     */
    List<WeworkContactChangeLog> queryListByDayStrList(@Param("bizId") Long bizId, @Param("dayList") Collection<String> dayList);
}
