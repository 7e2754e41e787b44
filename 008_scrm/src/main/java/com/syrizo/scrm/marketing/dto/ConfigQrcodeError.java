/*
 * Pairs a group's name with the error message raised while generating that group's code.
 */
package com.syrizo.scrm.marketing.dto;

import lombok.Data;

/**
 * 分组生成活码的错误
 */
@Data
public class ConfigQrcodeError {
    private String groupName;

    private String errorMsg;
}
