/*
 * Exposes SOP task scan log rows to MyBatis: the inherited single-table CRUD plus a batch insert
 * of a whole list.
 */
package com.syrizo.scrm.dal.marketing.mapper;

import com.syrizo.scrm.dal.marketing.entity.SopTaskScanLog;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface SopTaskScanLogMapper extends Mapper<SopTaskScanLog> {
    int batchInsert(@Param("list") List<SopTaskScanLog> list);
}
