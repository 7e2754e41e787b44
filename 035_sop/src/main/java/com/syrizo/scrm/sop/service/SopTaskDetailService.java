/*
 * Contract for querying SOP tasks from a customer's side. It covers the SOP a customer currently
 * sits in, task details, and customer lists with their detail rows.
 */
package com.syrizo.scrm.sop.service;

import com.syrizo.scrm.sop.dto.req.SopTaskReqDto;
import com.syrizo.scrm.sop.dto.resp.SopTaskDetailRespDto;
import com.syrizo.scrm.sop.dto.resp.SopTaskRespDto;

import java.util.List;

/**
 * 客户的 SOP 任务
 */
public interface SopTaskDetailService {

    /** 客户当前所在的 SOP; bizId 为空时取当前登录用户的 */
    SopTaskRespDto list(String customerNum, Long bizId);

    List<SopTaskDetailRespDto> detail(SopTaskReqDto params);

    /**
     * Shares SopTaskReqDto with detail and sopCustomerDetailList.
     */
    List<SopTaskRespDto> sopCustomerList(SopTaskReqDto params);

    List<SopTaskDetailRespDto> sopCustomerDetailList(SopTaskReqDto params);
}
