/*
 * Data access for approval template rows: generic CRUD plus one lookup by merchant and template
 * id.
 */
package com.syrizo.scrm.dal.approval.mapper;

import com.syrizo.scrm.dal.approval.entity.FlowTemplateDetail;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface FlowTemplateDetailMapper extends Mapper<FlowTemplateDetail> {
    FlowTemplateDetail selectByTmeplateId(@Param("bizId") Long bizId, @Param("templateId") String templateId);
}
