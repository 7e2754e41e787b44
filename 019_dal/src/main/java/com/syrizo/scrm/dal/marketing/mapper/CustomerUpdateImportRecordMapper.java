/*
 * tk.mybatis mapper for CustomerUpdateImportRecord: the generic Mapper supplies single-table CRUD,
 * and getByNum looks a record up by num.
 */
package com.syrizo.scrm.dal.marketing.mapper;

import com.syrizo.scrm.dal.marketing.entity.CustomerUpdateImportRecord;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface CustomerUpdateImportRecordMapper extends Mapper<CustomerUpdateImportRecord> {

    CustomerUpdateImportRecord getByNum(@Param("num") String num);
}
