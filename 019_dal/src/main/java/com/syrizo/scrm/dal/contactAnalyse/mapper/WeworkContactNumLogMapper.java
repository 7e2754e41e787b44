/*
 * Sums members' daily contact totals for a list of days through one MapF2F query, whose keys take
 * the same yyyy-MM-dd text form as statisticDate.
 */
package com.syrizo.scrm.dal.contactAnalyse.mapper;

import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.contactAnalyse.entity.WeworkContactNumLog;

import java.util.Collection;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface WeworkContactNumLogMapper extends Mapper<WeworkContactNumLog> {
    /** 日期 -> 成员们当天客户总数之和 */
    @MapF2F
    Map<String, Integer> queryContactCount(@Param("corpId") String corpId, @Param("weworkUserNums") Collection<String> weworkUserNums,
                                           @Param("dayList") Collection<String> dayList);
}
