/*
 * Carries a request to switch a marketing plan on or off. checkParams needs a non-empty id
 * inherited from BaseDto and an isEnabled of exactly 0 or 1.
 */
package com.syrizo.scrm.marketing.dto;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.common.dto.BaseDto;

import java.io.Serializable;

import lombok.Data;

import org.springframework.util.StringUtils;

/**
 * @Description 营销计划开关dto
 */
@Data
public class MarketingPlanSwitchParams extends BaseDto implements Serializable {
    private static final long serialVersionUID = 1872319669183541525L;
    private Integer isEnabled;

    public void checkParams() {
        Preconditions.checkArgument(!StringUtils.isEmpty(getId()), "id不能为空");
        // Any other value, such as 2, is rejected with IllegalArgumentException.
        Preconditions.checkArgument((isEnabled == 1 || isEnabled == 0), "活动开启关闭参数不对");
    }
}
