/*
 * Holds a request to open or expand accounts for the corporation named by the inherited corpId,
 * with counts, an end date, a period and price totals. Callers run validateParam before using the
 * fields; it throws IllegalArgumentException on the first missing value. Accessors, equals,
 * hashCode and toString are written out over the eight fields declared here, so @Data adds none of
 * them, and corpId takes no part in equality, hashing or the string form.
 */
package com.syrizo.scrm.biz.dto.request;

import com.google.common.base.Preconditions;

import java.util.Date;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class OpenSettingReqDto extends OpenSettingBaseReq {
    /** 开通类型，1-开通账号、2-扩容账号 */
    private  Integer openType;
    /** 开通账号个数 */
    private Integer vipCount;
    /** 扩容账号个数 */
    private Integer expansionCount;
    /** 截止日期 */
    private Date endTime;
    /** 开通期限 */
    private Long openPeriod;
    /** 原单价 */
    private Long accountPrice;
    /** 实际单价 */
    private Long accountPayPrice;
    /** 实付总金额 */
    private Long totalPay;

    /**
     * Checks run in a fixed order and stop at the first failure, because
     * Preconditions.checkArgument throws IllegalArgumentException with the given message. corpId
     * counts as missing when it is null, empty or only whitespace.
     */
    public void validateParam() {
        Preconditions.checkArgument(StringUtils.isNotBlank(getCorpId()), "corpId不能为空");
        Preconditions.checkArgument(openType != null, "开通类型 不能为空");
        // openType was null-checked just above, so unboxing it for this comparison cannot throw;
        // moving that check lower would turn a missing type into a NullPointerException. Only the
        // count matching the type is required: type 1 needs vipCount, type 2 needs expansionCount,
        // and any other value passes with neither count set.
        if (openType == 1) {
            Preconditions.checkArgument(vipCount != null, "开通账号个数 不能为空");
        }
        if (openType == 2) {
            Preconditions.checkArgument(expansionCount != null, "扩容账号个数 不能为空");
        }
        // These five fields are required whatever the type. Only presence is checked, so zero or
        // negative prices and periods, or an end date in the past, are accepted.
        Preconditions.checkArgument(endTime != null, "截止日期 不能为空");
        Preconditions.checkArgument(openPeriod != null, "开通期限 不能为空");
        Preconditions.checkArgument(accountPrice != null, "原单价 不能为空");
        Preconditions.checkArgument(accountPayPrice != null, "实际单价 不能为空");
        Preconditions.checkArgument(totalPay != null, "实付总金额 不能为空");
    }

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

    public Long getOpenPeriod() {
        return openPeriod;
    }

    public Long getAccountPrice() {
        return accountPrice;
    }

    public Long getAccountPayPrice() {
        return accountPayPrice;
    }

    public Long getTotalPay() {
        return totalPay;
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

    public void setOpenPeriod(Long openPeriod) {
        this.openPeriod = openPeriod;
    }

    public void setAccountPrice(Long accountPrice) {
        this.accountPrice = accountPrice;
    }

    public void setAccountPayPrice(Long accountPayPrice) {
        this.accountPayPrice = accountPayPrice;
    }

    public void setTotalPay(Long totalPay) {
        this.totalPay = totalPay;
    }

    /**
     * Returns true only for another OpenSettingReqDto whose canEqual accepts this one and whose
     * eight own fields all match, with null matching only null. Date equality compares millisecond
     * instants.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof OpenSettingReqDto)) {
            return false;
        }
        final OpenSettingReqDto other = (OpenSettingReqDto) o;
        if (!other.canEqual(this)) {
            return false;
        }
        final Object this$openType = this.getOpenType();
        final Object other$openType = other.getOpenType();
        // Each labelled block breaks out when the pair matches, either both null or equals
        // returning true, and otherwise falls through to return false. For example, openType 1
        // against 2 returns false here without reading any later field.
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
        final Object this$openPeriod = this.getOpenPeriod();
        final Object other$openPeriod = other.getOpenPeriod();
        openPeriodCheck:
        {
            if (this$openPeriod == null) {
                if (other$openPeriod == null) {
                    break openPeriodCheck;
                }
            } else if (this$openPeriod.equals(other$openPeriod)) {
                break openPeriodCheck;
            }
            return false;
        }
        final Object this$accountPrice = this.getAccountPrice();
        final Object other$accountPrice = other.getAccountPrice();
        accountPriceCheck:
        {
            if (this$accountPrice == null) {
                if (other$accountPrice == null) {
                    break accountPriceCheck;
                }
            } else if (this$accountPrice.equals(other$accountPrice)) {
                break accountPriceCheck;
            }
            return false;
        }
        final Object this$accountPayPrice = this.getAccountPayPrice();
        final Object other$accountPayPrice = other.getAccountPayPrice();
        accountPayPriceCheck:
        {
            if (this$accountPayPrice == null) {
                if (other$accountPayPrice == null) {
                    break accountPayPriceCheck;
                }
            } else if (this$accountPayPrice.equals(other$accountPayPrice)) {
                break accountPayPriceCheck;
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
        // The last field returns the result directly instead of using a block, since no comparison
        // follows it.
        final Object this$endTime = this.getEndTime();
        final Object other$endTime = other.getEndTime();
        if (this$endTime == null) {
            if (other$endTime == null) {
                return true;
            }
        } else if (this$endTime.equals(other$endTime)) {
            return true;
        }
        return false;
    }

    /**
     * Asking the other object's canEqual keeps equals symmetric: a subclass that overrides
     * canEqual to reject this type makes both directions return false.
     */
    @Override
    protected boolean canEqual(final Object other) {
        return other instanceof OpenSettingReqDto;
    }

    /**
     * Folds the fields in the same order as equals, multiplying by 59 and adding each field's
     * hash, or 43 for null, with int overflow wrapping silently. With openType 1 and all else
     * null, the first step gives 1*59+1 = 60 and the second 60*59+43 = 3583, and so on through
     * endTime. Equal objects hash equally because the same fields feed both methods.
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
        final Object $openPeriod = this.getOpenPeriod();
        result = result * PRIME + (($openPeriod == null) ? 43 : $openPeriod.hashCode());
        final Object $accountPrice = this.getAccountPrice();
        result = result * PRIME + (($accountPrice == null) ? 43 : $accountPrice.hashCode());
        final Object $accountPayPrice = this.getAccountPayPrice();
        result = result * PRIME + (($accountPayPrice == null) ? 43 : $accountPayPrice.hashCode());
        final Object $totalPay = this.getTotalPay();
        result = result * PRIME + (($totalPay == null) ? 43 : $totalPay.hashCode());
        final Object $endTime = this.getEndTime();
        result = result * PRIME + (($endTime == null) ? 43 : $endTime.hashCode());
        return result;
    }

    /**
     * Lists the eight own fields only, so corpId does not appear, and a null field prints as
     * "null".
     */
    @Override
    public String toString() {
        return "OpenSettingReqDto(openType=" + this.getOpenType() + ", vipCount=" + this.getVipCount() + ", expansionCount=" + this.getExpansionCount() + ", endTime=" + this.getEndTime() + ", openPeriod=" + this.getOpenPeriod() + ", accountPrice=" + this.getAccountPrice() + ", accountPayPrice=" + this.getAccountPayPrice() + ", totalPay=" + this.getTotalPay() + ")";
    }
}
