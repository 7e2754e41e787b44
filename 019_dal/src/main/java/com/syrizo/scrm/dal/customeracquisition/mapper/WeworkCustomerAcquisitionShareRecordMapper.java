/*
 * Uses only tk.mybatis generic CRUD on share records; insert writes the generated id back for
 * clicks to reference.
 */
package com.syrizo.scrm.dal.customeracquisition.mapper;

import com.syrizo.scrm.dal.customeracquisition.entity.WeworkCustomerAcquisitionShareRecord;

import tk.mybatis.mapper.common.Mapper;

public interface WeworkCustomerAcquisitionShareRecordMapper extends Mapper<WeworkCustomerAcquisitionShareRecord> {
}
