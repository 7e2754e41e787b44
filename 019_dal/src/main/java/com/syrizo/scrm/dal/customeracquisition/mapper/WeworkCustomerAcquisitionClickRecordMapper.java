/*
 * Uses only tk.mybatis generic CRUD on click records, such as insert with the generated id written
 * back; there are no custom statements.
 */
package com.syrizo.scrm.dal.customeracquisition.mapper;

import com.syrizo.scrm.dal.customeracquisition.entity.WeworkCustomerAcquisitionClickRecord;

import tk.mybatis.mapper.common.Mapper;

public interface WeworkCustomerAcquisitionClickRecordMapper extends Mapper<WeworkCustomerAcquisitionClickRecord> {
}
