/*
 * Serializable named parameter setting for one merchant: setting id, parameter name and value,
 * both kept as strings, and a status code.
 */
package com.syrizo.scrm.common.service.dto.resp;

import lombok.Data;

import java.io.Serializable;

/**
 * 参数设置
 */
@Data
public class SettingRespDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long settingId;

    private Long bizId;

    private String paramName;

    private String paramValue;

    private Integer status;
}
