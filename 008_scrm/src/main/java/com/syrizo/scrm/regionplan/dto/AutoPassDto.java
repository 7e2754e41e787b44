/*
 * Settings for accepting friend requests automatically. checkParams validates the flag, the mode
 * and, in timed mode, the time window.
 */
package com.syrizo.scrm.regionplan.dto;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.common.enums.AutoPassType;
import com.syrizo.scrm.common.utils.DateUtil;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

/**
 * 成员自动通过好友配置
 */
@Data
public class AutoPassDto {

    /**
     * 是否自动通过 0 否 1 是
     */
    private Integer isAutoPass;

    /**
     * 自动通过方式 1 全天候 2 分时段（AutoPassType）
     */
    private Integer type;

    /**
     * 分时段自动通过的时段 HH:mm
     */
    private String startTime;
    private String endTime;

    /**
     * isAutoPass must be 0 or 1, and type must map to an AutoPassType; null fails both checks.
     */
    public void checkParams() {
        Preconditions.checkArgument(isAutoPass != null && (isAutoPass == 0 || isAutoPass == 1), "自动通过参数不对");
        Preconditions.checkArgument(type != null && AutoPassType.get(type) != null, "自动通过方式参数不对");
        // Only the timed mode needs a window; in the other mode startTime and endTime are not
        // examined.
        if (type == AutoPassType.TIME_PASS_TYPE.getValue()) {
            Preconditions.checkArgument(StringUtils.isNotEmpty(startTime) && StringUtils.isNotEmpty(endTime), "自动通过时段不能为空");
            // The results are discarded; these calls only try to parse each time with the HH:mm
            // pattern.
            DateUtil.getDate(startTime, "HH:mm");
            DateUtil.getDate(endTime, "HH:mm");
        }
    }
}
