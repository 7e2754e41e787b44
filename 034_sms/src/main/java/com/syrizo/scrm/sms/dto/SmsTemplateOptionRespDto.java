/*
 * Turns an SmsTemplate into a dropdown option, keeping its id, name, content and signature, and
 * parsing the stored link JSON into a list of link ids.
 */
package com.syrizo.scrm.sms.dto;

import com.alibaba.fastjson.JSON;
import com.syrizo.scrm.dal.sms.entity.SmsTemplate;

import java.util.List;

import lombok.Data;

/**
 * 短信模板下拉项
 */
@Data
public class SmsTemplateOptionRespDto {

    private Long id;

    private String name;

    private String content;

    private String signatureId;

    /** 模板的获客链接编号 */
    private List<String> acquisitionLinkIds;

    public static SmsTemplateOptionRespDto to(SmsTemplate smsTemplate) {
        SmsTemplateOptionRespDto respDto = new SmsTemplateOptionRespDto();
        respDto.setId(smsTemplate.getId());
        respDto.setName(smsTemplate.getName());
        respDto.setContent(smsTemplate.getContent());
        respDto.setSignatureId(smsTemplate.getSignatureId());
        // weworkAcquisitionLinks is parsed as a JSON array of strings.
        respDto.setAcquisitionLinkIds(JSON.parseArray(smsTemplate.getWeworkAcquisitionLinks(), String.class));
        return respDto;
    }
}
