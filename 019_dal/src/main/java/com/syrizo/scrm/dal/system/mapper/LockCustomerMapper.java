/*
 * Adds to the generic CRUD a lookup of a company's lock-customer setting by corpId alone, which
 * returns one row or null.
 */
package com.syrizo.scrm.dal.system.mapper;

import com.syrizo.scrm.dal.system.entity.LockCustomer;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface LockCustomerMapper extends Mapper<LockCustomer> {
    LockCustomer queryLockCustomer(@Param("corpId") String corpId);
}
