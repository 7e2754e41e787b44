/*
 * Serializable input to SettingService.modSetting: setting kind, parameter name, value and status,
 * with no checks of its own.
 */
package com.syrizo.scrm.common.service.dto.req;

import com.syrizo.scrm.common.enums.SettingEnum;
import lombok.Data;

import java.io.Serializable;

/**
 * 参数设置
 */
@Data
public class SettingReqDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private SettingEnum settingType;

    private String paramName;

    private String paramValue;

    private Integer status;
}
