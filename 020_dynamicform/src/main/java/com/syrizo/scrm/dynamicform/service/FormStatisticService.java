/*
 * Declares the read-only statistics on a form: summary info, filtered customer and submission
 * lists, customer cities, share records and CRM allocation records. It also declares two exports
 * of a form's statistics and allocation records. Both exports return nothing, so their output can
 * reach the caller only through the given HttpServletResponse.
 */
package com.syrizo.scrm.dynamicform.service;

import com.syrizo.scrm.common.dto.BaseDto;
import com.syrizo.scrm.dynamicform.dto.CrmCustomerAllocDto;
import com.syrizo.scrm.dynamicform.dto.CustomerListItemDto;
import com.syrizo.scrm.dynamicform.dto.FormStatisticDto;
import com.syrizo.scrm.dynamicform.dto.QueryCustomerListDto;
import com.syrizo.scrm.dynamicform.dto.QuerySubmitListDto;
import com.syrizo.scrm.dynamicform.dto.ShareListItemDto;
import com.syrizo.scrm.dynamicform.dto.StatisticInfoDto;
import com.syrizo.scrm.dynamicform.dto.SubmitListItemDto;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * 表单统计Service
 */
public interface FormStatisticService {

    StatisticInfoDto info(BaseDto params);

    List<CustomerListItemDto> customerList(QueryCustomerListDto params);

    List<String> customerCityList(BaseDto params);

    List<SubmitListItemDto> submitList(QuerySubmitListDto params);

    List<ShareListItemDto> shareList(BaseDto params);

    FormStatisticDto statistic(BaseDto params);

    List<CrmCustomerAllocDto> queryCrmAllocList(QueryCustomerListDto params);

    /**
     * 表单统计信息导出
     */
    void export(String formId, HttpServletResponse response);

    /**
     * 分配记录导出
     */
    void exportAlloc(String formId, HttpServletResponse response);
}
