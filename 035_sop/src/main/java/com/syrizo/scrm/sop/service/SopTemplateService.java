/*
 * Contract for managing SOP templates within a merchant. It lists, adds, reads, modifies and
 * enables or disables templates, and checks a template name for duplicates.
 */
package com.syrizo.scrm.sop.service;

import com.syrizo.scrm.common.dto.StrIdAndNameDto;
import com.syrizo.scrm.common.dto.StrIdDto;
import com.syrizo.scrm.sop.dto.req.SopTemplateAddReqDto;
import com.syrizo.scrm.sop.dto.req.SopTemplateEnableOrDisableReqDto;
import com.syrizo.scrm.sop.dto.req.SopTemplateListReqDto;
import com.syrizo.scrm.sop.dto.req.SopTemplateModReqDto;
import com.syrizo.scrm.sop.dto.resp.SopTemplateDetailRespDto;
import com.syrizo.scrm.sop.dto.resp.SopTemplateRespDto;

import java.util.List;

/**
 * SOP 模板
 */
public interface SopTemplateService {

    List<SopTemplateRespDto> list(SopTemplateListReqDto reqDto);

    void add(SopTemplateAddReqDto reqDto);

    /**
     * The template is selected by the string id carried in StrIdDto.
     */
    SopTemplateDetailRespDto detail(StrIdDto reqDto);

    /**
     * Uses its own request type, separate from add's.
     */
    void mod(SopTemplateModReqDto reqDto);

    /**
     * One request carries the choice between enabling and disabling.
     */
    void enableOrDisable(SopTemplateEnableOrDisableReqDto reqDto);

    /** 商户下(除编号为 id 的模板外)是否已有这个名称的模板 */
    boolean checkTemplateNameIsExist(StrIdAndNameDto reqDto);
}
