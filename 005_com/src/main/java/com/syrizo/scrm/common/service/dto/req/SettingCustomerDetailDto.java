/*
 * Serializable detail row tying a setting and merchant to a SettingEnum kind and to a wework
 * department or user, each given by id and name.
 */
package com.syrizo.scrm.common.service.dto.req;

import com.syrizo.scrm.common.enums.SettingEnum;
import lombok.Data;

import java.io.Serializable;

/**
 * 标客配置详情
 */
@Data
public class SettingCustomerDetailDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long settingId;

    private Long bizId;

    private SettingEnum settingEnum;

    private Long weworkDepartmentId;

    private String weworkDepartmentName;

    private String weworkUserNum;

    private String weworkUserName;
}
