/*
 * Batch-inserts a setting's department and member rows and deletes them by merchant and setting
 * id; both methods return affected row counts.
 */
package com.syrizo.scrm.dal.system.mapper;

import com.syrizo.scrm.dal.system.entity.SettingCustomerDetail;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface SettingCustomerDetailMapper extends Mapper<SettingCustomerDetail> {
    int batchInsert(@Param("list") List<SettingCustomerDetail> list);

    int deleteBySettingId(@Param("bizId") Long bizId, @Param("settingId") Long settingId);
}
