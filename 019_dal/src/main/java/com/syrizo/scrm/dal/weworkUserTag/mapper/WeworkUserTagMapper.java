/*
 * MyBatis mapper for WeworkUserTag rows: generic tk.mybatis CRUD plus one delete driven by a
 * WeworkUserTagCriteria object.
 */
package com.syrizo.scrm.dal.weworkUserTag.mapper;

import com.syrizo.scrm.dal.weworkUserTag.entity.WeworkUserTag;
import com.syrizo.scrm.dal.weworkUserTag.entity.WeworkUserTagCriteria;

import tk.mybatis.mapper.common.Mapper;

public interface WeworkUserTagMapper extends Mapper<WeworkUserTag> {
    int deleteByFilter(WeworkUserTagCriteria criteria);
}
