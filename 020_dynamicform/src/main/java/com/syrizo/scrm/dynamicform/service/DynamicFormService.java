/*
 * Declares the back-office operations on dynamic forms: creating, changing, deleting, listing and
 * reading a form, publishing it and reading its publish settings, reading its submitter list,
 * sharing it as a link or a sidebar card, and looking up the WeWork tags for a form. Most calls
 * take a BaseDto, and add, mod, release and share return a String.
 */
package com.syrizo.scrm.dynamicform.service;

import com.syrizo.scrm.common.dto.BaseDto;
import com.syrizo.scrm.dal.dynamicForm.dto.QueryFormListDto;
import com.syrizo.scrm.dal.weworkTag.WeworkTagDto;
import com.syrizo.scrm.dynamicform.dto.DynamicFormDto;
import com.syrizo.scrm.dynamicform.dto.FormListItemDto;
import com.syrizo.scrm.dynamicform.dto.FormReleaseDto;
import com.syrizo.scrm.dynamicform.dto.ShareCardDto;
import com.syrizo.scrm.dynamicform.dto.SubmitCustomerRes;

import java.util.List;

/**
 * 表单Service
 */
public interface DynamicFormService {

    String add(DynamicFormDto param);

    String mod(DynamicFormDto params);

    void del(BaseDto params);

    List<FormListItemDto> list(QueryFormListDto params);

    DynamicFormDto detail(BaseDto params);

    /**
     * 表单发布
     */
    String release(FormReleaseDto params);

    /**
     * 获取表单发布信息
     */
    FormReleaseDto getReleaseInfo(BaseDto params);

    SubmitCustomerRes submitCustomerList(BaseDto params);

    String share(BaseDto params);

    ShareCardDto sidebarShare(BaseDto params);

    List<WeworkTagDto> getDynamicFormTags(Long bizId, String userId, Integer id);
}
