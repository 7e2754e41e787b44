/*
 * Adds a lookup of one order by its order number to the generic CRUD.
 */
package com.syrizo.scrm.dal.payorder.mapper;

import com.syrizo.scrm.dal.payorder.entity.PayOrder;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface PayOrderMapper extends Mapper<PayOrder> {
    /**
     * Single-object return: null for an unknown number, and MyBatis throws if more than one row
     * matches.
     */
    PayOrder queryByOrderNo(@Param("orderNo") String orderNo);
}
