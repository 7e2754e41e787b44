/*
 * Holds one work cycle of a region plan (member ids, day numbers 1 to 7, an online time window and
 * auto-pass settings) and validates it in checkParams. A record flagged as deleted needs only its
 * id. Every other record must pass the member, day, time-window and auto-pass checks in that
 * order, and the last check is handed to AutoPassDto.checkParams. Failures surface as
 * IllegalArgumentException from Guava Preconditions or as BusinessException with PARAM_ERROR.
 */
package com.syrizo.scrm.regionplan.dto;

import com.google.common.base.Preconditions;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.utils.DateUtil;

import java.util.Date;
import java.util.List;
import java.util.Set;

import lombok.Data;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Lombok generates the getters, setters, equals, hashCode and toString for these fields.
 */
@Data
public class WorkCycleDto {

    private String id;

    /**
     * 成员列表
     */
    private List<String> weworkUserIds;

    /**
     * 工作周期
     */
    private Set<Integer> cycle;

    /**
     * 上线时间段
     */
    private String startTime;
    private String endTime;

    private Integer isDeleted;

    /**
     * 自动通过配置
     */
    private AutoPassDto autoPass;

    public void checkParams() {
        // A deletion request skips every later check, so members, cycle, times and autoPass may
        // all be null.
        if (isDeleted != null && isDeleted == 1) {
            Preconditions.checkArgument(StringUtils.isNotEmpty(id), "周期id不能为空");
            return;
        }
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(weworkUserIds), "成员不能为空");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(cycle), "工作周期不能为空");

        for (String weworkUserNum : weworkUserIds) {
            if (StringUtils.isEmpty(weworkUserNum)) {
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, "成员选择参数错误");
            }
        }
        for (Integer workCycle : cycle) {
            // Only values 1 through 7 are accepted, so 0 or 8 is rejected.
            if (workCycle > 7 || workCycle < 1) {
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, "工作周期参数错误");
            }
        }

        Preconditions.checkArgument(StringUtils.isNotEmpty(startTime) || StringUtils.isNotEmpty(endTime), "工作周期上线时间段参数不能为空");
        try {
            Date startDateTime = DateUtil.getDate(startTime, "HH:mm");
            Date endDateTime = DateUtil.getDate(endTime, "HH:mm");
            if (startDateTime == null || endDateTime == null) {
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, "工作周期上线时间段参数错误");
            }
            // The comparison is strict, so equal times such as 09:00 to 09:00 pass, while 18:00 to
            // 09:00 is rejected.
            if (endDateTime.before(startDateTime)) {
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, "工作周期上线时间段开始时间不能大于结束时间");
            }
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "工作周期上线时间段参数错误");
        }
        Preconditions.checkArgument(autoPass != null, "自动通过参数不能为空");
        autoPass.checkParams();
    }
}
