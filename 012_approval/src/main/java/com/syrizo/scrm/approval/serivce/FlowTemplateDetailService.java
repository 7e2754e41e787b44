package com.syrizo.scrm.approval.serivce;

import com.syrizo.scrm.approval.dto.TemplateConfigRespDto;
import com.syrizo.scrm.approval.dto.TemplateDetailReq;

/**
 * @desc:审批流程Service
 **/

public interface FlowTemplateDetailService {

    /**
     * 设置审批流程模板
     * @param req req
     * @return TemplateConfigRespDto
     */
    TemplateConfigRespDto setTemplate(TemplateDetailReq req);

    /**
     * 查询流程配置
     * @param bizId 业务id
     * @param templateId 流程id
     * @return TemplateConfigRespDto
     */
    TemplateConfigRespDto getTemplate(Long bizId, String templateId);
}
