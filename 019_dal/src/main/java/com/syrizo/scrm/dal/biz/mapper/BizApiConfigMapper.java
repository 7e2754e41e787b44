package com.syrizo.scrm.dal.biz.mapper;

import com.syrizo.scrm.dal.biz.entity.BizApiConfig;

import tk.mybatis.mapper.common.Mapper;

/**
 * Declares only the generic CRUD inherited from Mapper, with no custom statements.
 */
public interface BizApiConfigMapper extends Mapper<BizApiConfig> {
}
