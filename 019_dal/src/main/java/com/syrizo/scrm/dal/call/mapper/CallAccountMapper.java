package com.syrizo.scrm.dal.call.mapper;

import com.syrizo.scrm.dal.call.entity.CallAccount;

import tk.mybatis.mapper.common.Mapper;

/**
 * Generic tk.mybatis single-table operations on call_account, with no custom queries.
 */
public interface CallAccountMapper extends Mapper<CallAccount> {
}
