/*
 * Exposes only the generic single-table operations for wework_unique_file.
 */
package com.syrizo.scrm.dal.chat.mapper;

import com.syrizo.scrm.dal.chat.entity.WeworkUniqueFile;

import tk.mybatis.mapper.common.Mapper;

public interface WeworkUniqueFileMapper extends Mapper<WeworkUniqueFile> {
}
