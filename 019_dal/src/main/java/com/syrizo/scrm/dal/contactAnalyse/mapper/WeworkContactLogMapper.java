package com.syrizo.scrm.dal.contactAnalyse.mapper;

import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.contactAnalyse.entity.WeworkContactLog;

import java.util.Collection;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface WeworkContactLogMapper extends Mapper<WeworkContactLog> {
    /** contactId -> 加好友记录数 */
    @MapF2F
    Map<String, Integer> queryContactLogCountMap(@Param("corpId") String corpId, @Param("contactIds") Collection<String> contactIds);
}
