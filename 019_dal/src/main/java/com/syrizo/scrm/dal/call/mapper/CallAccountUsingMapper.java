/*
 * Generic tk.mybatis single-table operations on call_account_using only.
 */
package com.syrizo.scrm.dal.call.mapper;

import com.syrizo.scrm.dal.call.entity.CallAccountUsing;

import tk.mybatis.mapper.common.Mapper;

public interface CallAccountUsingMapper extends Mapper<CallAccountUsing> {
}
