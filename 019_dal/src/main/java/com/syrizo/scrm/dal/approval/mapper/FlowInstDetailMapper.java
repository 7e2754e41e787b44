/*
 * Data access for approval request rows, using only tk.mybatis generic CRUD.
 */
package com.syrizo.scrm.dal.approval.mapper;

import com.syrizo.scrm.dal.approval.entity.FlowInstDetail;

import tk.mybatis.mapper.common.Mapper;

public interface FlowInstDetailMapper extends Mapper<FlowInstDetail> {
}
