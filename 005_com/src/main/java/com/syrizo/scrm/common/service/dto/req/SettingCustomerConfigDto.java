/*
 * Serializable batch update: one settingId and bizId with the detail rows to apply, each row
 * carrying its own ids too.
 */
package com.syrizo.scrm.common.service.dto.req;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 标客配置详情批量修改
 */
@Data
public class SettingCustomerConfigDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long settingId;

    private Long bizId;

    private List<SettingCustomerDetailDto> dtos;
}
