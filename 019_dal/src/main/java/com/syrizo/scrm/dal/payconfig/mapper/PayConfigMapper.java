/*
 * Gives generic tk.mybatis CRUD access to PayConfig rows, with no custom queries.
 */
package com.syrizo.scrm.dal.payconfig.mapper;

import com.syrizo.scrm.dal.payconfig.entity.PayConfig;

import tk.mybatis.mapper.common.Mapper;

public interface PayConfigMapper extends Mapper<PayConfig> {
}
