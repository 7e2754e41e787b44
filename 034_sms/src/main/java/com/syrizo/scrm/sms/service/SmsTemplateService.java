package com.syrizo.scrm.sms.service;

import com.syrizo.scrm.sms.dto.SmsTemplateOptionRespDto;
import com.syrizo.scrm.sms.dto.SmsTemplateReqDto;
import com.syrizo.scrm.sms.dto.SmsTemplateRespDto;

import java.util.List;

/**
 * Descriptions: 短信模板
 */
public interface SmsTemplateService {

    /**
     * 创建短信模板
     *
     * @param reqDto 参数
     */
    void addTemplate(SmsTemplateReqDto reqDto);

    /**
     * 查询列表
     *
     * @param reqDto 参数
     * @return 列表
     */
    List<SmsTemplateRespDto> templateList(SmsTemplateReqDto reqDto);

    /**
     * 短信模板下拉
     * @return 列表
     */
    List<SmsTemplateOptionRespDto> optionList();

    /**
     * 修改短信模板
     * @param reqDto 参数
     */
    void modTemplate(SmsTemplateReqDto reqDto);

    /**
     * 删除短信模板
     * @param reqDto 参数
     */
    void delTemplate(SmsTemplateReqDto reqDto);

    /**
     * 刷新审核状态
     */
    void updateAuditStatus();

    /**
     * 回填营销链接
     */
    void backfill();

    /**
     * 上传短信模板
     */
    void templateUpload();
}
