/*
 * Adds one lookup to the generic CRUD: the latest login time for each of a collection of user ids,
 * returned as a map.
 */
package com.syrizo.scrm.dal.operatelog.mapper;

import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.operatelog.entity.OperateLog;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface OperateLogMapper extends Mapper<OperateLog> {
    /** userId -> 最近登录时间 */
    @MapF2F
    Map<Long, Date> queryRecentLoginTimeByUserIds(@Param("userIds") Collection<Long> userIds);
}
