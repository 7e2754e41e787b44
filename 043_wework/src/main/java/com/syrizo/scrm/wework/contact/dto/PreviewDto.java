/*
 * Filter for the customer count preview. timeType selects a TimeType, and each TimeType gives a
 * range that starts some days before today's start and ends at today's end.
 */
package com.syrizo.scrm.wework.contact.dto;

import com.syrizo.scrm.common.utils.DateUtil;

import java.util.Date;

import lombok.Data;

/**
 * 客户数预览：时间范围，可按员工编号或部门编号筛选
 */
@Data
public class PreviewDto {
    /** {@link TimeType} 的值 */
    private Integer timeType;
    /** 用户编号 */
    private String userId;
    /** 部门编号 */
    private String deptId;

    /**
     * 截至今天结束的时间范围
     */
    public enum TimeType {
        /**
         * TODAY goes back 0 days, so the range is today only. LAST_7_DAYS goes back 6 days, giving
         * today plus the six days before, which is seven days.
         */
        TODAY(1, 0),
        LAST_7_DAYS(2, 6),
        LAST_30_DAYS(3, 29);

        private final int type;
        private final int daysBefore;

        TimeType(int type, int daysBefore) {
            this.type = type;
            this.daysBefore = daysBefore;
        }

        public int getType() {
            return type;
        }

        /**
         * Linear search over the values. A null or unknown code returns null, so callers must
         * check the result.
         */
        public static TimeType getByType(Integer type) {
            for (TimeType t : values()) {
                // The null check guards the unboxing of type in the comparison.
                if (type != null && t.type == type) {
                    return t;
                }
            }
            return null;
        }

        /**
         * Counts back from the start of today, so the first day is always whole.
         */
        public Date getStartTime() {
            return DateUtil.getDateAddDay(DateUtil.getTodayStartTime(), -daysBefore);
        }

        public Date getTodayEndTime() {
            return DateUtil.getTodayEndTime();
        }
    }
}
