/*
 * MyBatis mapper for setting rows beyond generic CRUD: it finds rows by paramName alone or by
 * bizId, type and paramValue, updates one row's value together with the updater id, and deletes a
 * set of ids scoped by bizId and type.
 */
package com.syrizo.scrm.dal.system.mapper;

import com.syrizo.scrm.dal.system.entity.Setting;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface SettingMapper extends Mapper<Setting> {
    List<Setting> getListByName(@Param("paramName") String paramName);
    List<Setting> getListByValue(@Param("bizId") Long bizId, @Param("type") Integer type, @Param("paramValue") String paramValue);
    int updateSettingById(@Param("paramValue") String paramValue, @Param("id") Long id, @Param("updateBy") Long updateBy, @Param("bizId") Long bizId);
    int deleteByIds(@Param("ids") Collection<Long> ids, @Param("type") Integer type, @Param("bizId") Long bizId);
}
