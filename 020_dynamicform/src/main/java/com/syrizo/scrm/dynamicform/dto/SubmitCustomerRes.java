/*
 * Response pairing a form's name with the list of customers who submitted that form.
 */
package com.syrizo.scrm.dynamicform.dto;

import lombok.Data;

import java.util.List;

@Data
public class SubmitCustomerRes {
    /**
     * 表单名称
     */
    private String formName;

    /**
     * 提交客户信息列表
     */
    private List<WeworkSubmitCustomerDto> submitCustomers;
}
