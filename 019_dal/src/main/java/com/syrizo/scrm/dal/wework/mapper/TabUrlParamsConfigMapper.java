/*
 * Exposes only the generic CRUD inherited from tk.mybatis for TabUrlParamsConfig; no custom
 * statement is declared.
 */
package com.syrizo.scrm.dal.wework.mapper;

import com.syrizo.scrm.dal.wework.entity.TabUrlParamsConfig;

import tk.mybatis.mapper.common.Mapper;

public interface TabUrlParamsConfigMapper extends Mapper<TabUrlParamsConfig> {
}
