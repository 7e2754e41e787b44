/*
 * Exposes only the generic single-table operations for wework_mixed_file.
 */
package com.syrizo.scrm.dal.chat.mapper;

import com.syrizo.scrm.dal.chat.entity.WeworkMixedFile;

import tk.mybatis.mapper.common.Mapper;

public interface WeworkMixedFileMapper extends Mapper<WeworkMixedFile> {
}
