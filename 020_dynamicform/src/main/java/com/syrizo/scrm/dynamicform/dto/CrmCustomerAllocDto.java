package com.syrizo.scrm.dynamicform.dto;

import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * 表单提交客户的CRM分配记录
 */
@Data
public class CrmCustomerAllocDto {
    private String nickname;
    private String corpName;
    private String customerNum;
    private String avatar;
    private String city;
    private String ip;
    private String contactId;
    /**
     * Time of the submission; the allocation outcome is the text in crmAlloc.
     */
    private Date submitTime;
    /**
     * 提交内容，value只取提交值中的val
     */
    private List<SubmitDataDto> submitList;
    /**
     * 分配情况
     */
    private String crmAlloc;
}
