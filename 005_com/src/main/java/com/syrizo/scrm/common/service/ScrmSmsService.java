package com.syrizo.scrm.common.service;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.common.service.dto.AppSmsRespDto;

import java.util.List;

/**
 * 短信服务
 */
public interface ScrmSmsService {

    /**
     * 手机号的短信发送记录，分页
     */
    AppSmsRespDto recordList(List<String> phones, PageDto pageDto);
}
