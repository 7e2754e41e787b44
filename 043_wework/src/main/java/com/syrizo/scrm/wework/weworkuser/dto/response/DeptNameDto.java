/*
 * Holds one department's full path name as a single string.
 */
package com.syrizo.scrm.wework.weworkuser.dto.response;

import lombok.Data;

/**
 * 部门全路径名，如 "公司/销售部/一组"
 */
@Data
public class DeptNameDto {

    private String dept;
}
