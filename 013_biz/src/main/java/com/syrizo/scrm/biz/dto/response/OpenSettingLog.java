/*
 * Holds one record of an account opening or expansion for a response: type, counts, end date,
 * total paid and creation time, with field names matching those in the request DTO. It has no
 * validation, and any field may be null. Accessors, equals, hashCode and toString are declared by
 * hand, so @Data adds none of them, and all six fields take part in each.
 */
package com.syrizo.scrm.biz.dto.response;

import java.util.Date;

import lombok.Data;

@Data
public class OpenSettingLog {
    private Integer openType;
    private Integer vipCount;
    private Integer expansionCount;
    private Date endTime;
    private Long totalPay;
    private Date createTime;

    public Integer getOpenType() {
        return openType;
    }

    public Integer getVipCount() {
        return vipCount;
    }

    public Integer getExpansionCount() {
        return expansionCount;
    }

    public Date getEndTime() {
        return endTime;
    }

    public Long getTotalPay() {
        return totalPay;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setOpenType(Integer openType) {
        this.openType = openType;
    }

    public void setVipCount(Integer vipCount) {
        this.vipCount = vipCount;
    }

    public void setExpansionCount(Integer expansionCount) {
        this.expansionCount = expansionCount;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public void setTotalPay(Long totalPay) {
        this.totalPay = totalPay;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    /**
     * Compares another OpenSettingLog field by field in the order openType, vipCount,
     * expansionCount, totalPay, endTime, createTime, and returns false at the first pair that
     * differs. Two nulls count as equal; a null against a value does not. Two logs with identical
     * content but createTime one millisecond apart are therefore unequal.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof OpenSettingLog)) {
            return false;
        }
        final OpenSettingLog other = (OpenSettingLog) o;
        if (!other.canEqual(this)) {
            return false;
        }
        final Object this$openType = this.getOpenType();
        final Object other$openType = other.getOpenType();
        // The break skips the return false below it, so falling out of the block means the pair
        // differed.
        openTypeCheck:
        {
            if (this$openType == null) {
                if (other$openType == null) {
                    break openTypeCheck;
                }
            } else if (this$openType.equals(other$openType)) {
                break openTypeCheck;
            }
            return false;
        }
        final Object this$vipCount = this.getVipCount();
        final Object other$vipCount = other.getVipCount();
        vipCountCheck:
        {
            if (this$vipCount == null) {
                if (other$vipCount == null) {
                    break vipCountCheck;
                }
            } else if (this$vipCount.equals(other$vipCount)) {
                break vipCountCheck;
            }
            return false;
        }
        final Object this$expansionCount = this.getExpansionCount();
        final Object other$expansionCount = other.getExpansionCount();
        expansionCountCheck:
        {
            if (this$expansionCount == null) {
                if (other$expansionCount == null) {
                    break expansionCountCheck;
                }
            } else if (this$expansionCount.equals(other$expansionCount)) {
                break expansionCountCheck;
            }
            return false;
        }
        final Object this$totalPay = this.getTotalPay();
        final Object other$totalPay = other.getTotalPay();
        totalPayCheck:
        {
            if (this$totalPay == null) {
                if (other$totalPay == null) {
                    break totalPayCheck;
                }
            } else if (this$totalPay.equals(other$totalPay)) {
                break totalPayCheck;
            }
            return false;
        }
        final Object this$endTime = this.getEndTime();
        final Object other$endTime = other.getEndTime();
        endTimeCheck:
        {
            if (this$endTime == null) {
                if (other$endTime == null) {
                    break endTimeCheck;
                }
            } else if (this$endTime.equals(other$endTime)) {
                break endTimeCheck;
            }
            return false;
        }
        // createTime is checked last and decides the result directly.
        final Object this$createTime = this.getCreateTime();
        final Object other$createTime = other.getCreateTime();
        if (this$createTime == null) {
            if (other$createTime == null) {
                return true;
            }
        } else if (this$createTime.equals(other$createTime)) {
            return true;
        }
        return false;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof OpenSettingLog;
    }

    /**
     * Uses the same six fields as equals, so equal logs hash alike. Each step multiplies by 59 and
     * adds the field's hash, or 43 for null. With every field null the first two steps give
     * 1*59+43 = 102 and 102*59+43 = 6061, and overflow wraps.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $openType = this.getOpenType();
        result = result * PRIME + (($openType == null) ? 43 : $openType.hashCode());
        final Object $vipCount = this.getVipCount();
        result = result * PRIME + (($vipCount == null) ? 43 : $vipCount.hashCode());
        final Object $expansionCount = this.getExpansionCount();
        result = result * PRIME + (($expansionCount == null) ? 43 : $expansionCount.hashCode());
        final Object $totalPay = this.getTotalPay();
        result = result * PRIME + (($totalPay == null) ? 43 : $totalPay.hashCode());
        final Object $endTime = this.getEndTime();
        result = result * PRIME + (($endTime == null) ? 43 : $endTime.hashCode());
        final Object $createTime = this.getCreateTime();
        result = result * PRIME + (($createTime == null) ? 43 : $createTime.hashCode());
        return result;
    }

    /**
     * Prints the fields in declaration order, which differs from the order equals compares them;
     * nulls print as "null".
     */
    @Override
    public String toString() {
        return "OpenSettingLog(openType=" + this.getOpenType() + ", vipCount=" + this.getVipCount() + ", expansionCount=" + this.getExpansionCount() + ", endTime=" + this.getEndTime() + ", totalPay=" + this.getTotalPay() + ", createTime=" + this.getCreateTime() + ")";
    }
}
