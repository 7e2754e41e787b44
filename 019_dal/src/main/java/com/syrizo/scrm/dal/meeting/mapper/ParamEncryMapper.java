/*
 * Stores parameter strings under a type and a number, writes them in bulk and reads or rewrites
 * them by number.
 */
package com.syrizo.scrm.dal.meeting.mapper;

import com.syrizo.scrm.dal.meeting.entity.ParamEncry;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface ParamEncryMapper extends Mapper<ParamEncry> {
    int batchInsert(@Param("list") List<ParamEncry> list);
    /**
     * Single String return: null when no row matches, and MyBatis throws on more than one match.
     */
    String getParamsByTypeAndNum(@Param("type") Integer type, @Param("num") String num);
    /**
     * Keys only on num, so it rewrites every row with that number regardless of type.
     */
    int updateParamsByNum(@Param("num") String num, @Param("params") String params);
}
