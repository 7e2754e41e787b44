/*
 * Declares the operations a form's end user needs: loading a form from the incoming HTTP request,
 * submitting answers, and requesting a verification code for a mobile number.
 */
package com.syrizo.scrm.dynamicform.service;

import com.syrizo.scrm.dynamicform.dto.ClientSubmitDto;
import com.syrizo.scrm.dynamicform.dto.DynamicFormDto;
import com.syrizo.scrm.dynamicform.dto.FormInfoReq;
import com.syrizo.scrm.dynamicform.dto.SubmitSkipDto;

import javax.servlet.http.HttpServletRequest;

/**
 * 表单客户端Service
 */
public interface FormClientService {

    DynamicFormDto info(FormInfoReq param, HttpServletRequest request);

    SubmitSkipDto submit(ClientSubmitDto param);

    boolean getVerificationCode(Long bizId, String mobile);
}
